/*
 * Fetches localized button labels and messages through NbBundle, each static accessor returning
 * the text for one fixed key resolved against this class's package.
 */
package org.netbeans.modules.htmlui;

class Bundle {

    static String CTL_Cancel() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "CTL_Cancel");
    }

    static String CTL_OK() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "CTL_OK");
    }

    static String MSG_InstallJavaFX() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "MSG_InstallJavaFX");
    }

    static String MSG_NoWebView() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "MSG_NoWebView");
    }

    /**
     * The private constructor stops instances, so callers use only the static accessors.
     */
    private Bundle() {
    }
}
