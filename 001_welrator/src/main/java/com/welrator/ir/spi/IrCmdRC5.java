/*
 * Represents one RC5 command as a 14-bit code and hands out its two packet variants, which the RC5
 * codec singleton builds on first request and which are then cached. Retransmit limits are fixed
 * here, while the gaps and the carrier come from the codec.
 */
package com.welrator.ir.spi;

import com.welrator.ir.IrCmd;
import com.welrator.ir.IrCmdVariant;
import com.welrator.ir.IrCode;
import com.welrator.ir.IrPulseSequence;

public class IrCmdRC5 implements IrCmd {

    protected IrCode code;
    /**
     * Transient, so serialization leaves them out; getPacket rebuilds them when they are null.
     */
    protected transient IrPulseSequence packetEven = null;
    protected transient IrPulseSequence packetOdd = null;

    protected IrCmdRC5(IrCode code, IrPulseSequence packetEven, IrPulseSequence packetOdd) {
        this.code = code;
        this.packetEven = packetEven;
        this.packetOdd = packetOdd;
    }

    public IrCmdRC5(int address, int command) {
        // Out-of-range values throw NullPointerException with a message.
        if (address < 0 || address > 127) throw new NullPointerException("BUG! RC5 Addres out of range!");
        if (command < 0 || command > 127) throw new NullPointerException("BUG! RC5 Command out of range!");
        // The address fills the upper 7 bits and the command the lower 7; address 5 and command 12
        // give (5 << 7) | 12 = 652.
        code = new IrCode(((address & 0x7F) << 7) | (command & 0x7F), 14, true);

    }

    public IrCmdVariant getCapabilities() {
        return IrCmdVariant.ODD;
    }

    public IrPulseSequence getPreamble(IrCmdVariant variant) {
        return null;
    }

    /**
     * Synchronized so that concurrent first calls build and store each cached packet only once.
     */
    public synchronized IrPulseSequence getPacket(IrCmdVariant variant) {
        if (variant.isEven()) {
            if (packetEven == null) {
                packetEven = IrCodecRC5.getInstance().getPacket(IrCmdVariant.EVEN, code);
            }
            return packetEven;

        } else {
            if (packetOdd == null) {
                packetOdd = IrCodecRC5.getInstance().getPacket(IrCmdVariant.ODD, code);
            }
            return packetOdd;
        }
    }


    public int getMinPacketRetransmits() {
        return 3;
    }

    public int getMaxPacketRetransmits() {
        return -1;
    }

    public int getPacketRetransmitGap() {
        return IrCodecRC5.getInstance().getPacketRetransmitGap();
    }

    public int getCommandGap() {
        return IrCodecRC5.getInstance().getCommandGap();
    }

    public int getCarrierFreq() {
        return IrCodecRC5.getInstance().getCarrierFreq();
    }
}
