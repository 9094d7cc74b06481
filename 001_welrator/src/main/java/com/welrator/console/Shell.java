/*
 * Defines the console shell contract: input stream, output writer, out-of-band sending, connection
 * state, close, named parameters, close listeners and the newline string. The nested Prompt runs
 * the read loop: each line is fed character by character to a JSON parser, and every complete JSON
 * object is run through executeJson, which replies with a JSON map. A line that the parser rejects
 * is instead read as a command name followed by a comma-separated parameter list. The parser is
 * reset only after a ParseException, so any state it keeps carries over from one line to the next.
 * Util reads an integer shell parameter with a fallback.
 */
package com.welrator.console;

import com.welrator.json.JSON;
import com.welrator.json.JSONParser;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <p>Title: Shell</p>
 * <p>Description: interface for console shell</p>
 */
public interface Shell extends Runnable
{
// <p> must implement calls
  /**
   *
   * @return InputStream
   */
  public abstract InputStream in();

  /**
   *
   * @return PrintWriter
   */
  public abstract PrintWriter out();

  /**
   *
   * @param oobData String
   */
  public abstract void sendOOB(String oobData);

// <p> lifecycle control
  /**
   *
   * @return boolean
   */
  public abstract boolean isConnected();

  public abstract void close();

// <p>parameter support
  /**
   *
   * @param name String
   * @param parameter Object
   * @return Object
   */
  public abstract Object setParameter(String name, Object parameter);

  /**
   *
   * @param name String
   * @return Object
   */
  public abstract Object getParameter(String name);

  /**
   *
   * @return Iterator
   */
  public abstract Iterator<String> getParameterNames();

// <p> Shell events support
  /**
   *
   * @param handler ShellEventHandler
   */
  public abstract void registerShellEventHandler(ShellEventHandler handler);

  /**
   *
   * @param handler ShellEventHandler
   */
  public abstract void unregisterShellEventHandler(ShellEventHandler handler);

// newLine
  public abstract String newl();

  /**
   * <p>Title: Prompt</p>
   * <p>Description: Command prompt & dispatcher</p>
   */
  static final class Prompt
  {
    /**
     *
     * @param sh Shell
     * @return int
     */
    public static final int run(Shell sh)
    {
      // Returns -1 without printing anything when the shell is not connected at the start.
      if (!sh.isConnected())
      {
       // console shell is not connected!
        return -1;
      }
      sh.out().print("Start embedded shell (Ver.1.2)... for help please enter 'help' or '?' command." +sh.newl());

      String input = null;
      // DataInputStream.readLine reads one byte per character and strips the line terminator; it
      // returns null at end of stream, which ends the loop with -1.
      DataInput in = new DataInputStream(sh.in());
      JSONParser parser = new JSONParser();

      while (sh.isConnected())
      {
        input = null;

        try
        {
          sh.out().print(">> ");
          sh.out().flush();
          input = in.readLine();
        } catch (IOException ex)
        {
          return -1;
        }

        if (input == null)
        {
          return -1;
        }

        // Only truly empty lines are skipped; a line of spaces still goes through the parser.
        if (input.length() == 0)
          continue;

        // Stays true unless the parser throws, so a line that yields no object but no error is not
        // run as a command either.
        boolean jsonLine = true;

        try
        {
          int inputLen = input.length();

          // Runs one step past the end to feed a '\n' in place of the terminator that readLine
          // removed.
          for (int i = 0; i <= inputLen; ++i)
          {
            if (i < inputLen)
              parser.parseChar(input.charAt(i));
            else
              parser.parseChar('\n');

            for (; parser.hasData(); )
            {
              Object jsonObj = parser.nextData();

              // Parsed values that are not JSON objects are ignored.
              if (jsonObj instanceof Map)
              {
                Map json = (Map) jsonObj;
                Prompt.executeJson(sh, json);
              }
            }
          }
        } catch (ParseException pe)
        {
          // Clears the partial input so the next line is parsed from a fresh state.
          parser.reset();
          jsonLine = false;
        }

        if (jsonLine)
          continue;

        //OK, this is not JSON, just a command line!
        int index = input.indexOf(' ');
        String cmdStr = null;
        String paramsStr = "";
        if (index < 0)
        {
         // <p> no parameters!
          cmdStr = input;
        }
        else
        {
          cmdStr = input.substring(0, index);
          // For "set a, b" this gives cmdStr "set" and paramsStr "a, b".
          paramsStr = input.substring(index).trim();
        }

        // <p> try to find and execute command
        Command cmd = Command.getCommand(cmdStr);
        if (cmd == null)
        {
          sh.out().println("Unknown command '" + cmdStr + "'! Please use 'help' or '?' to print all commands!");
        }
        else
        {
          // <p> parse parameters
          Object[] params = null;
          ParamDef curParamDef = null;
          try
          {
            if (cmd.paramDefs != null)
            {
              params = new Object[cmd.paramDefs.length];

              // <p> parse parameters, we expect comma separated list!
              StringTokenizer st = new StringTokenizer(paramsStr, ",", false);
              String paramStr = null;
              // Tokens are taken in order and not trimmed, and StringTokenizer skips empty fields:
              // "1,,2" gives "1" and "2", and "1, 2" gives "1" and " 2". Extra tokens are ignored,
              // and missing ones take the default.
              for (int paramIndex = 0; paramIndex < params.length; ++paramIndex)
              {
                paramStr = null;
                if (st.hasMoreTokens())
                {
                  paramStr = st.nextToken();
                }

                curParamDef = cmd.paramDefs[paramIndex];

                // The default may itself be null; the check below turns that into an error.
                if (paramStr == null)
                  params[paramIndex] = curParamDef.defValue;//we are here, if we do not have def. value, check it!
                else
                  params[paramIndex] = curParamDef.parseParam(paramStr);

                if (params[paramIndex] == null)
                  throw new IllegalArgumentException("Undefined parameter!");//parameter missing and no default value
                
              }//for
            }//if
          } catch (IllegalArgumentException iae)
          {
            // curParamDef is the definition that was being processed when the error was thrown.
            sh.out().println("Error in parameter " + curParamDef + " : " + iae.getMessage());
            continue;
          }

          try
          {
            // params stays null for a command with no paramDefs.
            cmd.execute(sh, params);
          } catch (Throwable th)
          {
            // Throwable is caught so that a failing command prints its stack trace to the client
            // and the loop keeps reading.
            sh.out().println("Exception on command execution: "+th.getMessage());
            th.printStackTrace(sh.out());
          }

        }//else
      }//while

      // Reached when isConnected turns false between lines.
      return 0;
    }//run

