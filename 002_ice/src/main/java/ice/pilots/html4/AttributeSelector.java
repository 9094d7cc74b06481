package ice.pilots.html4;

/**
 * One attribute condition of a CSS selector: presence, '=', '~=' or '|='.
 */
class AttributeSelector {
	private int nameId;
	private String value;
	private int operator; // 0: '=' 1: '~='  2: '|='
	private boolean normalized = false;

	AttributeSelector(int nameId, String value, int operator) {
		this.nameId = nameId;
		this.value = value;
		this.operator = operator;
		// When normalized, match applies Names.normalize to the element value too, so both sides compare
		// in the same form.
		if (DDocument.STRICT == false && value != null && Names.instance.getAttrNamespaceId(nameId) == 2) {
			normalized = true;
			this.value = Names.normalize(value);
		}
	}

	boolean match(DElement elem) {
		String attrVal = elem.getAttribute(nameId);
		if (attrVal == null) {
			return false;
		}
		if (value == null) {
			return true;
		}
		if (normalized) {
			// normalize the attribute value the same way as the selector value
			attrVal = Names.normalize(attrVal);
		}

		if (operator == 0) {
			return attrVal.equals(value);
		}

		// Word boundaries are space, tab, LF, CR or either end of the string. Only the first
		// occurrence of the value is tested.
		if (operator == 1) { // ~=
			int pos = attrVal.indexOf(value);
			boolean leading = true;
			boolean trailing = true;
			if (pos > 0) {
				// we need something special character before
				char c = attrVal.charAt(pos - 1);
				leading = (c == ' ' || c == 9 || c == 10 || c == 13);
			}
			if (pos >= 0 && pos + value.length() < attrVal.length()) {
				// we need something special character after
				char c = attrVal.charAt(pos + value.length());
				trailing = (c == ' ' || c == 9 || c == 10 || c == 13);
			}
			return (pos >= 0 && leading && trailing);

		} else if (operator == 2) { // |=
			// "en" matches "en-US" but not "english".
			return attrVal.equals(value) || (attrVal.startsWith(value) && value.length() < attrVal.length() && attrVal.charAt(value.length()) == '-');
		} else {
			return false;
		}
	}

	/**
	 * Renders back to selector syntax. An unknown operator gives "".
	 */
	public String toString() {
		String name = Names.instance.getAttrName(nameId);
		if (value == null) {
			return "[" + name + "]";
		} else if (operator == 0) {
			if (nameId == 21) {
				// convert to .class
				return "." + value;
			} else {
				return "[" + name + "=" + value + "]";
			}
		} else if (operator == 1) {
			return "[" + name + "~=" + value + "]";
		} else if (operator == 2) {
			return "[" + name + "|=" + value + "]";
		} else {
			return "";
		}
	}
}
