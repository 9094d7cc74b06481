/*
 * Drives RecipeNamePanel the way a wizard does. readSettings fills the fields from a
 * TemplateWizard whose target folder is a temporary directory and whose JarContent property is a
 * fresh instance. The tests then edit fields, call the key handlers directly and check what
 * storeSettings writes back. The checks cover how the jar name follows the target name and when it
 * stops.
 */
package org.netbeans.modules.jarpackager.wizard;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.netbeans.modules.jarpackager.JarContent;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.TemplateWizard;

class RecipeNamePanelTest {

    @TempDir
    File dir;
    /**
     * JUnit makes a new instance for each test, so every test starts with its own wizard, content
     * and panel.
     */
    TemplateWizard wiz = new TemplateWizard();
    JarContent content = new JarContent();
    RecipeNamePanel panel = new RecipeNamePanel(0);
    // The fields in the order initComponents adds them, between the labels and the button.
    JTextField targetName = (JTextField) panel.getComponent(1);
    /**
     * Reordering the panel's components breaks these index lookups and the lookup at index 8 for
     * the combo box.
     */
    JTextField jarName = (JTextField) panel.getComponent(6);

    @BeforeEach
    void read() {
        wiz.setTargetFolder(new DataFolder(FileUtil.toFileObject(dir)));
        wiz.putProperty(JarContentsWizardIterator.PROP_JAR_CONTENT, content);
        panel.readSettings(wiz);
    }

    @Test
    void defaultName() {
        assertEquals("newjar", targetName.getText());
        assertEquals("newjar.jar", jarName.getText());
        panel.storeSettings(wiz);
        // The default name is shown but not stored: both the wizard's target name and the
        // JarContent target file stay null.
        assertNull(wiz.getTargetName());
        assertNull(content.getTargetFile());
    }

    @Test
    void typedTargetNameDerivesTheJarName() {
        targetName.setText("lib");
        // The handlers are called with null events, so they must not read the event.
        panel.targetNameKeyReleased(null);
        assertEquals("lib.jar", jarName.getText());
        panel.storeSettings(wiz);
        assertEquals("lib", wiz.getTargetName());
        assertEquals(new File(dir, "lib.jar"), content.getTargetFile());
    }

    @Test
    void jarNameTypedByHandStays() {
        jarName.setText("mine.jar");
        // Pressing and then releasing a key in the jar field marks its text as typed by hand. A
        // later change to the target name leaves that text alone, and reading the settings again
        // keeps it.
        panel.generatedJarNameKeyPressed(null);
        panel.generatedJarNameKeyReleased(null);
        targetName.setText("lib");
        panel.targetNameKeyReleased(null);
        panel.storeSettings(wiz);
        assertEquals(new File(dir, "mine.jar"), content.getTargetFile());
        panel.readSettings(wiz);
        assertEquals("mine.jar", jarName.getText());
    }

    @Test
    void chosenFilterIsStored() {
        ((JComboBox<?>) panel.getComponent(8)).setSelectedItem(JarContent.ALL);
        panel.storeSettings(wiz);
        assertSame(JarContent.ALL, content.getFilter());
    }

    @Test
    void emptiedTargetNameFallsBackToTheDefault() {
        targetName.setText("lib");
        panel.targetNameKeyReleased(null);
        targetName.setText("");
        panel.targetNameKeyReleased(null);
        assertEquals("newjar", targetName.getText());
        panel.storeSettings(wiz);
        assertNull(wiz.getTargetName());
        assertNull(content.getTargetFile());
    }
}
