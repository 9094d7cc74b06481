/*
 * Wraps another shell so that a command started from a JSON request can have its printed text
 * collected as a list of lines instead of written to the wrapped shell's stream. While capture is
 * on, out() returns a PrintWriter over the inner StringBuilderWriter, which splits the written
 * characters into lines at '\n' and drops '\r'. The request map and a result map set by the
 * command travel with the wrapper. The caller turns capture off after execution and then reads
 * getCapturedOutput. Events are built as maps, serialized to JSON and handed to the wrapped shell
 * as out-of-band data.
 */
package com.welrator.console;

import com.welrator.eib.TimeAbs;
import com.welrator.json.JSON;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * <p>Title: JsonShell</p>
 * <p>Description: Command.execute with capture output shell wrapper</p>
 */
public class JsonShell extends ShellWrapper
{
  /**
   * Keeps collecting lines across commands until clearCapturedOutput is called.
   */
  protected StringBuilderWriter sbWriter = null;
  protected PrintWriter out = null;
  protected boolean capture = false;
  /**
   * The JSON map that started the command, returned as is by request().
   */
  protected Map request = null;
  /**
   * Stays null until the command calls setResult; executeJson reports it under "result".
   */
  protected Map result = null;

  public JsonShell(Shell sh, boolean capture, java.util.Map request)
  {
    super(sh);
    this.sbWriter = new StringBuilderWriter();
    // A PrintWriter built over a Writer does not add its own buffer, so printed text reaches the
    // line splitting in sbWriter directly.
    this.out = new PrintWriter(this.sbWriter, false);
    this.capture = capture;
    this.request = request;

  }

  public synchronized PrintWriter out()
  {
    if (this.capture)
      return this.out;
    return super.out();
  }

  public void sendOOB(String oobData)
  {
    super.sendOOB(oobData);
  }

  /**
   * The event map holds "event", "context", "time" (from TimeAbs for the current calendar) and
   * "data", and goes out through sendOOB, which here only forwards to the wrapped shell.
   */
  public void sendEvent(String eventType, String context, Map data)
  {
    HashMap event = new HashMap();
    event.put("event", eventType);
    event.put("context", context);
    TimeAbs ta = new TimeAbs(Calendar.getInstance());
    event.put("time", ta.getTimeAbs());
    event.put("data", data);
    sendOOB(JSON.toJSON(event, true));
  }

  public Map request()
  {
    return this.request;
  }

  public void setResult(Map result)
  {
    this.result = result;
  }

  public Map getResult()
  {
    return this.result;
  }

  public synchronized void setCapture(boolean capture)
  {
    this.capture = capture;
  }

  /**
   * With capture off the live list is returned, so later writes or a clear change it; with capture
   * on a copy is returned because writes may still arrive.
   */
  public synchronized Collection<String> getCapturedOutput()
  {
    if (!this.capture)
      return this.sbWriter.getOutput();
    return new LinkedList(this.sbWriter.getOutput());
  }

  public synchronized void clearCapturedOutput()
  {
    this.sbWriter.clear();
  }

  public class StringBuilderWriter extends Writer
  {
    protected LinkedList<String> lines = new LinkedList();
    /**
     * Null means no partial line is pending; it is created lazily on the next character.
     */
    protected StringBuilder lastLine = null;

    public StringBuilderWriter()
    {
    }

    public void clear()
    {
      this.lines.clear();
      this.lastLine = null;
    }

    /**
     * For "ab\r\ncd", "ab" is added to lines and "cd" stays in lastLine; a '\n' right after
     * another '\n' adds an empty string.
     */
    public void write(char[] cbuf, int off, int len) throws IOException
    {
      while (len-- > 0) {
        if (this.lastLine == null)
          this.lastLine = new StringBuilder();
        char ch = cbuf[(off++)];
        if (ch == '\n') {
          this.lines.addLast(this.lastLine.toString());
          this.lastLine = null;
        }
        else {
          if (ch == '\r') {
            continue;
          }
          this.lastLine.append(ch);
        }
      }
    }
    public void flush() throws IOException {
    }

    /**
     * Moves a pending partial line into lines, since write only ends a line at '\n'.
     */
    public void close() throws IOException {
      if (this.lastLine != null) {
        this.lines.addLast(this.lastLine.toString());
        this.lastLine = null;
      }
    }

    public Collection<String> getOutput() {
      return this.lines;
    }
  }
}
