/*
 * Defines console commands that register themselves in two static maps when constructed: one keyed
 * by lowercased full name and one by lowercased short name. A shell finds a command by either name
 * with getCommand and then calls execute with values placed at the same index as the command's
 * ParamDef array. The built-in help, exit, system, env and log4j commands are nested subclasses.
 * Their private static final instances are built while the class initializes, so they are
 * registered as soon as Command is first used. Help reads the registry itself, env reads and
 * writes the shell's parameters, and log4j walks loggers through the filtering LogEnum.
 */
package com.welrator.console;

import com.welrator.tp.comp.Logger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Command is executed inside a Shell. The execute method returns when the command has finished.
 */
public abstract class Command {
    private static final Logger log = Logger.getLogger(Command.class);

    protected String name;
    protected String shortName;
    protected String description;
    /**
     * Never null after construction, because the constructor replaces a null array with an empty
     * one, so code here can read length directly.
     */
    protected ParamDef[] paramDefs = null;

    /**
     * These registry maps must stay declared above the built-in command fields further down:
     * static initializers run in textual order, and each built-in constructor puts itself into
     * these maps. Writes happen under the lock on Command.class.
     */
    protected static HashMap<String, Command> commands = new HashMap<String, Command>();
    protected static HashMap<String, Command> shortCommands = new HashMap<String, Command>();

    /**
     * Create command.
     * @param name		Full name of Command.
     * @param shortName	Short name (can be NULL if no short name is required).
     * @param descr		Description of command.
     * @param params	Array with command parameter definitions (can be NULL if no parameters are required).
     */
    protected Command(String name, String shortName, String descr, ParamDef[] params) {
        this.name = name;
        this.shortName = shortName;
        this.description = descr;
        // For example, ExitCommand passes null and gets a zero-length array, so the help code
        // prints no parameter list for it.
        this.paramDefs = params != null ? params : new ParamDef[0];

        // The lock makes the duplicate check and the put one step, so commands constructed on
        // different threads see a consistent registry.
        synchronized (Command.class) {
            if (name != null) {
                // Only the map key is lowercased; the field was already assigned the original
                // spelling above, so help output keeps the case given by the subclass.
                name = name.toLowerCase();
                // A duplicate name is not rejected: the later command replaces the earlier one in
                // the map, and the warning is only logged.
                if (Command.commands.containsKey(name)) log.warn("Command '" + name + "' already registered! Reregister!");
                Command.commands.put(name, this);
            }

            if (shortName != null) {
                shortName = shortName.toLowerCase();
                if (Command.shortCommands.containsKey(shortName)) log.warn("Command '" + name + "' already registered! Reregister!");
                Command.shortCommands.put(shortName, this);
            }
        }
    }

    /**
     * Get registered command by name or ShortName
     * @param name		Name (or short name) of command
     * @return Command	Registered command with appropriate name or Null if no command is found by given name.
     */
    public static Command getCommand(String name) {
        // Lookup is case-insensitive because keys were lowercased on registration. A null name
        // throws NullPointerException here. Full names are checked first, so "?" misses the
        // full-name map and resolves through the short-name map to help, while a full name wins if
        // it equals another command's short name.
        name = name.toLowerCase();
        Command res = Command.commands.get(name);
        if (res != null) return res;
        return Command.shortCommands.get(name);
    }

    /**
     * Execute Command.
     * @param sh		Shell instance where command is running.
     * @param params	Parameter values. Index of array corresponds to same index in paramDefs array.
     * @return int		Return code or zero
     */
    public abstract int execute(Shell sh, Object[] params);

    /**
     * Help Builtin command. Print help for command. 
     */
    private static class HelpCommand extends Command {
        /**
         * One optional parameter, "command". Its default "*" makes plain "help" list every
         * command.
         */
        HelpCommand() {
            super("help", "?", "Print this help screen.",
                    new ParamDef[] { new ParamDef("command", "Print help for <command>", String.class, "*") });
        }

