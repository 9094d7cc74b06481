package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLOptionElement;

public class DOptionElement extends DElement implements HTMLOptionElement {	
	/** Selection states: not forced, forced selected, forced not selected. */
	private static final int
	NONE         = 0,
	SELECTED     = 1,
	NOT_SELECTED = 2;

	/**
	 * Stays NONE until a select element forces a state through setSelectionState; while NONE,
	 * getSelected falls back to the SELECTED attribute.
	 */
	protected int selection_state = NONE;

	protected DOptionElement(DDocument owner_doc, int tag_id){
		super(owner_doc, tag_id);
	}

	/**
	 *  No Java object is exposed for reflection.
	 */
	public Object javaReflectionTarget(){
		return null;
	}

	/**
	 *  Required by interface.
	 *	Returns the FORM element containing this control.
	 *	Returns null if there isn't a containing form.
	 */
	public HTMLFormElement getForm(){
		DNode p = this;
		while (p != null){
			// Both the tag code and the class are checked, so a node with tag code 32 that is not
			// a DFormElement is passed over and the walk goes on to its parent.
			if (p.nameId == 32 && (p instanceof DFormElement)){ // FORM tag
				return (DFormElement) p;
			}
			p = p.parent;
		}
		return null;
	}

	/**
	 *  Sets the attribute values. We override this because we
	 *  need to clear the selection state when the attributes are set.
	 */ 
	void setAttributes(int nms[], String[] vals, int np){
		super.setAttributes(nms, vals, np);
		// Runs after the attributes are stored, so reparsed attributes make getSelected follow the
		// SELECTED attribute again instead of a state forced earlier.
		selection_state = NONE;
	}

	/**
	 *  Required by interface.
	 *	returns selected state from SELECTED state attribute
	 */
	public boolean getDefaultSelected(){
		if (getAttribute(98) == null){ // SELECTED attribute
			return false;
		}
		return true;
	}

	public void setDefaultSelected(boolean ds){
		// Passing null for false removes the attribute, and getDefaultSelected only tests for
		// presence, so any non-null value would count as selected.
		setAttribute(98, ds?"selected":null);
	}

	/** Required by interface.
	 *	Returns the text contained in this option.
	 */
	public String getText(){
		DNode fc = getFirstDChild();
		if (fc instanceof DTextNode){
			// Only a text node as the first child is read; an option whose first child is an
			// element gives null, not the text further down.
			return ((DTextNode)fc).getData().trim();
		}
		return null;
	}

	/** Required by interface.
	 *	This is a dummy; always returns -1.
	 */
	public int getIndex(){
		return -1;
	}

	/** Required by interface.
	 *	This is a dummy.
	 */
	public void setIndex(int ix){
		// Do nothing, read-only attribute
	}

	/** Required by interface.
	 *	This is a dummy.
	 */
	public boolean getDisabled(){
		return false;
	}

	/** Required by interface.
	 *	This is a dummy.
	 */
	public void setDisabled(boolean ds){
		// Do nothing
	}

	public String getLabel(){
		return getAttribute(52); // LABEL attribute
	}

	/**
	 *  Gets the label with some intelligence.
	 */
	public String getLabelOrText(){
		String lb = getLabel();
		if (lb == null){
			// Empty label string is kept as is; only a missing label falls back to the text, and a
			// missing text gives "" so callers never see null.
			lb = getText();
			if (lb == null){
				lb = "";
			}
		}
		return lb;
	}
	
	/**
	 * Obtains the value or text if no value, in a trimmed form.
	 */
	public String getValueOrText(){
		String lb = getValue();
		if (lb == null){
			// Fall back to the text
			lb = getText();
		}
		if (lb != null){
			// Value is trimmed here as well, while the text is already trimmed by getText; null
			// comes back only when there is neither a value nor a text node.
			lb = lb.trim();
		}
		return lb;

	}

	/** Required by interface.
	 *	Sets the label attribute
	 */
	public void setLabel(String lb){
		setAttribute(52, lb);
	}
	
	/** Required by interface.
	 *	Returns the selected state for the OPTION
	 */
	public boolean getSelected(){
		boolean sel;
		if (selection_state == SELECTED){
			sel = true;
		} else if (selection_state == NOT_SELECTED){
			sel = false;
		} else {
			sel = getDefaultSelected();
		}
		return sel;
	}

	public String getValue(){
		return getAttribute(114); // VALUE attribute
	}

	public void setValue(String val){
		setAttribute(114, val);
	}

	public void setText(String txt){
		// Text is stored in the label attribute, so after setText getText still returns the child
		// text while getLabel returns the new string.
		setLabel(txt);
	}

	/**
	 *  Sets the selection state, rather than change the default state as
	 *  in setDefaultSelected.	 
	 */
	public void setSelected(boolean sel){
		// Nothing happens when the state already matches, and nothing happens for an option whose
		// parent is not a DSelectElement, such as one inside an OPTGROUP or one not yet attached.
		if (getSelected() != sel){
			// Then do something, forcing state
			DNode p = parent;
			if (p instanceof DSelectElement){
				((DSelectElement)p).setOptionSelected(this, sel);
			}
		}
	}

