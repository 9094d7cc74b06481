/*
 * Models a form input whose behaviour depends on a type index into the types table; that index is
 * fixed from the type attribute when parsed attributes arrive through setAttributes. On a click,
 * the default action runs before the listeners: submit and image inputs submit the owning form
 * while a submitting flag is set, and reset inputs reset the form. During submission the form
 * calls appendFormData, which uses that flag, the stored click position and the checked state to
 * decide what each input contributes. reset restores the defaults captured in setAttributes, and
 * getForm prefers a form given through setOwnerForm over searching ancestors.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;

public class DInputElement extends DElement
		    implements HTMLInputElement {

  private final String types[] = {
    "text", "password", "checkbox",
    "radio", "submit", "reset",
    "file", "hidden", "image",
    "button",
  };
  /**
   * Index into types; it stays 9, "button", until setAttributes runs.
   */
  private int type = 9;

  /**
   * True only while this input's own click is inside form.submit, so only the submit or image
   * input that was activated adds its data.
   */
  private boolean submitting = false;
  private int clickX, clickY;

  private boolean checked = false;
  private boolean defaultChecked = false;
  private String defaultValue;

  private DFormElement ownerForm;

  protected DInputElement(DDocument doc, int type) {
    super(doc, type);
  }

  /**
   * Records the initial checked state and default value, then normalises the type. The type match
   * ignores case, and an unknown or missing type becomes 0, "text". Example: "CheckBox" matches
   * index 2, and the attribute is rewritten as "checkbox".
   */
  void setAttributes(int indices[], String values[], int count) {
    super.setAttributes(indices, values, count);
    if (getAttribute(19) != null) checked = true;
    defaultChecked = checked;
    setDefaultValue(getValue());
    String sType = getAttribute(111);
    if (sType != null) {
      int i;
      for (i = 0; i < types.length; i++) {
	if (sType.equalsIgnoreCase(types[i])) break;
      }
      if (i < types.length) {
	type = i;
      }
      else {
	type = 0;
      }
    }
    else {
      type = 0;
    }
    setAttribute(111, types[type]);
    if (type != 8) {
      setAttribute(119, null);
      setAttribute(45, null);
    }
  }

  public void dispatchChange() {
    if (doc == null) return;
    DOMEvent evt = doc.createDOMEvent(DOMEvent.CHANGE);
    evt.target = this;
    doc.dispatchEvent(evt);
  }

  protected void onElementClickEvent(DOMEvent evt) {
    if (getDisabled()) return;
    // The position is saved before submitting because appendFormData reports it as the x and y
    // fields of an image input.
    clickX = evt.x;
    clickY = evt.y;
    DFormElement form = (DFormElement)getForm();
    if (form != null) {
      // submitting is raised only around the synchronous form.submit call, so appendFormData sees
      // it only for this input during this submission.
      if (type == 4 || type == 8) {
	submitting = true;
	form.submit(true);
	submitting = false;
      }
      else if (type == 5) {
	form.reset();
      }
    }
  }

  /**
   * The click default action runs before the listeners handled by DElement.
   */
  protected void processEventListeners(DOMEvent evt) {
    if (evt.typeId == DOMEvent.CLICK) {
      onElementClickEvent(evt);
    }
    super.processEventListeners(evt);
  }

  void setOwnerForm(DFormElement form) {
    this.ownerForm = form;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public boolean getDefaultChecked() {
    return defaultChecked;
  }

  public void setDefaultChecked(boolean defaultChecked) {
    this.defaultChecked = defaultChecked;
  }

  /**
   * The search starts at this element itself and follows parent links, accepting a node only if
   * its nameId is 32 and it is a DFormElement; it returns null when no form is found.
   */
  public HTMLFormElement getForm() {
    if (ownerForm != null) return ownerForm;
    DNode parent = this;
    while (parent != null) {
      if (parent.nameId == 32 &&
	  parent instanceof DFormElement) {
	return (HTMLFormElement)parent;
      }
      parent = parent.parent;
    }
    return null;
  }

  public String getAccept() {
    return null;
  }

  public void setAccept(String accept) {}

  public String getAccessKey() {
    return getAttribute(4);
  }

  public void setAccessKey(String accessKey) {
    setAttribute(4, accessKey);
  }

  public String getAlt() {
    return getAttribute(8);
  }

  public void setAlt(String alt) {
    setAttribute(8, alt);
  }

  public boolean getChecked() {
    return checked;
  }

  public void setChecked(boolean checked) {
    // Returning early on an unchanged value also ends the recursion when another radio is already
    // unchecked.
    if (checked == this.checked) return;
    if (type == 2) {
      this.checked = checked;
    } else if (type == 3) {
      // unselect others
      if (checked) {
	// Checking a radio unchecks every other radio input in the same form whose name is equal,
	// compared case-sensitively, with getName falling back to the id. Unchecking a radio leaves
	// the others alone.
	String name = getName();
	HTMLFormElement form = getForm();
	if (form != null && name != null) {
	  HTMLCollection elements = form.getElements();
	  int i = 0;
	  // The collection is walked until item returns null.
	  Node node = elements.item(i++);
	  while (node != null) {
	    if (node instanceof DInputElement) {
	      if (node != this) {
		DInputElement input = (DInputElement)node;
		if (input.getType().equalsIgnoreCase("radio")) {
		  String nm = input.getName();
		  if (nm != null && nm.equals(name)) {
		    input.setChecked(false);
		  }
		}
	      }
	    }
	    node = elements.item(i++);
	  }
	}
      }
      this.checked = checked;
    }
    // The attribute is set for types other than checkbox and radio too.
    setAttribute(19, (checked ? "checked" : null));
  }

  public boolean getDisabled() {
    String attr = getAttribute(38);
    if (attr == null) return false;
    return true;
  }

  public void setDisabled(boolean disabled) {
    setAttribute(38, (disabled ? "disabled" : null));
  }

  public int getMaxLength() {
    return 20;
  }

  public void setMaxLength(int maxLength) {}

  public String getName() {
    String name = getAttribute(63);
    // Without a name attribute the id is used, which also decides radio grouping and the names of
    // submitted fields.
    if (name == null) name = getId();
    return name;
  }

  public void setName(String name) {
    setAttribute(63, name);
  }

  public boolean getReadOnly() {
    String attr = getAttribute(89);
    if (attr == null) return false;
    return true;
  }

  public void setReadOnly(boolean readOnly) {
    setAttribute(89, (readOnly ? "readonly" : null));
  }

  public String getSize() {
    return null;
  }

  public void setSize(String size) {}

  public String getSrc() {
    return getAttribute(102);
  }

  public void setSrc(String src) {
    setAttribute(102, src);
  }

  public int getTabIndex() {
    return -1;
  }

  public void setTabIndex(int tabIndex) {}

  public String getType() {
    return types[type];
  }

  public String getUseMap() {
    return null;
  }

  public void setUseMap(String useMap) {}

  public String getValue() {
    String value = getAttribute(114);
    // Text, password and hidden inputs (types 0, 1 and 7) report an empty string instead of null.
    if (value == null &&
	(type == 0 || type == 1 || type == 7)) {
      value = "";
    }
    return value;
  }

  public void setValue(String value) {
    setAttribute(114, value);
  }

  public void blur() {
    TheView theView = (TheView)doc.getDefaultView();
    if (theView != null) theView.giveFocus(null);
  }

  public void focus() {
    TheView theView = (TheView)doc.getDefaultView();
    if (theView != null) theView.giveFocus(this);
  }

  public void select() {}

  public void click() {
    if (getDisabled()) return;
    DOMEvent evt = new DOMUIEvent(DOMEvent.CLICK);
    evt.target = this;
    doc.dispatchEvent(evt);
  }

  public String getAlign() {
    return null;
  }

  public void setAlign(String align) {}

  /**
   * Called by the form for each control during submission. Example: an image input named "map"
   * clicked at 10,20 sends map.x=10 and map.y=20, or plain x and y when it has no name. File
   * inputs use addField instead of appendData. Checked checkboxes and radios send their value, or
   * "on" if there is none, and the remaining types always send their name and value.
   */
  void appendFormData(DFormElement parent) {
    if (type == 6) {
      parent.addField(getName(), getValue());
    }
    else if (type == 4) {
      if (submitting) {
	parent.appendData(getName(), getValue());
      }
    }
    else if (type == 8) {
      if (submitting) {
	String pfx;
	String name = getName();
	if (name == null || name.length() == 0) pfx = "";
	else pfx = name + '.';
	parent.appendData(pfx + "x", String.valueOf(clickX));
	parent.appendData(pfx + "y", String.valueOf(clickY));
      }
    }
    else if (type == 2 || type == 3) {
      if (checked) {
	String value = getValue();
	if (value == null) value = "on";
	parent.appendData(getName(), value);
	return;
      }
    }
    else if (type == 5 || (type == 9 && "button".equalsIgnoreCase(getAttribute(111)))) {
      // reset and button inputs send nothing; script-made inputs stay at 9, so the attribute decides
    }
    else {
      parent.appendData(getName(), getValue());
    }
  }

  void reset() {
    if (type == 2 || type == 3) {
      // Checkable inputs restore their checked state, which for a radio also unchecks same-named
      // radios; other inputs restore defaultValue.
      setChecked(getDefaultChecked());
    }
    else {
      setValue(getDefaultValue());
    }
  }
}
