/*
 * Turns a button press into a synthetic KeyEvent for a field editor. A character key carries
 * VK_UNDEFINED as its code and is sent as KEY_TYPED. A code key (LEFT, RIGHT, BACKSPACE) carries
 * CHAR_UNDEFINED and is sent as KEY_PRESSED. On a press the button climbs its parents to the
 * nearest SetupBasePanel and passes the event to that panel's previously focused component through
 * injectKeyEvent.
 */
package com.welrator.embed.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

/**
 * On-screen key: sends its character or key code to the field editor that last had the focus in
 * the enclosing setup panel.
 */
public class KeyButton extends TButton implements ActionListener {

    public static final int LEFT = KeyEvent.VK_LEFT;
    public static final int RIGHT = KeyEvent.VK_RIGHT;
    public static final int BACKSPACE = KeyEvent.VK_BACK_SPACE;

    protected int keyCode;
    protected char keyChar;

    public KeyButton(String label, char key) {

        this(label, KeyEvent.VK_UNDEFINED, key);
    }

    public KeyButton(String label, int key) {

        this(label, key, KeyEvent.CHAR_UNDEFINED);
    }

    private KeyButton(String label, int keyCode, char keyChar) {

        super(label);
        this.keyCode = keyCode;
        this.keyChar = keyChar;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {

        Component p = getParent();
        // A button outside any SetupBasePanel does nothing.
        while(p != null && !(p instanceof SetupBasePanel))
            p = p.getParent();
        if(p == null)
            return;
        Component target = ((SetupBasePanel)p).getPrevFocusedComponent();
        // A null target or any component that is not a field editor is ignored, so a press with no
        // edited field has no effect.
        if(target instanceof FieldEditorIface) {
            // In FieldEditorText.injectKeyEvent, a VK_UNDEFINED code falls to the default branch,
            // which inserts keyChar; the code keys match their own cases there.
            int id = (keyCode == KeyEvent.VK_UNDEFINED) ? KeyEvent.KEY_TYPED : KeyEvent.KEY_PRESSED;
            ((FieldEditorIface)target).injectKeyEvent(
                    new KeyEvent(target, id, System.currentTimeMillis(), 0, keyCode, keyChar));
        }
    }
}
