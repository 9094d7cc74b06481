/*
 * A client for a line-based text protocol spoken over a Channel. A worker thread connects,
 * reconnects after failures, reads bytes and splits them into lines. It sends lines starting with
 * "R:" to the in-flight command, lines starting with "S:" to the listener as status, and other
 * lines to the in-flight command as output. Commands wait in a FIFO queue with at most one in
 * flight. A command finishes on a response or error line, on a timeout checked when a read times
 * out, or by cancellation on disconnect; each finish sends the next. Every listener and
 * AsyncResult callback is guarded so that a throwing callback is logged instead of stopping the
 * worker.
 */
package com.welrator.vantage;

import com.welrator.channel.Channel;
import com.welrator.channel.ChannelFactory;
import com.welrator.channel.TcpChannelFactory;
import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;

public class VanProto {
    protected final static Logger log = Logger.getLogger(VanProto.class);
    /**
     * When false, the extra debug traces of sends, received lines and lifecycle calls are skipped.
     */
    private static boolean fullDebug = true;
    
    public final static int DEFAULT_PORT = 3001;
    /**
     * Checked only in onIdle, which runs only after a read times out, so a command can stay in
     * flight longer, depending on the channel's read timeout.
     */
    public final static long DEFAULT_CMD_TIMEOUT = 1000; //ms
    
    private ChannelFactory channelFactory;
    
    /**
     * Null when not started or after stop. The worker clears it in its finally block only if it
     * still points to that worker.
     */
    private volatile Thread thread;
    private volatile boolean connected;
    /**
     * Set by the worker on each connect and used by the private send.
     */
    private volatile OutputStream out = null;
    
      public VanProto( ChannelFactory channelFactory ) {
          this.channelFactory = channelFactory;
      }
        
      public VanProto( String host, int port ) {
          this( new TcpChannelFactory(host,port) );
      }
        
      public VanProto( String host ) {
          this( host, DEFAULT_PORT);
      }
    
    /**
     * Has no effect while a worker thread is recorded, so calling it twice starts one worker.
     */
    public synchronized void start() {
        if( thread!=null ) return ;
        thread = new Thread(worker,"Vant.Wrk");
        log.info("Starting...");
        thread.start();
    }
    
    /**
     * Clears the reference first, so isRunning reports false at once, then interrupts the worker.
     * The worker exits when its loop sees the interrupt flag, when a blocking read throws
     * InterruptedIOException, or when sleep or getChannel is interrupted. A timeout of 0 or less
     * returns without waiting.
     */
    public synchronized void stop( long joinTimeout ) throws InterruptedException {
        Thread t = thread;
        if( t==null ) return ;
        log.info("Stopping...");
        thread = null;
        t.interrupt();
        if( joinTimeout>0 ) t.join(joinTimeout);
    }

    public void stop() {
        try{
            // A negative timeout skips join, so the swallowed InterruptedException cannot come
            // from waiting.
            stop( -1 );
        }catch( InterruptedException ie ) {
        }
    }
    
    public boolean isRunning() {
        Thread t = thread;
        if( t!=null ) return t.isAlive();
        else return false;
    }
    
    public boolean isConnected() {
        return connected;
    }
    
