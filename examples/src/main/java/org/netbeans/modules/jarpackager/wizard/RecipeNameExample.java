package org.netbeans.modules.jarpackager.wizard;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.netbeans.modules.jarpackager.JarContent;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;

/**
 * Example: the JAR-name page of the Make JAR wizard in a window. The example does the host's
 * part: it builds the wizard holding a JarContent, reads the settings into the page, and on
 * close stores them and prints the chosen JAR file and filter. The JAR folder is the first
 * argument, else the working directory.
 */
public class RecipeNameExample {

    public static void main(String[] args) {
        File folder = new File(args.length > 0 ? args[0] : System.getProperty("user.dir"));
        TemplateWizard wiz = new TemplateWizard();
        // The template is a file of this name in the working directory, not in the JAR folder.
        wiz.setTemplate(new DataObject(FileUtil.toFileObject(new File("JarRecipe.jarContent"))));
        wiz.setTargetFolder(new DataFolder(FileUtil.toFileObject(folder)));
        JarContent content = new JarContent();
        // As in the test, the JarContent must be under PROP_JAR_CONTENT before readSettings.
        wiz.putProperty(JarContentsWizardIterator.PROP_JAR_CONTENT, content);

        SwingUtilities.invokeLater(() -> {
            RecipeNamePanel panel = new RecipeNamePanel(0);
            panel.readSettings(wiz);
            JFrame frame = new JFrame(panel.getName());
            frame.add(panel);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Store first: the JAR file and filter are read from content only after
                    // storeSettings.
                    panel.storeSettings(wiz);
                    // When the default name is kept, storeSettings leaves the target file null, so
                    // the file is asked of the wizard instead.
                    File jar = content.getTargetFile() != null ? content.getTargetFile()
                            : JarContentsWizardIterator.getJarFile(wiz);
                    System.out.println("JAR file: " + jar);
                    System.out.println("Filter: " + content.getFilter());
                    // The frame is only disposed. The JVM ends once no window or other non-daemon
                    // thread is left.
                    frame.dispose();
                }
            });
            // The page's isValid() answers the wizard (always true), which also tells AWT that
            // its layout is valid; so the host lays the page out itself.
            panel.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    panel.doLayout();
                    // Each child is validated too, so the layouts inside it follow the new size.
                    for (Component c : panel.getComponents())
                        c.validate();
                }
            });
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