        /**
         * Builds one line in the form "name(short) p1,[p2] : description", putting parameters that
         * have a default in brackets to mark them optional. For help itself this gives "help(?)
         * [command] : Print this help screen.".
         */
        private void printShortHelp(Shell sh, Command cmd) {
            StringBuilder sb = new StringBuilder("");
            sb.append(cmd.name);
            if (cmd.shortName != null) {
                sb.append("("); sb.append(cmd.shortName); sb.append(")");
            }
            if (cmd.paramDefs != null && cmd.paramDefs.length > 0) {
                sb.append(" ");
                for (int i = 0; i < cmd.paramDefs.length; i++) {
                    if (i != 0) sb.append(",");
                    if (cmd.paramDefs[i].defValue != null) {
                        sb.append('['); sb.append(cmd.paramDefs[i].name); sb.append(']');
                    } else {
                        sb.append(cmd.paramDefs[i].name);
                    }
                }
            }
            sb.append(" : ");
            sb.append(cmd.description);
            sh.out().println(sb.toString());
        }

        private void printHelp(Shell sh, Command cmd) {
            StringBuilder sb = new StringBuilder("");
            sb.append(cmd.name);
            if (cmd.shortName != null) {
                sb.append("("); sb.append(cmd.shortName); sb.append(")");
            }
            if (cmd.paramDefs != null && cmd.paramDefs.length > 0) {
                sb.append(" ");
                for (int i = 0; i < cmd.paramDefs.length; i++) {
                    if (i != 0) sb.append(",");
                    if (cmd.paramDefs[i].defValue != null) {
                        sb.append('['); sb.append(cmd.paramDefs[i].name); sb.append(']');
                    } else {
                        sb.append(cmd.paramDefs[i].name);
                    }
                }
            }
            sb.append(sh.newl());
            sb.append("  ");
            sb.append(cmd.description);
            if (cmd.paramDefs != null && cmd.paramDefs.length > 0) {
                sb.append(sh.newl());
                sb.append("    Parameters:");
                for (int i = 0; i < cmd.paramDefs.length; i++) {
                        sb.append(sh.newl());
                        sb.append("      ");
                        sb.append(cmd.paramDefs[i].name);
                        sb.append("\t- ");
                        sb.append(cmd.paramDefs[i].descr);
                        if (cmd.paramDefs[i].defValue != null) {
                            sb.append(" (Opt, def='"); sb.append(cmd.paramDefs[i].defValue); sb.append("')");
                        }
                }
            }
            sh.out().println(sb.toString());
        }

        @Override
        public int execute(Shell sh, Object[] params) {
            // A null or "*" argument lists everything. Only the full-name map is walked, so each
            // command appears once under its full name, a command registered with a null name is
            // not listed, and the order is HashMap order, which is unspecified.
            if (params[0] == null || "*".equalsIgnoreCase((String)params[0])) {
                // print short help for all commands
                Iterator<Command> iter = commands.values().iterator();
                while (iter.hasNext()) {
                    Command cmd = iter.next();
                    this.printShortHelp(sh, cmd);
                }
            } else {
                // Resolving through getCommand means short names work too: "help ?" prints the
                // long help for help.
                Command cmd = getCommand((String)params[0]);
                if (cmd == null) {
                    sh.out().println("Unable to Print help for command '" + params[0] +"'.");
                } else {
                    this.printHelp(sh, cmd);
                }
            }
            return 0;
        }
    }
    /**
     * Constructing the instance registers it under "help" and "?".
     */
    private static final Command helpCommand = new HelpCommand();

    /**
     * Exit Builtin command. Close connection with shell.
     */
    private static class ExitCommand extends Command {
        ExitCommand() {
            // No parameters, so params is passed as null and becomes an empty array. The short
            // name is "quit".
            super("exit", "quit", "Exit shell.", null);
        }

        public int execute(Shell sh, Object[] params) {
            // Execution only closes the shell. With ConsoleShell, closing clears the connected
            // flag, notifies close handlers and clears its parameters.
            sh.close();
            return 0;
        }
    }
    private static final Command exitCommand = new ExitCommand();

    /**
     * System Builtin command. Manage System JVM
     */
    private static class SystemCommand extends Command {
        SystemCommand() {
            super("system", "java", "Manage JVM.",
                    new ParamDef[] {
                    new ParamDef("subcmd", "Subcommand. Use 'help' for list.", String.class, "help")
            });
        }