    /**
     * It runs onStart, then loops connect-read-dispatch until interrupted, and finishes in the
     * finally block with disconnect and stop notifications.
     */
    private final Runnable worker = new Runnable() {
        @Override
        public void run() {
            onStart();
            Channel channel = null;
            InputStream in = null;
            // A partial line stays in the line builder across reads, so a line split over two
            // reads is delivered once it is complete.
            byte[] buffer = new byte[512];
            StringBuilder line = new StringBuilder();
            try{
              while( !Thread.currentThread().isInterrupted() ) {
                  if( channel==null ) {
                      try{
                          log.info("Connecting...");
                          channel = channelFactory.getChannel(true);
                          in = channel.getInputStream();
                          out = channel.getOutputStream();
                      }catch(IOException ex) {
                          // A partly opened channel is released before retrying. The worker waits
                          // 10 seconds between attempts, and an interrupt during that wait ends
                          // the worker.
                          if (channel!=null) {
                              channelFactory.releaseChannel(channel);
                              channel = null;
                          }
                          log.error("Unable to connect, try again later: " + ex.getMessage(), ex);
                          try{Thread.sleep(10000);}catch(InterruptedException ie) {break;}
                          continue;
                      }catch(InterruptedException ex) {
                        break;
                      }
                      log.info("Connected!");
                      connected = true;
                      onConnected();
                  }
                  int len;
                  try{
                      len = in.read(buffer);
                  }catch( SocketTimeoutException ste ){
                      onIdle();
                      continue;
                  }catch( InterruptedIOException ie ) {
                      break;
                  }catch( IOException ioe ) {
                      log.warn("Receive Failed! " + ioe.getMessage() + " Force Reconnect Procedure in few seconds!" );
                      channelFactory.releaseChannel(channel);
                      channel = null;
                      connected = false;
                      onDisconnected();
                      continue;
                  }
                  // A negative length means end of stream, so it is handled like a failed read.
                  if( len<0 ) { 
                      log.warn("Receive Failed! Channel is closed by remote party! Force Reconnect Procedure in few seconds!" );
                      channelFactory.releaseChannel(channel);
                      channel = null;
                      connected = false;
                      onDisconnected();
                      continue;
                  }
                  // Each byte becomes the char with the same value from 0 to 255. Either CR or LF
                  // ends a line and empty lines are skipped, so "R:OK\r\n" yields a single
                  // onReceived("R:OK").
                  for( int i = 0; i<len; i++ ) {
                      char ch = (char)(buffer[i]&0xFF);
                      if( ch=='\r' || ch=='\n' ) {
                          if( line.length()>0 ) {
                              // The builder itself is passed and cleared right after, so callbacks
                              // receiving it as a CharSequence must copy it to keep the text.
                              onReceived(line);
                              line.setLength(0);
                          }
                      } else {
                          line.append(ch);
                      }
                  }
              }
            }finally{
                // If stop and then start ran meanwhile, thread already refers to the new worker
                // and must not be cleared here.
                if( thread==Thread.currentThread() ) thread = null;
                if( connected ) {
                    connected = false;
                    onDisconnected();
                }
                if( channel!=null ) channelFactory.releaseChannel(channel); 
                onStop();
                log.info("Stopped");
            }
        }
    };
    
    /**
     * Writes with the platform default charset and flushes so the command leaves at once. Unlike
     * the public send it writes directly, without queueing.
     */
    private void send( String cmd ) throws IOException {
        if( !connected ) throw new IOException("Not Connected!");
        if (fullDebug && log.isDebugEnabled()) log.debug("send: " + cmd.trim() );
        out.write(cmd.getBytes());
        out.flush();
    }
    
    /**
     * Called from the worker thread.
     */
    public interface ProtoListener {
        public void onStart( VanProto proto );
        public void onConnect( VanProto proto, String version );
        public void onReceivedStatus( int vid, String[] args);
        public void onDisconnect( VanProto proto );
        public void onStop( VanProto proto );
    }
    
    /**
     * Negative codes are generated locally; other codes come from "R:ERROR:<n>" lines. onOutput
     * may fire any number of times before the command ends with onResult or onError.
     */
    public interface AsyncResult {
        public static final int CODE_SEND_FAILED = -1;
        public static final int CODE_CANCEL = -2;
        public static final int CODE_TIMEOUT = -3;
        public static final int CODE_UNKNOWN = -4;
        public void onResult( String[] args );
        public void onOutput( CharSequence line );
        public void onError( int code, String error );
    }
    
    private static class Cmd {
        String cmd;
        AsyncResult res;
        
        Cmd( String cmd, AsyncResult res ) {
            this.cmd = cmd;
            this.res = res;
        }
    }
    
    /**
     * Guarded by its own monitor, which also protects curCmd and curCmdSendTime.
     */
    private final LinkedList<Cmd> commands = new LinkedList<Cmd>();
    private Cmd curCmd = null;
    private long curCmdSendTime;
    
