/*
 * Emulates a device over TCP. SocketEmulatorServer accepts connections on a daemon worker thread
 * and runs one SherwoodEmulator per client on its own daemon thread. Each emulator sends a status
 * packet on connect, then reads the byte stream as four-byte command packets (0x83, 0x45, command,
 * checksum). It applies each valid command to its display text and status fields in onCommand and
 * answers with a fresh 28-byte status packet. When reading fails, the emulator closes its socket
 * and removes itself from the server's list; shutdown stops the accept loop and closes every
 * emulator still listed.
 */
package com.welrator.embed.tests;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

public class SherwoodEmulator implements Runnable {
    //
    //Работа с сетью
    //
    private SocketEmulatorServer server;
    private Socket socket;
    private PrintStream out = null;

    /**
     * Only stores the references; run must be executed on a thread to start the exchange.
     */
    public SherwoodEmulator(SocketEmulatorServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public InputStream in()
    {
        // Prints the error and returns null if the socket cannot supply a stream.
        try {
            return socket.getInputStream();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public synchronized PrintStream out()
    {
        // Created once and reused. Synchronized so that concurrent first calls cannot create two
        // streams. Autoflush is on, so each packet written through sendPacket is flushed at once.
        if (out == null) {
            try {
                out = new PrintStream(socket.getOutputStream(),true);
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return out;
    }

    public boolean isConnected() {
        // Socket.isConnected stays true once a connection was made, even after close, so the read
        // loop in runEmulator ends through an exception from readByte.
        return socket.isConnected();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Detaching here keeps shutdown from closing this emulator again; when shutdown itself
        // calls close, the entry is already gone and the removal has no effect.
        server.detachEmulator(this);
    }

    /**
     * Returns -1 when the socket is not connected or a read fails (including end of stream), and 0
     * if the loop ends because the socket reports itself disconnected.
     */
    private int runEmulator() {
        if(!isConnected())
        {
            return -1;
        }
        // The client receives the current status before it sends anything.
        sendPacket(generateStatus());
        DataInput in = new DataInputStream(in());
        // Only the first four slots are ever filled: by the time four bytes are held, every path
        // has either acted on the packet or reset inputLen to 0.
        byte[] input = new byte[128];
        int inputLen = 0;
        while (isConnected()) {
            try {
                // readByte blocks until a byte arrives and throws EOFException when the peer
                // closes, which ends the emulator.
                input[inputLen++] = in.readByte();
            } catch (IOException ex) {
                return -1;
            }
            //
            // Проверка состояния буфера
            //
            // Признак того, что пакет начинается
            if (input[0] != (byte) 0x83) {
                // A first byte other than 0x83 is discarded, so the scan resynchronizes on the
                // next byte read.
                inputLen = 0;
                continue;
            }
            //ожидаем еще байт
            if (inputLen < 2) {
                continue;
            }
            if (input[1] != (byte) 0x45) {
                // Both bytes are dropped, and matching restarts with the next byte read.
                inputLen = 0;
                continue;
            }
            // Bytes 2 and 3 are the command and the checksum, so two more reads are needed.
            if (inputLen < 4) {
                continue;
            }
            //
            //Пакет начался правильно проверяем CRC
            //
            if (input[3] != calcCrc(input, 0, 3)) {
                // The checksum is the low byte of the sum of the first three bytes; for command 1
                // it is (131 + 69 + 1) & 0xFF = 201 = 0xC9. A mismatch silently drops the packet,
                // while a match passes the command byte as 0..255 to onCommand.
                inputLen = 0;
                continue;
            }
            //
            //Пакет приянт, выполняем действия
            //
            onCommand(input[2] & 0xFF);
            //
            //Посылаем статус
            //
            sendPacket(generateStatus());
            // Reset after replying so the next packet starts at slot 0.
            inputLen = 0;
        }

        return 0;
    }

    @Override
    public void run() {
        try {
            // The return code is ignored; the finally block closes the socket and detaches from
            // the server whatever the outcome, runtime exceptions included.
            runEmulator();
        } finally {
            close();
        }
    }

    public static void main(String[] args)
    {
        SocketEmulatorServer ses;
        try {
            // Listens on port 4999; the constructor starts accepting immediately.
            ses = new SocketEmulatorServer(new ServerSocket(4999));
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        System.out.println("Press enter to Quit!");
        try {
            // Waits for one byte on standard input, then shuts down; every thread the server
            // starts is a daemon.
            System.in.read();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        ses.shutdown();
    }

    /**
     * Owns the listening socket and the list of live emulators; the worker appends to the list,
     * and emulators remove themselves through detachEmulator.
     */
    private static class SocketEmulatorServer {

        private ServerSocket serverSocket;
        private Worker worker;
        private boolean shutdownInProgress = false;
        private LinkedList<SherwoodEmulator> emulators = new LinkedList<SherwoodEmulator>();

        private class Worker extends Thread {
            SocketEmulatorServer server;
            /**
             * Counts IOException and NullPointerException failures on the accept path; the sixth
             * one ends the loop.
             */
            int fatalErrors = 0;
            Worker(SocketEmulatorServer server) {
                super("SocketEmulatorServer-Worker");
                this.setDaemon(true);
                this.server = server;
            }

            public void run() {
                while (!shutdownInProgress) {
                    try {
                        // A zero timeout makes accept block indefinitely, so shutdown releases it
                        // by closing the server socket, after which the loop sees
                        // shutdownInProgress.
                        serverSocket.setSoTimeout(0);
                        Socket clientSocket = serverSocket.accept();
                        // TCP_NODELAY sends the short packets without waiting to coalesce them;
                        // keep-alive probes idle connections.
                        clientSocket.setTcpNoDelay(true);
                        clientSocket.setKeepAlive(true);
                        SherwoodEmulator emu = new SherwoodEmulator(server, clientSocket);
                        Thread t = new Thread(emu, "SherwoodEmulator");
                        // Daemon, so open client sessions do not keep the JVM alive.
                        t.setDaemon(true);
                        t.start();
                        emulators.addLast(emu);
                    } catch (SocketTimeoutException ste) {
                    } catch (IOException ex) {
                        if(++fatalErrors>5)break;
                    } catch (NullPointerException npe) {
                        if(++fatalErrors>5)break;
                    }
                    if (isInterrupted()) {
                        break;
                    }
                }
                // Set here too, so a later shutdown call returns at once; the server socket is
                // closed whichever way the loop ended.
                shutdownInProgress = true;
                try {
                    serverSocket.close();
                } catch (IOException ex) {
                }
            }
        }

        public SocketEmulatorServer(ServerSocket serverSocket) {
            // A null or already closed socket is rejected with NullPointerException before any
            // thread starts.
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

        public void shutdown() {
            // The check-and-set under the lock lets only the first call carry out the shutdown.
            synchronized (this) {
                if (shutdownInProgress) {
                    return;
                }
                shutdownInProgress = true;
            }
            // The interrupt is seen only after accept returns; closing the socket is what releases
            // a blocked accept.
            worker.interrupt();
            try {
                serverSocket.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            try {
                // Joining before draining means the worker can add no new emulator while the list
                // is emptied.
                worker.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Each emulator's close also calls detachEmulator, which then finds nothing left to
            // remove.
            while (!emulators.isEmpty()) {
                SherwoodEmulator emu;
                synchronized (this) {
                    emu = emulators.removeFirst();
                }
                if (emu != null) {
                    emu.close();
                }
            }
        }

        /**
         * Uses the server's lock, the same one shutdown holds while taking entries off the list.
         */
        protected synchronized void detachEmulator(SherwoodEmulator emu) {
            emulators.remove(emu);
        }

    }

    /**
     * Статусная область
     */
    //
    // Display
    //

    String display = "Sherwood Emu";

    //
    //Status1
    //
    int status1 = 0b01000001;
    /**
     * status1 starts as 0b01000001, which is power-on bit 1 plus bit 64; onCommand sets, clears
     * and tests these single-bit flags through set, clr and get.
     */
    public final static int S1_POWER_ON         = 1;
    public final static int S1_COMMAND_REQ      = 2;
    public final static int S1_ROOM2_ON         = 4;
    public final static int S1_MAIN_MUTE_ON     = 8;
    public final static int S1_ROOM2_MUTE_ON    = 16;
    public final static int S1_SLEEP_MODE_ON    = 32;
    public final static int S1_CINEMA_EQU_ON    = 64;
    public final static int S1_TONE_DEFAULT_ON  = 64;

    //
    //Status 2
    //
    //Выбор сигнального источника
    //--------------------------
    //
    int status2 = 0b1110111;
    /**
     * status2 packs the video source in the upper four bits and the audio source in the lower
     * four; its start value 0b1110111 is 0x77, meaning video 7 and audio 7.
     */
    public final static int VIDEO_INPUT_MASK    = 0b11110000;
    public final static int VIDEO_INPUT_SHIFT               = 4;
    public final static int AUDIO_INPUT_MASK    = 0b00001111;
    public final static int AUDIO_INPUT_SHIFT               = 0;
    /**
     * Video codes are stored shifted left by VIDEO_INPUT_SHIFT; VI_VIDEO1 becomes 7 << 4 = 0x70.
     */
    public final static int VI_VIDEO1   = 7;
    public final static int VI_VIDEO2   = 8;
    public final static int VI_VIDEO3   = 9;
    public final static int VI_VIDEO4   = 10;
    public final static int VI_VIDEO5   = 11;
    public final static int VI_VIDEO6   = 12;
    public final static int VI_VIDEO_DIRECT = 13;
    /**
     * Audio codes sit unshifted in the low nibble, so each must stay within 0..15.
     */
    public final static int AI_FM               = 0;
    public final static int AI_AM               = 1;
    public final static int AI_TUNER    = 2;
    public final static int AI_CD               = 4;
    public final static int AI_AUX              = 5;
    public final static int AI_PHONO    = 6;
    public final static int AI_VIDEO1   = 7;
    public final static int AI_VIDEO2   = 8;
    public final static int AI_VIDEO3   = 9;
    public final static int AI_VIDEO4   = 10;
    public final static int AI_VIDEO5   = 11;
    public final static int AI_VIDEO6   = 12;
    public final static int AI_TAPE_MONITOR             = 13;
    public final static int AI_8CH_DIRECT               = 14;

    //
    //Status 3
    //
    int status3 = 0b1110111;

    //
    //Status 4
    //
    int status4 = 20;

    //
    //Status 5
    //
    int status5 = 10;

    //
    //Status 6
    //
    int status6 = 0;
    /**
     * status6 uses the same nibble layout: digital input in the upper four bits and signal type in
     * the lower four.
     */
    public final static int DIGITAL_INPUT_MASK  = 0b11110000;
    public final static int DIGITAL_INPUT_SHIFT             = 4;
    public final static int DIGITAL_SIGNAL_MASK = 0b00001111;
    public final static int DIGITAL_SIGNAL_SHIFT    = 0;
    public final static int DI_ANALOG           = 0;
    public final static int DI_COAXIAL_l        = 1;
    public final static int DI_COAXIAL_2        = 2;
    public final static int DI_OPTICAL_1        = 3;
    public final static int DI_OPTICAL_2        = 4;
    public final static int DI_OPTICAL_3        = 5;
    public final static int DI_OPTICAL_4        = 6;
    public final static int DI_OPTICAL_5        = 7;
    public final static int DI_USB                      = 8;
    public final static int DS_NONE                     = 0;
    public final static int DS_PCM                      = 1;
    public final static int DS_DOLBY_DIGITAL    = 2;
    public final static int DS_DOLBY_DIGITAL_EX = 3;
    public final static int DS_DTS                      = 4;
    public final static int DS_DTS_96_24                = 5;
    public final static int DS_DTS_ES_MATRIX    = 6;
    public final static int DS_DTS_ES_DISCRETE  = 7;
    public final static int DS_MPEG                     = 8;

    //
    //Status 7
    //
    int status7 = 0;
    /**
     * status7 holds the decoding mode in bits 0-2, three flags in bits 3-5 and the headphone
     * setting in bits 6-7, as a DH value shifted by 6; onCommand changes only status1, status2 and
     * status4.
     */
    public final static int DECODING_MODE_MASK  = 0b00000111;
    public final static int DECODING_MODE_SHIFT             = 0;
    public final static int DOLBY_HEADPHONE_MASK                = 0b11000000;
    public final static int DOLBY_HEADPHONE_SHIFT               = 6;
    public final static int DM_ANALOG   = 0;
    public final static int DM_AUTO             = 1;
    public final static int DM_DOLBY_DIGITAL    = 2;
    public final static int DM_DTS              = 3;
    public final static int DM_MPEG             = 4;
    public final static int DM_PCM              = 5;
    public final static int S7_DECODING_MODE_MISMATHCH  = 0b00001000;
    public final static int S7_PURE_AUDIO_ON                    = 0b00010000;
    public final static int S7_DIGITAL_REMASTERING_ON   = 0b00100000;

    public final static int DH_OFF      = 0;
    public final static int DH_1       = 1;
    public final static int DH_2       = 2;
    public final static int DH_3       = 3;

    //
    //Status 8
    //
    int status8 = 0;

    //
    //Status 9
    //
    int status9 = 0;

    //
    //Status 10
    //
    int status10 = 0;

    //
    //Status 11
    //
    int status11 = 0;

    //
    //Общие методы
    //
    public static byte calcCrc(byte[] buffer,int pos,int len) {
        // Adds len unsigned bytes starting at pos and keeps the low eight bits; pos is advanced
        // only in the local copy.
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc = (crc + (buffer[pos++] & 0xFF)) & 0xFF;
        }
        return (byte) crc;
    }

    public byte[] generateStatus() {
        // Layout: header 0x83 0x45, a length byte of 24 covering 13 display bytes plus 11 status
        // bytes, then a checksum over the first 27 bytes, 28 bytes in all.
        byte[] res = new byte[28];
        res[0] = (byte) 0x83;
        res[1] = (byte) 0x45;
        res[2] = (byte) 24;
        for(int i=0;i<13;i++)
        {
          // The display text is cut to 13 characters or padded with spaces, a null display sends
          // all spaces, and only the low byte of each char is kept.
          if(display!=null && display.length()>i)
          {
            res[3+i] = (byte) (display.charAt(i)&0xFF);
          }
          else
          {
            res[3+i] = (byte) ' ';
          }
        }
        // Each status field contributes only its low eight bits.
        res[16] = (byte) (status1 & 0xFF);
        res[17] = (byte) (status2 & 0xFF);
        res[18] = (byte) (status3 & 0xFF);
        res[19] = (byte) (status4 & 0xFF);
        res[20] = (byte) (status5 & 0xFF);
        res[21] = (byte) (status6 & 0xFF);
        res[22] = (byte) (status7 & 0xFF);
        res[23] = (byte) (status8 & 0xFF);
        res[24] = (byte) (status9 & 0xFF);
        res[25] = (byte) (status10 & 0xFF);
        res[26] = (byte) (status11 & 0xFF);
        // The same checksum that runEmulator verifies on incoming packets.
        res[27] = calcCrc(res, 0, 27);
        return res;
    }

    public void sendPacket(byte[] packet,int off,int len)
    {
        // Goes through the lazily created autoflushing stream, so the bytes reach the socket at
        // once.
        out().write(packet, off, len);
    }

    public void sendPacket(byte[] packet) {
        sendPacket(packet,0,packet.length);
    }

    /**
     * Pure helpers on int values; callers must assign the result back to the status field.
     */
    private int set(int value,int mask)
    {
        return value | mask;
    }

    private int clr(int value,int mask)
    {
        return value & (~mask);
    }

    private int get(int value, int mask) {
        return (value & mask);
    }

    //
    // Обработчик прихода команды
    //
    public void onCommand(int cmd) {
        // Each handled command updates status fields and the display text, and the status packet
        // sent afterwards reports the change.
        switch (cmd) {
            //DOMEIN 0 - Power ON/Standby On/Master
            //---------------------------------------------------
            case 1: //Power On
                System.out.println("Power On");
                status1=set(status1,S1_POWER_ON);
                display="Hello";
                break;
            case 2: //Standby On
                System.out.println("Standby On");
                status1=clr(status1,S1_POWER_ON);
                display="Good Bye";
                break;
            //DOMEIN 1 - Input signal selection
            //---------------------------------------------------
            case 3: //TUNER input
                System.out.println("TUNER input select");
                // Any input selection also sets the power-on bit.
                status1=set(status1,S1_POWER_ON);
                // Clears the low nibble and ORs in the audio code, leaving the video source
                // unchanged; from the start value 0x77 this gives (0x77 & ~0x0F) | 2 = 0x72.
                status2=(status2&(~AUDIO_INPUT_MASK))|AI_TUNER;
                display="TUNER";
                break;
            case 4: //CD input
                System.out.println("CD input select");
                status1=set(status1,S1_POWER_ON);
                status2=(status2&(~AUDIO_INPUT_MASK))|AI_CD;
                display="CD";
                break;
            case 5: //AUX input
                System.out.println("AUX input select");
                status1=set(status1,S1_POWER_ON);
                status2=(status2&(~AUDIO_INPUT_MASK))|AI_AUX;
                display="AUX";
                break;
            case 6: //PHONO input
                System.out.println("PHONO input select");
                status1=set(status1,S1_POWER_ON);
                status2=(status2&(~AUDIO_INPUT_MASK))|AI_PHONO;
                display="PHONO";
                break;
            case 7: //VCR1
                System.out.println("VCR1 input select");
                status1=set(status1,S1_POWER_ON);
                // Video inputs set both nibbles, audio first and then video shifted by four; for
                // VCR1 the result is 0x77.
                status2=((status2&(~AUDIO_INPUT_MASK))|AI_VIDEO1);
                status2=((status2&(~VIDEO_INPUT_MASK))|(VI_VIDEO1<<VIDEO_INPUT_SHIFT));
                display="VCR1";
                break;
            case 8: //VCR2
                System.out.println("VCR2 input select");
                status1=set(status1,S1_POWER_ON);
                status2=((status2&(~AUDIO_INPUT_MASK))|AI_VIDEO2);
                status2=((status2&(~VIDEO_INPUT_MASK))|(VI_VIDEO2<<VIDEO_INPUT_SHIFT));
                display="VCR2";
                break;
            case 9: //VCR3
                System.out.println("VCR3 input select");
                status1=set(status1,S1_POWER_ON);
                status2=((status2&(~AUDIO_INPUT_MASK))|AI_VIDEO3);
                status2=((status2&(~VIDEO_INPUT_MASK))|(VI_VIDEO3<<VIDEO_INPUT_SHIFT));
                display="VCR3";
                break;
            case 10: //VCR4
                System.out.println("VCR4 input select");
                status1=set(status1,S1_POWER_ON);
                status2=((status2&(~AUDIO_INPUT_MASK))|AI_VIDEO4);
                status2=((status2&(~VIDEO_INPUT_MASK))|(VI_VIDEO4<<VIDEO_INPUT_SHIFT));
                display="VCR4";
                break;
            case 11: //VCR5
                System.out.println("VCR5 input select");
                status1=set(status1,S1_POWER_ON);
                status2=((status2&(~AUDIO_INPUT_MASK))|AI_VIDEO5);
                status2=((status2&(~VIDEO_INPUT_MASK))|(VI_VIDEO5<<VIDEO_INPUT_SHIFT));
                display="VCR5";
                break;
            case 12: //VCR6
                System.out.println("VCR6 input select");
                status1=set(status1,S1_POWER_ON);
                status2=((status2&(~AUDIO_INPUT_MASK))|AI_VIDEO6);
                status2=((status2&(~VIDEO_INPUT_MASK))|(VI_VIDEO6<<VIDEO_INPUT_SHIFT));
                display="VCR6";
                break;
            case 13: //TAPE-MONITOR ON/OFF
                System.out.println("TAPE-MONITOR input select on/off");
                status1=set(status1,S1_POWER_ON);
                // Only the audio nibble changes, to 13; repeating the command leaves it at 13.
                status2=(status2&(~AUDIO_INPUT_MASK))|AI_TAPE_MONITOR;
                display="TAPE Monitor";
                break;
            /////
            //DOMEIN 2 - Level contol
            ////
            case 15://Volume UP
                System.out.println("Master-Volume UP");
                // The volume in status4 stays within 0..90, starting from 20; at a limit only the
                // display text changes.
                if(status4>=90)
                {
                 display="Volume MAX";
                }
                else
                {
                 status4++;
                 display="Volume UP";
                }
                break;
            case 16://Volume DOWN
                System.out.println("Master-Volume DOWN");
                if(status4<=0)
                {
                  display="Volume MIN";
                }
                else
                {
                 status4--;
                 display="Volume DOWN";
                }
                break;
            /////
            //DOMEIN 5 - Special cmds
            /////
            case 17: // MUTE ON/OFF
                System.out.println("MAIN-MUTE on/off");
                // Toggles bit 8 of status1 on each command 17.
                if(get(status1,S1_MAIN_MUTE_ON)!=0)
                {
                  status1=clr(status1,S1_MAIN_MUTE_ON);
                  display="Mute OFF";
                }
                else
                {
                  status1=set(status1,S1_MAIN_MUTE_ON);
                  display="Mute ON";
                }
                break;
        // Command 83 causes no output and no state change, yet runEmulator still answers it with a
        // status packet.
        case 83:
                    break;
        default:
                    // Unknown commands are logged in hex and also answered with the unchanged
                    // status.
                    System.out.println("Unimplemented Cmd=" + Integer.toHexString(cmd));
                    break;
        }
    }

}
