/*
 * Keeps one shared telnet session per remote address to a ser2net control port and sends text
 * commands to read and change serial port settings. connect opens the telnet client and starts a
 * daemon worker running run. The worker splits incoming bytes into lines at CR or LF and queues
 * them for receive. Each query calls send, appends a "version" command so that the "ser2net
 * version" reply marks the end of the output, and polls receive in 500 ms waits. Instances live in
 * a static map keyed by address, each call to getConnection is matched by one to
 * releaseConnection, and the worker closes the session after the count has stayed at zero past the
 * idle timeout.
 */
package com.welrator.ser2net;

import com.welrator.serial.SerialParams;
import org.apache.commons.net.telnet.TelnetClient;
import com.welrator.tp.comp.Logger;
import com.welrator.util.JvmStack;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

public class Ser2Net implements Runnable {

    protected static Logger log = Logger.getLogger(Ser2Net.class);
    
    public static final int CMD_PORT = 3999;
    
    /**
     * The address is also the key into connections, so only one instance exists per address: a
     * later getConnection for the same address with a different port returns the existing instance
     * and its original port.
     */
    protected InetAddress address;
    protected int port = CMD_PORT;
    
    private Ser2Net(InetAddress address) {
        this.address = address;
    }
    
    private Ser2Net(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }
    
    /**
     * worker being non-null is what isConnected tests; close clears it first, and run clears it
     * again on exit.
     */
    private TelnetClient telnet = null;
    private InputStream in = null;
    private OutputStream out = null;
    private Thread worker = null;
    
    /**
     * Starts at -1 and getConnection sets it to 0 before the first increment; it is guarded by the
     * static connections lock, not by this instance.
     */
    private int refCnt = -1;
    /**
     * The time the count last fell to zero or below; the worker measures IDLE_TIMEOUT from here.
     */
    private long refZeroTime = -1;
    /**
     * The time of the last connect attempt, successful or not, used to throttle reconnects.
     */
    private long connectTime = -1;
    
    /**
     * Locks the shared map so that count changes are atomic with the map lookups in getConnection
     * and releaseConnection.
     */
    private int incRefCnt() {
    	synchronized(connections) {
	    	refCnt++;
	    	return refCnt;
    	}
    }
    
    private int decRefCnt() {
    	synchronized(connections) {
	    	refCnt--;
	    	if(refCnt <= 0)
	    		refZeroTime = System.currentTimeMillis();
	    	return refCnt;
    	}
    }
    
    /**
     * Returns true at once while a worker runs; otherwise rejects an attempt within
     * RECONNECT_TIMEOUT of the previous one, e.g. a last attempt at 1000 and now at 30000 gives
     * 61000 > 30000 and throws, while the initial -1 never blocks.
     */
    public synchronized boolean connect() throws IOException {
        if(isConnected()) return true;
        long now = System.currentTimeMillis();
        if(connectTime+RECONNECT_TIMEOUT>now)
            throw new IOException("Reconnect-Timeout is not expired yet!");
        if(log.isDebugEnabled())
            log.debug("Connect called by "+JvmStack.getCallers());
        // The time is recorded before connecting, so a failed attempt also starts the one-minute
        // lockout.
        connectTime = now;
        telnet = new TelnetClient();
        telnet.setDefaultTimeout(10000);
        telnet.setConnectTimeout(10000);
        telnet.connect(address,port);
        telnet.setTcpNoDelay(true);
        // The one-second read timeout makes the worker's read return regularly, so it can check
        // for interrupts and idle expiry even when the line is silent.
        telnet.setSoTimeout(1000);
        out = telnet.getOutputStream();
        in = telnet.getInputStream();
        
        // The worker starts only after the streams are assigned, because run reads from in
        // straight away.
        worker = new Thread(this,"Ser2Net.Wrkr");
        worker.setDaemon(true);
        worker.start();
        return true;
    }
    
    public synchronized boolean isConnected() {
        return worker != null;
    }
    
