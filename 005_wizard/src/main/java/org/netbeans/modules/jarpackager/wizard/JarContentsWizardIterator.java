package org.netbeans.modules.jarpackager.wizard;

import java.io.File;
import java.io.IOException;

import org.netbeans.modules.jarpackager.JarContent;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.TemplateWizard;
import org.openide.util.NbBundle;

/**
 * The Make JAR wizard's shared state: the JarContent its pages edit, held as a wizard property,
 * and the JAR file named after the wizard's target.
 */
public class JarContentsWizardIterator {

    /** The wizard property that holds the JarContent. */
    public static final String PROP_JAR_CONTENT = "jarContent";

    /** A page that copies an edited JarContent into another. */
    public interface JarContentEditor {
        void applyChanges(JarContent target, JarContent source);
    }

    public static JarContent getJarContent(TemplateWizard wiz) {
        // Null when the property was never set; a value of another type throws ClassCastException.
        return (JarContent) wiz.getProperty(PROP_JAR_CONTENT);
    }

    /**
     * The JAR file named after the target name (the default name when none is set), in the
     * target folder, or in the working directory when there is none.
     */
    public static File getJarFile(TemplateWizard wiz) {
        String name = wiz.getTargetName();
        // A null or empty target name falls back to the bundle's FMT_DefaultName.
        if (name == null || name.length() == 0)
            name = NbBundle.getBundle(JarContentsWizardIterator.class).getString("FMT_DefaultName");
        File dir;
        try {
            // FileUtil.toFile gives null for a folder that is not on disk; new File(null, name)
            // then resolves against the working directory.
            dir = FileUtil.toFile(wiz.getTargetFolder().getPrimaryFile());
        } catch (IOException ex) {
            dir = new File(System.getProperty("user.dir"));
        }
        // For example, target name "app" gives app.jar in that folder.
        return new File(dir, name + "." + getExt());
    }

    public static String getExt() {
        return "jar";
    }
}
