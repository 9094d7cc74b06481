/*
 * Models a textarea form control, keeping its attributes under numeric attribute ids. The default
 * value is loaded lazily from the element's first Text child, trimmed, the first time the default
 * or the current value is read or set. That load also seeds the current value. reset copies the
 * default back into the value. appendFormData passes the name and value to a form, and focus, blur
 * and change events go through the document's view and event dispatch.
 */
package ice.pilots.html4;

import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLTextAreaElement;

public class DTextAreaElement
    extends DElement
    implements HTMLTextAreaElement
{
    private DFormElement    form;

    private String	    defaultValue;

    protected DTextAreaElement(DDocument doc, int sindex) 
    {
	super(doc, sindex);
    }

    void setForm(DFormElement form) 
    {
	this.form = form;
    }

    /* W3C Interface Methods */

    public String getDefaultValue()
    {
	// The default stays null when there is no leading Text child, so the load is tried again on
	// every access.
	if (defaultValue == null)
	    loadDefaultValue();
	return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
	this.defaultValue = defaultValue;
    }

    /**
     * Uses the form set by setForm if there is one, otherwise looks from this node upward for a
     * DFormElement whose nameId is 32.
     */
    public HTMLFormElement getForm()
    {
	if (form != null)
	    return form;
	DNode node = this;
	// The search starts at this node itself and moves up through parent links until it finds a
	// match or runs out.
	while (node != null) {
	    if (node.nameId == 32 &&
		node instanceof DFormElement)
		return (DFormElement)node;
	    node = node.parent;
	}
	return null;
    }

    public String getAccessKey()
    {
	return getAttribute(4);
    }

    public void setAccessKey(String accessKey)
    {
	setAttribute(4, accessKey);
    }

    public boolean getDisabled()
    {
	Object val = getAttribute(38);
	// Any value at all, even an empty string, counts as disabled; only an absent attribute means
	// enabled.
	return (val == null) ? false : true;
    }

    public void setDisabled(boolean disabled)
    {
	setAttribute(38,
		     disabled ? "disabled" : null);
    }

    public String getName()
    {
	String name = getAttribute(63);
	// Falls back to the id, so an element with only an id still has a name for form data.
	if (name == null)
	    name = getId();
	return name;
    }

    public void setName(String name)
    {
	setAttribute(63, name);
    }

    public boolean getReadOnly()
    {
	Object val = getAttribute(89);
	return (val == null) ? false : true;
    }

    public void setReadOnly(boolean readOnly)
    {
	setAttribute(89,
		     readOnly ? "readonly" : null);
    }

    public int getTabIndex()
    {
	return -1;
    }

    public void setTabIndex(int tabIndex) {
    }

    public String getType()
    {
	return "textarea";
    }

    public String getValue()
    {
	// Loading first makes the text content become the value before the attribute is read for the
	// first time.
	if (defaultValue == null)
	    loadDefaultValue();
	return getAttribute(114);
    }

    public void setValue(String value)
    {
	if (defaultValue == null)
	    loadDefaultValue();
	setAttribute(114, value);
    }

    public int getCols()
    {
	// A missing or non-numeric value gives 20, the width the form controls use then.
	String value = getAttribute(28);
	try {
	    return Integer.parseInt(value);
	} catch (NumberFormatException e) {
	    return 20;
	}
    }

    public void setCols(int cols)
    {
	setAttribute(28, Integer.toString(cols));
    }

    public int getRows()
    {
	String value = getAttribute(92);
	try {
	    return Integer.parseInt(value);
	} catch (NumberFormatException e) {
	    // A missing or non-numeric rows value gives 2.
	    return 2;
	}
    }

    public void setRows(int rows)
    {
	setAttribute(92, Integer.toString(rows));
    }

    public void blur()
    {
	TheView view = (TheView) doc.getDefaultView();
	if (view != null)
	    view.giveFocus(null);
    }

    public void focus()
    {
	TheView view = (TheView) doc.getDefaultView();
	if (view != null)
	    view.giveFocus(this);
    }

    public void select()
    {
    }

    // internal

    void appendFormData(DFormElement form)
    {
	String name = getName();
	String value = getValue();
	// The name may come from the id fallback in getName.
	form.appendData(name, value);
    }

    void reset()
    {
	String defaultValue = getDefaultValue();
	setValue(defaultValue);
    }

    private void loadDefaultValue()
    {
	DNode child = this.getFirstDChild();
	if (child != null && child instanceof Text) {
	    String text = ((Text)child).getData().trim();
	    // setDefaultValue runs before setValue, so setValue's lazy check sees a non-null default
	    // and does not call back into this method.
	    setDefaultValue(text);
	    setValue(text);
	}
    }

    public void dispatchChange() {
	DOMEvent evt = doc.createDOMEvent(DOMEvent.CHANGE);
	// The event target is set before dispatch, so the CHANGE event goes out with this textarea as
	// its target.
	evt.target = this;
	doc.dispatchEvent(evt);
    }
}