        /**
         * Suppresses the deprecation warning raised by System.runFinalization below.
         */
        @SuppressWarnings("deprecation")
        public int execute(Shell sh, Object[] params) {
            // The subcommand defaults to "help". A value that matches no branch falls through
            // every test, prints nothing and still returns 0.
            String subcmd = (String)params[0];
            if ("help".equalsIgnoreCase(subcmd)) {
                StringBuilder sb = new StringBuilder("System/Java Sub Commands:");
                sb.append(sh.newl());
                sb.append("    exit  - Terminates the currently running JVM.");
                sb.append(sh.newl());
                sb.append("    halt  - Forcibly terminates the currently running JVM.");
                sb.append(sh.newl());
                sb.append("    gc    - Runs the garbage collector.");
                sb.append(sh.newl());
                sb.append("    fin   - Runs the finalization methods of any objects pending finalization.");
                sb.append(sh.newl());
                sb.append("    mem   - Prints Java Virtual Machine memory statistics (in KBytes).");
                sb.append(sh.newl());
                sb.append("    stack - List All active threads and stack trace in JVM.");
                sh.out().println(sb.toString());
            } else if ("exit".equalsIgnoreCase(subcmd)) {
                sh.out().println("Exit JVM!");
                // The message is flushed before the shell is closed and the JVM stops, so it is
                // not lost in the writer's buffer.
                sh.out().flush();
                sh.close();
                // System.exit runs shutdown hooks before stopping.
                System.exit(0);
            } else if ("halt".equalsIgnoreCase(subcmd)) {
                sh.out().println("Halt JVM!");
                sh.out().flush();
                sh.close();
                // Runtime.halt stops the JVM without running shutdown hooks, which is the
                // difference from the exit branch.
                Runtime.getRuntime().halt(0);
            } else if ("gc".equalsIgnoreCase(subcmd)) {
                sh.out().print("Run System.gc()... ");
                // Flushing first makes the text visible before a garbage collection that may take
                // a while.
                sh.out().flush();
                System.gc();
                sh.out().println("Done.");
            } else if ("fin".equalsIgnoreCase(subcmd)) {
                sh.out().print("Run System.runFinalization()... ");
                sh.out().flush();
                System.runFinalization();
                sh.out().println("Done.");
            } else if ("mem".equalsIgnoreCase(subcmd)) {
                // Shifting right by 10 divides bytes by 1024, truncating, so 5,000,000 bytes
                // prints as 4882KB. Used is total minus free. Each figure is a separate Runtime
                // call, so the numbers can shift slightly between reads.
                sh.out().println("JVM Memory Total=" + (Runtime.getRuntime().totalMemory() >> 10) + "KB"
                        + " Max=" + (Runtime.getRuntime().maxMemory() >> 10) + "KB"
                        + " Used=" + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 10) + "KB"
                        + " Free=" + (Runtime.getRuntime().freeMemory() >> 10) + "KB");
            } else if ("stack".equalsIgnoreCase(subcmd)) {
                StringBuilder sb = new StringBuilder();
                // Takes a snapshot mapping every live thread to its stack frames at the time of
                // the call.
                Map threads = Thread.getAllStackTraces();
                Iterator iter =  threads.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    Thread thread = (Thread)entry.getKey();
                    StackTraceElement[] trace = (StackTraceElement[])entry.getValue();
                    sb.append("Thread['"); sb.append(thread.getName());
                    sb.append("',grp='"); sb.append(thread.getThreadGroup().getName());
                    sb.append("',pri="); sb.append(thread.getPriority()); 
                    sb.append(",id="); sb.append(thread.getId());
                    sb.append(",state="); sb.append(thread.getState());
                    sb.append("]");
                    sb.append(sh.newl());
                    // The number of frames per thread comes from the shell parameter "trace", with
                    // 10 as the fallback. It is read again for each thread.
                    int tn = Shell.Util.getIntParameter(sh, "trace", 10);
                    int i = 0;
                    for (i = 0; i < tn && i < trace.length; i++) {
                        sb.append("    " + trace[i].toString());
                        sb.append(sh.newl());
                    }
                    // The loop leaves i below trace.length only when the limit cut it short. With
                    // 25 frames and a limit of 10, i stops at 10 and the hint is printed; with 4
                    // frames, i reaches 4 and no hint appears.
                    if (i < trace.length) {
                        sb.append("... (env set 'trace' parameter to bigger number, to see full stack trace)");
                        sb.append(sh.newl());
                    }
                }
                sh.out().print(sb.toString());
            }
            return 0;
        }
    }
    private static final Command systCommand = new SystemCommand();

    /**
     * Env Builtin command. Manage Shell environment variables.
     */
    private static class EnvCommand extends Command {
        /**
         * All three parameters are optional. Variable and value default to the empty string, which
         * the branches below treat as "not specified" for the name.
         */
        EnvCommand() {
            super("env", "env", "Manage Shell environment variables.",
                    new ParamDef[] {
                    new ParamDef("subcmd", "Subcommand. Use 'help' for list.", String.class, "help"),
                    new ParamDef("variable", "Variable name to set/get.", String.class, ""),
                    new ParamDef("value", "Variable Value to set.", String.class, "")
            });
        }

        @SuppressWarnings("unchecked")
        public int execute(Shell sh, Object[] params) {
            String subcmd = (String)params[0];
            // Only the variable name is trimmed. The value is stored exactly as typed, including
            // leading or trailing spaces.
            String variable = ((String)params[1]).trim();
            String value = (String)params[2];

            if ("help".equalsIgnoreCase(subcmd)) {
                StringBuilder sb = new StringBuilder("Shell environment sub commands:");
                sb.append(sh.newl());
                sb.append("    list  - Print list with all declared variables and corresponding values.");
                sb.append(sh.newl());
                sb.append("    get   - Get variable value. You must provide variable name.");
                sb.append(sh.newl());
                sb.append("    set   - Set/Declare variable.You must provide variable name and value");
                sb.append(sh.newl());
                sb.append("    del   - Undeclare variable. Ypu must provide variable name.");
                sb.append(sh.newl());
                sh.out().print(sb.toString());
            } else if ("list".equalsIgnoreCase(subcmd)) {
                StringBuilder sb = new StringBuilder("Environment Variables:");
                sb.append(sh.newl());
                Iterator<String> iter = sh.getParameterNames();
                while (iter.hasNext()) {
                    String pn = iter.next();
                    sb.append(pn); sb.append("=");
                    Object p = sh.getParameter(pn);
                    // String values are quoted. Other values print with their simple class name,
                    // and a null prints as "null" with no class suffix.
                    if (p instanceof String) {
                        sb.append("'"); sb.append(p); sb.append("'");
                    } else {
                        sb.append(p);
                        if (p != null) { sb.append(" ("); sb.append(p.getClass().getSimpleName()); sb.append(")"); }
                    }
                    sb.append(sh.newl());
                }
                sh.out().print(sb.toString());
            } else if ("get".equalsIgnoreCase(subcmd)) {
                if (variable.length() == 0) {
                    sh.out().print("Variable name is not specified!");
                    sh.out().print(sh.newl());
                } else {
                    Object p = sh.getParameter(variable);
                    // A null result means undefined: ConsoleShell removes a key when it is set to
                    // null, so a stored value is never null there.
                    if (p != null) {
                        StringBuilder sb = new StringBuilder(variable);
                        sb.append("=");
                        if (p instanceof String) {
                            sb.append("'"); sb.append(p); sb.append("'");
                        } else {
                            sb.append(p);
                            if (p != null) { sb.append(" ("); sb.append(p.getClass().getSimpleName()); sb.append(")"); }
                        }
                        sb.append(sh.newl());
                        sh.out().print(sb.toString());
                    } else {
                        sh.out().print("Variable '" + variable + "' is not defined!");
                        sh.out().print(sh.newl());
                    }
                }
            } else if ("set".equalsIgnoreCase(subcmd)) {
                if (variable.length() == 0) {
                    sh.out().print("Variable name is not specified!");
                    sh.out().print(sh.newl());
                } else {
                    // Values set here are always Strings, so list and get show them quoted.
                    sh.setParameter(variable, value);
                }
            } else if ("del".equalsIgnoreCase(subcmd)) {
                if (variable.length() == 0) {
                    sh.out().print("Variable name is not specified!");
                    sh.out().print(sh.newl());
                } else {
                    // Setting null is how a variable is deleted; ConsoleShell.setParameter removes
                    // the key in that case.
                    sh.setParameter(variable, null);
                }
            } else {
                sh.out().print("Environment sub command '" + subcmd + "' is not recognized!");
                sh.out().print(sh.newl());
            }
            return 0;
        }
    }
    private static final Command envCommand = new EnvCommand();

    /**
     * LOG4J Builtin command
     */
    private static class LogCommand extends Command {
        /**
         * The logger parameter defaults to "", which LogEnum treats as matching every logger.
         */
        LogCommand() {
            super("log4j", "log4j", "Manage LOG4J Loggers and debug levels.",
                    new ParamDef[] {
                    new ParamDef("subcmd", "Subcommand. Use 'help' for list.", String.class, "help"),
                    new ParamDef("logger", "Logger name.", String.class, "")
            });
        }

        public int execute(Shell sh, Object[] params) {
            String subcmd = (String)params[0];
            // The trimmed logger argument becomes the LogEnum filter. Subcommands match
            // case-insensitively, and an unmatched one prints nothing.
            String logname = ((String)params[1]).trim();

            if ("help".equalsIgnoreCase(subcmd)) {
                StringBuilder sb = new StringBuilder("Loggers and debug levels sub commands:");
                sb.append(sh.newl());
                sb.append("    list  - Print list with all loggers and their debug levels.");
                sb.append(sh.newl());
                sb.append("    ALL   - Set log level to ALL for logger(s).");
                sb.append(sh.newl());
                sb.append("    OFF   - Disable logging for logger(s).");
                sb.append(sh.newl());
                sb.append("    DEBUG - Set log level to DEBUG for logger(s).");
                sb.append(sh.newl());
                sb.append("    INFO  - Set log level to INFO for logger(s).");
                sb.append(sh.newl());
                sb.append("    WARN  - Set log level to WARN for logger(s).");
                sb.append(sh.newl());
                sb.append("    ERROR - Set log level to ERROR for logger(s).");
                sb.append(sh.newl());
                sb.append("    FATAL - Set log level to FATAL for logger(s).");
                sb.append(sh.newl());
                sh.out().print(sb.toString());
            } else if ("list".equalsIgnoreCase(subcmd)) {
                // The list branch only reports. The level branches below walk the same filtered
                // loggers and differ only in the value passed to setDebugLevel and in the header.
                // Each prints the level name read back after the change, so the output shows the
                // level actually in effect.
                Enumeration iter = new LogEnum(logname);
                StringBuilder sb = new StringBuilder("List of loggers '" + logname + "':" + sh.newl());
                while(iter.hasMoreElements()) {
                    Logger log = (Logger)iter.nextElement();
                    sb.append(log.getLevelName());
                    sb.append("\t"); sb.append(log.getName());
                    sb.append(sh.newl());
                }
                sh.out().print(sb.toString());
            } else if ("ALL".equalsIgnoreCase(subcmd)) {
                Enumeration iter = new LogEnum(logname);
                StringBuilder sb = new StringBuilder("Set ALL log level for loggers '" + logname + "':" + sh.newl());
                while(iter.hasMoreElements()) {
                    Logger log = (Logger)iter.nextElement();
                    log.setDebugLevel(7);
                    sb.append(log.getLevelName());
                    sb.append("\t"); sb.append(log.getName());
                    sb.append(sh.newl());
                }
                sh.out().print(sb.toString());
            } else if ("OFF".equalsIgnoreCase(subcmd)) {
                Enumeration iter = new LogEnum(logname);
                StringBuilder sb = new StringBuilder("Set OFF log level for loggers '" + logname + "':" + sh.newl());
                while(iter.hasMoreElements()) {
                    Logger log = (Logger)iter.nextElement();
                    log.setDebugLevel(0);
                    sb.append(log.getLevelName());
                    sb.append("\t"); sb.append(log.getName());
                    sb.append(sh.newl());
                }
                sh.out().print(sb.toString());
            } else if ("DEBUG".equalsIgnoreCase(subcmd)) {
                Enumeration iter = new LogEnum(logname);
                StringBuilder sb = new StringBuilder("Set DEBUG log level for loggers '" + logname + "':" + sh.newl());
                while(iter.hasMoreElements()) {
                    Logger log = (Logger)iter.nextElement();
                    log.setDebugLevel(5);
                    sb.append(log.getLevelName());
                    sb.append("\t"); sb.append(log.getName());
                    sb.append(sh.newl());
                }
                sh.out().print(sb.toString());
            } else if ("ERROR".equalsIgnoreCase(subcmd)) {
                Enumeration iter = new LogEnum(logname);
                StringBuilder sb = new StringBuilder("Set ERROR log level for loggers '" + logname + "':" + sh.newl());
                while(iter.hasMoreElements()) {
                    Logger log = (Logger)iter.nextElement();
                    log.setDebugLevel(2);
                    sb.append(log.getLevelName());
                    sb.append("\t"); sb.append(log.getName());
                    sb.append(sh.newl());
                }
                sh.out().print(sb.toString());
            } else if ("FATAL".equalsIgnoreCase(subcmd)) {
                Enumeration iter = new LogEnum(logname);
                StringBuilder sb = new StringBuilder("Set FATAL log level for loggers '" + logname + "':" + sh.newl());
                while(iter.hasMoreElements()) {
                    Logger log = (Logger)iter.nextElement();
                    log.setDebugLevel(1);
                    sb.append(log.getLevelName());
                    sb.append("\t"); sb.append(log.getName());
                    sb.append(sh.newl());
                }
                sh.out().print(sb.toString());
            } else if ("INFO".equalsIgnoreCase(subcmd)) {
                Enumeration iter = new LogEnum(logname);
                StringBuilder sb = new StringBuilder("Set INFO log level for loggers '" + logname + "':" + sh.newl());
                while(iter.hasMoreElements()) {
                    Logger log = (Logger)iter.nextElement();
                    log.setDebugLevel(4);
                    sb.append(log.getLevelName());
                    sb.append("\t"); sb.append(log.getName());
                    sb.append(sh.newl());
                }
                sh.out().print(sb.toString());
            } else if ("WARN".equalsIgnoreCase(subcmd)) {
                Enumeration iter = new LogEnum(logname);
                StringBuilder sb = new StringBuilder("Set WARN log level for loggers '" + logname + "':" + sh.newl());
                while(iter.hasMoreElements()) {
                    Logger log = (Logger)iter.nextElement();
                    log.setDebugLevel(3);
                    sb.append(log.getLevelName());
                    sb.append("\t"); sb.append(log.getName());
                    sb.append(sh.newl());
                }
                sh.out().print(sb.toString());
            } 
            return 0;
        }
    }
    private static final Command logCommand = new LogCommand();

    /**
     * A look-ahead Enumeration over current loggers that yields only those matching the filter. An
     * empty filter or a lone "*" matches every logger. A trailing "*" makes the rest a
     * case-sensitive prefix, so "com.welrator*" matches names starting with "com.welrator". Any
     * other text must equal a logger name, ignoring case.
     */
    private static class LogEnum implements Enumeration {
        String filter = null;
        boolean all = false;
        Enumeration iter;
        Logger nextElement;

        LogEnum(String filter) {
            filter = filter.trim();
            if (!filter.isEmpty()) {
                if (filter.endsWith("*")) {
                    all = true;
                    filter = filter.substring(0, filter.length()-1);
                    // After the star is removed, a remainder that is only blanks means no prefix.
                    // The prefix itself is not trimmed, so "a *" keeps the trailing space.
                    if (filter.trim().isEmpty()) filter = null;
                }
                this.filter = filter;
            } else {
                // This assigns the parameter, not the field. this.filter keeps its null default,
                // which next() reads as "no prefix".
                filter = null;
                all = true;
            }
            this.iter = Logger.getCurrentLoggers();
            // The first match is fetched eagerly, so hasMoreElements only needs a null check.
            nextElement = next();
        }

        public boolean hasMoreElements() {
            return nextElement != null;
        }

        public Object nextElement() {
            Logger next = nextElement;
            // Advances only while matches remain. Once exhausted, later calls keep returning null.
            if (nextElement != null) nextElement = next();
            return next;
        }

        private Logger next() {
            // Loggers that do not match are skipped. A null source enumeration yields no elements.
            while (iter != null && iter.hasMoreElements()) {
                Logger cur = (Logger)iter.nextElement();

                if (all) {
                    if (filter != null) {
                        if (cur.getName().startsWith(filter))
                            return cur;
                    } else {
                        return cur;
                    }
                } else {
                    if (cur.getName().equalsIgnoreCase(filter))
                        return cur;
                }
            }
            return null;
        }
    }
}