    /**
     * It throws without queueing when not connected. Otherwise the command is queued and written
     * only if no other command is in flight; if one is, it goes out when that one finishes. If the
     * write fails, the result gets CODE_SEND_FAILED and the IOException still reaches the caller.
     */
    public void send( String cmd, AsyncResult result ) throws IOException {
        if( !connected ) throw new IOException("Not Connected!");
        synchronized( commands ) {
            commands.addLast(new Cmd(cmd,result));
            commands.notifyAll();
        }
        tryToSend();
    }
    
    /**
     * The slot is claimed under the lock and the write happens outside it. It returns true only if
     * this call actually wrote a command.
     */
    private boolean tryToSend() throws IOException{
        if( !connected ) return false;
        synchronized( commands ) {
            if( curCmd!=null ) return false;
            if( commands.isEmpty() ) return false;
            curCmd = commands.pop();
            curCmdSendTime = System.currentTimeMillis();
        }
        try{
            send( curCmd.cmd );
            return true;
        }catch( IOException ioe ) {
            // Freeing the slot lets the next queued command be tried on the next response, error
            // or timeout.
            Cmd cur;
            synchronized( commands ) {
                cur = curCmd;
                curCmd = null;
            }
            if( cur!=null && cur.res!=null ) {
                try{
                    cur.res.onError(AsyncResult.CODE_SEND_FAILED, ioe.getMessage());
                }catch( Throwable t ) {log.fatal("BUG in APP Level: "+t.getMessage(),t);}
            }
            throw ioe;
        }
    }
    
    private void onStart() {
        if (fullDebug) log.debug("onStart() called!");
        try{
            protoListener.onStart(this);
        }catch( Throwable t ) {log.fatal("BUG in APP Level: "+t.getMessage(),t);}
    }
    
    /**
     * Both commands are queued, so "status all" goes out only after the version query finishes.
     * listener.onConnect runs only when a version response arrives: "R:X 12" gives version "12", a
     * bare "R:X" gives "<null>". After an error or timeout it is never called.
     */
    private void onConnected() {
        if (fullDebug) log.debug("onConnected() called!");
        try{
        send("version\n", new AsyncResult() {
            @Override
            public void onResult(String[] args) {
                String version = args.length>1 ? args[1] : "<null>";
                log.debug("  Version is: " + version);
                try{
                    protoListener.onConnect(VanProto.this, version);
                }catch( Throwable t ) {log.fatal("BUG in APP Level: "+t.getMessage(),t);}
            }

            @Override
            public void onOutput(CharSequence line) {
            }

            @Override
            public void onError(int code, String error) {
                log.warn("Version is unknown. Got "+error+". Maybe this is not Vantage controller!");
            }
            
        });
        // No callback, so its response only frees the slot for the next command.
        send("status all\n",null);
        }catch(Exception e){ e.printStackTrace(); }
    }
    
    /**
     * If a command was sent at t=0, an idle check at 900 ms leaves it in flight. At 1200 ms the
     * command is cancelled with CODE_TIMEOUT and the next queued one is sent.
     */
    private void onIdle() {
        if (fullDebug) log.debug("onIdle() called!");
        Cmd toCancel;
        synchronized( commands ) {
            if( curCmd==null ) return ;
            if( System.currentTimeMillis() - curCmdSendTime < DEFAULT_CMD_TIMEOUT) return ;
            toCancel = curCmd;
            curCmd = null;
        }
        if( toCancel.res!=null ) {
            try {
                toCancel.res.onError(AsyncResult.CODE_TIMEOUT, "Timeout");
            }catch( Throwable t ) {log.fatal("BUG in APP Level: "+t.getMessage(),t);}
        }
        try{
            tryToSend();
        }catch( Throwable t ) {
            log.debug("Unable to send: "+t.getMessage());
        }
    }
    
