/*
 * Checked exception with an optional message and no fields of its own.
 */
package com.welrator.modbus.def;

public class DuplicateKeyException extends Exception {
    public DuplicateKeyException() {
    }

    public DuplicateKeyException(String msg) {
        super(msg);
    }
}
