package org.netbeans.modules.jarpackager;

import java.io.File;

/**
 * What a JAR is made of: the target JAR file and the filter for its contents.
 */
public class JarContent {

    /**
     * FileObjectFilter does not override equals, so filters compare by identity against these
     * constants.
     */
    public static final FileObjectFilter DEFAULT = new FileObjectFilter("Default");
    public static final FileObjectFilter CLASSES_ONLY = new FileObjectFilter("Classes only");
    public static final FileObjectFilter ALL = new FileObjectFilter("All files");

    private File targetFile;
    /**
     * A new JarContent starts with DEFAULT; targetFile stays null until it is set.
     */
    private FileObjectFilter filter = DEFAULT;

    public File getTargetFile() {
        return targetFile;
    }

    public void setTargetFile(File targetFile) {
        this.targetFile = targetFile;
    }

    public FileObjectFilter getFilter() {
        return filter;
    }

    public void setFilter(FileObjectFilter filter) {
        this.filter = filter;
    }
}
