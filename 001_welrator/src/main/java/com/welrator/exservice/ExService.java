package com.welrator.exservice;

import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilty-Class for executing OS-Applications as a Service.
 */
public abstract class ExService {

    protected static Logger log = Logger.getLogger(ExService.class);


    /**
     * Indexed by the state constants below, so its order must match STOPPED..ERROR (0..4);
     * getStateName() throws if state ever leaves that range.
     */
    private static final String[] StateNames = {"STOPPED", "STARTED", "STARTING", "STOPPING", "ERROR"};


    public static final int STOPPED = 0;
    public static final int STARTED = 1;
    public static final int STARTING = 2;
    public static final int STOPPING = 3;
    public static final int ERROR = 4;


    protected int state = STOPPED;

    protected String serviceName = null;
    protected Object context = null;
    protected Worker worker = null;
    protected Process process = null;
    protected boolean isEnded = false;
    /**
     * Integer.MIN_VALUE marks "no exit code yet"; it is also what onEnd() receives when exec()
     * fails.
     */
    protected int exitcode = Integer.MIN_VALUE;
    /**
     * Named from the service's view: this is the child's stdin, which command() writes to.
     */
    protected OutputStream in = null;
    protected TextReaderThread outReader = null;
    protected TextReaderThread errReader = null;
    protected boolean autorestart = false;


    public ExService(String serviceName) {
        this.serviceName = serviceName;
    }


    public ExService(String serviceName, Object context) {
        this.serviceName = serviceName;
        this.context = context;
    }

    //_________________________________________________________________________

    public boolean isAutorestart() {
        return autorestart;
    }


    public synchronized void setAutorestart(boolean autorestart) {
        this.autorestart = autorestart;
    }

    /**
     * Returns the state of the deamon as an integer value.
     *
     * @return A unsigned integer (0..4).
     */
    public synchronized int getState() {
        return state;
    }


    /**
     * Returns the state of the deamon as a readable String-Value.
     *
     * @return A non null String.
     */
    public synchronized String getStateName() {
        return StateNames[state];
    }

    /**
     * Return if the process is active.
     *
     * @return If is active...
     */
    public synchronized boolean isRunning() {
        return state == STARTED;
    }


    /**
     * Returns if the process has ended!
     *
     * @return Process has ended!
     */
    public synchronized boolean isEnded() {
        return isEnded;
    }


    /**
     * To start the deamon.
     *
     * @return If the method returns true the daemon will be started.
     */
    public synchronized boolean startService() {
        // Only a stopped or failed service may start; a second call while STARTING or STARTED
        // returns false and creates no extra Worker.
        if ((state != STOPPED) && (state != ERROR))
            return false;

        isEnded = false;
        exitcode = Integer.MIN_VALUE;
        // Set before the Worker starts, since Worker.run() treats any other state as a cancelled
        // start.
        state = STARTING;

        worker = new Worker();
        worker.start();

        return true;
    }


    /**
     * onShutdown() runs outside the lock so that a slow override, e.g. one sending an exit command
     * and waiting, does not block getState() or the Worker's own monitor use.
     */
    public boolean stopService() {
        synchronized (this) {
            if (state != STARTED)
                return false;

            state = STOPPING;
        }

        onShutdown(process);

        synchronized (this) {
            OutputStream intmp = in;

            if (intmp != null) {
                try {
                    intmp.close();
                } catch (IOException ioe) {
                    log.debug("Error closing command stream: " + ioe.getMessage());
                }
            }

            in = null;

            // outReader and errReader are set before the Worker reaches STARTED, which the
            // check above guarantees.
            outReader.interrupt();
            errReader.interrupt();

            // Interrupting the Worker cuts its 250 ms sleep short so it polls exitValue() at once.
            worker.interrupt();
        }

        return true;
    }