    private void onReceived(CharSequence line) {
        if (fullDebug && log.isDebugEnabled()) log.debug("onReceived: " + line );
        // A line needs more than two chars with ':' second: "R:OK" is a response, "S:LOAD 7 50" a
        // status, while "R:" and "hello" are output. Lines with bad quoting, where splitArgs
        // returns null, are also treated as output.
        if( line.length()<=2 || line.charAt(1)!=':' ) {
            onReceivedOutput(line);
            return ;
        }
        switch( line.charAt(0) ) {
            case 'R':
            case 'r':
                String[] args = splitArgs(line);
                if( args==null ) {
                    onReceivedOutput(line);
                } 
                else onReceivedResponse(args);
                break;
            case 's':
            case 'S':
                args = splitArgs(line);
                if( args==null ) {
                    onReceivedOutput(line);
                }
                else onReceivedStatus(args);
                break;
            default:
                onReceivedOutput(line);
                break;
        }
    }
    
    /**
     * Status lines are unsolicited and never touch the in-flight command. The listener gets the
     * whole token array, including the "S:..." tag at index 0.
     */
    private void onReceivedStatus( String[] args ) {
        if(fullDebug && log.isDebugEnabled()) log.debug("  onReceivedStatus: "+toString(args," "));
        if( args.length<2 ) {
            log.debug("Invalid status message, must contain VID!");
            return ;
        }
        int vid;
        try{
            vid = Integer.parseInt(args[1]);
        }catch(NumberFormatException nfe ) {
            log.debug("Invalid status message, VID must be number!");
            return ;
        }
        try{protoListener.onReceivedStatus(vid, args);
        }catch( Throwable t ) {log.fatal("BUG in APP Level: "+t.getMessage(),t);}
    }
    
    private void onReceivedResponse( String[] args ) {
        // Only the upper-case prefix is matched. The code is the text after its eight chars, so
        // "R:ERROR:4" gives 4 and "R:ERROR:x" gives CODE_UNKNOWN.
        if( args[0]!=null && args[0].startsWith("R:ERROR:") ) {
            int code = AsyncResult.CODE_UNKNOWN;
            try{
                code = Integer.parseInt(args[0].substring(8));
            }catch( NumberFormatException nfe ) {
                log.debug("Unknow error code: "+args[0] );
            }
            onReceivedError(code, args);
            return ;
        }
        if(fullDebug && log.isDebugEnabled()) log.debug("  onReceivedResponse: "+toString(args," "));
        Cmd cur;
        synchronized( commands ) {
            // A response arriving with nothing in flight is dropped.
            if( curCmd==null ) return ;
            cur = curCmd;
            curCmd = null;
        }
        if( cur.res!=null ) {
            try{
                cur.res.onResult(args);
            }catch( Throwable t ) {log.fatal("BUG in APP Level: "+t.getMessage(),t);}
        }
        try{
            tryToSend();
        }catch( Throwable t ) {
            log.debug("Unable to send: "+t.getMessage());
        }
    }
    
    private void onReceivedError( int code, String[] args ) {
        if(log.isDebugEnabled()) log.debug("  onReceivedError: code="+code+" "+toString(args," "));
        Cmd cur;
        synchronized( commands ) {
            if( curCmd==null ) return ;
            cur = curCmd;
            curCmd = null;
        }
        if( cur.res!=null ) {
            try{
                // The message is the second token, so R:ERROR:4 "Bad vid" reports "Bad vid";
                // without it the message is "Unknown".
                cur.res.onError(code,(args.length>=2)?args[1]:"Unknown");
            }catch( Throwable t ) {log.fatal("BUG in APP Level: "+t.getMessage(),t);}
        }
        try{
            tryToSend();
        }catch( Throwable t ) {
            log.debug("Unable to send: "+t.getMessage());
        }
    }
    
    /**
     * Unlike responses and errors, output leaves the command in flight, so every line between
     * sending and the response reaches onOutput.
     */
    private void onReceivedOutput(CharSequence line) {
        if(fullDebug && log.isDebugEnabled()) log.debug("  onReceivedOutput: "+line);
        Cmd cur;
        synchronized( commands ) {
            if( curCmd==null ) return ;
            cur = curCmd;
        }
        if( cur.res!=null ) {
            try{
                cur.res.onOutput(line);
            }catch( Throwable t ) {log.fatal("BUG in APP Level: "+t.getMessage(),t);}
        }
    }
    
