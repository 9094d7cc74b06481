package com.welrator.embed.gui;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A text editor validated by an optional regular expression; invalid text is shown in red.
 */
public class FieldEditorText extends TTextField implements FieldEditorIface {

    /**
     * Null accepts any text.
     */
    protected Pattern validator = null;
    /**
     * Empty text is valid by default; isValueValid checks this before the validator.
     */
    protected boolean emptyValid = true;
    protected List<FieldEditorListener> listeners = new ArrayList<FieldEditorListener>();



    public FieldEditorText() {

        this("");
    }

    public FieldEditorText(String text) {

        super(text);
        // Typed keys notify the listeners; setText only recolours, as injected keys notify themselves.
        addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                updateForeground();
                notifyListeners();
            }
        });
        // Colours the initial text; setValidator and setValueEmptyValid recolour later.
        updateForeground();
    }


    /**
     * The whole text must match the expression; null removes the check.
     */
    public void setValidator(String regex) {

        validator = (regex != null) ? Pattern.compile(regex) : null;
        updateForeground();
    }

    public void updateForeground() {

        setForeground(isValueValid() ? Color.BLACK : Color.RED);
    }

    public void notifyListeners() {

        // Iterates over a copy, so a listener may add or remove listeners inside onChange.
        for(FieldEditorListener l : new ArrayList<FieldEditorListener>(listeners))
            l.onChange(this);
    }

    public void setText(String text) {

        super.setText(text);
        updateForeground();
    }


    public Object getValue() {

        // Invalid text yields null, which callers take as "nothing to store".
        return isValueValid() ? getText() : null;
    }

    public Class getValueClass() {

        return String.class;
    }

    public void setValue(Object value) {

        setText(value != null ? value.toString() : "");
    }

    public boolean isValueEmptyValid() {

        return emptyValid;
    }

    public void setValueEmptyValid(boolean emptyValid) {

        this.emptyValid = emptyValid;
        updateForeground();
    }

    public boolean isValueEmpty() {

        String txt = getText();
        // Whitespace-only text counts as empty, so "  " is judged by emptyValid, not by the
        // validator.
        return (txt == null) || (txt.trim().length() == 0);
    }

    public boolean isValueValid() {

        if(isValueEmpty())
            return isValueEmptyValid();
        // matches() needs the whole text to fit: with the address pattern "1.1.2500" fails even
        // though it starts with "1.1.250".
        return (validator == null) || validator.matcher(getText()).matches();
    }

    public void addFieldEditorListener(FieldEditorListener listener) {

        listeners.add(listener);
    }

    public void removeFieldEditorListener(FieldEditorListener listener) {

        listeners.remove(listener);
    }


    /**
     * A character replaces the selection at the caret; VK_LEFT and VK_RIGHT move the caret and
     * VK_BACK_SPACE deletes the selection or the character before the caret. A field that is not
     * editable ignores the event.
     */
    public void injectKeyEvent(KeyEvent event) {

        if(!isEditable() || !isEnabled())
            return;

        String txt = getText();
        // Positions are clamped to the text length so the substring calls below stay in range.
        int start = Math.min(getSelectionStart(), txt.length());
        int end = Math.min(getSelectionEnd(), txt.length());
        int caret = Math.min(getCaretPosition(), txt.length());

        switch(event.getKeyCode()) {
            case KeyEvent.VK_LEFT:
                setCaretPosition(Math.max(0, caret - 1));
                return;
            case KeyEvent.VK_RIGHT:
                setCaretPosition(Math.min(txt.length(), caret + 1));
                return;
            case KeyEvent.VK_BACK_SPACE:
                // With no selection, Backspace deletes the one character before the position; at
                // position 0 nothing changes and no listener is told.
                if(start == end) {
                    if(start == 0)
                        return;
                    start--;
                }
                setText(txt.substring(0, start) + txt.substring(end));
                setCaretPosition(start);
                break;
            default:
                char ch = event.getKeyChar();
                // An event with no key code handled above and no character does nothing.
                if(ch == KeyEvent.CHAR_UNDEFINED)
                    return;
                // For example, "1.2" with "1" selected and "5" typed becomes "5.2", and the caret
                // goes to 1.
                setText(txt.substring(0, start) + ch + txt.substring(end));
                setCaretPosition(start + 1);
        }
        // setText only recolours, so listeners hear of an injected key only here, once per key.
        notifyListeners();
    }
}
