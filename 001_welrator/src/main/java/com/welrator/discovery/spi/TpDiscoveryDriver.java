/*
 * Single driver instance that finds devices by sending a text request over UDP to a broadcast
 * address and reading the replies. Its worker loop alternates a 5 second phase, which sends the
 * request about once a second, with a 25 second phase that only listens. Each reply is parsed into
 * key and value pairs, and its DEVICE_UID decides whether a new host is added or a known one is
 * refreshed and announced alive. Creating the instance registers it with the manager, so its
 * events reach the handlers attached there.
 */
package com.welrator.discovery.spi;

import com.welrator.discovery.DiscoveryEvent;
import com.welrator.discovery.DiscoveryEventHandler;
import com.welrator.discovery.DiscoveryManager;
import com.welrator.discovery.Driver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Properties;

//////////////////////////////////////////////////////////////////////////
// TpDiscoveryDriver
//////////////////////////////////////////////////////////////////////////

/**
 * The <code>TpDiscoveryDriver</code> singleton class is a discovery driver
 * for network broadcast discovery.
 */

public class TpDiscoveryDriver extends DriverHelper
{

    //////////////////////////////////////////////////////////////////////////
    // EventHandler
    //////////////////////////////////////////////////////////////////////////
    private static class Test implements DiscoveryEventHandler 
    {

        public Test()
        {
        }

        public void onDiscoveryEvent(DiscoveryEvent ev)
        {
          // For a new host the event shows only the id, so the host's own toString is printed
          // beside it.
          if (ev.getEvent() == DiscoveryEvent.HOST_ADD) System.out.println(ev+" "+ev.getHost());
           else System.out.println(ev);
        }

    }

    //////////////////////////////////////////////////////////////////////////
    // Main
    //////////////////////////////////////////////////////////////////////////
    public static void main(String[] args)
    {
        try
        {
          System.out.println("Local Host is: " + java.net.InetAddress.getLocalHost());
        }
        catch(java.net.UnknownHostException ex)
        {
          ex.printStackTrace();
        }

        java.util.Enumeration iter = null;
        try
        {
          iter = java.net.NetworkInterface.getNetworkInterfaces();
        }
        catch(java.net.SocketException ex)
        {
          ex.printStackTrace();
        }

        while((iter!=null) && iter.hasMoreElements())
        {
          java.net.NetworkInterface intf = (java.net.NetworkInterface)iter.nextElement();
          System.out.println("Intf: "+intf.getName() +" - "+intf.toString());
        }


        Test test = new Test();
        DiscoveryManager manager = DiscoveryManager.Factory.getInstance();
        manager.attachEventHandler(test);

        // The first call builds the driver, which registers it with the manager and sends
        // DRIVER_ADD to the test handler attached above.
        Driver driver = TpDiscoveryDriver.getInstance();

        driver.start();

        // wait until a key is pressed
        while(true)
        {
          int avail;
          try
          {
            // Polls the console every 500 ms, and any pending input ends the wait.
            avail = System.in.available();
          }
          catch(IOException ex)
          {
              ex.printStackTrace();
              return;
          }
          if (avail>0) break;
          try
          {
            Thread.sleep(500);
          }
          catch(InterruptedException ex) { break; }
        }

        driver.stop();


        System.out.println("EXIT");
    }

    //////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////
    private TpDiscoveryDriver()
    {
        // Passing true makes DriverHelper register this instance with the discovery manager during
        // construction.
        super(true, TpDiscoveryDriver.TYPE);
    }