	/**
	 *	 Forces the selection state, overriding the default state.
	 */
	void setSelectionState(boolean sel){
		// Package-private so the containing select can force the state without calling setSelected
		// again.
		selection_state = sel?SELECTED:NOT_SELECTED;
	}
	


	//-------------------------------------------------------
	// JavaScript Member Map Support (used in values, too)
	//-------------------------------------------------------

	/** Member type flags. */
	private static final int
	DT_SET = 0x1000,                    // setter method
	DT_GET = 0x2000,                    // getter method
	DT_FUN = 0x4000,                    // other method
	DT_MTH = DT_FUN | DT_GET | DT_SET,  // any method
	DT_VAR = 0x8000;                    // property

	/** Results of setDynamicValue. */
	private static final int
	VALUE_SET       = 1,
	VALUE_READ_ONLY = 2;
			
	/** Cache of special property names. */
	private static final String 
	dp_DefaultSelected = "defaultSelected",
	dp_Disabled        = "disabled",
	dp_Form            = "form",
	dp_Index           = "index",
	dp_Label           = "label",
	dp_Text            = "text",
	dp_Selected        = "selected",
	dp_Value           = "value";

	/** Cache of special method names. */
	private static final String 
	dm_GetDefaultSelected = "getDefaultSelected",
	dm_SetDefaultSelected = "setDefaultSelected",
	dm_GetDisabled        = "getDisabled",
	dm_SetDisabled        = "setDisabled",
	dm_GetForm            = "getForm",
	dm_SetForm            = "setForm",
	dm_GetIndex           = "getIndex",
	dm_SetIndex           = "setIndex",
	dm_GetLabel           = "getLabel",
	dm_SetLabel           = "setLabel",
	dm_GetSelected        = "getSelected",
	dm_SetSelected        = "setSelected",
	dm_GetText            = "getText",
	dm_SetText          = "setText",
	dm_GetValue           = "getValue",
	dm_SetValue           = "setValue";
	
	/** Special property codes. */
	private static final int
	gp_DefaultSelected = 1,
	gp_Disabled        = 2,
	gp_Form            = 3,
	gp_Index           = 4,
	gp_Label           = 5,
	gp_Selected        = 6,
	gp_Text            = 7,
	gp_Value           = 8,
	sp_DefaultSelected = 1,
	sp_Disabled        = 2,
	sp_Form            = 3,
	sp_Index           = 4,
	sp_Label           = 5,
	sp_Selected        = 6,
	sp_Text            = 7,
	sp_Value           = 8;
	
