package com.welrator.exservice;

import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reader thread used for redirecting the terminal-output
 */
public abstract class TextReaderThread extends Thread {


    /**
     * Logs under the ExService logger, so reader messages appear with the service's.
     */
    protected static Logger log = Logger.getLogger(ExService.class);


    /**
     * Longer lines are split into chunks of 1024 chars, each passed to onLine() separately.
     */
    private static final int MAX_LINE_LEN = 1024;


    private InputStream in = null;
    private StringBuilder line = new StringBuilder();


    /**
     * Creates a new reader with the specified name
     *
     * @param threadName The Name of the Thread.
     * @param in         The Inputstream redirected by the reader.
     */
    public TextReaderThread(String threadName, InputStream in) {
        super(threadName);
        this.in = in;
    }


    /**
     * Will be called if a complete line is read.
     *
     * @param line The Content line.
     */
    protected abstract void onLine(String line);


    /**
     * Will be called if a Exception occurs.
     *
     * @param ioe The Exception-Object.
     */
    protected abstract void onException(IOException ioe);


    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Reader Thread is started!");
        }

        boolean catchInterrupted = false;

        try {
            while (true) {
                // There are some data left?
                if (in.available() != 0) {
                    int ch = in.read();

                    // Bytes map one-to-one to chars, so multibyte output text is not decoded.
                    if ((ch != '\r') && (ch != '\n')) {
                        line.append((char) ch);

                        // max-len of the String reached?
                        if (line.length() >= MAX_LINE_LEN) {
                            onLine(line.toString());
                            line.setLength(0);
                        }
                    }
                    // end of a Line
                    else {
                        // Empty lines are dropped, so a CRLF pair gives one line, not an extra
                        // empty one.
                        if (line.length() > 0) {
                            onLine(line.toString());
                            line.setLength(0);
                        }
                    }
                } else if (isInterrupted() || catchInterrupted) {
                    // Thread is interrupted and there are no more data...
                    if (log.isDebugEnabled()) {
                        log.debug(this.getName() + " is interrupted and there are no more data!");
                    }

                    // Leaves only once the stream has no buffered data and an interrupt has
                    // arrived.
                    break;
                } else {
                    // Not interrupted, sleep a wile and go on...
                    try {
                        sleep(100);
                    } catch (InterruptedException ie) {
                        // Remember the interrupt, since catching it clears the interrupted flag.
                        catchInterrupted = true;

                        if (log.isDebugEnabled()) {
                            log.debug(this.getName() + " catch interrupt signal!");
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            if (log.isDebugEnabled()) {
                log.debug(ioe.getMessage(), ioe);
            }

            onException(ioe);
        }

        // send last line (if not already sent)
        if (line.length() > 0) {
            onLine(line.toString());
        }

        // Close the stream, if possible!
        try {
            in.close();
        } catch (IOException ioe) {
            log.debug("Exception closing redirected stream: " + ioe.getMessage());
        }

        if (log.isDebugEnabled()) {
            log.debug("Reader Thread is ended!");
        }
    }


}
