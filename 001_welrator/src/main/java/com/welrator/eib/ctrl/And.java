/*
 * Boolean AND over the BoolOp inputs; the type name carries the input count as a suffix.
 */
package com.welrator.eib.ctrl;

public class And extends BoolOp {
	public String getDevTypeName() {
		return str("and.name") + Integer.toString(inputs);
	}

	/**
	 * Any valid false input sends FALSE at once, even if other inputs never got data. If every
	 * input is valid and true it sends TRUE; otherwise nothing is sent.
	 */
	protected void process(long hint) {
		boolean result = true;
		boolean ok = true;

		for (int i = 0; i < inputs; i++)
			if (in[i].isDataValid()) {
				if (!in[i].getValue()) {
					ok = true;
					result = false;
					break;
				}
			} else {
				ok = false;
			}

		if (ok) {
			if (result) {
				output.set(hint, Boolean.TRUE);
			} else {
				output.set(hint, Boolean.FALSE);
			}
		}
	}
}
