/*
 * Implements a text area component whose text is driven by a single receive input bound to a
 * string variable. Data arriving on the variable updates the displayed text, and a text change
 * made on the component is written back into the variable.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.ctrl.VarStringHelper;
import com.welrator.eib.ui.TextArea;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class TextAreaImpl extends UIComponentImpl implements TextArea {
    protected final static Logger log = Logger.getLogger(TextAreaImpl.class);
    /**
     * Stores the incoming value with its hint before copying it into the component text.
     */
    protected VarStringHelper text = new VarStringHelper(this, "") {
        protected void onData(long hint, String data) {
            setValue(hint, data);
            TextAreaImpl.this.setText(data);
        }
    };

    public TextAreaImpl() {
        this(null);
    }

    public TextAreaImpl(Properties initProperties) {
        super(initProperties);
    }

    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        // Only input is defined: the variable appears in the receive slot and null fills the last
        // slot.
        grpReceive.addIODef(def("textarea.in", 2, text, null));
        defs.addIOGroup(grpReceive);
    }

    public String getDevTypeName() {
        return str("textarea.name");
    }

    public String getDevTypeShortName() {
        return str("textarea.sname");
    }

    /**
     * The variable is updated before the base class handles the change.
     */
    protected boolean onChangeText(String oldText, String newText) {
        text.setValue(newText);
        return super.onChangeText(oldText, newText);
    }

    public Class getComponentClass() {
        return TextArea.class;
    }
}
