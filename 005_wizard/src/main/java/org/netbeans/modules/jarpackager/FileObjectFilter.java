package org.netbeans.modules.jarpackager;

/**
 * A named choice of the files that go into a JAR; the name is what the wizard shows.
 */
public class FileObjectFilter {

    /**
     * Null is accepted and then returned by toString.
     */
    private final String name;

    public FileObjectFilter(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
