// Stand-in for the IDE host's org.openide API (NbBundle): only the members the parts call.
package org.openide.util;

import java.util.ResourceBundle;

public class NbBundle {

    /** The bundle {@code <package>/Bundle.properties} of the class's package. */
    public static ResourceBundle getBundle(Class<?> clazz) {
        String pkg = clazz.getPackageName();
        // No branding here, unlike NetBeans' NbBundle.
        return ResourceBundle.getBundle(pkg.isEmpty() ? "Bundle" : pkg + ".Bundle", java.util.Locale.getDefault(),
                clazz.getClassLoader());
    }

    public static String getMessage(Class<?> clazz, String key) {
        return getBundle(clazz).getString(key);
    }
}
