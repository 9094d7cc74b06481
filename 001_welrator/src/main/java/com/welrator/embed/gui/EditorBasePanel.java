package com.welrator.embed.gui;

import com.welrator.tp.comp.Logger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;

/**
 * Base of the editor pages shown in an EditorDialog: subclasses lay out their fields and keys,
 * then call initComponents; loadFields fills the fields and saveFields writes them back.
 */
public abstract class EditorBasePanel extends SetupBasePanel {

    /**
     * getClass() logs under the concrete page.
     */
    protected final Logger log = Logger.getLogger(getClass());
    protected final Font fn = new Font("Tahoma", Font.PLAIN, 16);
    protected final Font fb = new Font("Tahoma", Font.BOLD, 16);
    protected static final Dimension KBD_SIZE = new Dimension(64, 48);

    public EditorBasePanel(String title) {

        // The subclass builds its components itself once its own fields are set.
        super(title, false);
    }

    /**
     * Makes the first field editor the keys' target until another field is focused.
     */
    protected void initComponents() {

        for(Component comp : getComponents()) {
            if(comp instanceof FieldEditorIface) {
                // The first field editor among direct children wins. Without one the target stays
                // unchanged.
                prevFocusedComponent = comp;
                return;
            }
        }
    }

    /**
     * A small note under the field added last.
     */
    protected void addComment(String comment) {

        TLabel label = new TLabel(comment);
        label.setFont(fn.deriveFont(Font.ITALIC, 12f));
        // The empty label fills the label column, putting the note under the field.
        addRow(new TLabel(), label);
    }

    /**
     * A centred row of keys, one per character of keys, followed by the extra components.
     */
    protected void addKeyRow(String keys, Component... extra) {

        // "-0" with one extra gives three buttons: "-", "0", then the extra.
        Component[] row = new Component[keys.length() + extra.length];
        for(int i = 0; i < keys.length(); i++)
            row[i] = new KeyButton(keys.substring(i, i + 1), keys.charAt(i));
        System.arraycopy(extra, 0, row, keys.length(), extra.length);
        addButtonRow(row, GridBagConstraints.CENTER);
    }

    /**
     * @return True when a value in data has changed
     */
    protected abstract boolean saveFields(SetupIface data);
}