    /**
     * Returns -1 only when there is no "cmd" key; otherwise it returns 0 and reports the outcome
     * in a JSON reply with exitCode -1 for an unknown command, -2 for a missing or bad parameter,
     * -3 for an exception, or else the command's own code. Any "trans" value is echoed back in the
     * reply.
     */
    public static final int executeJson(Shell sh, Map json)
    {
      Object cmdObj = json.get("cmd");
      Object transObj = json.get("trans");
      if (cmdObj == null)
        return -1;

      String cmdStr = String.valueOf(cmdObj);

      // <p> try to find and execute command
      Command cmd = Command.getCommand(cmdStr);
      if (cmd == null)
      {
         HashMap res = new HashMap();
         if (transObj != null)
          res.put("trans", transObj);
         res.put("error", "Unknown command '" + cmdStr + "'! Please use 'help' or '?' to print all commands!");
         res.put("exitCode", -1);
         res.put("out", new Object[0]);
         sh.out().println(JSON.toJSON(res) + sh.newl());
         return 0;
      }

      // <p> parse parameters
      Object[] params = new Object[cmd.paramDefs != null ? cmd.paramDefs.length : 0];
      // Parameters are looked up by name in the request map, not by position.
      for (int i = 0; i < params.length; ++i)
      {
        ParamDef curParamDef = cmd.paramDefs[i];
        Object param = json.get(curParamDef.name);
        String error = "Undefined parameter '" + cmd.paramDefs[i].name + "'!";
        if (param != null)
        {
          // We try to be generous
          if (!curParamDef.type.isAssignableFrom(param.getClass()))
            try
            {
              param = curParamDef.parseParam(String.valueOf(param));
            } catch (IllegalArgumentException iae)
            {
              param = null;
              error = "Error in parameter " + curParamDef + " : " + iae.getMessage();
            }
        }
        else
          param = cmd.paramDefs[i].defValue;

        // The reply carries either the "Undefined parameter" text or the conversion error set
        // above.
        if (param == null)
        {
          HashMap res = new HashMap();
          if (transObj != null)
            res.put("trans", transObj);
          res.put("error", error);
          res.put("exitCode", -2);
          res.put("out", new Object[0]);
          sh.out().println(JSON.toJSON(res) + sh.newl());
          return 0;
        }

        params[i] = param;
      }//for

  // <p> execute
      int exitCode = Integer.MIN_VALUE;
      // Capture is on, so whatever the command prints goes into the wrapper's line list; the
      // request map is passed along as well.
      JsonShell jsonShell = new JsonShell(sh, true, json);
      Throwable exception = null;
      try
      {
        // exitCode keeps Integer.MIN_VALUE only when execute throws, and in that case -3 is
        // reported instead.
        exitCode = cmd.execute(jsonShell, params);
      } catch (Throwable th)
      {
        exception = th;
      }finally
      {
        // <p> Send result as JSON
        jsonShell.setCapture(false);
        // Capture was turned off just before, so "out" holds the live line list; any text after
        // the last '\n' is still pending in the writer and is not included.
        HashMap res = new HashMap();
        if (transObj != null)
          res.put("trans", transObj);
        res.put("out", jsonShell.getCapturedOutput());
        Map jsonResult = jsonShell.getResult();
        res.put("result", jsonResult);
        if (exception != null)
        {
          res.put("error", "Exception in command execution: "+exception.getMessage());
          res.put("exitCode", -3);
        }
        else
          res.put("exitCode", exitCode);

        // The reply goes to the original shell, with newl() added on top of println's own line
        // separator.
        sh.out().println(JSON.toJSON(res, true) + sh.newl());
      }

      return 0;
    }
  }//Prompt

  class Util
  {
    /**
     * A null value or a non-numeric string gives defValue, a Number is truncated by intValue (2.9
     * gives 2), and "42" gives 42.
     */
    public static int getIntParameter(Shell sh, String name, int defValue)
    {
      Object p = sh.getParameter(name);
      if (p == null)
        return defValue;

      if (p instanceof Number)
        return ((Number) p).intValue();
      if (p instanceof String)
      {
        try
        {
          return Integer.parseInt((String) p);
        } catch (NumberFormatException nfe)
        {
          return defValue;
        }
      }

      return defValue;
    }
  }//Util

}
