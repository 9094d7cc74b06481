/*
 * Emulates a multi-zone audio controller over TCP so that client code can be exercised without the
 * hardware. main starts a server on port 4999 whose worker thread accepts connections and gives
 * each one its own emulator running on a daemon thread. Each emulator reads bytes one at a time
 * and frames packets that start with 0x55, take their length from byte 1 and end with an additive
 * checksum. Valid packets go to onCommand, which changes the in-memory zone and tuner state and
 * writes ACK/NAK replies plus zone status packets. When a read waits a full second with no byte,
 * onIdle sends zone and tuner status in turn.
 */
package com.welrator.embed.tests;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

public class SpeakercraftEmulator implements Runnable {

  private SocketEmulatorServer server;

  private Socket socket;
  
  private PrintStream out = null;
  
  /**
   * The field initializers further down (model, zones, tunners, display and the idle counters) run
   * before this body, so the arrays they set to null are replaced here. model indexes MODEL_ZONES
   * and MODEL_TUNNERS, so a value outside 0..2 throws ArrayIndexOutOfBoundsException.
   */
  public SpeakercraftEmulator(SocketEmulatorServer server, Socket socket, int model) {
    this.server = server;
    this.socket = socket;
    this.model = model;
    zones = new Zone[MODEL_ZONES[model]];
    for (int i = 0; i < zones.length; i++) zones[i] = new Zone();
    tunners = new Tunner[MODEL_TUNNERS[model]];
    for (int i = 0; i < tunners.length; i++) tunners[i] = new Tunner();

    try {
      // This timeout is what drives onIdle: each read that waits one second without a byte raises
      // SocketTimeoutException in runEmulator.
      socket.setSoTimeout(1000); // 1000ms read timeout...
    } catch (SocketException se) {
      se.printStackTrace();
    }
  }