    /**
     * Clears worker under the instance lock so that only one caller goes on to shut down, then
     * interrupts the thread and waits for it. A read blocked on the socket wakes at the one-second
     * timeout, and the loop then sees the interrupt flag.
     */
    public void close() {
        Thread curWorker;
        synchronized(this) {
            if(!isConnected()) return;
            curWorker = worker;
            worker = null;
        }
        if(log.isDebugEnabled())
            log.debug("Close called by "+JvmStack.getCallers());

        // The entry is removed only if it still maps to this instance, so a newer connection for
        // the same address is kept.
        synchronized(connections) {
        	if(connections.get(address) == this)
        		connections.remove(address);
        }
        
        curWorker.interrupt();
        try {
            curWorker.join();
        } catch(InterruptedException ex) {}
    }
    
    public void run() {
        if(log.isDebugEnabled())
            log.debug("Start Ser2Net Worker!");
        // packet is null between lines, so CR LF or blank lines yield no empty packets; e.g.
        // "abc\r\n" queues just "abc".
        byte[] buffer = new byte[1024];
        StringBuilder packet = null;
        
        while(true) {
            try {
                int cnt = in.read(buffer);
                if(cnt < 0)
                    throw new EOFException();
                for(int i=0;i<cnt;i++) {
                    byte b = buffer[i];
                    switch(b) {
                    default: {
                            if(packet == null)
                                packet = new StringBuilder();
                            // Each byte becomes one char; multi-byte text is not decoded.
                            packet.append((char)b);
                        }
                        break;
                    case '\n':
                    case '\r': {
                            if(packet != null) {
                                onReceivePacket(packet.toString());
                                packet = null;
                            }
                        }
                        break;
                    }
                }
            } catch(SocketTimeoutException ste) {
				// ignore;
            } catch(SocketException se) {
                if(log.isDebugEnabled())
                    log.debug("Socket Exception during read: "+se.getMessage());
                break;
            } catch(InterruptedIOException iex) {
                if(log.isDebugEnabled())
                    log.debug("Reader worker thread is interrupted!");
                break;
            } catch(IOException ex) {
                if(log.isDebugEnabled())
                    log.debug("IO Exception during read: "+ex.getMessage(),ex);
                break;
            }
            // Reached after every read and after every one-second timeout, which the empty catch
            // above swallows.
            if(Thread.currentThread().isInterrupted()) break;
            // Closes once nobody holds a reference for five minutes: if released at time t, the
            // loop ends on its first pass after t + 300000 ms.
            if(refCnt == 0 && (refZeroTime + IDLE_TIMEOUT < System.currentTimeMillis())) {
            	// Connection expired
                if(log.isDebugEnabled())
                    log.debug("Close Ser2Net connection by timeout!");
            	break;
            }
        }

        synchronized(connections) {
        	if(connections.get(address) == this)
        		connections.remove(address);
        }
        
        // exit is sent only if worker is still set, which is the case when the loop ends on its
        // own rather than through close.
        synchronized(this) {
            if(telnet != null) {
                try {
                	send("exit\n");
                    telnet.disconnect();
                } catch(IOException ex) {
                    log.debug("Exception on socket.close(): "+ex.getMessage());
                }
            }
            telnet = null;
            worker = null;
        }
        if(log.isDebugEnabled())
            log.debug("Stop Ser2Net Worker!");
    }
    
    /**
     * Lines from the worker waiting for receive; the list also serves as the monitor for the
     * wait/notify handoff.
     */
    private LinkedList<String> receiveQueue = new LinkedList<String>();
    
    /**
     * Lines starting with "-> " are treated as the remote side's echo and dropped. notify wakes a
     * single waiting receive.
     */
    private void onReceivePacket(String packet) {
        synchronized(receiveQueue) {
            if(log.isDebugEnabled())
                log.debug("RECV:"+packet);
            if(packet.startsWith("-> ")) {
                if(log.isDebugEnabled())
                    log.debug("RECV: Skip Echo!");
                return;
            }
            receiveQueue.addLast(packet);
            receiveQueue.notify();
        }
    }
   
