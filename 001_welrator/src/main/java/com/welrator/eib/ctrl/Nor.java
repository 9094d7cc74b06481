/*
 * Publishes the NOR of its inputs. Any valid true input gives false at once. All inputs valid and
 * false gives true. If some input is invalid and none is true, nothing is sent.
 */
package com.welrator.eib.ctrl;

/**
 * Nor inputs
 */
public class Nor extends BoolOp {
    public String getDevTypeName() {
        return str("nor.name") + Integer.toString(inputs);
    }

    protected void process(long hint) {
        boolean result = false;
        boolean ok = true;

        //  Calculate output variable value
        for (int i = 0; i < inputs; i++) {
            if (in[i].isDataValid()) {
                if (in[i].getValue() == true) {
                    // A true input decides the result, so ok is set back to true even when an
                    // earlier input was invalid.
                    ok = true;
                    result = true;
                    break;
                }
            } else
                ok = false;
        }

        if (ok) {
            if (result)
                output.set(hint, Boolean.FALSE);
            else
                output.set(hint, Boolean.TRUE);
        }
    }
}
