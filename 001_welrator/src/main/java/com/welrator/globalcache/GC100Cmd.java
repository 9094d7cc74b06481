/*
 * Keeps one shared TCP command connection per device address and talks to the device in a
 * line-based ASCII protocol over it. A reader thread splits incoming bytes into CR/LF-terminated
 * packets, queues them for the blocking request methods and routes completeir replies to
 * registered IR completion handlers. Each request method is synchronized on the instance, sends
 * one command (send clears the reply queue first), waits a bounded time for the reply and parses
 * its comma-separated fields. IR commands can also be queued as work items that connect on demand,
 * send with a sequence number, wait for the matching completeir or a stop request and report to an
 * IrNotifier. A static map with reference counts lets services share one instance per address; the
 * reader closes it after five idle minutes at count zero, and a new connect is refused within one
 * minute of the previous attempt.
 */
package com.welrator.globalcache;

import com.welrator.ir.IrCmd;
import com.welrator.ir.IrCmdVariant;
import com.welrator.ir.IrNotifier;
import com.welrator.ir.IrPulse;
import com.welrator.ir.IrPulseSequence;
import com.welrator.ir.IrStopHandler;
import com.welrator.ir.spi.IrUtils;
import com.welrator.serial.SerialParams;
import com.welrator.tp.comp.Logger;
import com.welrator.work.Work;
import com.welrator.work.WorkQueue;
import com.welrator.work.WorkQueueImpl;
import com.welrator.work.Worker;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class GC100Cmd implements Runnable {
    protected static Logger log = Logger.getLogger(GC100Cmd.class);

    /**
     * TCP port opened on the device address by every connect.
     */
    protected static final int CMD_PORT = 4998;
    
    protected InetAddress address;
    
    /**
     * Only getConnection creates instances. The send worker is started here, before any connect,
     * so queued IR works can run and connect on demand; the reader thread is started only by
     * connect.
     */
    private GC100Cmd(InetAddress address) {
        this.address = address;
        sendWorker = new Worker(workQueue);
        sendWorker.start();
    }
    
    /**
     * Set by connect and dropped by the reader thread on exit; both do so under this instance's
     * lock.
     */
    private Socket socket = null;
    private InputStream in = null;
    private OutputStream out = null;
    
    /**
     * Non-null while a reader thread is attached. isConnected tests only this field, so close
     * clears it before that thread has finished.
     */
    private Thread worker = null;
    private WorkQueue workQueue = new WorkQueueImpl();
    private Worker sendWorker = null;

    /**
     * -1 until getConnection registers the instance and sets it to 0; changed only under the
     * connections lock. refZeroTime is stamped each time a release drops the count to zero or
     * below, and the reader closes the connection IDLE_TIMEOUT after that while the count is
     * exactly 0.
     */
    private int refCnt = -1;
    private long refZeroTime = -1;
    /**
     * Time of the latest connect attempt, set before the socket is opened, so a failed attempt
     * also blocks the next one for RECONNECT_TIMEOUT. The initial -1 lets the first attempt
     * through.
     */
    private long connectTime = -1;
    
    private static final long IDLE_TIMEOUT = 5 * 60 * 1000; // 5min
    private static final long RECONNECT_TIMEOUT = 60 * 1000; // 1min
    
    private int incRefCnt() {
        int refCnt;
        // Counts change under the static connections lock, the same lock getConnection and
        // releaseConnection hold, so a map lookup and the count change happen together.
        synchronized(connections) {
            this.refCnt++;
            refCnt = this.refCnt;
        }
        return refCnt;
    }
    
    private int decRefCnt() {
        int refCnt;
        synchronized(connections) {
            this.refCnt--;
            if (this.refCnt <= 0) refZeroTime = System.currentTimeMillis();
            refCnt = this.refCnt;
        }
        return refCnt;
    }
    
    /**
     * Reader loop. Bytes are collected into a packet until CR or LF; a CR LF pair yields one
     * packet because the second terminator finds no open packet. Each read times out after one
     * second (set in connect), so the interrupt and idle checks below run at least that often with
     * no traffic. A socket or IO error, end of stream, interrupt or idle timeout ends the loop.
     */
    @Override
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Start GC100Cmd Worker!");
        }
        
        byte[] buffer = new byte[1024];
        StringBuilder packet = null;
        
        loop: for(;;) {
            try {
                int cnt = in.read(buffer);
                // End of stream is raised as an IOException so the loop ends through the
                // IOException branch.
                if (cnt < 0) throw new EOFException();
                for(int i =0; i< cnt; i++) {
                    byte b = buffer[i];
                    switch (b) {
                        case 0x0A: // '\n'
                        case 0x0D: // '\r'
                            if (packet != null) {
                                // The packet is passed on without its terminator. Handling runs on
                                // this reader thread, so slow completeir handlers delay reading of
                                // further bytes.
                                onReceivePacket(packet.toString());
                                packet = null;
                            }
                        break;
                        
                        default:
                            if (packet == null) {
                                packet = new StringBuilder();
                            }
                            packet.append((char)b);
                            break;
                    }
                }
            } catch (SocketTimeoutException ste){
                // read timeout only gives a chance to check the idle state
            }catch (SocketException se) {
                if (log.isDebugEnabled()) {
                    log.debug("Socket Exception during read: " + se.getMessage());
                }
                break loop;
            } catch (IOException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("IO Exception during read: " + ex.getMessage());
                }
                break loop;
            }
            
            if (Thread.currentThread().isInterrupted()) {
                break loop;
            }
            
            // Example: the last release at time T stamps refZeroTime, and the loop ends on its
            // first pass after T + 300000 ms, so within about one read timeout of that.
            if (refCnt == 0 && (refZeroTime + IDLE_TIMEOUT) < System.currentTimeMillis()) {
                if (log.isDebugEnabled()) {
                    log.debug("Close GC100Cmd connection by timeout!");
                }
                break loop;
            }
        }
        
        // Teardown cancels pending works, closes the socket and clears worker so isConnected turns
        // false. The map entry is removed only if it still points to this instance, so a newer
        // instance for the same address stays registered.
        workQueue.cancel();
        synchronized(this) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    log.debug("Exception on socket.close(): " + ex.getMessage());
                }
            }
            socket = null;
            worker = null;
        }

        synchronized(connections) {
            if (connections.get(address) == this) connections.remove(address);
        }
        if (log.isDebugEnabled()) {
            log.debug("Stop GC100Cmd Worker!");
        }
    }

    /**
     * FIFO of packets for the blocking request methods; its monitor is also what receive waits on
     * and onReceivePacket notifies.
     */
    private LinkedList<String> receiveQueue = new LinkedList<String>();
    /**
     * Set while a synchronous sendIr waits for its completeir reply.
     */
    private volatile boolean waitCompleteIr = false;
    /**
     * Packets are queued for the blocking readers; a completeir packet is queued only while a
     * synchronous sendIr waits for it. A completeir packet is always passed to the asynchronous
     * IR handlers.
     */
    private void onReceivePacket(String packet) {
        synchronized(receiveQueue) {
            if (log.isDebugEnabled()) {
                log.debug("RECV:"+packet);
            }
            if (!packet.startsWith("completeir,") || waitCompleteIr) {
                receiveQueue.addLast(packet);
                receiveQueue.notify();
            }
        }

        if (packet.startsWith("completeir,")) {
            // In 'completeir,<module>:<port>,<ID>' the search starts at 12, past the 11-character
            // prefix and the first address character. For example, 'completeir,1:1,23' finds the
            // comma at 14 and yields sequence 23.
            int pos = packet.indexOf(',', 12);
            if (pos > 0) {
                String retSeq = packet.substring(pos + 1).trim();
                onCompleteIr(Integer.parseInt(retSeq));
            }
        }
    }

    
    /**
     * Waits at most once for up to timeout ms, and a packet queued in the meantime ends the wait
     * through notify. Returns the oldest packet, or null when the queue is still empty afterwards.
     */
    private String receive(long timeout) throws InterruptedException {
        synchronized(receiveQueue) {
            if (receiveQueue.isEmpty()) {
                receiveQueue.wait(timeout);
            }
            if (receiveQueue.isEmpty()) return null;
            else return receiveQueue.removeFirst();
        }
    }
    
    /**
     * Returns false without writing when not connected, on encoding failure, on empty data or on a
     * write error. The request methods here ignore this result, so a failed send shows up as their
     * receive returning null after the timeout.
     */
    private synchronized boolean send(String packet) {
        if (!isConnected()) return false;
        
        byte[] data;
        try {
            data = packet.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            log.error("Cannot send! " + uee.getMessage(), uee);
            return false;
        }
        if (data == null || data.length == 0) return false;

        // Stale packets are dropped before writing so the next receive sees only packets arriving
        // after this command. The request methods hold the instance lock across send and receive,
        // so no other command can interleave.
        synchronized(receiveQueue) {
            receiveQueue.clear();
        }
        
        if (log.isDebugEnabled()) {
            log.debug("SEND:"+packet);
        }
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (SocketException se) {
            log.error("Cannot send! " + se.getMessage(), se);
            return false;
        } catch (IOException ex) {
            log.error("Cannot send! " + ex.getMessage(), ex);
            return false;
        }
    }
    /**
     * Returns true at once if already connected. Otherwise it throws IOException within
     * RECONNECT_TIMEOUT of the previous attempt: an attempt at T that fails and a retry at T +
     * 30000 ms is refused until T + 60000 ms.
     */
    public synchronized boolean connect() throws IOException {
        if (isConnected()) return true;
        
        long now = System.currentTimeMillis();
        if ((connectTime + RECONNECT_TIMEOUT) > now) {
            throw new IOException("Reconnect-Timeout is not expired yet!");
        }
        connectTime = now;
        
        socket = new Socket(this.address, CMD_PORT);
		socket.setKeepAlive(true);
		socket.setTcpNoDelay(true);
        // The one-second read timeout lets the reader loop wake to check the interrupt and idle
        // state.
        socket.setSoTimeout(1000);
        out = socket.getOutputStream();
        in = socket.getInputStream();
    
        worker = new Thread(this);
        worker.setDaemon(true);
        worker.start();
        return true;
    }
    
    public synchronized boolean isConnected() {
        return worker != null;
    }

    /**
     * Clears worker first, so isConnected turns false at once and a second close returns early. It
     * then unregisters the instance if still mapped, interrupts the reader and joins it. A
     * blocking java.net socket read does not react to interrupt, so the join returns after the
     * next read timeout, about one second.
     */
    public void close(){
        Thread curWorker;
        
        synchronized(this) {
            if (!isConnected()) return;
            
            curWorker = this.worker;
            this.worker = null;
        }
        
        synchronized(connections) {
            if (connections.get(address) == this) connections.remove(address);
        }
        
        curWorker.interrupt();
        try {
            curWorker.join();
        } catch (InterruptedException ex) {
        }
    }
    
    /**
     * Maps a code parsed from an unknowncommand reply to its text. Any other code, including the
     * -1 from getError, gives 'Unknown Error Code=' plus the number.
     */
    private String getErrorMessage(int code) {
        switch(code) {
            case 0x01: return "Time out occurred because carriage return <CR> not received. The request was not processed.";
            case 0x02: return "Invalid module address (module does not exist) received when attempting to ascertain the version number (getversion).";
            case 0x03: return "Invalid module address (module does not exist).";
            case 0x04: return "Invalid connector address.";
            case 0x05: return "Connector address 1 is set up as 'sensor in' when attempting to send an IR command.";
            case 0x06: return "Connector address 1 is set up as 'sensor in' when attempting to send an IR command.";
            case 0x07: return "Connector address 3 is set up as 'sensor in' when attempting to send an IR command.";
            case 0x08: return "Offset is set to an even transition number, but should be set to an odd transition number in the IR command.";
            case 0x09: return "Maximum number of transitions exceeded (256 total on/off transitions allowed).";
            case 0x0A: return "Number of transitions in the IR command is not even (the same number of on and off transitions is required).";
            case 0x0B: return "Contact closure command sent to a module that is not a relay.";
            case 0x0C: return "Missing carriage return. All commands must end with a carriage return.";
            case 0x0D: return "State was requested of an invalid connector address, or the connector is programmed as IR out and not sensor in.";
            case 0x0E: return "Command sent to the unit is not supported by the GC-100.";
            case 0x0F: return "Maximum number of IR transitions exceeded. (SM_IR_INPROCESS)";
            case 0x10: return "Invalid number of IR transitions (must be an even number).";
            case 0x15: return "Attempted to send an IR command to a non-IR module.";
            case 0x17: return "Command sent is not supported by this type of module."; 
            
            default:
        }
        return "Unknown Error Code="+code;
    }
    
    /**
     * Returns 0 for any packet not starting with unknowncommand. Otherwise the code is parsed from
     * index 15, past the 14-character keyword and one separator; for example, 'unknowncommand,3'
     * gives 3. An unparsable code gives -1, which callers also treat as an error.
     */
    private int getError(String packet) {
        if (packet.startsWith("unknowncommand")) {
            try{
                return Integer.parseInt(packet.substring(15));
            } catch (NumberFormatException nfe) {}
            return -1;
        }
        return 0;
    }
    
    /**
     * Sends getdevices and collects device lines until endlistdevices or a 500 ms gap between
     * packets. A timeout therefore returns the services seen so far, while an unknowncommand reply
     * returns null.
     */
    public synchronized GCService[] getDevices() throws InterruptedException{
        send("getdevices\n");
        Vector<GCService> services = new Vector<GCService>();
        for(;;){
            String pkt = receive(500);
            if (pkt == null) break; // timeout!
            {
            	int err = getError(pkt);
            	if (err != 0) { System.err.println(getErrorMessage(err)); return null; }
            }
            if (pkt.startsWith("endlistdevices")) break;
            if (pkt.startsWith("device")) {
            	int module = 0;
            	try {
            		// The module is the single character at index 7 and the name starts at 9. For
            		// example, 'device,2,3 IR' gives module 2 and name '3 IR'; a non-digit at
            		// index 7 skips the line.
            		module = Integer.parseInt(pkt.substring(7, 8));
            	} catch(NumberFormatException nfe) {
            		nfe.printStackTrace();
            		continue;
            	}
            	String name = pkt.substring(9).trim();
            	if (log.isDebugEnabled()) log.debug("PARSED: module="+module+" name='"+name+"'");
            	// Each recognized type adds one service per connector, addressed module:connector,
            	// so a '3 IR' line for module 2 adds 2:1, 2:2 and 2:3. Lines of other types add
            	// nothing.
            	if (name.startsWith("1 SERIAL")) {
            		services.add(new GCServiceSERIAL(null, module, module+":1"));
            	} else if (name.startsWith("3 RELAY")) {
            		services.add(new GCServiceRELAY(null, module, module+":1"));
            		services.add(new GCServiceRELAY(null, module, module+":2"));
            		services.add(new GCServiceRELAY(null, module, module+":3"));
            	} else if (name.startsWith("3 IR")) {
            		services.add(new GCServiceIR(null, module, module+":1"));
            		services.add(new GCServiceIR(null, module, module+":2"));
            		services.add(new GCServiceIR(null, module, module+":3"));
            	}
            }
        }
    	return services.toArray(new GCService[services.size()]);
    }
    
    /**
     * Returns the third comma field of a version reply, or null on timeout, on an error reply or
     * on any other reply.
     */
    public synchronized String getVersion(int module) throws InterruptedException {
    	send("getversion,"+module+"\n");
    	String pkt = receive(500);
    	if (pkt == null) return null;  // timeout!
    	{
    		int err = getError(pkt);
    		if (err != 0) { System.err.println(getErrorMessage(err)); return null; }
    	}
    	String[] pkta = pkt.split(",");
    	if (pkta[0].startsWith("version") && pkta.length >= 3)
    		return pkta[2];
    	return null;
    }
    
    /**
     * See getstate command for more details
     */
    public synchronized Boolean getState(String address) throws InterruptedException{
    	send("getstate,"+address+"\n");
    	String pkt = receive(500);
    	if (pkt == null) return null;  // timeout!
    	{
    		int err = getError(pkt);
    		if (err != 0) { System.err.println(getErrorMessage(err)); return null; }
    	}
    	String[] pkta = pkt.split(",");
    	// The third field of a state reply is the connector state: 0 gives FALSE, any other
    	// integer TRUE, and a non-integer null.
    	if (pkta[0].startsWith("state") && pkta.length >= 3)
    		try {
    			int istate = Integer.parseInt(pkta[2]);
            	if (istate == 0) return Boolean.FALSE;
            	else return Boolean.TRUE;
    		} catch(NumberFormatException nfe) {
    			return null;
    		}
    	return null;
    }
    
    /**
     * See setstate command for more details
     */
    public synchronized Boolean setState(String address, boolean state) throws InterruptedException {
    	// The state is sent as 1 or 0, and the reply is parsed exactly as in getState.
    	send("setstate,"+address+","+(state ? "1\n" : "0\n"));
    	String pkt = receive(500);
    	if (pkt == null) return null;  // timeout!
    	{
    		int err = getError(pkt);
    		if (err != 0) { System.err.println(getErrorMessage(err)); return null; }
    	}
    	String[] pkta = pkt.split(",");
    	if (pkta[0].startsWith("state") && pkta.length >= 3)
    		try {
    			int istate = Integer.parseInt(pkta[2]);
            	if (istate == 0) return Boolean.FALSE;
            	else return Boolean.TRUE;
    		} catch(NumberFormatException nfe) {
    			return null;
    		}
    	return null;
    }
    
    /**
     * See get_IR command for more details
     */
    public synchronized String getIr(String address) throws InterruptedException {
    	send("get_IR,"+address+"\n");
    	String pkt = receive(500);
    	if (pkt == null) return null;  // timeout!
    	{
    		int err = getError(pkt);
    		if (err != 0) { System.err.println(getErrorMessage(err)); return null; }
    	}
    	String[] pkta = pkt.split(",");
    	// Returns the third comma field of an IR reply; setIr below parses its reply the same way.
    	if (pkta[0].startsWith("IR") && pkta.length >= 3)
    		return pkta[2];
    	return null;
    }
    
    /**
     * See set_IR command for more details
     */
    public synchronized String setIr(String address, String mode) throws InterruptedException {
    	send("set_IR,"+address+","+mode+"\n");
    	String pkt = receive(500);
    	if (pkt == null) return null;  // timeout!
    	{
    		int err = getError(pkt);
    		if (err != 0) { System.err.println(getErrorMessage(err)); return null; }
    	}
    	String[] pkta = pkt.split(",");
    	if (pkta[0].startsWith("IR") && pkta.length >= 3)
    		return pkta[2];
    	return null;
    }
    
    private int irSequence = 0;
    /**
     * Keeps numbers in 1..65535. The post-increment test wraps when the old value is 65535, so
     * 65534 goes to 65535, then 65535 goes to 1; starting from 0, the first number is 1.
     */
    private synchronized int getIrSequence() {
    	if (irSequence++ >= 65535) irSequence = 1;
    	return irSequence;
    }
    
    /**    
     * Packet Form  : sendir,<module>:<connectoraddress>,<IDno>,<frequency>,<repeat>,<offset>,<on1>,<off1>,…
     * 
     * Return Form  : completeir,<module>:<port>,<ID>
     * 
     * @param pattern <repeat>,<offset>,<on1>,<off1>,… part of the packet
     * @return the sequence, or 0 on timeout or error while waiting for completion
     */
	public synchronized int sendIr(String address, int sequence, boolean waitCompletion, int freq, String pattern) throws InterruptedException {
		// Set before sending so a completeir arriving quickly is already queued for the loop
		// below; the finally block clears it on every exit.
		waitCompleteIr = waitCompletion;
		try {
		send("sendir,"+address+","+sequence+","+freq+","+pattern+"\r");
		// Packets with another sequence, or of another kind, are skipped. Each receive waits up to
		// 1500 ms, so 0 is returned once that long passes with no packet at all. Without waiting,
		// the sequence is returned right after the send.
		while(waitCompletion) {
			String pkt = receive(1500);
	    	if (pkt == null) return 0;  // timeout!
	    	{
	    		int err = getError(pkt);
	    		if (err != 0) { System.err.println(getErrorMessage(err)); return 0; }
	    	}
	    	
	        if (pkt.startsWith("completeir,")) {
	            int pos = pkt.indexOf(',', 12);
	            if (pos > 0) {
	                String retSeq = pkt.substring(pos + 1).trim();
	                if (sequence == Integer.parseInt(retSeq)) return sequence;
	            }
	        }		    	
		}
		
		return sequence;
		} finally {
			waitCompleteIr = false;
		}
	}

	/**
	 * Draws the next sequence number while already holding this instance's lock, then sends.
	 */
	public synchronized int sendIr(String address, boolean waitCompletion, int freq, String pattern) throws InterruptedException {
		return sendIr(address, getIrSequence(), waitCompletion, freq, pattern);
	}

	/**
	 * transmits is first raised to the command's minimum retransmit count, and a value of 0xFFFF
	 * or more is written as repeat 0.
	 */
	protected String getPattern(IrCmd cmd, IrCmdVariant variant, int transmits) {
		if (transmits < cmd.getMinPacketRetransmits()) {
			transmits = cmd.getMinPacketRetransmits();
		}
		
		// Builds '<repeat>,<offset>,<on1>,<off1>,…' for sendir from preamble + packet.
		// The offset points past the preamble so that repeats replay only the packet,
		// and the packet retransmit gap is appended to the final off period.
		
		StringBuilder pattern = new StringBuilder();

		IrPulseSequence ps = new IrPulseSequence();

		IrPulseSequence preamble = cmd.getPreamble(variant);
		// The offset is 1-based over the on/off list. A preamble with one on pulse (one on/off
		// pair) gives 1 + 2 = 3, so repeats start at the packet's first on.
		int offset = 1;
		if (preamble != null) offset += preamble.getOnCount() * 2;
		ps.append(preamble);
		ps.append(cmd.getPacket(variant));

		// Example: a last off of 800 with a gap of 1000 appends an off of 200, and a gap not above
		// the last off adds nothing.
		IrPulse lastP = ps.getLast();
		if (lastP.isOff()) { // extend the last off period up to the retransmit gap
			if (cmd.getPacketRetransmitGap() > lastP.getPeriod()) {
				ps.append(new IrPulse(false, cmd.getPacketRetransmitGap() - lastP.getPeriod()));
			}
		} else if (cmd.getPacketRetransmitGap() > 0) { // append a repeat gap as a Pause
			ps.append(new IrPulse(false, cmd.getPacketRetransmitGap()));
		}
		// convert 'transmits' to a 'repeat' parameter for a sendir command.
		if (transmits >= 0xFFFF) pattern.append(0);
		else pattern.append(transmits);
		
		pattern.append(',');
		pattern.append(offset);
		IrPulse pulse = null;
    	// Off pulses before the first on are skipped, then every later period is written in order.
    	Iterator<IrPulse> iter = ps.iterator();
    	while(iter.hasNext()) {
    		if (pulse == null) {
    			pulse = iter.next();
    			if (!pulse.isOn()) continue;
    		} else {
    			pulse = iter.next();
    		}
    		pattern.append(',');
    		pattern.append(pulse.getPeriod());
    	}
    	
    	// A trailing on gets an off of 1 so ons and offs pair up. For example, preamble 340,170,
    	// packet 22,22,22, gap 0 and transmits 2 give '2,3,340,170,22,22,22,1'.
    	if (pulse.isOn()) pattern.append(",1");
    	
		return pattern.toString();
	}
	
	/**
	 * Builds the pattern from the command and sends it at the command's carrier frequency; the
	 * results are as in the string-pattern overload.
	 */
	public int sendIr(String address, int sequence, boolean waitCompletion, IrCmd cmd, IrCmdVariant variant, int transmits) throws InterruptedException {
		String pattern = getPattern(cmd, variant, transmits);
		if (pattern != null)
			return sendIr(address, sequence, waitCompletion, cmd.getCarrierFreq(), pattern);
		return -1;
	}
	
	public int sendIr(String address, boolean waitCompletion, IrCmd cmd, IrCmdVariant variant, int transmits) throws InterruptedException {
		return sendIr(address, getIrSequence(), waitCompletion, cmd, variant, transmits);
	}
	
	// ********************************* Asynchronous sending through the work queue ************************
	public void sendIr(String address, IrCmd cmd, IrCmdVariant variant, IrNotifier notifier) throws IOException {
    	sendIr(address, cmd, variant, cmd.getMinPacketRetransmits(), notifier);
    }
	
	/**
	 * Queues a WorkSendIr with no delays and returns at once; the results reach the notifier from
	 * the send worker thread.
	 */
	public void sendIr(String address, IrCmd cmd, IrCmdVariant variant, int retransmit, IrNotifier notifier) throws IOException {
		workQueue.addWork(new WorkSendIr(this, address, cmd, variant, retransmit, notifier, 0, 0));
	}
	
	/**
	 * Like the queued sendIr, with pauses in ms before the send and after it.
	 */
	public void sendIrDelayed(int beforeSendTimeout, String address, IrCmd cmd, IrCmdVariant variant, int retransmit, IrNotifier notifier, int afterSendTimeout) throws IOException {
		workQueue.addWork(new WorkSendIr(this, address, cmd, variant, retransmit, notifier, beforeSendTimeout, afterSendTimeout));
	}
	
	/**
	 * Works waiting for their completeir. onCompleteIr calls them on the reader thread, and a
	 * handler returning true is removed.
	 */
	private LinkedList<CompleteIrHandler> completeIrHandlers = new LinkedList<CompleteIrHandler>();
	
	private void attach(CompleteIrHandler handler) {
		synchronized(completeIrHandlers) {
			completeIrHandlers.addLast(handler);
		}
	}

	private void detach(CompleteIrHandler handler) {
		synchronized(completeIrHandlers) {
			completeIrHandlers.remove(handler);
		}
	}
	
	private void onCompleteIr(int seq) {
		if (log.isDebugEnabled()) {
			log.debug("onCompleteIr( "+ seq+" )");
		}
		synchronized(completeIrHandlers) {
			Iterator<CompleteIrHandler> iter = completeIrHandlers.iterator();
			while(iter.hasNext()) {
				if (iter.next().onCompleteIr(seq)) iter.remove();
			}
		}
	}
	
	/**
	 * Sends stopir for the connector without waiting for any reply.
	 */
	public synchronized void stopIr(String address) throws InterruptedException {
		send("stopir,"+address+"\n");
	}
	
	public void stopIr(IrNotifier notifier) throws IOException {
		throw new NullPointerException("Not Implemented Yet!");
	}
	
	/**
	 * One queued IR transmission. It is the notifier's stop handler from construction until it
	 * finishes, and a completeir handler only around its send, so either a stop request or the
	 * completion ends its wait early.
	 */
	private static class WorkSendIr extends Work implements IrStopHandler, CompleteIrHandler {
		GC100Cmd gc100;
		String address;
		IrCmd cmd;
		IrCmdVariant variant;
		int retransmit;
		IrNotifier notifier;
		int beforeSendTimeout;
		int afterSendTimeout;
		/**
		 * seq stays -1 until execute draws one, so no completeir can match before that. transmited
		 * and canceled are set from other threads and read by execute.
		 */
		volatile int seq = -1;
		volatile boolean transmited = false;
		volatile boolean canceled = false;
		
		WorkSendIr(GC100Cmd gc100, String address, IrCmd cmd, IrCmdVariant variant, int retransmit, IrNotifier notifier,
				int beforeSendTimeout, int afterSendTimeout) {
			this.gc100 = gc100;
			this.address = address;
			this.cmd = cmd;
			this.variant = variant;
			this.retransmit = retransmit;
			this.notifier = notifier;
			this.beforeSendTimeout = beforeSendTimeout;
			this.afterSendTimeout = afterSendTimeout;
			notifier.attachIrStopHandler(this);
		}
		
		/**
		 * Cancelling the queued work also reports the cancel to the notifier.
		 */
		@Override
		public void cancel() {
			super.cancel();
			notifier.onIrCancel();
		}
		
		/**
		 * Steps: optional pre-delay, cancel check, connect on demand (failure reported by
		 * onIrError), onIrStart, send and wait up to 10 s, stopir if no completeir came, onIrEnd,
		 * then the post-delay. Returns null when it ends early and TRUE after a send.
		 */
		@Override
		public Object execute() {
			if (beforeSendTimeout > 0) {
				try {
					sleep(beforeSendTimeout);
				} catch(InterruptedException ie){}
			}
			if (canceled) {
				notifier.onIrCancel();
				return null;
			}

			// Drawn before connecting, with a new number for each work, so completeir replies of
			// earlier works do not match this one.
			seq = gc100.getIrSequence();
			
			if (!gc100.isConnected()) {
				try {
					if (!gc100.connect()) {
						notifier.onIrError();
						notifier.attachIrStopHandler(null);
						return null;
					}
					// the work may have been canceled during a lengthy connect
					if (isCanceled()) {
						notifier.onIrError();
						notifier.attachIrStopHandler(null);
						return null;
					}
				} catch (IOException ioe) {
					notifier.onIrError();
					notifier.attachIrStopHandler(null);
					return null;
				}
			}

			if (canceled) {
				notifier.onIrCancel();
				return null;
			}

			notifier.onIrStart();
			synchronized(this) {
				// Attached before sending so a completeir arriving before the wait still reaches
				// onCompleteIr and sets transmited.
				gc100.attach(this);
				try {
					gc100.sendIr(address, seq, false, cmd, variant, retransmit);
					// wait up to 10sec for completeir or a stop request, unless one has come
					// already: checked under the sleep lock that wakeup() takes
					synchronized (sleep) {
						if (!transmited && !canceled) sleep.wait(10000);
					}
				} catch (InterruptedException ie) {}
				gc100.detach(this);
			}
			
			notifier.attachIrStopHandler(null);
			// Without a completeir, whether after the 10 s wait or a stop request, stopir ends any
			// transmission still running on the connector.
			if (!transmited) {
				// call stopir
				try {
					gc100.stopIr(address);
				} catch (InterruptedException ie) {}
			}

			notifier.onIrEnd();
			// pause between commands
			if (cmd.getCommandGap() > 0 || afterSendTimeout > 0) {
				// Sleeps for the longer of the command gap, converted by IrUtils.periodMs with the
				// carrier frequency, and afterSendTimeout. For example, a converted gap of 50 and
				// afterSendTimeout 100 sleep 100 ms.
				long ms2sleep = Math.max(
						IrUtils.periodMs(cmd.getCarrierFreq(), cmd.getCommandGap()),
						afterSendTimeout);
				try {
					Thread.sleep(ms2sleep);
				} catch (InterruptedException ex) {}
			}
			return Boolean.TRUE;
		}

		/**
		 * Reached through the notifier's stop handler. A stop before the send makes execute return
		 * with onIrCancel, and a stop during the wait wakes it so stopir is sent.
		 */
		@Override
		public void onStopIrRequest() {
			canceled = true;
			wakeup();
		}

		/**
		 * Runs on the reader thread. It returns true only for its own sequence, which removes it
		 * from the handler list.
		 */
		@Override
		public boolean onCompleteIr(int seq) {
			if (seq != this.seq) return false;
			transmited = true;
			wakeup();
			return true;
		}
	}
	
	/**
	 * Parses 'SERIAL,<addr>,<baud>,<flow>,<parity>'. FLOW_HARDWARE gives flow 1 and anything else
	 * 0; PARITY_ODD gives parity 1, PARITY_EVEN 2 and anything else 0. For example,
	 * 'SERIAL,1:1,9600,FLOW_NONE,PARITY_NO' yields 9600, 0, 0.
	 */
	public synchronized SerialParams getSerial(String address) throws InterruptedException {
    	send("get_SERIAL,"+address+"\n");
    	String pkt = receive(500);
    	if (pkt == null) return null;  // timeout!
    	{
    		int err = getError(pkt);
    		if (err != 0) { System.err.println(getErrorMessage(err)); return null; }
    	}
    	String[] pkta = pkt.split(",");
    	if (pkta[0].startsWith("SERIAL") && pkta.length >= 5) {
			SerialParams sp = new SerialParams();
			sp.baud = Integer.parseInt(pkta[2]);
			if ("FLOW_HARDWARE".equalsIgnoreCase(pkta[3])) sp.flow = 1;
			else sp.flow = 0;
			
			if ("PARITY_ODD".equalsIgnoreCase(pkta[4])) sp.parity = 1;
			else if ("PARITY_EVEN".equalsIgnoreCase( pkta[4])) sp.parity = 2;
			else sp.parity = 0;
			return sp;
    	}
		return null;
	}
	
	/**
	 * @return updated params fetched from response;
	 */
	public synchronized SerialParams setSerial(String address, SerialParams params) throws InterruptedException {
		// Flow must be 0 or 1 and parity 0 to 2, or null is returned without sending. For example,
		// baud 9600, flow 1, parity 2 on 1:1 sends 'set_SERIAL,1:1,9600,FLOW_HARDWARE,PARITY_EVEN'
		// plus a newline, and the reply is parsed as in getSerial.
		StringBuilder cmd = new StringBuilder("set_SERIAL,");
		cmd.append(address);
		cmd.append(",");
		cmd.append(params.baud);
		switch(params.flow) {
		case 0: 
			cmd.append(",FLOW_NONE"); break;
		case 1:
			cmd.append(",FLOW_HARDWARE"); break;
		default:
			return null;
		}
		
		switch(params.parity) {
		case 0: 
			cmd.append(",PARITY_NO\n"); break;
		case 1: 
			cmd.append(",PARITY_ODD\n"); break;
		case 2: 
			cmd.append(",PARITY_EVEN\n"); break;
		default:
			return null;
		}
		
    	send(cmd.toString());
    	
    	String pkt = receive(500);
    	if (pkt == null) return null;  // timeout!
    	{
    		int err = getError(pkt);
    		if (err != 0) { System.err.println(getErrorMessage(err)); return null; }
    	}
    	String[] pkta = pkt.split(",");
    	if (pkta[0].startsWith("SERIAL") && pkta.length >= 5) {
			SerialParams sp = new SerialParams();
			sp.baud = Integer.parseInt(pkta[2]);
			if ("FLOW_HARDWARE".equalsIgnoreCase(pkta[3])) sp.flow = 1;
			else sp.flow = 0;
			
			if ("PARITY_ODD".equalsIgnoreCase(pkta[4])) sp.parity = 1;
			else if ("PARITY_EVEN".equalsIgnoreCase( pkta[4])) sp.parity = 2;
			else sp.parity = 0;
			return sp;
    	}
		return null;
	}

	
	// ********************************* Reference Counting **************************************
	// A command connection is shared by different service classes.
	// If the connection is idle for the time defined by IDLE_TIMEOUT it is closed.
	// Reconnection is inhibited for RECONNECT_TIMEOUT time.
	
	private static HashMap<InetAddress, GC100Cmd> connections = new HashMap<InetAddress, GC100Cmd>();
	
	/**
	 * Returns the registered instance for the address, or creates one with count 0, then counts
	 * the caller, so two callers give count 2. With connect true, a failed or refused connect
	 * releases that count before the exception is passed on, so the caller holds nothing.
	 */
	public static GC100Cmd getConnection(InetAddress address, boolean connect) throws IOException {
		GC100Cmd con = null;
		
		synchronized(connections) {
			con = connections.get(address);
			if (con == null) {
				con = new GC100Cmd(address);
				con.refCnt = 0;
				connections.put(address, con);
			}
			con.incRefCnt();
		}
		
		if (connect) {
			try {
				con.connect();
			} catch(IOException ioe) {
				releaseConnection(con);
				throw ioe;
			}
		}
		
		return con;
	}
	
	/**
	 * Each getConnection is matched by one release. Two holders releasing in turn go 2 to 1 to 0,
	 * and the reader closes the connection about five minutes after the second release. A count
	 * below zero raises NullPointerException.
	 */
	public static void releaseConnection(GC100Cmd connection) {
		if (connection == null) return;
		synchronized(connections) {
			// The instance is looked up by address. If it was already removed by close or
			// closeConnection, or replaced by a new instance, no count is changed.
			if (connections.get(connection.address) != connection) return;
			if (connection.decRefCnt() < 0) { // check is it an initialized connection
				throw new NullPointerException("BUG! Connection refCnt < 0! This cannot be posible!");
			}
		}
	}
	
	/**
	 * Unregisters first, so close finds no mapping of its own to remove and the next getConnection
	 * builds a fresh instance. The old instance is closed whatever its count.
	 */
	public static void closeConnection(InetAddress address) {
		GC100Cmd con = null;
		synchronized(connections) {
			con = connections.remove(address);
		}
		if (con != null) con.close();
	}
}