    /**
     * Waits at most once, so a timeout or an early wakeup with nothing queued returns null.
     * Callers treat null as the end of a reply.
     */
    private String receive(long timeout) throws InterruptedException {
        synchronized(receiveQueue) {
            if(receiveQueue.isEmpty())
                receiveQueue.wait(timeout);
            if(receiveQueue.isEmpty())
                return null;
            return receiveQueue.removeFirst();
        }
    }

    /**
     * Clears any queued lines before writing, so lines left over from earlier commands are not
     * read as this command's reply. Returns false when not connected, when the encoded text is
     * empty, or when the write fails.
     */
    private synchronized boolean send(String packet) {
        if(!isConnected()) return false;
        byte[] data;
        try {
            data = packet.getBytes("US-ASCII");
        } catch(UnsupportedEncodingException uee) {
            log.error("Cannot send! "+uee.getMessage(),uee);
            return false;
        }
        if(data==null || data.length==0) 
            return false;

        synchronized(receiveQueue) {
            receiveQueue.clear();
        }

        if(log.isDebugEnabled())
            log.debug("SEND:"+packet);
        try {
            out.write(data);
            out.flush();
            return true;
        } catch(SocketException se) {
            log.error("Cannot send! "+se.getMessage(),se);
        } catch(IOException ex) {
            log.error("Cannot send! "+ex.getMessage(),ex);
        }
        return false;
    }

    /**
     * Reads only the first reply line: "ser2net version " followed by text returns that text,
     * while silence for 500 ms or any other first line gives null.
     */
    public synchronized String getVersion() throws InterruptedException {
        send("version\n");
        String pkt = receive(500);
        if(pkt == null) return null;

        if(pkt.startsWith("ser2net version ")) {
            return pkt.substring("ser2net version ".length());
        }
        return null;
    }

    /**
     * Each "TCP Port N" line closes the previous record and starts a new one, and the indented
     * lines fill in the current record. Reading stops at the version line or after 500 ms of
     * silence, and with no ports the array is empty.
     */
    public synchronized S2NServiceSERIAL[] getServices() throws InterruptedException {
        send("showport\nversion\n");
        Vector<S2NServiceSERIAL> services = new Vector<S2NServiceSERIAL>();
        
        String pkt = null;
        S2NServiceSERIAL cur = null;
        
        while((pkt = receive(500))!=null) {
            if(pkt.startsWith("ser2net version")) {
                break;
            }
            if(pkt.startsWith("TCP Port ")) {
                if(cur != null) services.add(cur);
                // A port text that is not a number throws NumberFormatException out of this
                // method.
                int port = Integer.parseInt(pkt.substring("TCP Port ".length()));
                cur = new S2NServiceSERIAL(null,"null",port);
                continue;                
            }
            if(pkt.startsWith("  enable state: ")) {
                cur.setState(pkt.substring("  enable state: ".length()));
                continue;
            }
            if(pkt.startsWith("  timeout: ")) {
                cur.setTimeout(Integer.parseInt(pkt.substring("  timeout: ".length())));
                continue;
            }
            if(pkt.startsWith("  device: /dev/")) {
                // The part after "/dev/" becomes both device and name, e.g. "/dev/ttyS0" gives
                // "ttyS0".
                cur.setDevice(pkt.substring("  device: /dev/".length()));
                cur.setName(cur.getDevice());
                continue;
            }
            if(pkt.startsWith("  device config: ")) {
                String cfg = pkt.substring("  device config: ".length());
//  9600 8DATABITS NONE 1STOPBIT LOCAL -RTSCTS
                String[] cfga = cfg.split(" ");
                SerialParams sp = new SerialParams();
                // The first token is the baud rate and the rest are keywords. For the sample above
                // this gives baud 9600, 8 data bits, parity 0 and stop bits 0, while LOCAL and
                // "-RTSCTS" change nothing, so flow keeps the SerialParams default.
                for(int i=0;i<cfga.length;i++) {
                    if(i==0) {
                        sp.setBaud(Integer.parseInt(cfga[0]));
                    } else if(cfga[i].equalsIgnoreCase("EVEN")) {
                        sp.setParity(2);
                    } else if(cfga[i].equalsIgnoreCase("ODD")) {
                        sp.setParity(1);
                    } else if(cfga[i].equalsIgnoreCase("NONE")) {
                        sp.setParity(0);
                    } else if(cfga[i].equalsIgnoreCase("1STOPBIT")) {
                        // 1STOPBIT is stored as 0 and 2STOPBITS as 2, the same codes that
                        // setSerialParams maps back.
                        sp.setStopbits(0);
                    } else if(cfga[i].equalsIgnoreCase("2STOPBITS")) {
                        sp.setStopbits(2);
                    } else if(cfga[i].equalsIgnoreCase("7DATABITS")) {
                        sp.setDatabits(7);
                    } else if(cfga[i].equalsIgnoreCase("8DATABITS")) {
                        sp.setDatabits(8);
                    } else if(cfga[i].equalsIgnoreCase("LOCAL")) {
                    } else if(cfga[i].equalsIgnoreCase("RTSCTS")) {
                        sp.setFlow(1);
                    } else if(cfga[i].equalsIgnoreCase("XONXOFF")) {
                        sp.setFlow(2);
                    }
                }
                cur.setSerialParams(sp);
                continue;
            }
        }
        if(cur != null) {
            services.add(cur);
        }   
        return services.toArray(new S2NServiceSERIAL[services.size()]);
    }

