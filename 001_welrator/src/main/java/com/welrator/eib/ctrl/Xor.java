package com.welrator.eib.ctrl;

public class Xor extends BoolOp {

public String getDevTypeName() { return str("xor.name") + Integer.toString(inputs); }

protected void process(long hint) {
    boolean result = false;
    for(int i = 0; i < inputs; i++) {
	// If any input is invalid, nothing is output, not even a partial result.
	if (!in[i].isDataValid()) return;
	result ^= in[i].getValue();
    }
    // Always sends one of the shared Boolean constants.
    if (result) output.set(hint, Boolean.TRUE); else output.set(hint, Boolean.FALSE);
}

}
