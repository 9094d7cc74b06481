/*
 * Builds the AWT side of an HTML page. createDocView must run first: it sets the view, layout and
 * document used by the other methods, and it attaches the DOM event adapter to the page panel.
 * createFormControl chooses a widget class from the element's tag and type attribute, adds the
 * widget to the page panel and attaches the same adapter to it. Radio buttons that share a form
 * and a name are tied to one CheckboxGroup, held in tables that are cleared whenever the page's
 * root element changes.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ThePilot;
import ice.storm.ViewportLayoutManager;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.util.Hashtable;

/**
 * AWT factory producing ObjectPainter components for HTMLPilot
 */
public class TheFactory implements ComponentFactory {

    /**
     * Null until createDocView runs, and createFormControl returns null while it is.
     */
    DocView docView;
    CSSLayout cssLayout;
    DDocument theDocument;
    //radio button groups and their hidden checkboxes, keyed by form and name
    private Hashtable groups = new Hashtable();
    private Hashtable checkboxes = new Hashtable();
    // the page's root element the groups belong to; a reused pilot keeps this factory
    private Object groupsRoot;


    private DomEventAdapter domEventAdapter;

    // The form is the one the element reports, as when checking a radio unchecks the others.
    private Object groupKey(DElement element, String name) {
        // Only input elements report a form; for any other element, the form part of the key is
        // null.
        Object form = element instanceof DInputElement ? ((DInputElement)element).getForm() : null;
        // A list compares by its elements, so two radios in the same form with the same name build
        // equal keys and find the same group. The same name in another form gets a separate group.
        return java.util.Arrays.asList(new Object[] { form, name });
    }

    DomEventAdapter getDomEventAdapter() {
        // Created on first use and then shared, so the page panel and every control attach to the
        // same adapter.
        if ( domEventAdapter==null ) {
            domEventAdapter = new DomEventAdapter(this);
        }
        return domEventAdapter;
    }


    /**
     * Factory method - creates HTML page visual container for HTMLPilot
     */
    public Component createDocView(ThePilot thePilot, CSSLayout cssLayout, int pageScale) {
        this.cssLayout = cssLayout;
        this.theDocument = (DDocument)thePilot.getDocument();
        docView = new DocView(thePilot, cssLayout, pageScale);
        //subscribe interface to W3C DOM event model
        getDomEventAdapter().attachTo(docView.docPanel);

        return docView;
    }

    /*
     * Factory method - populates visual HTML page container with widgets
     */
    public ObjectPainter createFormControl(DElement element) {

        if ( docView == null ) {
            return null;
        }

        Component comp = null;
        String name = element.getLocalName();
        if ( name.equalsIgnoreCase("input") ) {
            String attrType = element.getAttribute("type");
            // A missing type attribute gives a text field.
            if ( attrType==null || attrType.equalsIgnoreCase("text") ) {
                comp = new FormInputText(element);
            } else if ( attrType.equalsIgnoreCase("password") ) {
                comp =  new FormInputText(element);
                ((TextField)comp).setEchoChar('*');
            } else if ( attrType.equalsIgnoreCase("button") ) {
                comp =  new FormInputButton(element, "button");
            } else if ( attrType.equalsIgnoreCase("submit") ) {
                comp =  new FormInputButton(element, "submit");
            } else if ( attrType.equalsIgnoreCase("reset") ) {
                comp =  new FormInputButton(element, "reset");
            } else if ( attrType.equalsIgnoreCase("file") ) {
                comp =  new FormInputText(element);
                ((TextField)comp).setText("FileName here");
            } else if ( attrType.equalsIgnoreCase("checkbox") ) {
                comp = new FormInputCheckbox(element,null);
            } else if ( attrType.equalsIgnoreCase("radio") ) {
                CheckboxGroup checkGroup = null;
                Checkbox checkbox =null;
                String attr_name = element.getAttribute("name");
                // The root element is compared by identity to detect a new page, and the previous
                // page's groups are dropped so that same-named radios are not tied across pages.
                if ( theDocument.getDocumentElement() != groupsRoot ) { // a later page
                    groups.clear();
                    checkboxes.clear();
                    groupsRoot = theDocument.getDocumentElement();
                }
                // A radio without a name gets no group and a null checkbox, so it is checked
                // independently of the others.
                if ( attr_name != null ) { // find group for this radio button
                    Object key = groupKey(element, attr_name);
                    checkbox = (Checkbox)checkboxes.get(key);
                    checkGroup = (CheckboxGroup) groups.get(key);
                    // The first radio with a given key creates the group together with an extra
                    // Checkbox placed in it; later radios with that key reuse both.
                    if (checkGroup == null) { // create new one
                        checkGroup= new CheckboxGroup();
                        checkbox = new Checkbox();
                        checkbox.setCheckboxGroup(checkGroup);
                        groups.put(key, checkGroup);
                        checkboxes.put(key, checkbox);
                    }
                }
                comp = new FormInputCheckbox(element,checkbox);
                if (checkGroup!=null) {
                    ((Checkbox)comp).setCheckboxGroup(checkGroup);
                }
            }

        } else
        if ( name.equalsIgnoreCase("textarea") ) {
            comp = new FormTextArea(element);
        } else
        if ( name.equalsIgnoreCase("select") ) {

            int size = element.getAttributeAsInt("size");
            // A size of 1 or less gives a drop-down choice; a size of 4, for example, gives a list
            // showing four rows.
            if ( size <= 1 ) {
                comp = new FormSelectChoice(element);
            } else {
                comp = new FormSelectList(element, size);
            }
        }

        //install into layout
        if ( comp != null && docView != null ) {
            docView.docPanel.add(comp);
        }
        //hook event system
        getDomEventAdapter().attachTo(comp);
        return (ObjectPainter)comp;
    }

    /*
     * Factory method - wraps an embedded component into a container on the page
     */
    public Container createEmbeddedContainer(EmbeddedObject theEmbed, Component comp) {

        EmbeddedObjectContainer box = new EmbeddedObjectContainer(theEmbed);

        //set properties for embedding
        box.setLayout(new ViewportLayoutManager(theEmbed));

        // The container starts at 10 by 10, then it is added to the page panel and validated
        // there.
        box.setSize(10,10);
        box.add(comp);


        docView.docPanel.add(box);
        docView.docPanel.validate();
        return box;
    }

// -- Environment settings

    public String getMedia() {
        // Always reports the screen media type.
        return "screen";
    }

    public void dispose() {
        // Only the document view is disposed; the radio group tables are left as they are.
        if ( docView != null ) {
            docView.dispose();
        }
    }
}