    /**
     * Uses the same parsing as getServices but for one port. It returns the last record seen, or
     * null if no "TCP Port" line arrives.
     */
    public synchronized S2NServiceSERIAL getService(int port) throws InterruptedException {
        send("showport "+port+"\nversion\n");
        
        String pkt = null;
        S2NServiceSERIAL cur = null;
        
        while((pkt = receive(500))!=null) {
            if(pkt.startsWith("ser2net version")) {
                break;
            }
            if(pkt.startsWith("TCP Port ")) {
                int portl = Integer.parseInt(pkt.substring("TCP Port ".length()));
                cur = new S2NServiceSERIAL(null,"null",portl);
                continue;                
            }
            if(pkt.startsWith("  enable state: ")) {
                cur.setState(pkt.substring("  enable state: ".length()));
                continue;
            }
            if(pkt.startsWith("  timeout: ")) {
                cur.setTimeout(Integer.parseInt(pkt.substring("  timeout: ".length())));
                continue;
            }
            if(pkt.startsWith("  device: /dev/")) {
                cur.setDevice(pkt.substring("  device: /dev/".length()));
                cur.setName(cur.getDevice());
                continue;
            }
            if(pkt.startsWith("  device config: ")) {
                String cfg = pkt.substring("  device config: ".length());
//  9600 8DATABITS NONE 1STOPBIT LOCAL -RTSCTS
                String[] cfga = cfg.split(" ");
                SerialParams sp = new SerialParams();
                for(int i=0;i<cfga.length;i++) {
                    if(i==0) {
                        sp.setBaud(Integer.parseInt(cfga[0]));
                    } else if(cfga[i].equalsIgnoreCase("EVEN")) {
                        sp.setParity(2);
                    } else if(cfga[i].equalsIgnoreCase("ODD")) {
                        sp.setParity(1);
                    } else if(cfga[i].equalsIgnoreCase("NONE")) {
                        sp.setParity(0);
                    } else if(cfga[i].equalsIgnoreCase("1STOPBIT")) {
                        sp.setStopbits(0);
                    } else if(cfga[i].equalsIgnoreCase("2STOPBITS")) {
                        sp.setStopbits(2);
                    } else if(cfga[i].equalsIgnoreCase("7DATABITS")) {
                        sp.setDatabits(7);
                    } else if(cfga[i].equalsIgnoreCase("8DATABITS")) {
                        sp.setDatabits(8);
                    } else if(cfga[i].equalsIgnoreCase("LOCAL")) {
                    } else if(cfga[i].equalsIgnoreCase("RTSCTS")) {
                        sp.setFlow(1);
                    } else if(cfga[i].equalsIgnoreCase("XONXOFF")) {
                        sp.setFlow(2);
                    }
                }
                cur.setSerialParams(sp);
                continue;
            }
        }
        return cur;
    }

