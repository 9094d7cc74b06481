/*
 * Shares one Modbus TCP connection to a remote gateway among many channels, and runs every request
 * through a single daemon worker thread. Each connecting channel goes through _connect, which
 * creates the queue, the poller list, the connection and the worker as needed, then raises
 * refCount. send puts a request on the queue and wakes the worker. The worker reconnects when the
 * link drops, runs queued requests first, and otherwise fires the poller that is due soonest;
 * results go back through TransactionComplete callbacks. When the last channel closes, or a
 * control event with code 2 arrives, the worker is interrupted and generation is raised; on exit
 * the worker closes the connection and fails any pending requests.
 */
package com.welrator.eib;

import com.welrator.channel.Channel;
import com.welrator.modbus.ModbusChannel;
import com.welrator.modbus.ModbusChannelFactory;
import com.welrator.modbus.TransactionComplete;
import com.welrator.modbus.def.ModbusDef;
import com.welrator.ser2net.S2NServiceSERIAL;
import com.welrator.serial.SerialParams;
import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.net.TCPMasterConnection;

public class ExtServiceModbus  extends ExtService implements ModbusChannelFactory, Runnable
{
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	protected static final Logger log = Logger.getLogger(ExtServiceModbus.class);
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	protected int port = 0;
	/**
	 * Serial settings, exposed through the delegating getters and setters below and as the
	 * "SerialParams" property; the TCP path in this class only reads the address and port.
	 */
	protected SerialParams serialParams = new SerialParams();

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public ExtServiceModbus(int port, String name, String descr)
	{
		super("ModBus", name, descr);
		this.port = port;
		postInit();
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public ExtServiceModbus(S2NServiceSERIAL s)
	{
		super("ModBus", s.getName(), s.getDescription());
		this.port = s.getPort();
		postInit();
	}


	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public InetAddress getAddress()
	{
		// The gateway address comes from the parent device. When the parent is not an
		// ExtDeviceModbus this returns null, and _connect then throws UnknownHostException.
		EibObj p = getParent();
		if (p instanceof ExtDeviceModbus) return ((ExtDeviceModbus)p).getAddress();
		return null;
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public int getPort() { return port; }
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public void setPort(int port) { this.port = port; }

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public SerialParams getSerialParams() { return serialParams; }
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public void setSerialParams(SerialParams serialParams) { this.serialParams = serialParams; }
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public int getBaud() { return serialParams.getBaud(); }
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public void setBaud(int baud) { serialParams.setBaud(baud); }
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public int getFlow() { return serialParams.getFlow(); }
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public void setFlow(int flow) { serialParams.setFlow(flow); }
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public int getDatabits() { return serialParams.getDatabits(); }
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public void setDatabits(int databits) { serialParams.setDatabits(databits); }
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public int getStopbits() { return serialParams.getStopbits(); }
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public void setStopbits(int stopbits) { serialParams.setStopbits(stopbits); }
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public int getParity() { return serialParams.getParity(); }
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public void setParity(int parity) { serialParams.setParity(parity); }

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private	transient		PropertyIface[]					properties = null;
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public		synchronized PropertyIface[] getProperties()
	{
		// Built on first use under the object lock, so concurrent callers share one array; being
		// transient, it is rebuilt after deserialization.
		if (properties == null) properties = new PropertyIface[]
		{
				new PropertyHelper(this, "SerialParams", "Serial Params", "Serial Port Parameters", "Serial Port Parameters")
		};
		return properties;
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public void onCtrl(long lastModified, int what, Object source)
	{
		super.onCtrl(lastModified, what, source);
		// Code 2 forces teardown: _close(true, false) zeroes refCount, raises generation and
		// interrupts the worker without waiting for it, so channels still open become stale.
		if (what == 2)
		{
			_close(true, false);
		}
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private class ModbusPoller
	{
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		ModbusRequest pollRequest;
		/**
		 * Receives the result of every firing of this poll, including errors and exceptions.
		 */
		TransactionComplete async;
		/**
		 * Milliseconds between polls; registerPoller keeps it at 50 or more.
		 */
		long pollInterval;
		/**
		 * Time of the last firing; the poller is next due at lastPoll + pollInterval.
		 */
		long lastPoll;
		ModbusChannel channel;
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		ModbusPoller(ModbusChannel channel, ModbusRequest pollRequest, TransactionComplete async, long pollInterval)
		{
			this.channel = channel;
			this.pollRequest = pollRequest;
			this.async = async;
			this.pollInterval = pollInterval;
			// Backdates the first firing by a random amount below the interval, so pollers
			// registered together spread out. With an interval of 1000 and a draw of 300, the
			// first poll is due 700 ms after creation. nextInt needs a positive bound, which the
			// 50 ms minimum provides.
			this.lastPoll = System.currentTimeMillis() - (new Random()).nextInt((int)pollInterval);
		}
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	protected class ModbusChannelImpl implements ModbusChannel
	{
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		boolean connected = false;
		/**
		 * Service generation captured when this channel connected; close compares it with the
		 * current one.
		 */
		int gen = 0;
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		private ModbusChannelImpl()
		{
		}
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		public void connect() throws IOException, InterruptedException
		{
			// A channel that is already connected returns at once, so repeated connect calls do
			// not raise refCount again.
			if (isConnected()) return;
			_connect(this);
			// Set only after _connect succeeds, so a failed connect leaves the channel unconnected
			// and uncounted.
			synchronized (this) { connected = true; }
		}
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		public void send(ModbusRequest req, TransactionComplete async) throws IOException
		{
			if (!isConnected()) throw new IOException("Not Connected!");
			QueueItem qi = new QueueItem(req, async);
			// enqueue returns false only while the shared queue has never been created.
			if (!enqueue(qi)) throw new IOException("Worker not Running!");
		}
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		public boolean isInput() { return false; }
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		public boolean isOutput() { return false; }
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		public boolean isConnected()
		{
			// Requires both this channel's own flag and a live shared connection.
			synchronized (this) { if (!connected) return false; }
			return _isConnected();
		}
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		public void close()
		{
			// The flag is cleared exactly once under the channel lock, so a second close cannot
			// lower refCount twice.
			synchronized (this) { if (!connected) return; connected = false; }
			// Stops the worker from firing this channel's polls after it is closed.
			_unregisterPollers(this);
			boolean stale;
			// generation is read under the service lock, where _connect and _close change it.
			synchronized (ExtServiceModbus.this) { stale = gen != generation; }
			// A channel connected before the worker was last torn down holds no current reference.
			if (!stale) _close(false, true);
		}
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		public InputStream getInputStream() throws IOException
		{
			// No streams are offered; traffic goes through send and registerPoller.
			return null;
		}
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		public OutputStream getOutputStream() throws IOException
		{
			return null;
		}
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		public void registerPoller(ModbusRequest pollReq, TransactionComplete async, long pollInterval)
		{
			// Raises short intervals to the 50 ms floor; for example, 10 becomes 50.
			if (pollInterval <= 50) pollInterval = 50;
			ModbusPoller poller = new ModbusPoller(this, pollReq, async, pollInterval);
			// If no channel has ever connected, the poller list is null and the poller is dropped
			// without notice.
			_registerPoller(poller);
		}
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		public void unregisterPollers()
		{
			_unregisterPollers(this);
		}
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public Channel getChannel(boolean connect) throws IOException, InterruptedException
	{
		// Each call makes a new channel. When connect is false, the caller must call connect
		// before send, or send throws.
		ModbusChannelImpl channel = new ModbusChannelImpl();
		if (connect) channel.connect();
		return channel;
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public void releaseChannel(Channel channel)
	{
		// Lowers the shared reference count only if the channel was connected.
		channel.close();
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private transient volatile TCPMasterConnection connection = null;
	/**
	 * Number of currently connected channels; when it drops to zero, _close stops the worker.
	 */
	private transient volatile int refCount = 0;
	/**
	 * Raised at each teardown, so channels connected before it know their reference was already
	 * discarded.
	 */
	private transient volatile int generation = 0;
	private transient volatile Thread worker = null;
	/**
	 * Created once and kept across worker restarts. Its monitor guards its contents and is what
	 * the worker waits on.
	 */
	private transient volatile LinkedList<QueueItem> queue = null;
	private transient volatile LinkedList<ModbusPoller> pollers = null;
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private synchronized void _connect(ModbusChannelImpl channel) throws IOException, InterruptedException
	{
		// Both lists are created before the running check and never reset, so enqueue and
		// _registerPoller keep working after the worker restarts.
		if (queue == null) queue = new LinkedList<QueueItem>();
		if (pollers == null) pollers = new LinkedList<ModbusPoller>();
		// getProject is dereferenced here without the null checks used by the logging branches.
		if (!getProject().isRunning()) throw new IOException("Controller is not running! Cannot create channel!");
		if (connection == null)
		{
			if (getRtLogDetails() >= 3 && getProject() != null)
			{
				getProject().rtLog(getRtLogLevel(), this, "Create ModBus Connection to remote ModBus GW!");
			}
			InetAddress addr = getAddress();
			if (addr == null)
			{
				if (getRtLogDetails() >= 0 && getProject() != null)
				{
					getProject().rtLog(getRtLogLevel(), this, "Remote IP Address is invalid!");
				}
				throw new UnknownHostException("Remote Host Address is invalid!");
			}
			if (getPort() <= 0)
			{
				if (getRtLogDetails() >= 0 && getProject() != null)
				{
					getProject().rtLog(getRtLogLevel(), this, "Remote IP Port is invalid!");
				}
				throw new UnknownHostException("Remote Host Port is invalid!");
			}
			connection = new TCPMasterConnection(addr);
			connection.setPort(getPort());
		}
		// Reconnects a connection that exists but has dropped, using a 15 second connect timeout.
		if (!connection.isConnected())
		{
			connection.setTimeout(15000);	// 15 seconds connect timeout!
			try
			{
				connection.connect();
			}
			catch(Exception ioe)
			{
				if (getRtLogDetails() >= 0 && getProject() != null)
				{
					getProject().rtLog(getRtLogLevel(), this, "ModBus Connection connect failed! Msg:" + ioe.getMessage());
				}
				// IOException and InterruptedException are rethrown unchanged; any other failure
				// is wrapped in an IOException that carries the cause.
				if (ioe instanceof IOException) throw (IOException)ioe;
				if (ioe instanceof InterruptedException) throw (InterruptedException)ioe;
				throw new IOException("Unable to connect to ModBus Gateway: " + ioe.getMessage(), ioe);
			}
		}
		// Starts a worker only when none is running. As a daemon it does not keep the JVM alive,
		// and yield gives it a chance to start.
		if (worker==null)
		{
			worker = new Thread(this, "ModBus.Wrkr");
			worker.setDaemon(true);
			worker.start();
			Thread.yield();
		}
		// Runs only after every step above succeeded, so a throwing connect neither counts the
		// channel nor stamps its generation.
		channel.gen = generation;
		refCount++;
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private void _close(boolean force, boolean join)
	{
		Thread wt;
		synchronized (this)
		{
			// refCount is lowered on forced closes as well, before being zeroed.
			refCount--;
			wt = worker;
			// With two channels, the first close leaves refCount at 1 and does nothing more; the
			// second brings it to 0 and tears down.
			if (force || refCount <= 0)
			{
				refCount = 0;
				worker = null;
				generation++;
				// Marks the call as a teardown so the interrupt below runs even when it came from
				// a normal close.
				force = true;
			}
		}
		// Interrupt and join happen outside the service lock, because the worker's exit block
		// synchronizes on this object; joining while holding the lock would deadlock.
		if (force && wt != null)
		{
			wt.interrupt();
			if (join)
			{
				try {
					wt.join();
				}
				catch(InterruptedException ie) {}
			}
		}
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private synchronized boolean _isConnected()
	{
		if (connection == null) return false;
		return connection.isConnected();
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	public void run()
	{
		log.info("ModBus.Wrk Started for " + getDisplayName());
		if (getRtLogDetails() >= 3 && getProject() != null)
		{
			getProject().rtLog(getRtLogLevel(), this, "ModBus.Wrk Started!");
		}
		// Ends when this thread is interrupted or _close has cleared worker.
		while (!Thread.interrupted() && worker!=null)
		{
			// After a failed reconnect the worker waits 10 seconds, then fails all queued requests
			// so callers are not left waiting. An interrupt during that wait ends the loop.
			if (!connection.isConnected())
			{
				log.info("ModBus.Wrk " + getDisplayName() + " was disconnected! Try to reconnect now!");
				try {
					connection.connect();
					log.info("ModBus.Wrk " + getDisplayName() + " reconnected!");
					continue;
				}
				catch(Exception ex)
				{
					log.error("ModBus.Wrk " + getDisplayName() + "Unable to reconnect! We must re-try after 10 seconds again!", ex);
					try {
						Thread.sleep(10000);
					}
					catch(InterruptedException ex1)
					{
						break;
					}
					Exception e = new IOException("Connection is closed!");
					_failAll(e);
					continue;
				}
			}
			QueueItem qi = null;
			ModbusPoller poller = null;
			synchronized (queue)
			{
				// Queued requests always run before pollers; pollers are looked at only while the
				// queue is empty.
				if (queue.isEmpty())
				{
					poller = _getNextFirePoller();
					// With no pollers, the worker waits at most one second before checking again.
					long sleepFor = 1000;
					if (poller != null)
					{
						long now = System.currentTimeMillis();
						// For example, with lastPoll 10000, interval 500 and now 10200, the wait
						// is 300 ms. A value of zero or less keeps the poller to fire now. The one
						// second cap means new pollers, which do not notify, are picked up within
						// a second.
						sleepFor = poller.lastPoll + poller.pollInterval - now;
						if (sleepFor > 0)
						{
							poller = null;
							if (sleepFor > 1000) sleepFor = 1000;
						}
					}
					if (poller == null)
					{
						try
						{
							// enqueue's notifyAll ends this wait early when a request arrives.
							queue.wait(sleepFor);
						}
						catch(InterruptedException ex)
						{
							break;
						}
						continue;
					}
				}
				else
				{													
					qi = queue.removeFirst();
				}
			}
			// Transactions run outside the queue lock, so send never blocks while a request is on
			// the wire.
			if (qi != null) _execute(qi);
			if (poller != null) _execute(poller);
		}
		if (getRtLogDetails() >= 3 && getProject() != null)
		{
			getProject().rtLog(getRtLogLevel(), this, "ModBus.Wrk Stop in progress...");
		}
		synchronized(this)
		{
			// The connection is closed and dropped only when no worker is set or this thread is
			// still the worker; a worker that has been replaced leaves the shared connection
			// alone.
			if (worker == null || worker == Thread.currentThread())
			{
				connection.close();
				worker = null;
				connection = null;
			}
		}
		// Anything still queued after shutdown gets an onTransactionException carrying an
		// IOException.
		Exception e = new IOException("Connection is closed!");
		_failAll(e);
		if (getRtLogDetails() >= 3 && getProject() != null)
		{
			getProject().rtLog(getRtLogLevel(), this, "ModBus.Wrk Stopped!");
		}
		log.info("ModBus.Wrk Stopped for " + getDisplayName());
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private void _failAll(Exception e)
	{
		// Items are copied out under the lock and the callbacks run outside it, so a callback can
		// call send without deadlock.
		LinkedList<QueueItem> tmp = new LinkedList<QueueItem>();
		synchronized (queue)
		{
			tmp.addAll(queue);
			queue.clear();
		}
		for(QueueItem qi : tmp) _fail(qi, e);
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private class QueueItem
	{
		ModbusRequest req;
		TransactionComplete async;
		QueueItem(ModbusRequest req, TransactionComplete async)
		{
			this.req = req;
			this.async = async;
		}
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private void _execute(QueueItem qi)
	{
		TCPMasterConnection c = connection;
		if (c != null && c.isConnected())
		{
			ModbusTCPTransaction trans = new ModbusTCPTransaction(c);
			// The library does not reconnect inside a transaction; reconnection is left to the
			// worker loop.
			trans.setReconnecting(false);
			trans.setRequest(qi.req);
			if (getRtLogDetails() >= 3 && getProject() != null)
			{
				getProject().rtLog(getRtLogLevel(), this, "Prepare To Send: " + ModbusDef.toString(trans.getRequest()));
			}
			try {
				long delta = System.currentTimeMillis();
				trans.execute();
				if (log.isDebugEnabled())
				{
					delta = System.currentTimeMillis() - delta;
					log.debug("ModBus.Wrk._execute( delta: " + delta + "ms. - " +
																			getName() + "\n\tSended  : " + ModbusDef.toString(trans.getRequest()) +
																			"\n\tReceived: " + ModbusDef.toString(trans.getResponse()));
				}
				if (getRtLogDetails() >= 2 && getProject() != null)
				{
					getProject().rtLog(getRtLogLevel(), this, "Sended: " + ModbusDef.toString(trans.getRequest()));
					getProject().rtLog(getRtLogLevel(), this, "Received: " + ModbusDef.toString(trans.getResponse()));
				}
				// A null response closes the connection so the loop reconnects; this request then
				// gets no callback at all.
				if (trans.getResponse() == null)
				{
					log.warn("ModBus.Wrk._execute(...-" + getName() + ") Received transaction with NULL response. This maybe is bug in modbus library! Let force reconnect!");
					log.info("ModBus.Wrk._execute(...-" + getName() + ") closing connection in order to force reconnect procedure!");
					try { connection.close(); } catch(Throwable dummy){}
					return;
				}
			}
			catch(net.wimpi.modbus.ModbusSlaveException mse) 
			{
				if (getRtLogDetails() >= 0 && getProject() != null)
				{
					getProject().rtLog(getRtLogLevel(), this, "Sended: " + ModbusDef.toString(trans.getRequest()));
					getProject().rtLog(getRtLogLevel(), this, "Received Error: " + ModbusDef.toString(trans.getResponse()));
				}
				if (log.isDebugEnabled())
				{
					log.debug("ModBus.Wrk._execute(...-" + getName() + "): " + mse.getMessage() + "\nSended: " + ModbusDef.toString(trans.getRequest()) +
																				"\nReceived Error: " + ModbusDef.toString(trans.getResponse()) + " - " + getName());
				}
				// A slave exception is handed to onTransactionError with the response cast to
				// ExceptionResponse, and the connection stays open.
				if (qi.async != null) qi.async.onTransactionError(trans.getRequest(), (ExceptionResponse)trans.getResponse());
				return;
			}
			catch(Throwable t)
			{
				if (getRtLogDetails() >= 0 && getProject() != null)
				{
					getProject().rtLog(getRtLogLevel(), this, "Send Fail: " + ModbusDef.toString(trans.getRequest()));
					getProject().rtLog(getRtLogLevel(), this, "Send Exception: " + t.getMessage());
				}
				log.warn("ModBus.Wrk._execute(...-" + getName() + ") failed! " + t.getMessage());
				Exception e;
				// A Throwable that is not an Exception is wrapped, because the callback accepts
				// only Exception.
				if (t instanceof Exception) e = (Exception)t;
				else {
					e = new Exception(t.getMessage(), t);
				}
				_fail(qi, e);
				log.info("ModBus.Wrk._execute(...-" + getName() + ") closing connection in order to force reconnect procedure!");
				// After any other failure the caller is notified first, then the connection is
				// closed so the worker's loop reconnects.
				try { connection.close(); } catch(Throwable dummy){}
				return;
			}
			if (qi.async != null)
			{
				// An exception response that came back without a throw is also sent to
				// onTransactionError.
				if (trans.getResponse() instanceof ExceptionResponse) qi.async.onTransactionError(trans.getRequest(), (ExceptionResponse)trans.getResponse());
				else qi.async.onTransactionDone(trans.getRequest(), trans.getResponse());
			}
		}
		else
		{
			if (getRtLogDetails() >= 0 && getProject() != null)
			{
				getProject().rtLog(getRtLogLevel(), this, "Send Failed: " + ModbusDef.toString(qi.req) + ": Not Connected!");
			}
			// A request reaching an absent or dropped connection fails at once through
			// onTransactionException.
			_fail(qi, new IOException("Not Connected!"));
		}
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private void _execute(ModbusPoller poller)
	{
		// Stamped before the attempt, so a poll that fails or finds no connection waits a full
		// interval before it fires again.
		poller.lastPoll = System.currentTimeMillis();
		TCPMasterConnection c = connection;
		if (c != null && c.isConnected())
		{
			ModbusTCPTransaction trans = new ModbusTCPTransaction(c);
			trans.setReconnecting(false);
			trans.setRequest(poller.pollRequest);
			try {
				long delta = System.currentTimeMillis();
				trans.execute();
				if (log.isDebugEnabled())
				{
					delta = System.currentTimeMillis() - delta;
					log.debug("ModBus.Wrk._execute( delta: " + delta + "ms.\n\tSended  : " + ModbusDef.toString(trans.getRequest()) +
																			"\n\tReceived: " + ModbusDef.toString(trans.getResponse()) + " - " + getName()
																			);
				}
				if (getRtLogDetails() >= 3 && getProject() != null)
				{
					getProject().rtLog(getRtLogLevel(), this, "Poll Sended: " + ModbusDef.toString(trans.getRequest()));
					getProject().rtLog(getRtLogLevel(), this, "Poll Received: " + ModbusDef.toString(trans.getResponse()));
				}
				if (trans.getResponse() == null)
				{
					log.warn("ModBus.Wrk._execute(poller-" + getName() + ") Received transaction with NULL response. This maybe is bug in modbus library! Let force reconnect!");
					log.info("ModBus.Wrk._execute(pooler-" + getName() + ") closing connection in order to force reconnect procedure!");
					try { connection.close(); } catch(Throwable dummy){}
					return;
				}
			}
			catch(net.wimpi.modbus.ModbusSlaveException mse) 
			{
				// Poll errors are logged only at detail 3, unlike request errors, which are logged
				// at detail 0.
				if (getRtLogDetails() >= 3 && getProject() != null)
				{
					getProject().rtLog(getRtLogLevel(), this, "Poll Sended: " + ModbusDef.toString(trans.getRequest()));
					getProject().rtLog(getRtLogLevel(), this, "Poll Received Error: " + ModbusDef.toString(trans.getResponse()));
				}
				if (log.isDebugEnabled())
				{
					log.debug("ModBus.Wrk._execute(pooler-" + getName() + "): " + mse.getMessage() + "\nPoll Sended: " + ModbusDef.toString(trans.getRequest()) +
																				"\nPoll Received Error: " + ModbusDef.toString(trans.getResponse()) + " - " + getName());
				}
				if (poller.async != null) poller.async.onTransactionError(trans.getRequest(), (ExceptionResponse)trans.getResponse());
				return;
			}
			catch(Throwable t)
			{
				if (getRtLogDetails() >= 2 && getProject() != null)
				{
					getProject().rtLog(getRtLogLevel(), this, "Poll Fail: " + ModbusDef.toString(trans.getRequest()));
					getProject().rtLog(getRtLogLevel(), this, "Poll Exception: " + t.getMessage());
				}
				log.warn("ModBus.Wrk._execute(pooler-" + getName() + ") failed! " + t.getMessage());
				if (poller.async != null)
				{
					Exception e;
					if (t instanceof Exception) e = (Exception)t;
					else {
						e = new Exception(t.getMessage(), t);
					}
					poller.async.onTransactionException(poller.pollRequest, e);
				}
				log.info("ModBus.Wrk._execute(pooler-" + getName() + ") closing connection in order to force reconnect procedure!");
				try { connection.close(); } catch(Throwable dummy){}
				return;
			}
			if (poller.async != null)
			{
				if (trans.getResponse() instanceof ExceptionResponse) poller.async.onTransactionError(trans.getRequest(), (ExceptionResponse)trans.getResponse());
				else poller.async.onTransactionDone(trans.getRequest(), trans.getResponse());
			}
		}
		else
		{
			// A poll skipped for lack of a connection gets no callback and is tried again one
			// interval later.
			if (getRtLogDetails() >= 2 && getProject() != null)
			{
				getProject().rtLog(getRtLogLevel(), this, "Poll Failed: " + ModbusDef.toString(poller.pollRequest) + ": Not Connected!");
			}
		}
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private void _fail(QueueItem qi, Exception e)
	{
		// A request without a callback is dropped without any report.
		if (qi.async == null) return;
		qi.async.onTransactionException(qi.req, e);
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private boolean enqueue(QueueItem qi)
	{
		LinkedList<QueueItem> q;
		// The queue reference is read under the service lock; the list itself is then locked on
		// its own monitor.
		synchronized (this) { q = queue; }
		if (q == null) return false;
		synchronized (q)
		{
			q.addLast(qi);
			// Wakes the worker if it is waiting in queue.wait.
			q.notifyAll();
		}
		return true;
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private void _registerPoller(ModbusPoller poller)
	{
		LinkedList<ModbusPoller> ps;
		synchronized (this) { ps = pollers; }
		// Called before any connect, this does nothing because the list does not exist yet.
		if (ps == null) return;
		synchronized (ps)
		{
			ps.add(poller);
		}
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private void _unregisterPollers(ModbusChannel channel)
	{
		LinkedList<ModbusPoller> ps = pollers;
		if (ps == null) return;
		synchronized (ps)
		{
			Iterator<ModbusPoller> iter = ps.iterator();
			while (iter.hasNext())
			{
				ModbusPoller poller = iter.next();
				// Matches by identity, removing every poller that the given channel registered.
				if (poller.channel==channel) iter.remove();
			}
		}
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private ModbusPoller _getNextFirePoller()
	{
		LinkedList<ModbusPoller> ps = pollers;
		if (ps == null) return null;
		ModbusPoller res = null;
		synchronized (ps)
		{
			for (ModbusPoller p : ps)
			{
				if (res == null) res = p;
				else
				{
					// Keeps the poller that is due soonest; for example, A due at 1500 and B at
					// 1200 gives B. On a tie, the earlier poller in the list wins.
					if (p.lastPoll + p.pollInterval < res.lastPoll + res.pollInterval) res = p;
				}
			}
		}
		return res;
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
}
