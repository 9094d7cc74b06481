/*
 * Defines a runtime log sink that takes messages at numbered levels and control commands, plus a
 * helper that names the levels.
 */
package com.welrator.eib;

public interface RtLog {

    /**
     * Zero turns logging off, negative levels are system levels and positive ones are user levels;
     * LOG_MIN to LOG_MAX spans -3 to 5.
     */
    public static final int LOG_OFF = 0;
    public static final int LOG_SYSERROR = -1;
    public static final int LOG_SYSWARN =  -2;
    public static final int LOG_SYSINFO  = -3;

    public static final int LOG_USR1 = 1;
    public static final int LOG_USR2 = 2;
    public static final int LOG_USR3 = 3;
    public static final int LOG_USR4 = 4;
    public static final int LOG_USR5 = 5;

    public static final int LOG_MIN = LOG_SYSINFO;
    public static final int LOG_MAX = LOG_USR5;

    public static final class Helper {
        /**
         * Maps each defined level to its display name; any other value gives Unknown.
         */
        public static String getLogLevelName(int level) {
            switch(level) {
                case LOG_OFF: return "Disabled";
                case LOG_USR1: return "Level 1";
                case LOG_USR2: return "Level 2";
                case LOG_USR3: return "Level 3";
                case LOG_USR4: return "Level 4";
                case LOG_USR5: return "Level 5";
                case LOG_SYSERROR: return "SYS:Error";
                case LOG_SYSWARN: return "SYS:Warning";
                case LOG_SYSINFO: return "SYS:Info";
            }
            return "Unknown";
        }
    }

    /**
     * Commands for rtLogCtrl; each implementation decides which of them act.
     */
    public static final int LOG_CTRL_START  = 1;
    public static final int LOG_CTRL_STOP   = 2;
    public static final int LOG_CTRL_FLUSH  = 3;
    public static final int LOG_CTRL_CLEAR  = 4;
    public static final int LOG_CTRL_ROTATE = 5;


    void rtLog(int level, Object src, Object data, String message);
    void rtLog(int level, Object src, String message);
    void rtLogCtrl(int command, Object data);
}
