// Stand-in for the IDE host's org.openide API (OutputListener): only what the parts use.
package org.openide.windows;

/** Listens to the lines written with {@link OutputWriter#println(String, OutputListener)}. */
public interface OutputListener {
}
