/*
 * Builds the Swing side of an HTML page: the document view, one component per form control, and
 * holders for embedded objects, each added to the view's panel. createDocView must run first,
 * because controls and embedded containers are placed on docView.panel. The view and every control
 * are registered with one event adapter, created on first use. Radio inputs are joined into
 * ButtonGroups kept across calls in two tables. The tables are emptied when a radio is created for
 * a document whose root element differs from the one recorded.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ThePilot;
import ice.storm.ViewportLayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;

/**
* The swing version of the ComponentFactory.
*/
public class TheFactory implements ComponentFactory
{
    CSSLayout cssLayout;
    public DDocument theDocument;
    public DocView docView;

    // radio button groups and their hidden group buttons, keyed by form and input name
    private Hashtable groups;
    private Hashtable radioButtons;
    // the page's root element the groups belong to; a reused pilot keeps this factory
    private Object groupsRoot;

    private DomEventAdapter domEventAdapter;

    protected DomEventAdapter getDomEventAdapter() {
        if( domEventAdapter==null ) domEventAdapter= new DomEventAdapter(this);
        return domEventAdapter;
    }

    public TheFactory() {
        groups= new Hashtable();
        radioButtons= new Hashtable();
    }

    /**
     * Records the layout and document for later control creation and registers the new view's
     * panel for DOM events.
     */
    public Component createDocView(ThePilot pilot,CSSLayout cssLayout,int type){
        this.cssLayout=cssLayout;
        theDocument=(DDocument)pilot.getDocument();
        docView=new DocView(pilot,cssLayout,type);
        getDomEventAdapter().register(docView.panel);
        return docView;
    }


    /**
     * Chooses a control by tag and, for inputs, by type, both compared without case. An input with
     * no type becomes a text field, and any other tag or unknown type yields null.
     */
    public ObjectPainter createFormControl(DElement element) {
        Component control=null;
        String tag= element.getTagName();
        if( tag.equalsIgnoreCase("input") ) {
            String type=element.getAttribute("type");
            if( type==null || type.equalsIgnoreCase("text") ) {
                control= new FormInputText(element);
            } else
            if( type.equalsIgnoreCase("password") ) {
                control= new FormInputPasswordText(element);
            } else
            if( type.equalsIgnoreCase("button") ) {
                control= new FormInputButton(element,"button");
            } else
            if( type.equalsIgnoreCase("submit") ) {
                control= new FormInputButton(element,"submit");
            } else
            if( type.equalsIgnoreCase("reset") ) {
                control= new FormInputButton(element,"reset");
            } else
            if( type.equalsIgnoreCase("checkbox") ) {
                control= new FormInputCheckbox(element);
            } else
            if( type.equalsIgnoreCase("radio") ) {
                JRadioButton groupButton=null;
                ButtonGroup group=null;
                String groupName=element.getAttribute("name");
                if( theDocument.getDocumentElement()!=groupsRoot ) { // a later page
                    groups.clear();
                    radioButtons.clear();
                    groupsRoot=theDocument.getDocumentElement();
                }
                if( groupName!=null ) {
                    // the form is the one the element reports, as when checking a radio unchecks the others
                    Object key=java.util.Arrays.asList(new Object[] {
                        element instanceof DInputElement ? ((DInputElement)element).getForm() : null, groupName });
                    // Arrays.asList compares element by element, so inputs with the same form and
                    // the same name share a key and therefore a group. Two inputs named size in
                    // one form join one group, while the same name in a second form gets its own
                    // group.
                    groupButton=(JRadioButton)radioButtons.get(key);
                    group=(ButtonGroup)groups.get(key);
                    // The first input for a key creates the group along with an extra radio button
                    // that is never placed on the panel; every later input with that key receives
                    // that same button.
                    if( group==null ) {
                        group=new ButtonGroup();
                        groupButton= new JRadioButton();
                        group.add(groupButton);
                        groups.put(key,group);
                        radioButtons.put(key,groupButton);
                    }
                }
                // A radio without a name gets no group and a null extra button, so it toggles on
                // its own.
                control= new FormInputRadio(element,groupButton);
                if( group!=null ) {
                    group.add((JRadioButton)control);
                }
            }

        } else
        if( tag.equalsIgnoreCase("textarea") ) {
            control=new FormTextArea(element,getDomEventAdapter());

        } else
        if( tag.equalsIgnoreCase("select") ) {
            // A size of one or less gives a drop-down; a larger size gives a list built with that
            // size.
            int size=element.getAttributeAsInt("size");
            if( size<=1 ) {
                control=new FormSelectChoice(element);
                // With a popup host present, the drop-down's popup is shown in a heavyweight
                // window instead of a lightweight one.
                if( docView.popupHost!=null ) {
                    ((JComboBox)control).setLightWeightPopupEnabled(false);
                }
            } else {
                control=new FormSelectList(element,size);
            }
        }

        if( control!=null ) {
            control.setVisible(false);
            // the layout sets the page's font on the control before it measures it: the size follows the font
            control.addPropertyChangeListener("font", e -> ((Component)e.getSource()).setSize(((Component)e.getSource()).getPreferredSize()));
            // Without a view, the control is still registered and returned, only not placed on any
            // panel.
            if( docView!=null ) {
                docView.panel.add(control);
            } else {
                // Can't add unless a docView exists
                System.out.println("!!!!!!!!!!!!! CREATING FORMS BEFORE DOCVIEW !!!!!!!!!!");
            }
        }

        getDomEventAdapter().register(control);

        return (ObjectPainter)control;
    }

    /**
     * Wraps the component in a container laid out by a viewport manager for the object, starting
     * at 10 by 10 pixels, and validates the panel so the new child is laid out at once.
     */
    public Container createEmbeddedContainer(EmbeddedObject object,Component component) {
        EmbeddedObjectContainer container=new EmbeddedObjectContainer(object);

        container.setLayout(new ViewportLayoutManager(object));
        container.setSize(10,10);
        container.add(component);

        docView.panel.add(container);
        docView.panel.validate();
        return container;
    }

    public String getMedia() {
        return "screen";
    }

    public void dispose() {
    }
}
