// Stand-in for the IDE host's org.openide API (InputOutput): the methods StandardStreamInputOutput implements.
package org.openide.windows;

import java.io.Reader;

public interface InputOutput {

    OutputWriter getOut();

    Reader getIn();

    OutputWriter getErr();

    void closeInputOutput();

    boolean isClosed();

    void setOutputVisible(boolean value);

    void setErrVisible(boolean value);

    void setInputVisible(boolean value);

    void select();

    boolean isErrSeparated();

    void setErrSeparated(boolean value);

    boolean isFocusTaken();

    void setFocusTaken(boolean value);

    Reader flushReader();
}