    //////////////////////////////////////////////////////////////////////////
    // Run - Driver Worker
    //////////////////////////////////////////////////////////////////////////
    public void run()
    {
        DatagramSocket discoverySocket = null;
        DatagramPacket reqPacket = null;
        DatagramPacket resPacket = new DatagramPacket(new byte[1500], 1500);
        try
        {
          discoverySocket = new DatagramSocket();
          discoverySocket.setReuseAddress(true);
          // The 1000 ms receive timeout bounds each wait, so the loop rechecks the interrupt flag
          // and the send schedule about once a second.
          discoverySocket.setSoTimeout(1000);
          // -Dtp.discovery.address sends the requests to another address (127.0.0.1: this machine)
          InetAddress broadcastAddress = InetAddress.getByName(System.getProperty("tp.discovery.address", "255.255.255.255"));
          // The request bytes come from the platform's default charset.
          byte[] pkt = TP_REQUEST.getBytes();
          reqPacket = new DatagramPacket(pkt, pkt.length, broadcastAddress, TTDISCD_PORT);
        }
        catch(SocketException se)
        {
          se.printStackTrace(System.err); 
          if (discoverySocket!=null) discoverySocket.close();
          return;
        }
        catch(IOException ioe)
        {
          ioe.printStackTrace(System.err); 
          if (discoverySocket!=null) discoverySocket.close();
          return;
        }


        long activeTime  = -1L;
        long lastSendTime = -1L;

        while(!Thread.currentThread().isInterrupted())
        {
            long now = System.currentTimeMillis();

            try
            {
                // broadcast requests once per second during the active phase
                if ((activeTime<0) || (now-activeTime) < ACTIVE_TIME)
                {
                    // activeTime marks the start of the current cycle; a value of -1 means a new
                    // cycle begins on this pass.
                    if (activeTime<0) activeTime = now;
                    // Both times start at -1, so the first pass of each cycle sends at once, and
                    // later sends wait until at least 1000 ms have passed since the last one.
                    if ((now-lastSendTime)>=1000)
                    {
                      discoverySocket.send(reqPacket);
                      lastSendTime = now;
                    }
                }
                discoverySocket.receive(resPacket);
                
                // Malformed replies are dropped inside processResponce, and a timeout skips this
                // call without counting as an error.
                processResponce(resPacket);
            }
            catch(java.net.SocketTimeoutException ste) {}
            catch(java.io.IOException ex)
            {
                ex.printStackTrace();
            }

            // With activeTime at 0, requests go out until 5000 ms and replies are only read until
            // 30000 ms; the first pass after that resets activeTime, so the next pass starts a new
            // sending phase.
            if ((now-activeTime) > (ACTIVE_TIME+PASIVE_TIME))
            {
              activeTime = -1;
            }
        }

        discoverySocket.close();
    }

    //////////////////////////////////////////////////////////////////////////
    // Fields/Constants
    //////////////////////////////////////////////////////////////////////////
    public static final String TYPE = "MaestroCtrl";

    private static final int    TTDISCD_PORT  = 7997;
    private static final String TP_REQUEST  = "[TTDISC_REQUEST]";
    /**
     * This text begins with '#', the tokenizer's comment character, so parsePacket skips a line
     * that carries it.
     */
    private static final String TP_RESPONSE = "# [TTDISC_RESPONSE]";

    private static final long ACTIVE_TIME = 5000L;
    private static final long PASIVE_TIME = 25000L;

    //////////////////////////////////////////////////////////////////////////
    // Static Members
    //////////////////////////////////////////////////////////////////////////

  /** Singleton */
  private static TpDiscoveryDriver instance = null;

  /**
   * Returns the driver instance.
   */
  public static synchronized TpDiscoveryDriver getInstance()
  {
    // Lazy single instance; since construction also registers the driver, the first call has that
    // side effect.
    if (instance==null) instance = new TpDiscoveryDriver();

    return instance;
  }

  private static class TpHost extends HostHelper
  {
    TpHost(String type, String id, String name)
    {
      super(type,id,name);
    }

    protected void
    sendEvent(DiscoveryEvent ev) { //proxy
      // Sends through the host's own dispatcher, the same path that service events take, so the
      // driver attached in addHost relays the event with itself as the driver.
      dispatcher.sendEvent(ev);
    }

  }

  private void processResponce(DatagramPacket packet)
  {
    Properties prop = parsePacket(packet);

    if ( prop == null ) return;

    // parsePacket returns an empty set rather than null on bad input, so replies without a usable
    // DEVICE_UID are stopped here.
    String device_uid = prop.getProperty("DEVICE_UID");
    if ( device_uid==null ) return;
    device_uid = device_uid.trim();
    if ( device_uid.length()==0 ) return;

    java.net.SocketAddress src_addr = packet.getSocketAddress();
    if ( src_addr==null || ! (src_addr instanceof java.net.InetSocketAddress) ) return;

    String product_name    = prop.getProperty("PRODUCT_NAME",  "unknown");
    String product_serial  = prop.getProperty("PRODUCT_SERIAL",  "unknown");
    String license_consumer= prop.getProperty("LICENSE_CONSUMER",  "unknown");

    // For PRODUCT_NAME X and no PRODUCT_SERIAL, the name becomes "X #unknown".
    String name = product_name + " #" + product_serial;

    String firmware_bus = prop.getProperty("FIRMWARE_BUS", "?.?.?");
    String firmware_eib = prop.getProperty("FIRMWARE_EIB", "?.?.?");
    String firmware_tp  = prop.getProperty("FIRMWARE_TP",  "?.?.?");


    // If only FIRMWARE_TP 1.2 is sent, this reads "Firmware: TP1.2 EIB?.?.? BUS?.?.? Licensed to
    // unknown".
    String descr = "Firmware: TP"+firmware_tp+" EIB"+firmware_eib+" BUS"+firmware_bus+ " Licensed to "+license_consumer;

    // The only hosts this driver adds are TpHost objects built below, so the cast matches the
    // entries in its map.
    TpHost host = (TpHost)getHost(device_uid);

    if (host==null)
    {
      // The name is fixed here; later replies update only the description and the address.
      host = new TpHost(this.TYPE, device_uid, name);
      host.setDescription(descr);
      host.setInetAddress(((InetSocketAddress)src_addr).getAddress());
      addHost(host);
    }
    else
    {
      host.setDescription(descr);
      host.setInetAddress(((InetSocketAddress)src_addr).getAddress());
      // A known device is not added again, so HOST_ADD is not repeated; HOST_ALIVE carries the
      // refreshed host instead.
      host.sendEvent(new DiscoveryEvent(DiscoveryEvent.HOST_ALIVE, this, host, null));
    }

  }

