/*
 * Implements Shell on the JVM's standard input and output, keeping a synchronized map of named
 * parameters and a list of close handlers. run marks the shell connected and hands control to
 * Shell.Prompt.run. close clears the connected flag, notifies handlers and then clears both
 * handlers and parameters.
 */
package com.welrator.console;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Shell implementation for main() JVM console.
 */
public class ConsoleShell implements Shell {
    private boolean connected = true;
    private HashMap<String, Object> parameters = new HashMap<String, Object>();
    private LinkedList<ShellEventHandler> handlers = new LinkedList<ShellEventHandler>();
    private PrintWriter out = null;

    /**
     * This PrintWriter does not flush automatically, so text appears only on flush; that is why
     * commands flush before long or terminating work.
     */
    public ConsoleShell() { out = new PrintWriter(System.out); }

    public InputStream in() { return System.in; }
    public PrintWriter out() { return out; }
    /**
     * Out-of-band data goes straight to System.out, bypassing the buffered writer, so it can
     * appear before text that is still buffered.
     */
    public void sendOOB(String oobData) { System.out.println(oobData); }

    public synchronized boolean isConnected() { return connected; }
    public synchronized void close() { 
        connected = false;
        // notify event handlers
        Iterator<ShellEventHandler> iter = new LinkedList<ShellEventHandler>(handlers).iterator();
        while(iter.hasNext()) {
            ShellEventHandler handler = iter.next();
            try { handler.onShellClose(this); } catch (Throwable th) { th.printStackTrace(); }
        }
        handlers.clear();
        parameters.clear();
    }

    public void run() {
        connected = true;
        Shell.Prompt.run(this);
    }

    public synchronized Object setParameter(String name, Object parameter) {
        // A null value removes the key, so stored values are never null. The previous value, or
        // null, is returned.
        if (parameter == null) return parameters.remove(name);
        return parameters.put(name, parameter);
    }
    public synchronized Object getParameter(String name) {
        return parameters.get(name);
    }
    public synchronized Iterator<String> getParameterNames() {
        return parameters.keySet().iterator();
    }

    public synchronized void registerShellEventHandler(ShellEventHandler handler) {
        // Registering an already present handler, judged by equals, is ignored.
        if (handlers.contains(handler)) return;
        handlers.addLast(handler);
    }
    public synchronized void unregisterShellEventHandler(ShellEventHandler handler) {
        handlers.remove(handler);
    }

    /**
     * The line separator is looked up once and cached in a static field shared by every
     * ConsoleShell.
     */
    private static String newl = null;
    public final String newl() {
        if (newl == null) { newl = System.getProperty("line.separator"); }
        return newl;
    }
}