    /**
     * Requeues the in-flight command at the front, then notifies every pending callback with
     * CODE_CANCEL. The queue is emptied before the callbacks run.
     */
    private void onDisconnected() {
        // The listener hears of the disconnect before any command is cancelled; cancellations run
        // in queue order, starting with the former in-flight command.
        if (fullDebug) log.debug("onDisconnected() called!");
        try{
            protoListener.onDisconnect(this);
        }catch( Throwable t ) {log.fatal("BUG in APP Level: "+t.getMessage(),t);}
        Cmd[] toCancel;
        synchronized( commands ) {
            if( curCmd!=null ) commands.addFirst(curCmd);
            curCmd = null;
            toCancel = commands.toArray(new Cmd[commands.size()]);
            commands.clear();
        }
        for( Cmd cur : toCancel ) if( cur.res!=null ) {
            try{
                cur.res.onError(AsyncResult.CODE_CANCEL,"Disconnected");
            }catch( Throwable t ) {log.fatal("BUG in APP Level: "+t.getMessage(),t);}
        }
    }
    
    private void onStop() {
        if (fullDebug) log.debug("onStop() called!");
        try{
            protoListener.onStop(this);
        }catch( Throwable t ) {log.fatal("BUG in APP Level: "+t.getMessage(),t);}
    }
    
    /**
     * Tokens are split on unquoted spaces and tabs. Double quotes group text, and "" gives an
     * empty token. A backslash takes the next char literally, turning n, r and t into control
     * chars. For instance, S:LOAD 7 "a b" gives ["S:LOAD", "7", "a b"]. A quote opened in
     * mid-token, as in ab"c", returns null. An unclosed quote keeps the rest as the last token,
     * and a trailing lone backslash is ignored.
     */
    private static String[] splitArgs( CharSequence line ) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean isString = false;
        boolean isEscape = false;
        for( int pos = 0; pos<line.length(); pos++ ) {
            char ch = line.charAt(pos);
            if( isEscape ) {
                switch( ch ) {
                    case 'n':
                        ch = '\n';
                        break;
                    case 'r':
                        ch = '\r';
                        break;
                    case 't':
                        ch = '\t';
                        break;
                }
                cur.append(ch);
                isEscape = false;
                continue;
            }
            switch( ch ) {
                case  '\\':
                    isEscape = true;
                    break;
                case '"':
                    if( isString ) {
                        args.add(cur.toString());
                        cur.setLength(0);
                        isString = false;
                    } else {
                        if( cur.length()!=0 ) return null;
                        isString = true;
                    }
                    break;
                case ' ':
                case '\t':
                    if( isString ) {
                        cur.append(ch);
                    } else {
                        if( cur.length()>0 ) {
                            args.add(cur.toString());
                            cur.setLength(0);
                        }
                    }
                    break;
                default:
                    cur.append(ch);
            }
        }
        if( cur.length()>0 ) args.add(cur.toString());
        return args.toArray(new String[args.size()]);
    }
    
    private static String toString( String[] arr, String delim ) {
        StringBuilder sb = new StringBuilder();
        // A null array gives an empty string.
        for( int i = 0; arr!=null && i<arr.length; i++)  {
            if( i!=0 ) sb.append(delim);
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    /**
     * Default listener that does nothing, so callers never test protoListener for null.
     */
    private static final ProtoListener dummyProtoListener = new ProtoListener() {
        @Override public void onStart(VanProto proto) {}
        @Override public void onConnect(VanProto proto, String version) {}
        @Override public void onReceivedStatus(int vid, String[] args) {}
        @Override public void onDisconnect(VanProto proto) {}
        @Override public void onStop(VanProto proto) {}
    };
    
    /**
     * Volatile because it can be replaced from any thread while the worker reads it.
     */
    private volatile ProtoListener protoListener = dummyProtoListener;
    
    public void setListener( ProtoListener listener ) {
        // Passing null restores the no-op listener.
        protoListener = (listener!=null)?listener:dummyProtoListener;
    }
}
