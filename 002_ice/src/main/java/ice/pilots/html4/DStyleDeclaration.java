/*
 * Holds the CSS declarations of either an element's inline style (element set) or a rule's style
 * (element null), and lets both Java callers and scripts read and edit them. Parsing goes through
 * CSSLex or CSSLookup, and the results are merged or appended into the list, or unlinked from it.
 * After each edit, a change is signalled: inline styles bump the document's changeCount, and rule
 * styles notify the rule's parent sheet or else its parent rule. Scripts reach the object through
 * dynamicId, which maps a name to a small id tagged with a type flag. The three dynamic
 * dispatchers then branch on that flag. setSlot sends camelCase property assignments through
 * normalizeName and trySetProperty before the generic slot store.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/**
 * Keeps the declarations as a singly linked list of CSSDecl starting at firstDecl. The count field must
 * match the list length, so every method that links or unlinks nodes also adjusts it.
 */
public class DStyleDeclaration
    extends DynamicList
    implements CSSStyleDeclaration
{
    private DCSSRule parentRule;

    private DElement element;

    private int count;

    CSSDecl				firstDecl;

    protected DStyleDeclaration(DCSSRule parent,
				DElement element)
    {
	this.parentRule = parent;
	this.element = element;
    }

    public String getCssText()
    {
	StringBuffer ret = new StringBuffer();
	CSSDecl desc = firstDecl;

	for (;desc!=null;desc=desc.next) {
	    int id = desc.id;
	    // Ids outside 1..102 have no entry in propertyNames, so the table is not indexed for them.
	    // Two declarations produce text like "color: red; margin: 0; ", with a trailing space.
	    ret.append(id<1 || id>102 ? null : new String(CSSLookup.propertyNames[id]));
	    ret.append(": ");
	    ret.append(desc.toString());
	    ret.append("; ");
	}

	return ret.toString();
    }

    public void setCssText(String cssText)
    {
	CSSInlineBuilder builder = new CSSInlineBuilder();
	CSSLex lex = new CSSLex();
	lex.setLexCallback(builder);
	lex.parseInlineDeclaration(cssText);
	// takePending yields the head of the whole parsed chain. appendDecls attaches it after the
	// current tail without checking ids, so a property already present keeps its node, and
	// findDeclById still returns that earlier node.
	CSSDecl desc = builder.takePending();
	if (desc != null) {
	    appendDecls(desc);
	    // Change notification: inline styles bump the document's changeCount. Rule styles notify
	    // through the rule's parentSheet or parentRule. This needs parentRule when element is
	    // null.
	    if (element != null) {
		element.doc.changeCount++;
	    }
	    else {
		if (parentRule.parentSheet != null)
		    parentRule.parentSheet.notifyChanged();
		else if (parentRule.parentRule != null)
		    parentRule.parentRule.notifyChanged();
	    }
	}
    }

    public String getPropertyValue(String name)
    {
	CSSDecl desc = findDecl(name);
	if (desc == null)
	    return null;

	return desc.toString();
    }

    public CSSValue getPropertyCSSValue(String name)
    {
	return null;
    }

    private CSSDecl findDecl(String name)
    {
	int	id;

	id = CSSLookup.property(name);
	// A negative id marks a name CSSLookup does not know; the list is then not walked at all.
	if (id < 0)
	    return null;

	return findDeclById(id);
    }

    private CSSDecl findDeclById(int id)
    {
	CSSDecl desc = firstDecl;

	for (;desc!=null;desc=desc.next) {
	    if (desc.id == id)
		return desc;
	}

	return null;
    }

    protected Object []getCSSDeclFields(String name)
    {
	CSSDecl desc = findDecl(name);

	if (desc != null) {
	    // Layout is [text form, type boxed as Integer, raw value]; the caller gets null instead
	    // when the property has no declaration.
	    Object []descFields = new Object[3];
	    descFields[0] = desc.toString();
	    descFields[1] = new Integer(desc.type);
	    descFields[2] = desc.value;
	    return descFields;
	}
	else return null;
    }

    protected void updateCSSDecl(String name, Object value, int type)
    {
	// Precondition: a declaration for name must already exist, because the result is dereferenced
	// without a null check.
	CSSDecl desc = findDecl(name);
	desc.value = value;
	desc.type = type;
    }

    public String removeProperty(String name)
    {
	if (firstDecl == null)
	    return "";

	char []array = name.toCharArray();
	int	id = CSSLookup.property(array, 0, array.length);
	if (id < 0)
	    return "";

	// Returns the given name when a node was unlinked, and "" for an empty list, an unknown name
	// or an absent property. Only the first node with the id is removed.
	CSSDecl desc = firstDecl;
	// The head is handled on its own because unlinking it has to move firstDecl.
	if (desc.id == id) {
	    firstDecl = desc.next;
	    desc.next = null;
	    count--;
	    if (element != null)
		element.doc.changeCount++;
	    else {
		if (parentRule.parentSheet != null)
		    parentRule.parentSheet.notifyChanged();
		else if (parentRule.parentRule != null)
		    parentRule.parentRule.notifyChanged();
	    }
	    return name;
	}

	// desc always trails one node behind the candidate, so a match can be unlinked by pointing
	// desc.next past it.
	while (desc.next != null) {
	    if (desc.next.id == id) {
		CSSDecl now = desc.next;
		desc.next = now.next;
		now.next = null;
		count--;
		if (element != null)
		    element.doc.changeCount++;
		else {
		    if (parentRule.parentSheet != null)
			parentRule.parentSheet.notifyChanged();
		    else {
			if (parentRule.parentRule != null)
			    parentRule.parentRule.notifyChanged();
		    }
		}
		return name;
	    }
	    desc = desc.next;
	}

	return "";
    }

    public String getPropertyPriority(String name)
    {
	return "";
    }

    public void setProperty(String name, 
			    String value, 
			    String priority)
    {
	// The priority reaches trySetProperty but is never read there.
	trySetProperty(name, value, priority);
    }

    /**
     * Returns false only when the value is non-empty but CSSLookup.parseDeclaration returns no declaration;
     * setSlot then stores the value as a plain slot.
     */
    boolean trySetProperty(String name, 
		String value, 
		String priority)
    {
	// A null or empty value means removal, and removal always reports success.
	if (value != null && value.length() != 0) {
	    int len = name.length();
	    // Name and value are packed into one array so parseDeclaration can take offsets. For
	    // "color" and "red" the array is "colorred", the name spans 0..5 and the value starts at 5
	    // with length 3.
	    char []array = new char[len + value.length()];

	    name.getChars(0, len, array, 0);
	    value.getChars(0, value.length(), array, len);

	    CSSDecl desc = CSSLookup.parseDeclaration(array, 
					 0, 
					 len, 
					 len, 
					 array.length - len);
	    if (desc != null) {
		// mergeDecl replaces the value of an existing node with the same id, or else appends the
		// new node and counts it.
		mergeDecl(desc);

		if (element != null) {
		    TheView view = (TheView) element.doc.getDefaultView();

		    // When the view's changeStyle returns true, the change notification below is skipped.
		    if (view != null &&
			view.changeStyle(element, desc)) {
			return true;
		    }
		}

		if (element != null) 
		    element.doc.changeCount++;
		else
		    if (parentRule.parentSheet != null)
			parentRule.parentSheet.notifyChanged();
		else if (parentRule.parentRule != null)
		    parentRule.parentRule.notifyChanged();
		return true;
	    }
	}
	else {
	    removeProperty(name);
	    return true;
	}
	// Reached only when the value was non-empty and did not parse.
	return false;
    }

    /** W3C Interface Methods */

    public int getLength()
    {
	return count;
    }

    public String item(int index)
    {
	CSSDecl desc = firstDecl;
	// A negative index is decremented but never reaches 0, so it falls through to null, as an
	// index past the end does.
	for (;desc!=null;desc=desc.next) {
	    if (index == 0) 
		return desc.id<1||desc.id>102? null : 
		new String(CSSLookup.propertyNames[desc.id]);
	    index--;
	}
	return null;
    }

    protected Object script_item(int index)
    {
	return item(index);
    }
    
    public CSSRule getParentRule()
    {
	return parentRule;
    }

    void setDecls(CSSDecl desc)
    {
	// Replaces the whole list and recounts it from scratch, so count matches the new chain
	// whatever it was before.
	firstDecl = desc;
	count = 0;
	while (desc != null) {
	    count++;
	    desc = desc.next;
	}
    }

    void appendDecls(CSSDecl descs)
    {
	if (firstDecl != null) {
	    CSSDecl	desc = firstDecl;
	    while (desc.next != null)
		desc = desc.next;
	    desc.next = descs;
	}
	else firstDecl = descs;
	
	// Every node of the appended chain is counted, not just its head.
	while (descs != null) {
	    count++;
	    descs = descs.next;
	}
    }

    private void mergeDecl(CSSDecl desc)
    {
	// Only the id is compared. A match copies type and value into the existing node and leaves
	// count unchanged, because no node is added.
	if (firstDecl != null) {
	    CSSDecl	now = firstDecl;

	    while (now != null) {
		if (now.id == desc.id) {
		    now.type = desc.type;
		    now.value = desc.value;
		    return;
		}
		// Stopping on the last node, not stepping past it, keeps now non-null for the link below.
		if (now.next != null)
		    now = now.next;
		else
		    break;
	    }
	    now.next = desc;
	}
	else firstDecl = desc;
	
	while (desc != null) {
	    count++;
	    desc = desc.next;
	}
    }

    // Turns a camelCase script name into a hyphenated CSS name;
    // a leading "pixel" prefix is dropped.
    private String normalizeName(String str)
    {
	int len = str.length();
	int i;

	for (i=0; i!=len; i++) {
	    char c = str.charAt(i);
	    if (c >= 'A' && c <= 'Z') {
		break;
	    }
	}

	if (i != len) {
	    // Each character adds at most one hyphen, so twice the length always fits.
	    char []array = new char[len * 2];
	    int j = 0;

	    // "pixelWidth" has its first capital at 5 and starts with "pixel", so the prefix is not
	    // copied. 'W' then lands at j == 0 without a hyphen, giving "width".
	    if (i != 5 || 
		!str.regionMatches(0, "pixel", 0, 5)) {
		str.getChars(0, i, array, 0);
		j += i;
	    }
	    
	    for (;i!=len;i++) {
		int c = str.charAt(i);
		if (c >= 'A' && c <= 'Z') {
		    // "backgroundColor" copies "background", then 'C' gets a hyphen and is lowered by 32,
		    // giving "background-color".
		    if (j != 0) {
			array[j++] = '-';
		    }
		    c += 32;
		}
		array[j++] = (char)c;
	    }
	    
	    str = new String(array, 0, j);
	    return str;
	}
	else return str;
    }

    protected Object script_namedItem(String name)
    {
	name = normalizeName(name);
	char []array = name.toCharArray();
	// Returns null for an unknown property, "" for a known one with no declaration, and otherwise
	// the declaration's text.
	int	id = CSSLookup.property(name);

	if (id < 0)
	    return null;

	CSSDecl desc = findDeclById(id);

	String ret = "";
	if (desc != null)
	    ret = desc.toString();
	    
	return ret;
    }

    public void setSlot(String name,
			Object value,
			DynEnv env)
    {
	// Parsed values and empty values (removals) are consumed here. Only a value that fails to
	// parse is stored as an ordinary slot, under the name as written and not the normalized one.
	if(trySetProperty(normalizeName(name), env.toStr(value), ""))
	    return;
	super.setSlot(name, value, env);
    }

    public String toString()
    {
	return "CssStyleDeclaration";
    }

    final void notifyChanged()
    {
	// Same routing as the inline blocks elsewhere: the document for inline styles, else the sheet,
	// else the parent rule.
	if (element != null)
	    element.doc.changeCount++;
	else {
	    if (parentRule.parentSheet != null)
		parentRule.parentSheet.notifyChanged();
	    else if (parentRule.parentRule != null)
		parentRule.parentRule.notifyChanged();
	}
    }

	public Object execDynamicMethod(String name, Object args[],
					DynEnv env) {
		int id = dynamicId(name);
		// The flag bits sit above the small ids, so clearing the flag with & ~flag recovers the id
		// that the switch tests.
		if ((id & MethodType) != 0) {
			return execDynamicMethod(id & ~MethodType, args, env);
		}
		if ((id & GetMask) != 0) {
			// Ids from get-prefixed names such as "getCssText" call the getter directly. Ids from
			// set-prefixed names return VOID_MARK here and change nothing.
			switch (id & ~GetMask) {
			case 1:
				return getCssText();
			case 2:
				return getParentRule();
			}
			return null;
		}
		if ((id & SetMask) != 0) {
			return DynamicObject.VOID_MARK;
		}
		return super.execDynamicMethod(name, args, env);
	}

	public Object getDynamicValue(String name) {
		int id = dynamicId(name);
		// Callable names, meaning methods and the get/set forms, report METHOD_MARK instead of a
		// value.
		if ((id & (MethodType | GetMask | SetMask)) != 0) {
			return DynamicObject.METHOD_MARK;
		}
		if ((id & PropertyType) != 0) {
			switch (id & ~PropertyType) {
			case 1:
				return getCssText();
			case 2:
				return getParentRule();
			}
			return null;
		}
		return super.getDynamicValue(name);
	}

	public int setDynamicValue(String name, Object value, DynEnv env) {
		int id = dynamicId(name);
		// Every name dynamicId recognises returns 2 without assigning anything; only unrecognised
		// names reach the superclass.
		if ((id & (MethodType | GetMask | SetMask)) != 0) {
			return 2;
		}
		if ((id & PropertyType) != 0) {
			return 2;
		}
		return super.setDynamicValue(name, value, env);
	}

	private Object getDynamicValue(int pid) {
		// Gives the same id-to-value mapping as the PropertyType branch of getDynamicValue.
		switch (pid) {
		case 1:
			return getCssText();
		case 2:
			return getParentRule();
		}
		return null;
	}

	private int setDynamicValue(int pid, Object value, DynEnv env) {
		switch (pid) {
		}
		// No property id has a case here, so every id yields 2.
		return 2;
	}

	private Object execDynamicMethod(int mid, Object args[], DynEnv env) {
		// Arguments are read positionally, and setProperty reads args[0] through args[2]. Case 5
		// has no return of its own and falls through to VOID_MARK.
		switch (mid) {
		case 1:
			return getPropertyValue(env.toStr(args[0]));
		case 2:
			return getPropertyCSSValue(env.toStr(args[0]));
		case 3:
			return removeProperty(env.toStr(args[0]));
		case 4:
			return getPropertyPriority(env.toStr(args[0]));
		case 5:
			setProperty(env.toStr(args[0]),env.toStr(args[1]),
						env.toStr(args[2]));
		}
		return DynamicObject.VOID_MARK;
	}

	private static int dynamicId(String name) {
		int id = 0;
		String cmpName = null;
		// A name is narrowed by length and one distinguishing character, then confirmed by equals,
		// so any other name returns 0. For "getPropertyPriority", length 19 and charAt(11) 'P'
		// give MethodType | 4, which is 0x4004.
		switch (name.length()) {
			case 7 : {
				cmpName = "cssText";
				id = PropertyType | pid_cssText;
			}
			break;
			case 10 : {
				switch (name.charAt(0)) {
					case 'p' : {
						cmpName = "parentRule";
						id = PropertyType | pid_parentRule;
					}
					break;
					case 's' : {
						cmpName = "setCssText";
						id = SetMask | pid_cssText;
					}
					break;
					case 'g' : {
						cmpName = "getCssText";
						id = GetMask | pid_cssText;
					}
					break;
				}
			}
			break;
			case 11 : {
				cmpName = "setProperty";
				id = MethodType | mid_setProperty;
			}
			break;
			case 13 : {
				switch (name.charAt(0)) {
					case 's' : {
						cmpName = "setParentRule";
						id = SetMask | pid_parentRule;
					}
					break;
					case 'g' : {
						cmpName = "getParentRule";
						id = GetMask | pid_parentRule;
					}
					break;
				}
			}
			break;
			case 14 : {
				cmpName = "removeProperty";
				id = MethodType | mid_removeProperty;
			}
			break;
			case 16 : {
				cmpName = "getPropertyValue";
				id = MethodType | mid_getPropertyValue;
			}
			break;
			case 19 : {
				switch (name.charAt(11)) {
					case 'C' : {
						cmpName = "getPropertyCSSValue";
						id = MethodType | mid_getPropertyCSSValue;
					}
					break;
					case 'P' : {
						cmpName = "getPropertyPriority";
						id = MethodType | mid_getPropertyPriority;
					}
					break;
				}
			}
			break;
		}
		if ((cmpName != null) && (cmpName.equals(name))) {
			return id;
		}
		return 0;
	}


	private static final int pid_cssText		= 1;
	private static final int pid_parentRule = 2;

	private static final int mid_getPropertyValue	= 1;
	private static final int mid_getPropertyCSSValue	= 2;
	private static final int mid_removeProperty		= 3;
	private static final int mid_getPropertyPriority = 4;
	private static final int mid_setProperty	= 5;
	/**
	 * All four flags are distinct bits above 0x0FFF, so the ids 1..5 never collide with them.
	 */
	private static final int PropertyType = 0x00008000;
	private static final int MethodType = 0x00004000;
	private static final int GetMask = 0x00002000;
	private static final int SetMask = 0x00001000;
}
