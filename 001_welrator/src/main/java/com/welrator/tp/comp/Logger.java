/*
 * Wraps log4j loggers, one wrapper per name held in a shared map, so getLogger for the same class
 * returns the same instance each time. getCurrentLoggers wraps whatever loggers log4j holds, and
 * setDebugLevel maps a number onto a log4j level. The logging methods pass their arguments on
 * unchanged.
 */
package com.welrator.tp.comp;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

/**
 * Logging facade of the touch panel components. Hands on to log4j (reload4j).
 */
public class Logger
{
    /**
     * Keyed by logger name; computeIfAbsent on a ConcurrentHashMap builds at most one wrapper per
     * name, even when threads race.
     */
    private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    /** Debug levels by number, as the console's log4j command sets them. */
    private static final Level[] LEVELS = {
        Level.OFF, Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE, Level.ALL
    };

    private final org.apache.log4j.Logger log;

    private Logger(org.apache.log4j.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(Class clazz) {
        return getLogger(clazz.getName());
    }

    private static Logger getLogger(String name) {
        return loggers.computeIfAbsent(name, n -> new Logger(LogManager.getLogger(n)));
    }

    /**
     * Every logger that log4j knows of.
     */
    public static Enumeration getCurrentLoggers() {
        Vector<Logger> res = new Vector<Logger>();
        for (Enumeration e = LogManager.getCurrentLoggers(); e.hasMoreElements(); ) {
            // Goes through getLogger, so the returned wrappers are the same ones callers get and
            // they end up in the map.
            res.add(getLogger(((org.apache.log4j.Logger)e.nextElement()).getName()));
        }
        return res.elements();
    }

    public String getName() {
        return log.getName();
    }

    /**
     * @param level 0 OFF, 1 FATAL, 2 ERROR, 3 WARN, 4 INFO, 5 DEBUG, 6 TRACE, 7 ALL
     */
    public void setDebugLevel(int level) {
        // Clamps out-of-range numbers: 9 gives ALL, -3 gives OFF, 5 gives DEBUG.
        log.setLevel(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))]);
    }

    public String getLevelName() {
        // The effective level is inherited from the nearest ancestor that has one, so a logger
        // never given a level still names one.
        return log.getEffectiveLevel().toString();
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public void debug(Object msg) {
        log.debug(msg);
    }

    public void debug(Object msg, Throwable t) {
        log.debug(msg, t);
    }

    public void info(Object msg) {
        log.info(msg);
    }

    public void info(Object msg, Throwable t) {
        log.info(msg, t);
    }

    public void warn(Object msg) {
        log.warn(msg);
    }

    public void warn(Object msg, Throwable t) {
        log.warn(msg, t);
    }

    public void error(Object msg) {
        log.error(msg);
    }

    public void error(Object msg, Throwable t) {
        log.error(msg, t);
    }

    public void fatal(Object msg) {
        log.fatal(msg);
    }

    public void fatal(Object msg, Throwable t) {
        log.fatal(msg, t);
    }
}
