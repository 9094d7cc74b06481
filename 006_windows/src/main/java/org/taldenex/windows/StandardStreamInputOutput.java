/*
 * Adapts a raw input stream and output stream to the NetBeans InputOutput interface. Output and
 * error share one lazily created writer, which prefixes listener-tagged lines with this instance's
 * name, and input is wrapped lazily in a reader. The visibility, selection and focus setters do
 * nothing, and closing only sets a flag.
 */
package org.taldenex.windows;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;

import org.openide.windows.InputOutput;
import org.openide.windows.OutputListener;
import org.openide.windows.OutputWriter;

public class StandardStreamInputOutput implements InputOutput 
{
    /**
     * Set by closeInputOutput and read only by isClosed; the underlying streams are left open.
     */
    private boolean isClosed = false;
    private Reader reader;
    private MyOutputWriter myOut;
    private InputStream in;
    private OutputStream out;
    private String name;
    
    public StandardStreamInputOutput(String name, InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		this.name = name;
    }
  
    public OutputWriter getOut() {
		if( myOut == null ) {
        	// Created once, so getOut and getErr hand out the same writer. This PrintWriter has no
        	// automatic flushing, so plain print calls can stay buffered until flush is called.
        	myOut = new MyOutputWriter( this, new PrintWriter(out) );
		}
		return myOut;
    }
    
    public Reader getIn() {
		if( reader == null ) {
			// Decodes bytes with the platform default charset.
			reader = new InputStreamReader( in );
		}
        return reader;
    }
 
	/**
	 * Errors share the writer used for standard output.
	 */
    public OutputWriter getErr() {
		if( myOut == null) {
			myOut = new MyOutputWriter( this, new PrintWriter(out) );
		}
        return myOut;
    }
    
    public void closeInputOutput() {
	    isClosed = true;
    }
    
    public boolean isClosed() {
	    return isClosed;
    }
   
    public void setOutputVisible(boolean value) {
    }
  
    public void setErrVisible(boolean value) {
    }

    public void setInputVisible(boolean value) {
    } 
  
    public void select() {
    }
  
    public boolean isErrSeparated() {
	    return true;
    }

    public void setErrSeparated(boolean value) {
    }
   
    public boolean isFocusTaken() {
		return true;
    }

    public void setFocusTaken(boolean value) {
    }
    
    static class MyOutputWriter extends OutputWriter {
		private final StandardStreamInputOutput outer;

        /** 
		 * Creates a new instance of MyOutputWriter */
        MyOutputWriter(StandardStreamInputOutput owner,PrintWriter out) {
    	    super(out);
	        this.outer = owner;
    	}
    
        /** 
		 * Writes the line prefixed with the owner's name and flushes. */
        public void println(String s, OutputListener l) {
	        // For a name of "build" and s of "done", this writes "build OUTPUT : done"; l is
	        // ignored.
	        super.println(outer.name + " OUTPUT : " + s);
    	    flush();
    	}
    
        public void reset() {
    	}
	}

	public Reader flushReader() {
		// Returns null until getIn has been called.
		return reader;
	}
}
