/*
 * Integer literal node holding either an Integer or a Long; toString labels it Int or Long by the
 * held type.
 */
package com.welrator.calc;

public class ExprConstInt extends ExprConst {
    Number value;
    public ExprConstInt(Integer value) {
        this.value = value;
    }

    public ExprConstInt(Long value) {
        this.value = value;
    }

    public ExprConstInt(int value) {
        this.value = new Integer(value);
    }

    public ExprConstInt(long value) {
        this.value = new Long(value);
    }

    public ExprConstInt(String svalue) {
        // A trailing L or l selects Long parsing and is stripped first; then a 0x or 0X prefix
        // means hex, 0b or 0B binary, a leading 0 octal, otherwise decimal. E.g. "0x1FL" becomes
        // Long 31 and "017" becomes Integer 15.
        if (svalue.endsWith("L") || svalue.endsWith("l")) {
			svalue = svalue.substring(0, svalue.length() - 1);
			if (svalue.startsWith("0x") || svalue.startsWith("0X")) {
				svalue = svalue.substring(2);
				this.value = new Long(Long.parseLong(svalue, 16));
			}
			else if (svalue.startsWith("0b") || svalue.startsWith("0B")) {
				svalue = svalue.substring(2);
				this.value = new Long(Long.parseLong(svalue, 2));
			}
			else if (svalue.startsWith("0"))
				this.value = new Long(Long.parseLong(svalue, 8));
			else
				this.value = new Long(Long.parseLong(svalue));
		}
        else {
			// Without the suffix the same prefix rules parse into an Integer, so "0xFFFFFFFF"
			// makes parseInt throw NumberFormatException rather than wrapping to -1.
			if (svalue.startsWith("0x") || svalue.startsWith("0X")) {
				svalue = svalue.substring(2);
				this.value = new Integer(Integer.parseInt(svalue, 16));
			}
			else if (svalue.startsWith("0b") || svalue.startsWith("0B")) {
				svalue = svalue.substring(2);
				this.value = new Integer(Integer.parseInt(svalue, 2));
			}
			else if (svalue.startsWith("0"))
				this.value = new Integer(Integer.parseInt(svalue, 8));
			else
				this.value = new Integer(Integer.parseInt(svalue));
		}
    }


    public final Object getConst() {
        return value;
    }

    public Object evaluate(CalcEnv env) {
        return value;
    }

    public String toString() {
        if (value instanceof Long)
            return "Long[" + value.toString() + "]";
        else
            return "Int[" + value.toString() + "]";
    }

}
