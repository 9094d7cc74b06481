/*
 * A ready-to-send IR command: for a given variant it supplies the preamble and packet pulse
 * sequences, plus retransmit counts, gaps and the carrier frequency.
 */
package com.welrator.ir;

import java.io.Serializable;

public interface IrCmd extends Serializable{

    public abstract IrCmdVariant getCapabilities();

    public abstract IrPulseSequence getPreamble(IrCmdVariant variant);

    public abstract IrPulseSequence getPacket(IrCmdVariant variant);

    public abstract int getMinPacketRetransmits();

    public abstract int getMaxPacketRetransmits();

    public abstract int getPacketRetransmitGap();

    public abstract int getCommandGap();

    public abstract int getCarrierFreq();

}
