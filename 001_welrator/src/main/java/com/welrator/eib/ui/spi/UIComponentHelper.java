/*
 * Gives static read access to the values of a UI component through its implementation class,
 * casting the passed interface to UIComponentImpl in each method.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.ui.UIComponent;
import com.welrator.tp.comp.Color;

import java.util.Calendar;

public class UIComponentHelper {

    private UIComponentHelper() {
    }

    /**
     * Any UIComponent that is not a UIComponentImpl throws ClassCastException, and null throws
     * NullPointerException at the call on it.
     */
    public static String getText(UIComponent uic) {
        return ((UIComponentImpl)uic).getText();
    }

    public static int getState(UIComponent uic) {
        return ((UIComponentImpl)uic).getState();
    }

    public static double getAnalog(UIComponent uic) {
        return ((UIComponentImpl)uic).getAnalog();
    }

    public static Calendar getDate(UIComponent uic) {
        return ((UIComponentImpl)uic).getDate();
    }

    public static Calendar getTime(UIComponent uic) {
        return ((UIComponentImpl)uic).getTime();
    }

    public static Color getColor(UIComponent uic) {
        return ((UIComponentImpl)uic).getColor();
    }

    public static int getWhite(UIComponent uic) {
        return ((UIComponentImpl)uic).getWhite();
    }

}
