/*
 * Writes runtime log messages to a CSV file. rtLog only queues messages in memory. A flush, set
 * off by a control command or by the queue reaching MAX_MESSAGES, empties the queue under its own
 * lock, writes each message under the object's monitor and closes the file. Each line is padded
 * with spaces into whole 64-byte records ending in a newline, and fields are quoted and escaped to
 * ASCII where needed so each char fits one byte. The file is reopened on demand and gets a header
 * row whenever it starts empty.
 */
package com.welrator.eib;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class RtLogFile implements RtLog {

    File logFile;
    RandomAccessFile file = null;
    /**
     * Bytes written, counted in whole records. It is set from the file's length when a non-empty
     * file is opened and reset to 0 by clearAll.
     */
    protected long   fileLen = -1;

    public RtLogFile(File logFile) {
        this.logFile = logFile;
    }

    public synchronized boolean isConnected() {
        return file != null;
    }

    public synchronized boolean connect() throws IOException {
        if (this.file != null)
            return true;

        // rwd mode writes file content through to the storage device on each write.
        this.file = new RandomAccessFile(this.logFile, "rwd");
        // A non-empty file is appended to; an empty one first gets the column-name row.
        if (this.file.length() > 0) {
            this.fileLen = this.file.length();
            this.file.seek(this.fileLen);
        }
        else {
            StringBuilder colNamesLine = new StringBuilder();
            for (int i=0; i<COL_NAMES.length; ++i) {
                if (i != 0)
                    colNamesLine.append(',');
                colNamesLine.append(escapeField(COL_NAMES[i]));
            }
            _appendLine(colNamesLine.toString());
        }
        return true;
    }

    public synchronized void close() {
        if (this.file != null) {
            try {
                this.file.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.file = null;
        }
    }

    public synchronized long getFileLength() {
        return this.fileLen;
    }

    /**
     * Drops queued messages and truncates the file to zero bytes, header included. The next
     * connect then finds an empty file and writes the header again.
     */
    public void clearAll() {
        synchronized (messages) {
            messages.clear();
            fastCnt = 0;
        }
        try {
            if (connect()) {
                this.file.seek(0);
                this.file.setLength(0);
                fileLen = 0;
            }
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        close();
    }

    private String escapeField(String field) {
        if (field == null)
            return "";
        boolean mustBeEscaped = false;
        for (int i=0; !mustBeEscaped && i<field.length(); ++i) {
            char ch = field.charAt(i);
            switch (ch) {
                case '\"': mustBeEscaped = true;
                case ' ':  mustBeEscaped = true;
                case ',': mustBeEscaped = true; break;
             default: if (ch < ' ') { mustBeEscaped = true; break; }
                      else if (ch >= 128) { mustBeEscaped = true; break; }
            }
        }
        if (!mustBeEscaped)
            return field;
        else {
            StringBuilder res = new StringBuilder();
            res.append('"');
            for (int i=0; i<field.length(); ++i) {
                char ch = field.charAt(i);
                switch (ch) {
                    case '"' : res.append("\"\""); break;
                    case '\\' : res.append("\\\\"); break;
                    case '\t' : res.append("\\t"); break;
                    case '\n' : res.append("\\n"); break;
                    case '\r' :  break;
                    default:
                        if (ch < 32 || ch > 127)
                            res.append(String.format("\\u%04X", (int)ch));
                        else
                            res.append(ch);
                }
            }
            res.append('"');
            return res.toString();
        }
    }

    private void appendLine(String escapedLine) throws IOException {
        if (!connect())
            return;
        _appendLine(escapedLine);
    }

    /**
     * Example: a 10-char line fills one 64-byte record, with 53 spaces and then the newline. A
     * 70-char line writes its first 64 bytes at once, then 6 chars, 57 spaces and the newline, 128
     * bytes in all. Each char keeps only its low byte, which is why fields are escaped to ASCII
     * first.
     */
    private void _appendLine(String escapedLine) throws IOException {
        connect();

        int pos = 0;

        for (int i=0; i<escapedLine.length(); ++i) {
            buffer[pos++] = (byte)(escapedLine.charAt(i) & 0xFF);
            if (pos == buffer.length) {
                this.file.write(buffer);
                this.fileLen += buffer.length;
                pos = 0;
            }
        }
        if (buffer.length - pos < EOL.length()) {  // discarding last line
            while (pos < buffer.length)
                buffer[pos++] = ' ';
            pos = 0;
        }
        while (pos < buffer.length - EOL.length())  // left-justify line
            buffer[pos++] = ' ';
        for (int i=0; i<EOL.length(); ++i) {
            buffer[pos++] = (byte)(EOL.charAt(i) & 0xFF);
        }
        this.file.write(buffer);
        this.fileLen += buffer.length;
    }

    /**
     * Builds the row Date, Time, Readed (1 or 0), Level, Source, Data, Message; a null source,
     * data or message leaves its field empty.
     */
    private void appendLine(RtLogMsg msg) throws IOException {
        StringBuilder line = new StringBuilder();
        Date date = new Date(msg.time);

        line.append(escapeField(DATE_FORMAT.format(date)));
        line.append(',');
        line.append(escapeField(TIME_FORMAT.format(date)));
        if (msg.readed)
            line.append(",1,");
        else
            line.append(",0,");
        line.append(Integer.toString(msg.level));
        line.append(',');
        if (msg.src != null) {
            String srcStr;
            // Sources implementing RtLogSrc give their own name; the source text is cut to 128
            // chars before escaping.
            if (msg.src instanceof RtLogSrc)
                srcStr = ((RtLogSrc)msg.src).getRtLogSrcName();
            else
                srcStr = String.valueOf(msg.src);
            if (srcStr.length() > MAX_SRC_SIZE)
                srcStr = srcStr.substring(0, MAX_SRC_SIZE);
            line.append(escapeField(srcStr));
        }
        line.append(',');
        if (msg.data != null) {
            String dataStr = NativeTypeConverter.makeString(msg.data);
            line.append(escapeField(dataStr));
        }
        line.append(',');
        if (msg.message != null) {
            line.append(escapeField(msg.message));
        }
        appendLine(line.toString());
    }

    /**
     * The queue is copied and emptied under its own lock, so rtLog callers are not held up while
     * the file is written under the object's monitor.
     */
    private void flushCache() throws IOException {
        LinkedList<RtLogMsg> flushMessages = new LinkedList<RtLogMsg>();
        synchronized (this.messages) {
            flushMessages.addAll(this.messages);
            this.messages.clear();
            this.fastCnt = 0;
        }
        synchronized (this) {
            Iterator<RtLogMsg> iter = flushMessages.iterator();
            while (iter.hasNext()) {
                RtLogMsg msg = iter.next();
                appendLine(msg);
            }
        }
    }

    /**
     * Adds the message to the in-memory queue. At MAX_MESSAGES queued messages it flushes and
     * closes the file. An IOException is printed to standard error, and messages already taken for
     * that flush are not queued again.
     */
    public void rtLog(int level, Object src, Object data, String message) {
        RtLogMsg msg = new RtLogMsg(level, src, data, message);
        // Queue message until the next flush
        synchronized (this.messages) {
            this.messages.addLast(msg);
            this.fastCnt++;
        }
        if (this.fastCnt >= MAX_MESSAGES) {
            try {
                flushCache();
            } catch (IOException ioe) {
                ioe.printStackTrace(System.err);
            }
            close();
        }
    }

    public void rtLog(int level, Object src, String message) {
        rtLog(level, src, null, message);
    }

    /**
     * START and ROTATE do nothing. FLUSH and STOP both write the queue and close the file, and
     * CLEAR empties both queue and file. Unknown commands are ignored.
     */
    public void rtLogCtrl(int command, Object data) {
        switch(command) {
            case LOG_CTRL_START: break;
            case LOG_CTRL_FLUSH:
            case LOG_CTRL_STOP:  
                    try {
                        flushCache();
                    } catch (IOException ioe) {
                        ioe.printStackTrace(System.err);
                    }
                    close();
                    break;
            case LOG_CTRL_CLEAR: clearAll(); break;
            case LOG_CTRL_ROTATE: break;
        }
    }

    private final  static  int CHUNK_SIZE  = 64;
    private final  static  String    EOL         = "\n";
    private final  static  int       MAX_SRC_SIZE = 128;
    private final static String[] COL_NAMES = new String[]{"Date", "Time", "Readed", "Level", "Source", "Data", "Message"};
    private final static SimpleDateFormat DATE_FORMAT  = new SimpleDateFormat("dd/MM/yyyy");
    private final static SimpleDateFormat TIME_FORMAT  = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Reused by every line write; every write runs under the object's monitor.
     */
    private byte[]    buffer      = new byte[CHUNK_SIZE];

    public final static int MAX_MESSAGES = 1024;
    protected LinkedList<RtLogMsg> messages = new LinkedList<RtLogMsg>();
    protected int             fastCnt       = 0;
    protected int             maxCnt        = MAX_MESSAGES;
}
