/*
 * Callback that receives the editor whose value changed.
 */
package com.welrator.embed.gui;

public interface FieldEditorListener {

    public void onChange(FieldEditorIface editor);
}
