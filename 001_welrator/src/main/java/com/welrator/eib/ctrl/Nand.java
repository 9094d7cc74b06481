/*
 * Publishes the NAND of its inputs. Any valid false input gives true at once. All inputs valid and
 * true gives false. If some input is invalid and none is false, nothing is sent.
 */
package com.welrator.eib.ctrl;

/**
 * Nand inputs
 */
public class Nand extends BoolOp {
    public String getDevTypeName() {
        return str("nand.name") + Integer.toString(inputs);
    }

    protected void process(long hint) {
        boolean result = true;
        boolean ok = true;

        //  Calculate output variable value
        for (int i = 0; i < inputs; i++) {
            if (in[i].isDataValid()) {
                if (in[i].getValue() == false) {
                    // A false input decides the result, so ok is set back to true even when an
                    // earlier input was invalid.
                    ok = true;
                    result = false;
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
