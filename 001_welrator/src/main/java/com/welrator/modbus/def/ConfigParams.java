/*
 * A Nodes subclass that adds only two constructors, which pass on an optional id.
 */
package com.welrator.modbus.def;

public class ConfigParams extends Nodes {
    public ConfigParams() {
    }

    public ConfigParams(String id) {
        super(id);
    }
}