    /**
     * Null when the port produced no record.
     */
    public synchronized SerialParams getSerialParams(int port) throws InterruptedException {
        S2NServiceSERIAL s2n = getService(port);
        if(s2n != null)
            return s2n.getSerialParams();
        return null;
    }

    /**
     * For example, port 2001, baud 9600, parity 0, stop bits 0, data bits 8 and flow 1 give
     * "setportconfig 2001 9600 NONE 1STOPBIT 8DATABITS LOCAL RTSCTS -XONXOFF". Codes outside the
     * listed cases add nothing.
     */
    public synchronized boolean setSerialParams(int port, SerialParams params) throws InterruptedException {
        StringBuilder sb = new StringBuilder("setportconfig ");
        sb.append(port);
        sb.append(" ");
        sb.append(params.getBaud());
        switch(params.getParity()) {
        case 0: sb.append(" NONE");break;
        case 1: sb.append(" ODD");break;
        case 2: sb.append(" EVEN");break;
        }
        switch(params.getStopbits()) {
        case 0: sb.append(" 1STOPBIT");break;
        case 2: sb.append(" 2STOPBITS");break;
        }
        switch(params.getDatabits()) {
        case 7: sb.append(" 7DATABITS");break;
        case 8: sb.append(" 8DATABITS");break;
        }
        sb.append(" LOCAL");
        switch(params.getFlow()) {
        case 0: sb.append(" -RTSCTS -XONXOFF");break;
        case 1: sb.append(" RTSCTS -XONXOFF");break;
        case 2: sb.append(" -RTSCTS XONXOFF");break;
        }
        
        sb.append("\nversion\n");
        send(sb.toString());        

        String pkt;
        // Returns true as soon as the version reply arrives, whatever other lines came before it,
        // and false after 500 ms of silence.
        while((pkt = receive(500))!=null) {
            if(pkt.startsWith("ser2net version")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The static registry, also the lock that guards every instance's refCnt.
     */
    private static HashMap<InetAddress,Ser2Net> connections = new HashMap<InetAddress,Ser2Net>();

    private static final long IDLE_TIMEOUT = 5 * 60 * 1000;
    private static final long RECONNECT_TIMEOUT = 60 * 1000;
	
	/**
	 * Finds or creates the instance for the address and counts one reference, all under the map
	 * lock. Connecting happens outside that lock; if it fails, the reference is released again
	 * before the exception is rethrown.
	 */
	public static Ser2Net getConnection(InetAddress address, int port, boolean connect) throws IOException {
		Ser2Net con = null;
    	synchronized(connections) {
    		con = connections.get(address);
    		if(con == null) {
    			con = new Ser2Net(address,port);
    			con.refCnt = 0;
    			connections.put(address, con);
    		}
    		con.incRefCnt();
    	}
    	if(connect) {
    		try {
    			con.connect();
    		} catch(IOException ioe) {
    			releaseConnection(con);
    			throw ioe;
    		}
    	}
		return con;
	}

	public static Ser2Net getConnection(InetAddress address, boolean connect) throws IOException {
		return getConnection(address,CMD_PORT,connect);
	}
	
	/**
	 * Decrements only while the instance is still registered, so one already removed by close is
	 * left unchanged. Throws if releases outnumber gets.
	 */
	public static void releaseConnection(Ser2Net connection) {
		Ser2Net con = null;
		if(connection==null) return;
    	synchronized(connections) {
    		con = connections.get(connection.address);
    		if(con == connection && con.decRefCnt()<0) {
    			throw new NullPointerException("BUG! Connection refCnt < 0! This cannot be posible!");
    		}
    	}
	}
	
	/**
	 * Removes the entry first, then closes the session regardless of how many references remain.
	 */
	public static void closeConnection(InetAddress address) {
		Ser2Net con = null;
    	synchronized(connections) {
    		con = connections.remove(address);
    	}
    	if(con != null) {
    		con.close();
    	}
	}
}
