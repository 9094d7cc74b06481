// Stand-in for the IDE host's org.openide API (HelpCtx): only the members the parts call.
package org.openide.util;

import java.awt.Component;

import javax.swing.JComponent;

public class HelpCtx {

    public static final HelpCtx DEFAULT_HELP = new HelpCtx(null);

    private static final String KEY = "HelpID";

    private final String helpID;

    public HelpCtx(String helpID) {
        this.helpID = helpID;
    }

    public static void setHelpIDString(JComponent comp, String helpID) {
        comp.putClientProperty(KEY, helpID);
    }

    /** The help id set on the component or its nearest parent, else the default help. */
    public static HelpCtx findHelp(Component comp) {
        for (Component c = comp; c != null; c = c.getParent()) {
            if (c instanceof JComponent && ((JComponent) c).getClientProperty(KEY) != null)
                return new HelpCtx((String) ((JComponent) c).getClientProperty(KEY));
        }
        return DEFAULT_HELP;
    }
}