  private Properties parsePacket(DatagramPacket packet)
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength());
    // No charset is given, so the bytes are decoded with the platform default.
    InputStreamReader isr = new InputStreamReader(bais);

    Properties data = new Properties();

    StreamTokenizer tokenizer = new StreamTokenizer(isr);
    // After resetSyntax every character is ordinary, so '=' comes back as its own token and no
    // numbers are parsed. The calls below make bytes 0 to 32 blanks, make '#' start a comment to
    // the end of the line, make '"' delimit a string, and let letters, digits and _ + - . : form
    // words.
    tokenizer.resetSyntax();
    // whitespace chars -> skip
    tokenizer.whitespaceChars(0, ' ');
    // comment char -> skip
    tokenizer.commentChar('#');
    // eol is significtn
    tokenizer.eolIsSignificant(true);
    tokenizer.quoteChar('"');
    // word chars, merges numbers with strings -> ignore number format!!!!!
    tokenizer.wordChars('a', 'z');
    tokenizer.wordChars('A', 'Z');
    tokenizer.wordChars('_', '_');
    tokenizer.wordChars('0', '9');
    tokenizer.wordChars('+', '+');
    tokenizer.wordChars('-', '-');
    tokenizer.wordChars('.', '.');
    tokenizer.wordChars(':', ':');

    try
    {
      String            key=null, value=null;
      int token;
      // A line is accepted only as a word, then '=', then a word or quoted string; anything else
      // sets -1 or leaves the state short of 3, and the line is dropped at its end.
      int state = 0; //0-wait key, 1-key, 2-wait value 3-complete, -1-error

      while(-1!=(token=tokenizer.nextToken()))
      {
        switch(token)
        {

          case StreamTokenizer.TT_EOL:
            // Example: the line product_name = "Box 1" stores PRODUCT_NAME with the value Box 1,
            // since keys are upper-cased and values are only trimmed.
            if (state==3) data.put(key, value);
            state = 0; key=null; value=null;
          break;

          case '=':
            if (state==1) state=2; else
            {
              System.out.println("Syntax Error at line "+tokenizer.lineno()+". Unexpected '='!");
              // State -1 matches no branch, so the rest of the line is ignored until the end of
              // the line resets it.
              state=-1;
            }
          break;

          case '"':
            if ((state==2) && (tokenizer.sval!=null))
            {
              value = tokenizer.sval.trim();
              state=3;
            } else
            {
              System.out.println("Syntax Error at line "+tokenizer.lineno()+". Unexpected '\"'!");
              state=-1;
            }
          break;

          case StreamTokenizer.TT_WORD:
          case StreamTokenizer.TT_NUMBER:
            if ((state==0) && (tokenizer.sval!=null))
            {
              key = tokenizer.sval.trim().toUpperCase();
              state = 1;
            } else

            if ((state==2) && (tokenizer.sval!=null))
            {
              value = tokenizer.sval.trim();
              state=3;
            } else

            if (state==3)
            {
              // Extra words after a complete value are reported but do not clear the state, so the
              // first value is still stored.
              System.out.println("Syntax Error at line "+tokenizer.lineno()+". Expected EOL!");
            }
          break;
        }
      }
      // Stores the last pair when the data ends without a line break.
      if (state==3) data.put(key, value);

    }
    catch(java.io.IOException ex)
    {
        ex.printStackTrace();
    }

    try
    {
      isr.close();
      bais.close();
    }
    catch(java.io.IOException ex)
    {
        ex.printStackTrace();
    }

    // The result may be empty but is never null.
    return data;
  }

}
