package ice.pilots.html4;

class CSSDecl {
	/**
	 * next entry in this list
	 */
	CSSDecl next;

	int id;

	/**
	 * If between 1 and 167, this is a keyword whose name is found by
	 * indexing into CSSLookup.keywordNames.
	 *
	 * If negative, this gives the kind of the value:
	 *     -2: color
	 *     -4: %
	 *     -5: em
	 *     -6: ex
	 *     -7: px
	 *     -8: in
	 *     -9: cm
	 *     -10: mm
	 *     -11: pt
	 *     -12: pc
	 */
	int type;

	/**
	 * Value of this declaration, printed with the unit of a negative type
	 */
	Object value;

    CSSDecl(int id, int type, Object value)
    {
		this.id = id;
		this.type = type;
		this.value = value;
	}

	/**
	 * Returns the keyword name, or the value followed by its unit
	 */
    public String toString()
    {
		// Types 0 and above 167 fall through to null, so callers must handle a missing name.
		if (this.type >= 0) {
			if (this.type >= 1 && this.type <= 167) {
				return new String(CSSLookup.keywordNames[this.type]);
			}

			return null;
		}

		// Unlisted negative types, such as -1 and -3, leave the suffix empty and print the bare
		// value.
		String s = "";

		switch (this.type) {
		case -12:
			s = "pc";
			break;
		case -11:
			s = "pt";
			break;
		case -10:
			s = "mm";
			break;
		case -9:
			s = "cm";
			break;
		case -8:
			s = "in";
			break;
		case -7:
			s = "px";
			break;
		case -6:
			s = "ex";
			break;
		case -5:
			s = "em";
			break;
		case -4:
			s = "%";
			break;
		case -2:
			// Colors skip the unit suffix and are formatted by CSSUtil instead.
			return CSSUtil.colorToString(this.value);
		default:
			break;
		}

		// For example, value 12 with type -11 prints "12pt"; a null value throws here.
		return new StringBuffer(String.valueOf(this.value.toString())).append(s).toString();
	}
}