	// The important methods.
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * <b>Warning:</b> This method should not be overridden.
	 */
	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		// Codes are a property number ORed with one type flag, e.g. setText gives 7 | 0x1000 =
		// 0x1007, and clearing the flag gives back 7 for the value switch.
		int code = memberCode(name);
		if ((code & DT_FUN) != 0)
			return DynamicObject.VOID_MARK;
		if ((code & DT_GET) != 0)
			return getDynamicValue(code & ~DT_GET);
		if ((code & DT_SET) != 0) {
			// A setter reached this way reads args[0] without a length check, so it needs at least
			// one argument.
			setDynamicValue(code & ~DT_SET, args[0], env);
			return DynamicObject.VOID_MARK;
		}
		return super.execDynamicMethod(name, args, env);
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * <b>Warning:</b> This method should not be overridden.
	 */
	public Object getDynamicValue(String name) {
		int code = memberCode(name);
		// Method names yield METHOD_MARK when read as properties, so script can tell them apart
		// from values.
		if ((code & DT_MTH) != 0)
			return DynamicObject.METHOD_MARK;
		if ((code & DT_VAR) != 0)
			return getDynamicValue(code & ~DT_VAR);
		return super.getDynamicValue(name);
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * <b>Warning:</b> This method should not be overridden.
	 */
	public int setDynamicValue(String name, Object value, DynEnv env) {
		int code = memberCode(name);
		if ((code & DT_MTH) != 0)
			return VALUE_READ_ONLY;
		if ((code & DT_VAR) != 0)
			return setDynamicValue(code & ~DT_VAR, value, env);
		return super.setDynamicValue(name, value, env);
	}
	
	// The following subdispatch methods should not be overloaded.
	// The value methods are invoked by exec/get/setDynamicValue().
	
	private Object getDynamicValue(int code) {
		switch (code) {
		case gp_DefaultSelected: return getDefaultSelected() ? Boolean.TRUE : Boolean.FALSE;
		case gp_Disabled: return getDisabled() ? Boolean.TRUE : Boolean.FALSE;
		case gp_Form: return getForm();
		case gp_Index: return DynEnv.wrapInt(getIndex());
		case gp_Label: return getLabel();
		case gp_Selected: return getSelected() ? Boolean.TRUE : Boolean.FALSE;
		case gp_Text: return getText();
		case gp_Value: return getValue();
		default: return null; // avoid error
		}
	}
	
	/**
	 * sp_Form has no case and falls to VALUE_READ_ONLY, so assigning form or calling setForm
	 * changes nothing.
	 */
	private int setDynamicValue(int code, Object value, DynEnv env) {
		switch (code) {
		case sp_DefaultSelected: setDefaultSelected(env.toBoolean(value)); return VALUE_SET;
		case sp_Disabled: setDisabled(env.toBoolean(value)); return VALUE_SET;
		case sp_Index: setIndex(env.toInt(value)); return VALUE_SET;
		case sp_Label: setLabel(env.toStr(value)); return VALUE_SET;
		case sp_Selected: setSelected(env.toBoolean(value)); return VALUE_SET;
		case sp_Text: setText(env.toStr(value)); return VALUE_SET;
		case sp_Value: setValue(env.toStr(value)); return VALUE_SET;
		default: return VALUE_READ_ONLY; // avoid error
		}
	}
	
	private Object execDynamicMethod(int code, Object[] args, DynEnv env) {
		return DynamicObject.VOID_MARK; // avoid error
	}
	
	/** Returns an int encoding the member type, or 0 if no such member. */
	private static int memberCode(String name) {
		String leading_string = null;
		int code = 0;
		
		// Length and one or two characters pick a single candidate, and the equals test at the end
		// rejects any other name of the same shape.
		switch (name.length()) {
		case 4: // form, text
			switch (name.charAt(0)) {
			case 't': leading_string = dp_Text;   code = gp_Text | DT_VAR;     break;
			case 'f': leading_string = dp_Form;   code = gp_Form | DT_VAR;     break;
			}
			break;
		case 5: // value, label, index
			switch (name.charAt(0)) {
			case 'v': leading_string = dp_Value;  code = gp_Value | DT_VAR;    break;
			case 'l': leading_string = dp_Label;  code = gp_Label | DT_VAR;    break;
			case 'i': leading_string = dp_Index;  code = gp_Index | DT_VAR;    break;
			}
			break;
		case 7: // getForm, setForm, getText, setText
			switch (name.charAt(0)) {
			case 'g':
				switch (name.charAt(3)) {
				case 'F': leading_string = dm_GetForm; code = gp_Form | DT_GET; break;
				case 'T': leading_string = dm_GetText; code = gp_Text | DT_GET; break;
				}
				break;
			case 's':
				switch (name.charAt(3)) {
				case 'F': leading_string = dm_SetForm; code = sp_Form | DT_SET; break;
				case 'T': leading_string = dm_SetText; code = sp_Text | DT_SET; break;
				}
				break;
			}
			break;
		case 8: // disabled, selected, getIndex, setIndex, getLabel, setLabel, getValue, setValue
			// Among 8-letter names the fourth character tells "disabled" ('a') and "selected"
			// ('e') from the getX/setX names, whose fourth character is the capital.
			switch (name.charAt(3)) {
			case 'a': leading_string = dp_Disabled;     code = gp_Disabled | DT_VAR;          break;  // disabled
			case 'e': leading_string = dp_Selected;     code = gp_Selected | DT_VAR;          break;  // selected
			case 'I':
				switch (name.charAt(0)){
				case 'g': leading_string = dm_GetIndex; code = gp_Index | DT_GET;             break;   // getIndex
				case 's': leading_string = dm_SetIndex; code = sp_Index | DT_SET;             break;   // setIndex
				}
				break;
			case 'L':
				switch (name.charAt(0)){
				case 's': leading_string = dm_SetLabel; code = sp_Label | DT_SET;             break;   // setLabel
				case 'g': leading_string = dm_GetLabel; code = gp_Label | DT_GET;             break;   // getLabel
				}
			break;
			case 'V':
				switch (name.charAt(0)){
				case 's': leading_string = dm_SetValue; code = sp_Value | DT_SET;             break;   // setValue
				case 'g': leading_string = dm_GetValue; code = gp_Value | DT_GET;             break;   // getValue

				}
			break;
			}
			break;
		case 11: // getDisabled, getSelected, setDisabled, setSelected
			switch (name.charAt(0)) {
			case 'g':
				switch (name.charAt(3)) {
				case 'D': leading_string = dm_GetDisabled; code = gp_Disabled | DT_GET; break;
				case 'S': leading_string = dm_GetSelected; code = gp_Selected | DT_GET; break;
				}
				break;
			case 's':
				switch (name.charAt(3)) {
				case 'D': leading_string = dm_SetDisabled; code = sp_Disabled | DT_SET; break;
				case 'S': leading_string = dm_SetSelected; code = sp_Selected | DT_SET; break;
				}
				break;
			}
			break;
		case 15: // defaultSelected
			// Only one 15-letter name exists, so no character test is needed before the final
			// equals.
			leading_string = dp_DefaultSelected; code = gp_DefaultSelected | DT_VAR;
			break;
		case 18: // getDefaultSelected, setDefaultSelected
			switch (name.charAt(0)) {
			case 'g': leading_string = dm_GetDefaultSelected; code = gp_DefaultSelected | DT_GET; break;
			case 's': leading_string = dm_SetDefaultSelected; code = sp_DefaultSelected | DT_SET; break;
			}
			break;
		}
		
		if (leading_string != null && leading_string.equals(name))
			return code;
		return 0;
	}
}
