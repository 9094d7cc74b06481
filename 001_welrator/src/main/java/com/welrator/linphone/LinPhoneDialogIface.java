/*
 * Lets callers control the phone dialog without depending on its GUI classes: they set a listener,
 * show or hide it, and update its status line, control button, button titles and video area.
 */
package com.welrator.linphone;

import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Rect;

public interface LinPhoneDialogIface {

    void setLinPhoneListener(LinPhoneDialogListener listener);

    Rect getVideoLocationOnScreen();

    String getDialString();

    void clearDialString();

    void setStatusLine(String status);

    void setCtrlButtonLabel(String label, Color foreground);

    void repaintVideoPanel();

    void showDialog();

    void hideDialog();

    void setButton1Title(String title);

    void setButton2Title(String title);

    void setButton3Title(String title);

    void setButton4Title(String title);

    void setButton5Title(String title);
    
}