    public int waitFor(long millis) throws InterruptedException {
        synchronized (this) {
            if ((state == STOPPED) || (state == ERROR)) {
                return exitcode;
            }

            // Wakes the Worker so it checks the process right away before join() starts counting
            // millis.
            worker.interrupt();
        }
        // Joined outside the lock; holding it here would keep getState() and command() waiting for
        // the whole timeout.
        worker.join(millis);

        // Still Integer.MIN_VALUE if the process has not ended within millis.
        return exitcode;
    }


    public synchronized int exitCode() {
        return exitcode;
    }


    public synchronized boolean command(String cmd) {
        if ((isRunning() || (state == STOPPING)) && (in != null)) {
            if (log.isDebugEnabled()) {
                log.debug(serviceName + " CMD>" + cmd);
            }

            try {
                for (int i = 0; i < cmd.length(); i++) {
                    int ch = cmd.charAt(i);

                    // Only chars 0..255 are written, one byte each; other chars are logged and
                    // dropped, and the rest of the command is still sent.
                    if ((ch >= 0) && (ch <= 255)) {
                        in.write(ch);
                    } else {
                        log.error("command.write( " + ch + "<'" + (char) ch + "'> is an invalid character! )");
                    }
                }

                // Each command is terminated by a single newline and flushed so the child sees it
                // immediately.
                in.write('\n');
                in.flush();
                return true;
            } catch (IOException ioe) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to send command '" + cmd + "'. " + ioe.getMessage(), ioe);
                }
            }
        }

        return false;
    }

    //-----------------------------------------------------------------------
    // callback Methods
    //-----------------------------------------------------------------------


    /**
     * will be called on an output of the process!
     *
     * @param out The Line of text, what was printed by the application.
     */
    protected void onOutput(String out) {
        if (log.isDebugEnabled()) {
            log.debug(serviceName + " OUT>" + out);
        }
    }


    /**
     * will be called on an error-output of the process!
     *
     * @param err The Line of text, what was printed by the application.
     */
    protected void onError(String err) {
        if (log.isDebugEnabled()) {
            log.debug(serviceName + " ERR>" + err);
        }
    }


    protected void onIOException(IOException ioe) {
        if (log.isDebugEnabled()) {
            log.debug("'" + serviceName + "' throws Exception: " + ioe.getMessage(), ioe);
        }
    }


    /**
     * Will be called after the stream-Redirection threads are started!
     *
     * @param process The Process-Handle.
     */
    protected void onStart(Process process) {
        // nothing to do...
    }


    /**
     * Will be called periodically (about once a second) while the process runs.
     *
     * @param process The Process-Handle.
     */
    protected void onIdle(Process process) {
        if (log.isDebugEnabled()) {
            log.debug("'" + serviceName + "'.onIdle() is called!");
        }
    }


    /**
     * The application should shutdown.
     * the default-Implementation will be short the application with process.destroy()!
     * To make a clean shutdown you should override this method and send the apropriate command
     * (for example a "exit") 2the Application....
     *
     * @param process The Process-Handle.
     */
    protected void onShutdown(Process process) {
        if (log.isDebugEnabled()) {
            log.debug("'" + serviceName + "'.onShutdown() is called!");
        }

        // Default forced kill; override to request a clean exit instead.
        process.destroy();
    }


    /**
     * Will be called if the application has ended!
     * Please note. if you override this, you should not do long lasting operations here.
     */
    protected void onEnd(int exitCode) {
        // nothing to do!
    }

    //_________________________________________________________________________

    /**
     * Exec the external commands!
     *
     * @return The generated Process-Object.
     * @throws IOException
     */
    protected abstract Process exec() throws IOException;

    //_________________________________________________________________________


    //-----------------------------------------------------------------------
    // Reader-Thread's for the Textreading of the Output- and Errorstreams!
    //-----------------------------------------------------------------------


    private class OutReader extends TextReaderThread {

        OutReader(InputStream in) {
            super(serviceName + "-out", in);
        }


        protected void onLine(String line) {
            ExService.this.onOutput(line);
        }


        protected void onException(IOException ioe) {
            ExService.this.onIOException(ioe);
        }
    }


    private class ErrReader extends TextReaderThread {

        ErrReader(InputStream in) {
            super(serviceName + "-err", in);
        }


        protected void onLine(String line) {
            ExService.this.onError(line);
        }


        protected void onException(IOException ioe) {
            ExService.this.onIOException(ioe);
        }
    }


    //-----------------------------------------------------------------------
    // Thread, which redirects the streams and controls the executing of the
    // external applet.
    //-----------------------------------------------------------------------


    private class Worker extends Thread {


        public Worker() {
            super(serviceName);
        }
        
        
        /**
         * Runs without the monitor, so state changes here race with stopService() and waitFor();
         * the loop polls instead of waiting.
         */
        public void run() {
            // check, if we are currently starting
            if (state != STARTING) {
                state = STOPPED;
                return;
            }

            // exec the external application...
            try {
                process = exec();
            } catch (IOException ex) {
                log.error("Error executing '" + serviceName + "': " + ex.getMessage());
                process = null;
            }

            // Reset the resources
            outReader = null;
            errReader = null;
            in = null;

            // Process was successfully started!
            if (process != null) {
                // Start the Redirection threads...
                errReader = new ErrReader(process.getErrorStream());
                outReader = new OutReader(process.getInputStream());
                in = process.getOutputStream();

                // STARTED is set only after the readers exist, so stopService() always finds them.
                synchronized (ExService.this) {
                    state = STARTED;
                }

                errReader.start();
                outReader.start();

                // Controll the Process
                onStart(process);
                int idleCnt = 0;

                // Polls every 250 ms; onIdle() thus runs about once a second (4 x 250 ms).
                while (state != STOPPED) {
                    if ((state == STARTED) || (state == STOPPING)) {
                        // Check for the exitValue!
                        try {
                            // exitValue() throws IllegalThreadStateException while the process
                            // still runs, which is how "still running" is detected.
                            exitcode = process.exitValue();
                            isEnded = true;
                            // Called before the readers drain, so onOutput()/onError() may still
                            // deliver final lines after onEnd().
                            onEnd(exitcode);

                            // shutdown the threads
                            outReader.interrupt();
                            errReader.interrupt();

                            try {
                                // Waits until the readers flushed their last partial lines and
                                // closed their streams. A wake-up left by waitFor() is cleared
                                // first, or it would cut the join short and lose the output.
                                Thread.interrupted();
                                outReader.join();
                                errReader.join();
                            } catch (InterruptedException ie) {
                                log.debug("Interrupted exception when stopping reader threads!");
                            }

                            // Close Stream and reset the resources...
                            OutputStream intmp = in;

                            if (intmp != null) {
                                try {
                                    intmp.close();
                                } catch (IOException ioe) {
                                    log.debug("Error closing command stream: " + ioe.getMessage());
                                }

                                in = null;
                            }

                            // Only an unexpected end (state still STARTED) restarts; an end during
                            // stopService() (STOPPING) does not.
                            if (state == STARTED && autorestart) {
                                // try to restart!
                                state = STOPPED;
                                ExService.this.startService();
                                return;
                            }

                            // exit the thread...
                            state = STOPPED;
                            return;
                        } catch (IllegalThreadStateException itse) {
                            // process is still running
                        }
                    }

                    // call onIdle on every fourth loop
                    if (++idleCnt == 4) {
                        onIdle(process);
                        idleCnt = 0;
                    }

                    // Give all other threads a change.
                    try {
                        sleep(250);
                    } catch (InterruptedException ie) {
                        // nothing to do!
                    }
                }
            } else {
                // exec() failed: ERROR lets startService() be called again, and onEnd() gets
                // Integer.MIN_VALUE as the exit code.
                state = ERROR;
                isEnded = true;
                onEnd(Integer.MIN_VALUE);
            }
        }
    }


}
