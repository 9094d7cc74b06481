/*
 * Calls four Bundle accessors: the two button labels must match exactly, while the two messages
 * only need to contain a key phrase.
 */
package org.netbeans.modules.htmlui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BundleTest {

    @Test
    void accessorsReturnTheirText() {
        assertEquals("Cancel", Bundle.CTL_Cancel());
        assertEquals("OK", Bundle.CTL_OK());
        assertTrue(Bundle.MSG_InstallJavaFX().contains("JavaFX"));
        assertTrue(Bundle.MSG_NoWebView().contains("web view"));
    }
}
