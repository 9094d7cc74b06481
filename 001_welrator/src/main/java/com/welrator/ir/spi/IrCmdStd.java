/*
 * Parses a raw Pronto hex code, one whose first word is 0000, into a command with an optional
 * preamble and an optional packet made of on/off pulse pairs. parse splits the hex words, checks
 * the header and the length, turns each pair into an on pulse followed by an off pulse, and then
 * detaches the final off pulse as the retransmit gap. The built object just returns these values;
 * preamble or packet is null when its pair count is 0, but never both. Diagnostics and reasons for
 * rejection are printed to standard output.
 */
package com.welrator.ir.spi;

import com.welrator.ir.IrCmd;
import com.welrator.ir.IrCmdVariant;
import com.welrator.ir.IrPulse;
import com.welrator.ir.IrPulseSequence;

import java.util.ArrayList;

public class IrCmdStd implements IrCmd{

    protected int carrier;
    protected IrPulseSequence preamble;
    protected IrPulseSequence packet;

    protected int packetRetransmitGap;
    protected int commandGap;

    public IrCmdVariant getCapabilities() {
        return IrCmdVariant.NONE;
    }

    public IrPulseSequence getPreamble(IrCmdVariant variant) {
        return preamble;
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

    public static IrCmd parse(String cmd) {
        if (cmd == null) return null;

        ArrayList<Integer> cmda = new ArrayList<Integer>();
        int posb = 0;
        int pose = 0;

        // posb marks the start of the current word, and pose stops at the first character that is
        // not a hex digit.
        while (posb < cmd.length()) {
            char ch = cmd.charAt(posb);
            // Whitespace separates the hex numbers
            if (Character.isWhitespace(ch)) {
                posb++;
                continue;
            }

            for (pose = posb; pose < cmd.length(); pose++) {
                ch = cmd.charAt(pose);
                if (Character.isDigit(ch) || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F')) {
                } else {
                    break;
                }
            }

            // An empty run means posb sits on a character that is neither whitespace nor hex, such
            // as the x in 0x, so the input is rejected.
            if (pose == posb) {
                System.out.println("No more hex digits on this string! This is syntax error!");
                return null;
            }

            String hex = cmd.substring(posb, pose);
            try {
                // Words above 7FFFFFFF do not fit an int and are rejected here.
                int hexd = Integer.parseInt(hex, 16);
                cmda.add(hexd);
            } catch (NumberFormatException nfe) {
                System.out.println("Invalid HEX Number! " + nfe.getMessage());
                return null;
            }

            posb = pose;
        }

        // Inputs of four words or fewer are rejected.
        if (cmda.size() <= 4) {
            System.out.println("Header must be at least 4 numbers!");
            return null;
        }

        if (cmda.get(0).intValue() != 0x0) {
            System.out.println("We support only '0000'-Raw oscilated code pronto format!");
            return null;
        }

        // The second word divides a fixed constant; for example 006D (109) gives 4145146 / 109 =
        // 38028. A word of 0 throws ArithmeticException.
        int carrier = 4145146 / cmda.get(1).intValue();

        int preamblePairsCount = cmda.get(2).intValue();
        int packetPairsCount = cmda.get(3).intValue();

        if (preamblePairsCount == 0 && packetPairsCount == 0) {
            System.out.println("Invalid command! Nothing to transmit!");
            return null;
        }

        // The word count must match the header exactly: counts of 1 and 2 need 4 + 2 + 4 = 10
        // words.
        int size = 4 + 2 * preamblePairsCount + 2 * packetPairsCount;
        if (size != cmda.size()) {
            System.out.println("Size not match! Expected size=" + size + ", actual size=" + cmda.size());
            return null;
        }

        System.out.println("Pronto: carrier =" + carrier);
        System.out.println("Pronto: preamble=" + preamblePairsCount);
        System.out.println("Pronto: packet  =" + packetPairsCount);
        System.out.println("Pronto: Size    =" + size);

        IrPulseSequence preamble = null;
        if (preamblePairsCount > 0) {
            preamble = new IrPulseSequence();
            // Each pair becomes an on pulse then an off pulse, with the raw word values as
            // periods.
            for (int i = 0; i < preamblePairsCount; i++) {
                int on = cmda.get(4 + i * 2).intValue();
                int off = cmda.get(4 + i * 2 + 1).intValue();
                preamble.append(new IrPulse(true, on));
                preamble.append(new IrPulse(false, off));
            }
        }

        IrPulseSequence packet = null;
        int packetRetransmitGap = 0;
        if (packetPairsCount > 0) {
            packet = new IrPulseSequence();
            for (int i = 0; i < packetPairsCount; i++) {
                // Packet pairs start after the header and all of the preamble words.
                int on = cmda.get(4 + 2 * preamblePairsCount + i * 2).intValue();
                int off = cmda.get(4 + 2 * preamblePairsCount + i * 2 + 1).intValue();
                packet.append(new IrPulse(true, on));
                packet.append(new IrPulse(false, off));
            }

            // The last off pulse is removed and becomes the gap; if the last pulse were on, half
            // the length would be used instead.
            IrPulse last = packet.getLast();
            if (last.isOn()) {
                packetRetransmitGap = packet.getPeriod() / 2;
            } else {
                packetRetransmitGap = last.getPeriod();
                packet.removeLast();
            }
        } else {
            IrPulse last = preamble.getLast();
            if (last.isOn()) {
                packetRetransmitGap = preamble.getPeriod() / 2;
            } else {
                packetRetransmitGap = last.getPeriod();
                preamble.removeLast();
            }
        }

        // The command gap is the whole remaining signal plus the gap: hex packet pairs
        // (10,20),(10,40) give a gap of 64 and a command gap of 16 + 32 + 16 + 64 = 128.
        int commandRetransmitGap = packetRetransmitGap;
        if (preamble != null) commandRetransmitGap = commandRetransmitGap + preamble.getPeriod();
        if (packet != null) commandRetransmitGap = commandRetransmitGap + packet.getPeriod();

        IrCmdStd res = new IrCmdStd();
        res.carrier = carrier;
        res.preamble = preamble;
        res.packet = packet;
        res.packetRetransmitGap = packetRetransmitGap;
        res.commandGap = commandRetransmitGap;
        return res;
    }

}
