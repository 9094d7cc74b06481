/*
 * A parameterized counterpart of IrCmd: each sequence is built from a variant together with an
 * IrCode, and generate binds one IrCode to produce an IrCmd.
 */
package com.welrator.ir;

import java.io.Serializable;

public interface IrCodec extends Serializable {

    public abstract IrCmdVariant getCapabilities();

    public abstract IrPulseSequence getPreamble(IrCmdVariant variant, IrCode param);

    public abstract IrPulseSequence getPacket(IrCmdVariant variant, IrCode param);

    public abstract int getMinPacketRetransmits();

    public abstract int getMaxPacketRetransmits();

    public abstract int getPacketRetransmitGap();

    public abstract IrCmd generate(IrCode param);

    public abstract int getCarrierFreq();

    public abstract int getCommandGap();

}
