// Stand-in for the IDE host's org.openide API (OutputWriter): only the members the parts use.
package org.openide.windows;

import java.io.PrintWriter;
import java.io.Writer;

public abstract class OutputWriter extends PrintWriter {

    protected OutputWriter(Writer w) {
        super(w);
    }

    /**
     * NetBeans declares IOException here; this stub does not.
     */
    public abstract void println(String s, OutputListener l);

    public abstract void reset();
}