  public InputStream in() {
    try {
      return socket.getInputStream();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Synchronized so that concurrent callers share one PrintStream. Autoflush is on, so each
   * write(byte[],int,int) from sendPacket is flushed at once. If the stream cannot be opened, null
   * is returned and out stays null, so a later call tries again.
   */
  public synchronized PrintStream out() {
    if (out == null) {
      try {
        out = new PrintStream(socket.getOutputStream(), true);
      } catch (IOException ex) {
        ex.printStackTrace();
        return null;
      }
    }
    return out;
  }

  public boolean isConnected() {
    return socket.isConnected();
  }

  /**
   * Called from run's finally block and from the server's shutdown, so it can run twice for one
   * emulator. The second detachEmulator then finds nothing to remove.
   */
  public void close() {
    try {
      socket.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    server.detachEmulator(this);
  }

  /**
   * Returns -1 when the socket is not connected or a read fails with another IOException. Returns
   * 0 on client disconnect, end of stream or a normal loop exit.
   */
  private int runEmulator() {
    if (!isConnected()) return -1;
    DataInput in = new DataInputStream(in());

    // A frame is at most 256 bytes, because the length byte is at most 255 and the checksum
    // follows it, so this buffer is never filled.
    byte[] input = new byte[1024];
    int inputLen = 0;

    while (isConnected()) {
      try {
        // A timeout leaves inputLen unchanged, so a packet that is only partly received keeps its
        // bytes and resumes on the next read.
        input[inputLen] = in.readByte();
        inputLen++;
      } catch (SocketTimeoutException ste) {
        // Execute our 'onIdle' method...
        onIdle();
        continue;
      } catch (SocketException se) {
        // Client disconnect...
        return 0;
      } catch (EOFException eofe) {
        return 0;
      } catch (IOException ex) {
        ex.printStackTrace();
        return -1;
      }

      // Bytes are discarded until one equal to 0x55 lands at index 0, which resynchronizes on the
      // header after noise or a rejected frame.
      if (input[0] != (byte) 0x55) {
        inputLen = 0;
        continue;
      }

      // Packet start...
      if (inputLen < 4) continue;

      // Process packet...
      int packetLen = input[1] & 0xFF;
      // Byte 1 counts the bytes before the checksum, header included, so a complete frame holds
      // packetLen + 1 bytes. For example, LEN 8 needs input[0..8], with the checksum at index 8.
      if (inputLen <= packetLen) {
        continue;
      }

      // A mismatch drops the whole frame and starts over. The scan does not retry from a later
      // 0x55 inside the rejected bytes.
      if (input[packetLen] != calcCrc(input, 0, packetLen)) {
        // CRC Invalid...
        inputLen = 0;
        continue;
      }

      // Packet Ready...
      System.out.println("Received Packet:\n" + dump(input, 0, packetLen+1));
      // onCommand gets the whole buffer. Command handlers index fixed offsets, so bytes past the
      // frame may hold data from an earlier, longer packet.
      onCommand(input);
      inputLen = 0;
    }

    return 0;
  }

  @Override
  public void run() {
    try {
      runEmulator();
    } finally {
      close();
    }
  }

  /**
   * Blocks until any byte (usually Enter) arrives on standard input, then shuts the server down,
   * which also closes every open emulator.
   */
  public static void main(String[] args) {
    SocketEmulatorServer ses = null;
    try {
      ses = new SocketEmulatorServer(new ServerSocket(4999));
    } catch (IOException ex) {
      ex.printStackTrace();
      return;
    }

    System.out.println("Press enter to Quit!");
    try {
      System.in.read();
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    ses.shutdown();
  }

  private static class SocketEmulatorServer {

    private ServerSocket serverSocket;

    /**
     * Polls accept with a one-second timeout so the shutdownInProgress flag is checked at least
     * once a second. Every accepted socket gets an emulator of the 8-zone model on its own daemon
     * thread.
     */
    private class Worker extends Thread {

      SocketEmulatorServer server;
      int fatalErrors = 0;

      Worker(SocketEmulatorServer owner) {
        super("SocketEmulatorServer-Worker");
        setDaemon(true);
        server = owner;
      }

      @Override
      public void run() {
        while (!shutdownInProgress) {
          try {
            serverSocket.setSoTimeout(1000); // 1000ms timeout...
            Socket clientSocket = serverSocket.accept();
            clientSocket.setTcpNoDelay(true);
            clientSocket.setKeepAlive(true); // Keep connection alive...
            SpeakercraftEmulator emu = new SpeakercraftEmulator(server, clientSocket, SpeakercraftEmulator.MODEL_MZC88);
            Thread t = new Thread(emu, "SpeakercraftEmulator");
            t.setDaemon(true);
            t.start();
            emulators.addLast(emu);
          } catch (SocketTimeoutException ste) {
            // ignore
          } catch (IOException ex) {
            // IOException, including the SocketException that accept throws once shutdown closes
            // the socket, and NullPointerException are counted. The sixth one ends the loop.
            if (++fatalErrors > 5) break;
          } catch (NullPointerException npe) {
            if (++fatalErrors > 5) break;
          }

          if (this.isInterrupted()) break;
        }
        // Set here as well so that a worker that quits after repeated errors also stops later
        // shutdown calls from running again.
        shutdownInProgress = true;
        try {
          serverSocket.close();
        } catch (IOException ex) {
        }
      }
    }
    
    private Worker worker;
    
    private boolean shutdownInProgress = false;
    
    private LinkedList<SpeakercraftEmulator> emulators = new LinkedList<SpeakercraftEmulator>();
    
    /**
     * Rejects a null or already closed socket before starting the accept worker, so the worker
     * always begins with an open listener.
     */
    public SocketEmulatorServer(ServerSocket serverSocket) {
      if (serverSocket == null) {
        throw new NullPointerException("serverSocket is null!");
      }

      if (serverSocket.isClosed()) {
        throw new NullPointerException("serverSocket is closed!");
      }
    
      this.serverSocket = serverSocket;
      worker = new Worker(this);
      worker.start();
    }

    /**
     * The synchronized check-and-set lets only the first caller proceed. Interrupting the worker
     * and closing the listening socket stop further accepts; join then waits for the worker before
     * remaining emulators are closed, so none is added after the drain starts.
     */
    public void shutdown() {
      synchronized (this) {
        if (shutdownInProgress) return;
        shutdownInProgress = true;
      }
      
      // Close the server socket... to stop new accepts...
      worker.interrupt();
      try {
        serverSocket.close();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
      
      // Wait for the worker thread to end...
      try {
        worker.join();
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      
      // Shutdown any active Emulators...
      while (!emulators.isEmpty()) {
        SpeakercraftEmulator emu;
        synchronized (this) {
          // Each emulator is removed under the lock before close, which in turn calls
          // detachEmulator on an entry that is already gone.
          emu = emulators.removeFirst();
        }
        if (emu != null) emu.close();
      }
    }

    protected synchronized void detachEmulator(SpeakercraftEmulator emu) {
      emulators.remove(emu);
    }
  }

  /**
   * These three tables are indexed by the model constants below. For example, MODEL_MZC66 (1)
   * gives 6 zones, 6 sources and no tuners.
   */
  private static final int[] MODEL_ZONES = {8, 6, 4};
  private static final int[] MODEL_SOURCES = {8, 6, 6};
  private static final int[] MODEL_TUNNERS = {2, 0, 0};

  public static final int MODEL_MZC88 = 0;
  public static final int MODEL_MZC66 = 1;
  public static final int MODEL_MZC64 = 2;

  int model = MODEL_MZC88;

  static class Zone {

    boolean on = true;
    boolean mute = false;
    boolean partyMode = false;
    boolean partyMaster = false;

    int videoSrcId = 0;
    int audioSrcId = 0;

    int bass = 0;
    int treble = 0;
    /**
     * Volume is kept within 0..80 by command 0x57. Bass and treble are kept within -6..6 by
     * command 0xA4.
     */
    int volume = 20;
  }

  Zone[] zones = null;

  static class Tunner {

    boolean fm = true;
    boolean stereo = true;
    boolean euro = true;

    /**
     * Frequencies are kept as whole numbers that generateReplyTunnerStatus splits by 100 into two
     * bytes.
     */
    int freqAm = 522; // AM 522 = 522 KHz
    int freqFm = 8750; // FM 8750 = 87.50 MHz

    String station = "Unknown Station";
  }

  Tunner[] tunners = null;

  String display = "Speakercraft Emu";

  /**
   * Sums the bytes modulo 256 and returns the bitwise complement. For example, bytes 0x55 and 0x05
   * sum to 0x5A, which gives 0xA5. For len 0 the result is 0xFF.
   */
  public static byte calcCrc(byte[] buffer, int pos, int len) {
    int crc = 0;
    for (int i = 0; i < len; i++) {
      crc = (crc + (buffer[pos++] & 0xFF)) & 0xFF;
    }
    return (byte) ~crc;
  }

  /**
   * Builds an ACK/NAK frame: header, LEN, source 0x95, command, ack flag, optional data, then the
   * checksum. Unlike incoming packets, the command is at byte 3. With no data, len is 5, so the
   * frame is 6 bytes with the checksum at index 5.
   */
  public byte[] generateReply(int command, boolean ack, byte[] data) {
    int len = 5 + (data != null ? data.length : 0);

    byte[] res = new byte[1 + len];
    res[0] = 0x55; // Header
    res[1] = (byte) len; // LEN
    res[2] = (byte) 0x95; // SRC
    res[3] = (byte) command;

    res[4] = (byte) (ack ? 1 : 0);
    if (data != null) {
      for (int i = 0; i < data.length; i++) {
        res[5 + i] = data[i];
      }
    }

    res[len] = calcCrc(res, 0, len);
    return res;
  }

  public byte[] generateReplyVersion(int firmware, String version) {
    // The payload is a model id, two firmware bytes, the version text and a zero terminator.
    // "Version 2.1.9" has 13 chars, giving a 17-byte payload and a 23-byte reply frame.
    int len = 3 + (version != null ? version.length() : 0) + 1;
    byte[] data = new byte[len]; // NULL Terminated String for Version
    switch (model) {
      case MODEL_MZC88:
        data[0] = 0x06;
        break;
      case MODEL_MZC66:
        data[0] = 0x05;
        break;
      case MODEL_MZC64:
        data[0] = 0x0C;
        break;
      default:
        data[0] = 0x06;
        break;
    }
    // HI Bit FirmWare Version
    data[1] = (byte) ((firmware >> 8) & 0xFF);
    data[2] = (byte) ((firmware) & 0xFF);

    if (version != null) {
      // Copies len - 4 bytes, that is, the string length. It assumes getBytes yields one byte per
      // char.
      System.arraycopy(version.getBytes(), 0, data, 3, len - 4);
    }

    data[len - 1] = 0; // NULL Terminate...
    return generateReply(0x41, true, data);
  }

  /**
   * Always a 12-byte frame with LEN 11 and type 0x20. zoneId must be a valid index into zones,
   * which every caller checks beforehand.
   */
  public byte[] generateReplyZoneStatus(int zoneId) {
    Zone zone = zones[zoneId];

    byte[] res = new byte[12];
    res[0] = 0x55; // Header
    res[1] = 11; // LEN
    res[2] = 0x20; // CMD
    res[3] = (byte) (zoneId & 0xFF); // ZoneID

    res[4] = 0; // Reserved
    // Flag bits are: mute 0x01, on 0x02, party mode 0x04, party master 0x08. A default zone (on,
    // unmuted) reports 0x02.
    int flags = 0;
    if (zone.mute) flags |= 0x01;
    if (zone.on) flags |= 0x02;
    if (zone.partyMode) flags |= 0x04;
    if (zone.partyMaster) flags |= 0x08;
    res[5] = (byte) (flags & 0xFF);

    res[6] = (byte) (zone.audioSrcId & 0xFF);
    res[7] = (byte) (zone.volume & 0xFF);
    // Bass and treble go out as signed two's-complement bytes, so -6 is sent as 0xFA.
    res[8] = (byte) zone.bass;
    res[9] = (byte) zone.treble;

    res[10] = (byte) (zone.volume & 0xFF);

    res[11] = calcCrc(res, 0, 11);
    return res;
  }

  public byte[] generateReplyTunnerStatus(int tunnerId) {
    Tunner tunner = tunners[tunnerId];

    // Minimum Size...
    int slen = (tunner.station != null ? tunner.station.length() : 0);
    // Seven fixed bytes, the station text and a zero terminator. The default 15-char station name
    // gives len 23 and a 24-byte frame.
    int len = 7 + slen + 1;
    byte[] res = new byte[len + 1];
    res[0] = 0x55; // Header
    res[1] = (byte) len; // LEN
    res[2] = 0x29; // CMD Type (Tuner Status)
    res[3] = (byte) (tunnerId & 0xFF); // TunnerID

    res[4] = (byte) (tunner.euro ? 0 : 4);
    if (tunner.fm) {
      // Splits the frequency into two bytes. FM 8750 becomes 87 and 50; AM 522 becomes 5 and 22.
      res[5] = (byte) ((tunner.freqFm / 100) & 0xFF);
      res[6] = (byte) ((tunner.freqFm % 100) & 0xFF);
    } else {
      res[5] = (byte) ((tunner.freqAm / 100) & 0xFF);
      res[6] = (byte) ((tunner.freqAm % 100) & 0xFF);
    }

    if (tunner.station != null) System.arraycopy(tunner.station.getBytes(), 0, res, 7, slen);
    res[len - 1] = 0;

    res[len] = calcCrc(res, 0, len);
    return res;
  }

  public void sendPacket(byte[] packet, int off, int len) {
    out().write(packet, off, len);
  }

  public void sendPacket(byte[] packet) {
    sendPacket(packet, 0, packet.length);
  }

  private int set(int value, int mask) {
    return value | mask;
  }

  private int clr(int value, int mask) {
    return value & (~mask);
  }

  private int get(int value, int mask) {
    return value & mask;
  }
  
  private long lastStatusReportZoneTime = 0;
  private int lastStatusReportZoneId = -1;
  
  private long lastStatusReportTunnerTime = 0;
  private int lastStatusReportTunnerId = -1;
  
  /**
   * Zone and tuner reports each advance a wrapping index and fire when more than 2000 ms have
   * passed since the last one. Because this runs only after a one-second read timeout, reports
   * stop while the client keeps sending data.
   */
  public void onIdle() {
    long now = System.currentTimeMillis();
    
    // Send a ZoneStatus each 2s...
    if (now - lastStatusReportZoneTime > 2000) {
      lastStatusReportZoneId++;
      if (lastStatusReportZoneId >= zones.length) lastStatusReportZoneId = 0;
      lastStatusReportZoneTime = now;
      sendPacket(generateReplyZoneStatus(lastStatusReportZoneId));
    }
    
    // Send a TunnerStatus each 2s...
    if (tunners.length > 0 && now - lastStatusReportTunnerTime > 2000) {
      lastStatusReportTunnerId++;
      if (lastStatusReportTunnerId >= tunners.length) lastStatusReportTunnerId = 0;
      lastStatusReportTunnerTime = now;
      sendPacket(generateReplyTunnerStatus(lastStatusReportTunnerId));
    }
  }
  
  public void onCommand(byte[] packet) {
    // In incoming packets the command sits at byte 2, whereas generateReply places it at byte 3.
    int cmd = packet[2] & 0xFF;
    int zoneId = 0;
    
    switch (cmd) {
      case 0x41: // Request for Version Number
        sendPacket(generateReplyVersion(0x220, "Version 2.1.9"));
        break;
      
      case 0x49: // VIDEO source assignment
        // For 0x49 and 0x56, byte 7 holds the zone and byte 6 the source. Both are range-checked
        // before the ACK, and a status packet follows only when the value changes.
        zoneId = packet[7] & 0xFF;
        if (zoneId >= zones.length) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        int sourceId = packet[6] & 0xFF;
        if (sourceId >= MODEL_SOURCES[model]) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        sendPacket(generateReply(cmd, true, null));

        // Only report status if changed...
        Zone zone = zones[zoneId];
        if (zone.videoSrcId != sourceId) {
          zone.videoSrcId = sourceId;
          sendPacket(generateReplyZoneStatus(zoneId));
        }
        break;

      case 0x4C: // Zone Renaming
        sendPacket(generateReply(cmd, true, null));
        break;
        
        
      case 0x52: // Onscreen Display
        sendPacket(generateReply(cmd, true, null));
        break;

      case 0x56: // Set AUDIO Source
        zoneId = packet[7] & 0xFF;
        if (zoneId >= zones.length) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        sourceId = packet[6] & 0xFF;
        if (sourceId >= MODEL_SOURCES[model]) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        sendPacket(generateReply(cmd, true, null));

        // Only report status if changed...
        zone = zones[zoneId];
        if (zone.audioSrcId != sourceId) {
          zone.audioSrcId = sourceId;
          sendPacket(generateReplyZoneStatus(zoneId));
        }
        break;

      case 0x57: // Set Mute, Volume
        zoneId = packet[7] & 0xFF;
        if (zoneId >= zones.length) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        // Actions 0-5 are: volume down, volume up, mute toggle, mute off, mute on, and volume set.
        // Anything above 5 is NAKed before the zone is touched.
        int action = packet[5] & 0xFF;
        int data = packet[6] & 0xFF;

        if (action > 5) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        sendPacket(generateReply(cmd, true, null));

        zone = zones[zoneId];

        boolean sendStatus = false;

        switch (action) {
          case 0: // Volume Down
            // Steps are clamped to the 0..80 range. For example, volume 20 with a down step of 30
            // ends at 0, and volume 70 with an up step of 30 ends at 80.
            if (zone.volume > 0 && data > 0) {
              zone.volume -= data;
              if (zone.volume < 0) zone.volume = 0;
              sendStatus = true;
            }
            break;
          case 1: // Volume UP
            if (zone.volume < 80 && data > 0) {
              zone.volume += data;
              if (zone.volume > 80) zone.volume = 80;
              sendStatus = true;
            }
            break;

          case 2: // Mute Toggle
            zone.mute = !zone.mute;
            sendStatus = true;
            break;
          case 3: // Mute Off
            if (zone.mute) {
              zone.mute = false;
              sendStatus = true;
            }
            break;
          case 4: // Mute On
            if (!zone.mute) {
              zone.mute = true;
              sendStatus = true;
            }
            break;
          case 5: // Volume Set
            // data is masked to 0..255 and so is never negative here. Only the upper clamp can
            // change it, for example turning 100 into 80.
            if (data < 0) data = 0;
            if (data > 80) data = 80;
            if (zone.volume != data) {
              zone.volume = data;
              sendStatus = true;
            }
            break;
        }

        if (sendStatus) sendPacket(generateReplyZoneStatus(zoneId));
        break;

      // These commands get no reply at all, unlike the default case, which sends a NAK.
      case 0x58:
      case 0x62: // Set Treble (NOT IMPLEMENTED);
      case 0x63: // Set Bass (NOT IMPLEMENTED);
        // Ignored, no reply
        break;

      case 0xA0: // Power but on
        zoneId = packet[3] & 0xFF;
        if (zoneId >= zones.length) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        System.out.println("Turn Zone ON (zoneId=" + zoneId + ")");

        sendPacket(generateReply(cmd, true, null));
        zone = zones[zoneId];
        if (!zone.on) {
          zone.on = true;
          sendPacket(generateReplyZoneStatus(zoneId));
        }
        break;

      case 0xA1: // Power but off
        zoneId = packet[3] & 0xFF;
        if (zoneId >= zones.length) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        System.out.println("Turn Zone OFF (zoneId=" + zoneId + ")");

        sendPacket(generateReply(cmd, true, null));
        zone = zones[zoneId];
        if (zone.on) {
          zone.on = false;
          sendPacket(generateReplyZoneStatus(zoneId));
        }
        break;

      case 0xA2: // PartyMode
        // Byte 3 is the on/off flag and byte 4 the zone. Turning party mode on makes this zone the
        // only master.
        zoneId = packet[4] & 0xFF;
        if (zoneId >= zones.length) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        System.out.println("PartyMODE (zoneId=" + zoneId + ")");

        sendPacket(generateReply(cmd, true, null));

        zone = zones[zoneId];
        boolean turnOn = (packet[3] != 0);

        if (turnOn != zone.partyMode) {
          zone.partyMode = turnOn;

          if (turnOn) {
            zone.partyMaster = true;
            // Remove any other partyMasters...
            for (int i = 0; i < zones.length; i++) {
              if (i == zoneId) continue;
              if (zones[i].partyMaster) {
                zones[i].partyMaster = false;
                sendPacket(generateReplyZoneStatus(i));
              }
            }
          } else {
            zone.partyMaster = false;
          }

          sendPacket(generateReplyZoneStatus(zoneId));
        }
        break;

      case 0xA3: // Set Source (Audio, Video)
        // This command sets the audio and video source to the same id and also powers the zone on.
        // All changes are reported together in one status packet.
        zoneId = packet[3] & 0xFF;
        if (zoneId >= zones.length) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        sourceId = packet[4] & 0xFF;
        if (sourceId >= MODEL_SOURCES[model]) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        System.out.println("Set Source (zoneId=" + zoneId + " sourceId=" + sourceId + ")");

        sendPacket(generateReply(cmd, true, null));

        sendStatus = false;
        zone = zones[zoneId];
        if (!zone.on) {
          zone.on = true;
          sendStatus = true;
        }

        if (zone.audioSrcId != sourceId) {
          zone.audioSrcId = sourceId;
          sendStatus = true;
        }

        if (zone.videoSrcId != sourceId) {
          zone.videoSrcId = sourceId;
          sendStatus = true;
        }

        // Only report status if changed...
        if (sendStatus) {
          sendPacket(generateReplyZoneStatus(zoneId));
        }
        break;

      case 0xA4: // Set Tone (Bass, Treble);
        zoneId = packet[3] & 0xFF;
        if (zoneId >= zones.length) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        int type = packet[4] & 0xFF;
        // The level is read as a signed byte, so 0xFA arrives as -6. Type 0 selects bass and type
        // 1 treble.
        int level =packet[5];
        if (type > 1 || level < -6 || level > 6) {
          sendPacket(generateReply(cmd, false, null));
          break;
        }

        sendPacket(generateReply(cmd, true, null));

        zone = zones[zoneId];
        if (type == 0) {
          if (zone.bass != level) {
            zone.bass = level;
            sendPacket(generateReplyZoneStatus(zoneId));
          }
        } else if (type == 1) {
          if (zone.treble != level) {
            zone.treble = level;
            sendPacket(generateReplyZoneStatus(zoneId));
          }
        }
        break;

      default:
        System.out.println("Unimplemented Cmd=" + Integer.toHexString(cmd));
        sendPacket(generateReply(cmd, false, null));
        break;
    }
  }

  /**
   * Formats 16 bytes per row: a four-digit hex offset, the hex bytes, and an ASCII column that
   * shows 0x20..0x7F and a dot for anything else. Missing bytes on the last row are padded with
   * three spaces to keep the ASCII column aligned.
   */
  public static String dump(byte[] buffer, int pos, int len) {
    StringBuilder sb = new StringBuilder();
    int cur = 0;
    while (cur < len) {
      sb.append(String.format("%04x:", cur));
      for (int i = 0; i < 16; i++) {
        if (cur+i < len) {
          sb.append(String.format(" %02x", buffer[pos+cur+i] & 0xFF));
        } else {
          sb.append("   ");
        }
      }

      sb.append(" - ");
      for (int i = 0; i < 16; i++) {
        if (cur+i < len) {
          char ch = (char) (buffer[pos+cur+i] & 0xFF);
          if (ch > 0x1f && ch < 0x80) {
            sb.append(ch);
          } else {
            sb.append('.');
          }
        }
      }

      sb.append("\n");
      cur += 16;
    }

    return sb.toString();
  }
  
  public static String dump(byte[] buffer) {
    return dump(buffer, 0, buffer.length);
  }
}
