/*
 * A keypad is stored and handled as an area and adds only its own toString label.
 */
package com.welrator.vantage;

public class VanKeypad extends VanArea {

    public VanKeypad() {
    }

    public VanKeypad(int vid, String name, int parent) {
        super(vid, name, parent);
    }

    @Override
    public String toString() {
        return "Keypad[ vid=" + vid + " name='" + name + "' ]";
    }
}
