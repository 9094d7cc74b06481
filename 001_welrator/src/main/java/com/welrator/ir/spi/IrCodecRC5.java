/*
 * Encodes 14-bit codes as RC5 packets and creates IrCmdRC5 commands from them, through one shared
 * instance. Each bit becomes two equal halves of 32. A packet is two 1 bits, then a toggle bit
 * chosen by the variant, then the code's bits translated through a two-word dictionary. Timing
 * values are constants.
 */
package com.welrator.ir.spi;

import com.welrator.ir.IrCmd;
import com.welrator.ir.IrCmdVariant;
import com.welrator.ir.IrCode;
import com.welrator.ir.IrCodec;
import com.welrator.ir.IrDict;
import com.welrator.ir.IrPulse;
import com.welrator.ir.IrPulseSequence;

public class IrCodecRC5 implements IrCodec {

    private static final IrPulse ON = new IrPulse(true, 32);
    private static final IrPulse OFF = new IrPulse(false, 32);

    /**
     * Bit 0 is on then off and bit 1 is off then on; appending merges equal neighbouring halves,
     * so bit 1 followed by bit 0 gives off 32, on 64, off 32.
     */
    private static final IrPulseSequence BIT0 = new IrPulseSequence(new IrPulse[]{ON,OFF});
    private static final IrPulseSequence BIT1 = new IrPulseSequence(new IrPulse[]{OFF,ON});
    private static final IrDict dict = new IrDict(new IrDict.Word[]{
        new IrDict.Word(new IrCode(0L,1),BIT0),
        new IrDict.Word(new IrCode(1L,1),BIT1)
    });

    private IrCodecRC5(){
        super();
    }

    public IrCmdVariant getCapabilities() {
        return IrCmdVariant.ODD;
    }

    public IrPulseSequence getPreamble(IrCmdVariant variant, IrCode code) {
        return null;
    }

    public IrPulseSequence getPacket(IrCmdVariant variant, IrCode code) {
        // Codes of any other length give null.
        if (code.size()!=14) return null;
        IrPulseSequence packet = new IrPulseSequence();
        packet.append(BIT1);
        packet.append(BIT1);
        if (variant.isEven()) packet.append(BIT0);
        else packet.append(BIT1);
        packet.append(dict.translate(code));
        return packet;
    }


    public int getMinPacketRetransmits() {
        return 3;
    }

    public int getMaxPacketRetransmits() {
        return -1;
    }

    public int getPacketRetransmitGap() {
        return 1600;
    }

    public IrCmd generate(IrCode code) {
        if (code.size()!=14) return null;
        // Both variants are built up front and passed in, so the command's cache starts out
        // filled.
        return new IrCmdRC5(code, getPacket(IrCmdVariant.EVEN, code), getPacket(IrCmdVariant.ODD, code));
    }

    public int getCarrierFreq() {
        return 36000;
    }

    public int getCommandGap() {
        return 4800;
    }

    private static final IrCodecRC5 self = new IrCodecRC5();
    public static IrCodec getInstance() {
        return self;
    }
}
