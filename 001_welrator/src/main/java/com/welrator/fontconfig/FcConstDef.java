/*
 * Holds a named constant whose value is stored as an Object. The typed constructors box ints and
 * doubles into wrappers and booleans into the shared Boolean constants, so getValue callers must
 * cast to the type they expect.
 */
package com.welrator.fontconfig;

/**
 * Represents a constant definition of a fontconfig file!
 */
public class FcConstDef {


    String name;
    Object value;


    protected FcConstDef(String name, Object value) {
        this.name = name;
        this.value = value;
    }


    /**
     * A String argument selects this overload at compile time; the stored result is the same as
     * with the Object form.
     */
    protected FcConstDef(String name, String value) {
        this.name = name;
        this.value = value;
    }


    protected FcConstDef(String name, int value) {
        this.name = name;
        this.value = new Integer(value);
    }


    protected FcConstDef(String name, double value) {
        this.name = name;
        this.value = new Double(value);
    }


    protected FcConstDef(String name, boolean value) {
        this.name = name;

        if (value) {
            this.value = Boolean.TRUE;
        } else {
            this.value = Boolean.FALSE;
        }
    }

    //-----------------------------------------------------------------------

    public String getName() {
        return name;
    }


    public Object getValue() {
        return value;
    }
}
