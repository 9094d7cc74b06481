/*
 * Models an HTML select control as a DOM element that also serves as its own option collection.
 * The option list is never stored; each lookup walks the element's direct children and skips any
 * that are not DOptionElement. Selection changes made through setSelectedIndex and
 * setOptionSelected end in onSelectionChanged, which fires a DOM change event for user actions or
 * calls the registered GuiObserver for programmatic ones. On single-pick selects, reading the
 * selection with nothing selected marks the first option as selected. Script access comes through
 * the dynamic get, set and exec methods, which turn a member name into a numeric code in codeOf
 * and dispatch on it.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLSelectElement;

/**
 * Because the class also implements HTMLCollection, the select itself is the options collection,
 * and index and name lookups walk its option children.
 */
public class DSelectElement extends DElement implements HTMLSelectElement,
                                                        HTMLCollection {
    public Object javaReflectionTarget() {
        return null;
    }

    /**
     * Form given through setForm; getForm returns it before searching the ancestors.
     */
    private DFormElement form;
    /**
     * Only one observer is held, and setGuiObserver replaces any earlier one; it may be null,
     * which notifyGuiObserver tolerates.
     */
    private GuiObserver guiObserver;

    // interface for the presentation to know about selection changes:
    public interface GuiObserver {
        /**
         * Called for selection changes not made by the user, so the presentation can redraw
         * without a change event being fired.
         */
        void onOptionSelectionChange();
    }

    protected DSelectElement(DDocument doc, int tag) {
        super(doc, tag);
    }

    public void setGuiObserver(GuiObserver o) {
        guiObserver = o;
    }
    /**
     * The event is dispatched through the owning document with this select as its target.
     */
    void dispatchChangeEvent() {
        doc.dispatchEvent(new DOMEvent(DOMEvent.CHANGE, this));
    }
    void notifyGuiObserver() {
        if (guiObserver != null)
            guiObserver.onOptionSelectionChange();
    }
    /**
     * The two outcomes exclude each other. A user change fires only the DOM change event and
     * leaves the observer alone, since the presentation caused it. A script or internal change
     * only notifies the observer and fires no event.
     */
    void onSelectionChanged(boolean byUser) {
        if (byUser)
            dispatchChangeEvent();
        else
            notifyGuiObserver();
    }
    // to specially handle the multiple attribute
    void setAttributes(int idx[], String vals[], int length) {
        // The base class stores the attributes first, so getMultiple already sees the new value.
        // Only multiple selects that lack attribute 100 get the default "3"; an explicit value is
        // kept.
        super.setAttributes(idx, vals, length);
        if (getMultiple()) {
            if (getAttribute(100) == null)
                setAttribute(100, "3");
        }
    }
    void setForm(DFormElement form) {
        this.form = form;
    }

    public String getType() { return "select"; }

    /**
     * Returns the first selected option in child order. If none is selected on a single-pick
     * select, the first option is marked selected and returned. This makes the getter change
     * state, so later reads see a real selection. Returns null for a multiple select with nothing
     * selected, or for a select with no options.
     */
    public DOptionElement getSelectedDOption() {
        DOptionElement opt = firstDOption();
        while (opt != null) {
            if (opt.getSelected()) break;
            opt = nextDOption(opt);
        }
        // native semantics: (single pick select) the first sel is default.
        if (opt != null) return opt;
        if (getMultiple() == false) {
            if (opt == null) opt = firstDOption();
            if (opt != null) {
                // make the default selection stick:
                opt.setSelectionState(true);
                return opt;
            }
        }
        return null;
    }
    /**
     * Index counting matches getDOption, so only option children count. Example: options A, B, C
     * with only C selected gives 2. With nothing selected on a single-pick select, A is marked
     * selected and 0 is returned. A multiple select with nothing selected, or an empty select,
     * gives -1.
     */
    public int getSelectedIndex() {
        int idx = 0;
        DOptionElement opt = firstDOption();
        while (opt != null) {
            if (opt.getSelected()) break;
            opt = nextDOption(opt);
            idx++;
        }
        // native semantics: (single pick select) the first sel is default.
        if (opt != null) return idx;
        idx = -1;
        if (getMultiple() == false) {
            if (opt == null) opt = firstDOption();
            if (opt != null) {
                // make the default selection stick:
                opt.setSelectionState(true);
                idx = 0;
            }
        }
        return idx;
    }
    public final void setSelectedIndex(int idx) {
        // not treated as a user action, so no change event is fired
        setSelectedIndex(idx, false);
    }
    /**
     * Meant for the presentation layer: passing true makes the change fire a DOM change event
     * rather than notify the observer.
     */
    public final void setSelectedIndexByUser(int idx) {
        setSelectedIndex(idx, true);
    }
    /**
     * An index out of range yields no option and nothing happens. On multiple selects the chosen
     * option's state is toggled, so selecting an already selected index deselects it. On
     * single-pick selects an already selected option is left alone, and otherwise the previous
     * selection is cleared first. Only a recorded change reaches onSelectionChanged.
     */
    void setSelectedIndex(int idx, boolean byUser) {
        boolean change = false;
        DOptionElement newopt = getDOption(idx);
        if (newopt != null) {
            if (getMultiple()) {
                newopt.setSelectionState(newopt.getSelected() == false);
                change = true;
            } else {
                // on single-selects: only set if selection changes:
                if (newopt.getSelected() == false) {
                    // getSelectedDOption may itself mark the first option selected when nothing
                    // was selected, so oldopt can be an option that only just got its selection.
                    DOptionElement oldopt = getSelectedDOption();
                    if (oldopt != newopt) {
                        if (oldopt != null)
                            oldopt.setSelectionState(false);
                        newopt.setSelectionState(true);
                        change = true;
                    }
                }
            }
        }
        if (change)
            onSelectionChanged(byUser);
    }
    /**
     * Always reported as a non-user change. On single-pick selects a request to deselect (onoff
     * false) does nothing, so the current selection stays, and selecting the already selected
     * option reports no change. On multiple selects the state is set as given and a change is
     * always reported.
     */
    void setOptionSelected(DOptionElement opt, boolean onoff) {
        boolean change = false;
        if (getMultiple()) {
            opt.setSelectionState(onoff);
            change = true;
        } else {
            // on single-selects: only set if selection changes:
            if (onoff) {
                DOptionElement oldopt = getSelectedDOption();
                if (oldopt != opt) {
                    if (oldopt != null)
                        oldopt.setSelectionState(false);
                    opt.setSelectionState(true);
                    change = true;
                }
            }
        }
        if (change)
            onSelectionChanged(false);
    }

    /**
     * Returns null only when getSelectedDOption finds nothing: a select with no options, or a
     * multiple select with nothing selected. On a multiple select only the first selected option's
     * value is returned.
     */
    public String getValue() {
        // tries to find the selected option element
        // and returns it value or, if non available, the text
        String val = null;
        DOptionElement opt = getSelectedDOption();
        if (opt != null)
            val = opt.getValueOrText();
        return val;
    }
    public void setValue(String val) {
        // This rewrites the value of the currently selected option; it does not choose an option
        // by value, and the selection stays as it was.
        DOptionElement opt = getSelectedDOption(); // apply to selected option
        if (opt != null)
            opt.setValue(val);
    }
    /**
     * Walks the whole option list on every call, so loops that call getLength or getDOption per
     * index take quadratic time.
     */
    public int getLength() {
        int count = 0;
        DOptionElement opt = firstDOption();
        while (opt != null) {
            count++;
            opt = nextDOption(opt);
        }
        return count;
    }
    /**
     * Trims or pads the option list to exactly len options. Example with A, B, C and len 2: the
     * search stops at B and C is removed. With A, B and len 5: the search runs off the end with
     * len at 3, so three blank options are appended. Zero or a negative length removes every
     * option.
     */
    public void setLength(int len) {
        if (len <= 0) {
            // we remove all
            for (;;) {
                DOptionElement opt = firstDOption();
                if (opt == null) return;
                removeDChild(opt);
            }
        }
        // find the len'th option element:
        DOptionElement opt = firstDOption();
        // The pre-decrement runs only while an option is found, so the count of steps taken is
        // subtracted from len, and whatever remains is the number of blanks still needed.
        while (opt != null && --len != 0)
            opt = nextDOption(opt);

        if (opt != null) {
            // all elements after this on can go:
            for (;;) {
                // Each removal unlinks the option after opt, so asking again from opt gives the
                // next one until none are left.
                DOptionElement p = nextDOption(opt);
                if (p == null) break;
                removeDChild(p);
            }
            return;
        }
        // if not enough option elements are available,
        // append the missing ones
        if (len != 0) {
            while (len-- > 0) {
                // create empty option elements:
                appendBlankOption();
            }
        }
    }
    /**
     * Takes part in HTMLCollection, so collection item lookups give the same result as getDOption.
     */
    public final Node item(int idx) {
        return getDOption(idx);
    }
    /**
     * Returns the option at the zero-based index among option children, or null when the index is
     * past the end. A negative index never hits zero while options remain, so it also yields null.
     */
    public DOptionElement getDOption(int idx) {
        DOptionElement opt = firstDOption();
        while (opt != null) {
            if (idx == 0) break;
            idx--;
            opt = nextDOption(opt);
        }
        return opt;
    }
    private void appendBlankOption() {
        // Whatever object createElement returns for tag 63 is cast to DOptionElement; its text is
        // set to an empty string before it is appended as the last child.
        DOptionElement opt = (DOptionElement)doc.createElement(63);
        opt.setText("");
        appendDChild(opt);
    }

    // utils:
    public DOptionElement firstDOption() {
        // Only direct children reached through next links are checked, so options nested inside
        // other child elements are not part of this select's option list.
        DNode p = getFirstDChild();
        while (p != null) {
            if (p instanceof DOptionElement)
                return (DOptionElement)p;
            p = p.next;
        }
        return null;
    }
    /**
     * ref must be non-null and is normally an option child of this select; the scan continues
     * along ref's sibling chain.
     */
    public DOptionElement nextDOption(DOptionElement ref) {
        DNode p = ref.next;
        while (p != null) {
            if (p instanceof DOptionElement)
                return (DOptionElement)p;
            p = p.next;
        }
        return null;
    }
    /**
     * Compares by identity, so an equal but different option object is not found and -1 is
     * returned.
     */
    public int getOptionIndex(Object opt) {
        DOptionElement p = firstDOption();
        for (int idx = 0; p != null; idx++, p = nextDOption(p)) {
            if (p == opt) return idx;
        }
        return -1;
    }
    // impl of HTMLCollection:
    public Node namedItem(String name) {
        // Matches on the option's id only, not on any name attribute, and returns the first match
        // in child order or null.
        DOptionElement p = firstDOption();
        while (p != null) {
            String id = p.getId();
            if (id != null && id.equals(name))
                break;
            p = nextDOption(p);
        }
        return p;
    }
    // for use in setSlot:
    protected void setItem(int idx, DOptionElement op) {
        // An existing option at idx is replaced in place. Past the end, blanks fill the gap so op
        // lands exactly at idx. Example with two options and idx 4: two blanks are appended at 2
        // and 3, then op becomes index 4.
        DOptionElement p = getDOption(idx);
        if (p != null) {
            replaceDChild(op, p);
            return;
        }
        // we might have to insert several new empty option elements
        // up to the idx'th element
        idx -= getLength();
        while (idx-- > 0) {
            appendBlankOption();
        }
        appendDChild(op);
    }

    // scripting access to the options by name and index:
    public Object getSlot(String id) {
        // Option ids are checked before the inherited slots, so an option whose id equals an
        // inherited property name hides that property from scripts.
        Object slotVal = namedItem(id);
        if (slotVal != null) return slotVal;
        return super.getSlot(id);
    }
    public Object getSlot(int pos)    {
        // An index beyond the last option falls back to the inherited slot lookup.
        Object slotVal = getDOption(pos);
        if (slotVal != null) return slotVal;
        return super.getSlot(pos);
    }
    /**
     * Only DOptionElement values are stored as options; any other value, including a wrapper that
     * toNative cannot unwrap to an option, is passed to the base class.
     */
    public void   setSlot(int pos, Object val, DynEnv env) {
        // NOTE: be sure to convert the values to native by defining the env:
        Object nval = env.toNative(val);
        if (nval instanceof DOptionElement)
            setItem(pos, (DOptionElement)nval);
        else
            super.setSlot(pos, nval, env);
    }

    // IDL spec:
    public HTMLFormElement getForm() {
        // Without a form from setForm, the search starts at this element and walks up through
        // parent links to the first ancestor with nameId 32 that is also a DFormElement.
        if (form != null) return form;
        for (DNode p = this; p != null; p = p.parent) {
            if (p.nameId == 32 && (p instanceof DFormElement))
                return (DFormElement)p;
        }
        return null;
    }
    /**
     * Returns this element itself rather than a copy, so the collection always reflects the
     * current children.
     */
    public HTMLCollection getOptions() { return this; } // this = implicite NodeList
    /**
     * Only the presence of attribute 38 counts; its value, even an empty string, is not checked.
     */
    public boolean getDisabled() {
        return getAttribute(38) == null ? false : true;
    }
    public void setDisabled(boolean b) {
        // Passing false sets the attribute to null, which getDisabled then reads as not disabled.
        setAttribute(38, b ? "disabled" : null);
    }
    /**
     * Like disabled, only the presence of attribute 62 counts.
     */
    public boolean getMultiple() {
        return getAttribute(62) == null ? false : true;
    }
    public void setMultiple(boolean b) {
        setAttribute(62, b ? "multiple" : null);
    }
    /**
     * Attribute 63 comes first and the element id is the fallback, so both form data and scripts
     * fall back to the id when attribute 63 is missing.
     */
    public String getName() {
        String val = getAttribute(63);
        if (val == null) {
            val = getId();
        }
        return val;
    }
    public void setName(String v) { setAttribute(63, v); }

    /**
     * Size is not stored: the getter returns 0 and the setter ignores its argument, so writes from
     * scripts have no visible effect.
     */
    public int getSize()     { return 0; }
    public void setSize(int s) {   }

    /**
     * Tab index likewise returns a constant -1 and ignores writes.
     */
    public int getTabIndex() { return -1; }
    public void setTabIndex(int ti) {  }

    public void add(HTMLElement element, HTMLElement before) {
        // The call is dropped without notice unless element is a DNode and before is either null
        // or a DNode.
        if ((element instanceof DNode) &&
            (before == null || (before instanceof DNode))) {
            this.insertDChildBefore((DNode)element, (DNode)before);
        }
    }
    public void remove(int index) {
        // An index out of range finds no option and is ignored.
        DOptionElement opt = getDOption(index);
        if (opt != null) removeDChild(opt);
    }
    // HTMLElement interface:
    public void blur()  {
        // Focus goes through the document's default view, cast to TheView. Blur clears focus by
        // passing null, and focus passes this select; without a view both do nothing.
        TheView view = (TheView)doc.getDefaultView();
        if (view != null)
            view.giveFocus(null);
    }
    public void focus() {
        TheView view = (TheView)doc.getDefaultView();
        if (view != null)
            view.giveFocus(this);
    }

    // adds the values of the selected options to the form data:
    void appendSelectedData(DFormElement form) {
        // Adds one name/value pair for each selected option, in child order, so a multiple select
        // can add the same name several times. Unlike getValue, this loop does not call
        // getSelectedDOption, so a single-pick select with nothing selected adds nothing.
        DOptionElement opt = firstDOption();
        while (opt != null) {
            if (opt.getSelected()) {
                String val = opt.getValueOrText();
                form.appendData(getName(), val);
            }
            opt = nextDOption(opt);
        }
    }

    void reset() {
        // selection_state is written directly, bypassing setSelectionState and onSelectionChanged,
        // so no change event fires and only the observer is told. A later read on a single-pick
        // select will select the first option again.
        DOptionElement opt = firstDOption();
        while (opt != null) {
            opt.selection_state = 0;
            opt = nextDOption(opt);
        }
        notifyGuiObserver();
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        // A method name runs the method. A getter name such as getLength returns the value. A
        // setter name writes args[0] and always returns VOID_MARK, whatever the setter's result
        // code. Plain property names and unknown names (code 0) go to the base class.
        int code = codeOf(name);
        if ((code & 0x4000) != 0) {
            return execDynamicMethod(code & ~0x4000, args, env);
        }
        if ((code & 0x2000) != 0) {
            // getProperty
            return getDynamicValue(code & ~0x2000);
        }
        if ((code & 0x1000) != 0) {
            // setProperty
            setDynamicValue(code & ~0x1000, args[0], env);
            return DynamicObject.VOID_MARK;
        }
        return super.execDynamicMethod(name, args, env);
    }

    public Object getDynamicValue(String name) {
        // Every method, getter and setter name reports METHOD_MARK so scripts see it as callable.
        // Only plain property names such as value are read here.
        int code = codeOf(name);

        if ((code & 0x7000) != 0)
            return DynamicObject.METHOD_MARK;

        if ((code & 0x8000) != 0) {
            return getDynamicValue(code & ~0x8000);
        }

        return super.getDynamicValue(name);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        // Assigning to a method, getter or setter name returns 2 without changing anything. Plain
        // property names go to the private setter, and any other name goes to the base class.
        int code = codeOf(name);

        if ((code & 0x7000) != 0)
            return 2;

        if ((code & 0x8000) != 0) {
            return setDynamicValue(code & ~0x8000, value, env);
        }

        return super.setDynamicValue(name, value, env);
    }
    private Object getDynamicValue(int code) {
        // Codes are the low bits from codeOf, 1 to 11 in property order; a code not listed leaves
        // the result null.
        Object result = null;

        switch (code) {
            case 1:
                // "disabled"
                result = getDisabled() ? Boolean.TRUE : Boolean.FALSE;
                break;
            case 2:
                // "form"
                result = getForm();
                break;
            case 3:
                // "length"
                result = DynEnv.wrapInt(getLength());
                break;
            case 4:
                // "multiple"
                result = getMultiple() ? Boolean.TRUE : Boolean.FALSE;
                break;
            case 5:
                // "name"
                result = getName();
                break;
            case 6:
                // "options"
                result = getOptions();
                break;
            case 7:
                // "selectedIndex"
                result = DynEnv.wrapInt(getSelectedIndex());
                break;
            case 8:
                // "size"
                result = DynEnv.wrapInt(getSize());
                break;
            case 9:
                // "tabIndex"
                result = DynEnv.wrapInt(getTabIndex());
                break;
            case 10:
                // "type"
                result = getType();
                break;
            case 11:
                // "value"
                result = getValue();
                break;
        }
        return result;
    }
    private int setDynamicValue(int code, Object value, DynEnv env) {
        // Returns 1 when the property was written and 2 for codes that cannot be written: 2
        // (form), 6 (options) and 10 (type) reach the default branch.
        int result = 1;

        switch (code) {
            case 1:
                // "disabled"
                setDisabled(env.toBoolean(value));
                break;
            // form is read-only
            case 3:
                setLength(env.toInt(value));
                break;
            case 4:
                setMultiple(env.toBoolean(value));
                break;
            case 5:
                setName(env.toStr(value));
                break;
            case 7:
                // Script writes take the non-user path, so the GUI observer is notified but no DOM
                // change event is fired.
                setSelectedIndex(env.toInt(value), false);
                break;
            case 8:
                setSize(env.toInt(value));
                break;
            case 9:
                setTabIndex(env.toInt(value));
                break;
            case 11:
                setValue(env.toStr(value));
                break;
            default:
                result = 2;
                break;
        }
        return result;
    }

    private Object execDynamicMethod(int code, Object[] args, DynEnv env) {
        // Codes 1 to 6 come from the method names in codeOf. item and namedItem return their
        // lookup result, possibly null, and every other code returns VOID_MARK.
        switch (code) {
            case 1:
                // "add"
                add(
                    (HTMLElement) env.toNative(args[0]),
                    (HTMLElement) env.toNative(args[1]));
                break;
            case 2:
                // "blur"
                blur();
                break;
            case 3:
                // "focus"
                focus();
                break;
            case 4:
                // "item"
                return getDOption(env.toInt(args[0]));
            case 5:
                // "namedItem"
                return namedItem(env.toStr(args[0]));
            case 6:
                // remove
                remove(env.toInt(args[0]));
                break;
        }
        return DynamicObject.VOID_MARK;
    }

    // 0x4000: method, 0x8000: property, 0x2000: getter, 0x1000: setter
    private static int codeOf(String name) {
        // Matches the name against the known members by length first and then by one or two
        // characters, so each name is compared as a full string only once. Example: "value" has
        // length 5 and starts with 'v', giving 0x800B, a property with index 11. "getValue" has
        // length 8 and starts with 'g', giving 0x200B, the getter for the same index.
        String buffer;
        int code = 0;

        buffer = null;

        switch (name.length()) {
            case 3:
                buffer = "add";
                code = (0x4001);
                break;
            case 4:
                switch (name.charAt(0)) {
                    case 'b':
                        buffer = "blur";
                        code = (0x4002);
                        break;
                    case 'f':
                        buffer = "form";
                        code = (0x8002);
                        break;
                    case 's':
                        buffer = "size";
                        code = (0x8008);
                        break;
                    case 't':
                        buffer = "type";
                        code = (0x800A);
                        break;
                    case 'n':
                        buffer = "name";
                        code = (0x8005);
                        break;
                    case 'i':
                        buffer = "item";
                        code = (0x4004);
                        break;
                }
                break;
            case 5:
                switch (name.charAt(0)) {
                    case 'f':
                        buffer = "focus";
                        code = (0x4003);
                        break;
                    case 'v':
                        buffer = "value";
                        code = (0x800B);
                        break;
                }
                break;
            case 6:
                switch (name.charAt(0)) {
                    case 'l':
                        buffer = "length";
                        code = (0x8003);
                        break;
                    case 'r':
                        buffer = "remove";
                        code = (0x4006);
                        break;
                }
                break;
            case 7:
                // For seven-letter accessors the fourth character picks the property, since "get"
                // and "set" take up the first three.
                switch (name.charAt(3)) {
                    case 'F':
                        switch (name.charAt(0)) {
                            case 'g':
                                buffer = "getForm";
                                code = (0x2002);
                                break;
                            case 's':
                                buffer = "setForm";
                                code = (0x1002);
                                break;
                        }
                        break;
                    case 'N':
                        switch (name.charAt(0)) {
                            case 'g':
                                buffer = "getName";
                                code = (0x2005);
                                break;
                            case 's':
                                buffer = "setName";
                                code = (0x1005);
                                break;
                        }
                        break;
                    case 'S':
                        switch (name.charAt(0)) {
                            case 'g':
                                buffer = "getSize";
                                code = (0x2008);
                                break;
                            case 's':
                                buffer = "setSize";
                                code = (0x1008);
                                break;
                        }
                        break;
                    case 'T':
                        switch (name.charAt(0)) {
                            case 'g':
                                buffer = "getType";
                                code = (0x200A);
                                break;
                            case 's':
                                buffer = "setType";
                                code = (0x100A);
                                break;
                        }
                        break;
                    case 'i':
                        buffer = "options";
                        // A seven-letter name with 'i' as its fourth character falls here; only
                        // the final string comparison confirms it really is "options".
                        code = (0x8006);
                        break;
                }
                break;
            case 8:
                switch (name.charAt(0)) {
                    case 'd':
                        buffer = "disabled";
                        code = (0x8001);
                        break;
                    case 'g':
                        buffer = "getValue";
                        code = (0x200B);
                        break;
                    case 's':
                        buffer = "setValue";
                        code = (0x100B);
                        break;
                    case 'm':
                        buffer = "multiple";
                        code = (0x8004);
                        break;
                    case 't':
                        buffer = "tabIndex";
                        code = (0x8009);
                        break;
                }
                break;
            case 9:
                switch (name.charAt(0)) {
                    case 'g':
                        buffer = "getLength";
                        code = (0x2003);
                        break;
                    case 's':
                        buffer = "setLength";
                        code = (0x1003);
                        break;
                    case 'n':
                        buffer = "namedItem";
                        code = (0x4005);
                        break;
                }
                break;
            case 10:
                switch (name.charAt(0)) {
                    case 'g':
                        buffer = "getOptions";
                        code = (0x2006);
                        break;
                    case 's':
                        buffer = "setOptions";
                        code = (0x1006);
                        break;
                }
                break;
            case 11:
                // Eleven-letter accessors are told apart by the fourth character as well: D, T or
                // M for disabled, tabIndex or multiple.
                switch (name.charAt(3)) {
                    case 'D':
                        switch (name.charAt(0)) {
                            case 'g':
                                buffer = "getDisabled";
                                code = (0x2001);
                                break;
                            case 's':
                                buffer = "setDisabled";
                                code = (0x1001);
                                break;
                        }
                        break;
                    case 'T':
                        switch (name.charAt(0)) {
                            case 'g':
                                buffer = "getTabIndex";
                                code = (0x2009);
                                break;
                            case 's':
                                buffer = "setTabIndex";
                                code = (0x1009);
                                break;
                        }
                        break;
                    case 'M':
                        switch (name.charAt(0)) {
                            case 'g':
                                buffer = "getMultiple";
                                code = (0x2004);
                                break;
                            case 's':
                                buffer = "setMultiple";
                                code = (0x1004);
                                break;
                        }
                        break;
                }
                break;
            case 13:
                buffer = "selectedIndex";
                code = (0x8007);
                break;
            case 16:
                switch (name.charAt(0)) {
                    case 'g':
                        buffer = "getSelectedIndex";
                        code = (0x2007);
                        break;
                    case 's':
                        buffer = "setSelectedIndex";
                        code = (0x1007);
                        break;
                }
                break;
        }
        // The full comparison rejects names that only share a length and the characters checked.
        // For example "vxxxx" reaches the "value" branch but returns 0, which sends the lookup to
        // the base class.
        return (buffer != null && buffer.equals(name)) ? code : 0;
    }
}
