/*
 * Number editor whose validator allows only optionally signed digits, with no decimal point.
 */
package com.welrator.embed.gui;

public class FieldEditorInteger extends FieldEditorNumber {

    public FieldEditorInteger() {

        super();
        setValidator("[-+]?[0-9]+");
    }

    public FieldEditorInteger(int value) {

        super(Integer.valueOf(value));
        setValidator("[-+]?[0-9]+");
    }
}
