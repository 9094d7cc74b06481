/*
 * Builds an IR command from a comma-separated text code and serves it as one fixed packet with
 * carrier and gap values. parse turns the text into alternating on and off pulses, registers pairs
 * of them as letter shorthands for later reuse, and then splits a trailing off pulse off as the
 * retransmit gap. Queries ignore the variant: there is no preamble, and the same packet object is
 * returned each time.
 */
package com.welrator.ir.spi;

import com.welrator.ir.IrCmd;
import com.welrator.ir.IrCmdVariant;
import com.welrator.ir.IrCode;
import com.welrator.ir.IrDict;
import com.welrator.ir.IrPulse;
import com.welrator.ir.IrPulseSequence;

public class IrCmdGCIRE implements IrCmd {

    protected int carrier;
    protected IrPulseSequence packet;

    protected int packetRetransmitGap;
    protected int commandGap;

    protected IrCmdGCIRE(int carrier, IrPulseSequence packet, int packetRetransmitGap, int commandGap) {
        this.carrier = carrier;
        this.packet = packet;
        this.packetRetransmitGap = packetRetransmitGap;
        this.commandGap = commandGap;
    }

    protected IrCmdGCIRE(IrCmdGCIRE cmd) {
        this.carrier = cmd.carrier;
        // Shares the packet object with the source command instead of copying it.
        this.packet = cmd.packet;
        this.packetRetransmitGap = cmd.packetRetransmitGap;
        this.commandGap = cmd.commandGap;
    }

    public IrCmdVariant getCapabilities() {
        return IrCmdVariant.NONE;
    }

    public IrPulseSequence getPreamble(IrCmdVariant variant) {
        return null;
    }

    public IrPulseSequence getPacket(IrCmdVariant variant) {
        return packet;
    }


    public int getMinPacketRetransmits() {
        return 1;
    }

    /**
     * Returns Max Packet retransmits. When the cmd has no retransmit limit
     * then this method return -1
     */
    public int getMaxPacketRetransmits() {
        return -1;
    }

    public int getPacketRetransmitGap() {
        return packetRetransmitGap;
    }

    public int getCommandGap() {
        return commandGap;
    }

    public int getCarrierFreq() {
        return carrier;
    }

    public static IrCmdGCIRE parse(String cmd) {
        if (cmd == null) return null;
        String[] cmda = cmd.split(",");
        if (!"GC-IRE".equalsIgnoreCase(cmda[0]) && !"GC-IRL".equalsIgnoreCase(cmda[0])) return null;
        // The second field is read as a decimal int; a missing field throws
        // ArrayIndexOutOfBoundsException and a non-numeric one throws NumberFormatException.
        int carrier = Integer.parseInt(cmda[1]);
        IrPulseSequence packet = new IrPulseSequence();
        IrDict dict = new IrDict();
        // Next letter to assign to a pulse pair, so pairs are named A, B, C and so on in the order
        // they appear.
        int curAlpha = 'A';
        IrPulse prev = null;
        IrPulse cur = null;
        // Numeric pulses alternate on and off, starting with on; letter expansions do not flip
        // this toggle.
        boolean isOn = true;
        for (int i = 2; i < cmda.length; i++) {
            String s = cmda[i];
            int len = 0;
            for (int j = 0; j < s.length(); j++) {
                if (Character.isDigit(s.charAt(j))) {
                    len = len * 10 + (s.charAt(j) - '0');
                } else if (Character.isLetter(s.charAt(j))) {
                    // A letter ends any pending number, so that number is emitted as a pulse
                    // before the letter is expanded.
                    if (len > 0) {
                        prev = cur;
                        cur = new IrPulse(isOn, len);
                        isOn = !isOn;
                        packet.append(cur);
                        // Every second numeric pulse closes a pair, which becomes the next letter;
                        // for example ",10,20,A" stores on 10 and off 20 as A, and A then appends
                        // them again.
                        if (prev != null && cur != null) {
                            dict.append(new IrDict.Word(new IrCode(curAlpha++, 8), new IrPulse[]{prev, cur}));
                            prev = null;
                            cur = null;
                        }
                        len = 0;
                    }
                    IrDict.Word word = dict.find(new IrCode(s.charAt(j), 8));
                    // A letter that has not been defined yet makes the whole parse return null.
                    if (word == null) {
                        return null;
                    }
                    packet.append(word.sequence);
                } else {
                    // Any character that is neither digit nor letter also rejects the input.
                    return null;
                }
            }
            // A number that runs to the end of its field is emitted here.
            if (len > 0) {
                prev = cur;
                cur = new IrPulse(isOn, len);
                isOn = !isOn;
                packet.append(cur);
                if (prev != null && cur != null) {
                    dict.append(new IrDict.Word(new IrCode(curAlpha++, 8), new IrPulse[]{prev, cur}));
                    prev = null;
                    cur = null;
                }
                len = 0;
            }
        }
        // Throws NoSuchElementException when the text holds no pulses.
        IrPulse last = packet.getLast();
        int packetRetransmitGap = 0;
        // A trailing off pulse becomes the gap, otherwise half the packet length is used. For
        // example on 10, off 20, on 10, off 100 gives gap 100, packet length 40 and command gap
        // 140.
        if (last.isOn()) {
            packetRetransmitGap = packet.getPeriod() / 2;
        } else {
            packetRetransmitGap = last.getPeriod();
            packet.removeLast();
        }
        int commandGap = packet.getPeriod() + packetRetransmitGap;

        return new IrCmdGCIRE(carrier, packet, packetRetransmitGap, commandGap);
    }
}
