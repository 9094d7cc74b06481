package org.netbeans.modules.htmlui;

/**
 * Example: prints the four strings of the htmlui Bundle. It sits in Bundle's package because
 * Bundle is package-private.
 */
public class BundleExample {

    /**
     * Each key is printed with its text, one line each.
     */
    public static void main(String[] args) {
        System.out.println("CTL_Cancel: " + Bundle.CTL_Cancel());
        System.out.println("CTL_OK: " + Bundle.CTL_OK());
        System.out.println("MSG_InstallJavaFX: " + Bundle.MSG_InstallJavaFX());
        System.out.println("MSG_NoWebView: " + Bundle.MSG_NoWebView());
    }
}
