package com.welrator.embed.gui;

import java.awt.event.KeyEvent;

/**
 * Common contract for field editors, which hold a typed value backed by editable text.
 */
public interface FieldEditorIface {

    /**
     * Get the current value as object of this editor.
     * @return The current value, null for a invalid value
     */
    public Object getValue();

    /**
     * Get the class type of the object returned by getValue().
     * @return The class type of the object returned by getValue()
     */
    public Class getValueClass();

    /**
     * Set the current value within this editor
     * @param value The new value
     */
    public void setValue(Object value);


    /**
     * Get the state whether an empty string is regarded as a valid value.
     * @return True or false whether empty strings are handled as valid strings
     */
    public boolean isValueEmptyValid();

    /**
     * Sets the state whether a empty string is regarded as a valid value.
     * @param emptyValid True or false if an empty string is valid
     */
    public void setValueEmptyValid(boolean emptyValid);

    /**
     * Is the current value empty or null?
     * @return True or false if the current is null or an empty string
     */
    public boolean isValueEmpty();

    /**
     * Is the current value valid?
     * @return True or false whether the current value is valid
     */
    public boolean isValueValid();


    /**
     * Add a editor listener for this editor.
     * @param listener The listener to add.
     */
    public void addFieldEditorListener(FieldEditorListener listener);

    /**
     * Remove a editor listener from this editor.
     * @param listener The listener to remove.
     */
    public void removeFieldEditorListener(FieldEditorListener listener);


    /**
     * Inject a key from any input device (e.g. on-screen-keyboard) into the inner keyboard
     * of this field editor. The editor should be focused or focusable, otherwise
     * the event might be ignored.
     *
     * @param event The key-event to simulate for the hardware keyboard
     */
    public void injectKeyEvent(KeyEvent event);

}
