// Stand-in for the IDE host's org.openide API (TemplateWizard): only the members the parts call.
package org.openide.loaders;

import java.io.IOException;

import org.openide.WizardDescriptor;

public class TemplateWizard extends WizardDescriptor {

    private DataObject template;
    private DataFolder targetFolder;
    private String targetName;

    public DataObject getTemplate() {
        return template;
    }

    public void setTemplate(DataObject template) {
        this.template = template;
    }

    /** The name of the object to create; null for the default. */
    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String name) {
        targetName = name;
    }

    public DataFolder getTargetFolder() throws IOException {
        if (targetFolder == null)
            throw new IOException("No target folder");
        return targetFolder;
    }

    public void setTargetFolder(DataFolder folder) {
        targetFolder = folder;
    }
}
