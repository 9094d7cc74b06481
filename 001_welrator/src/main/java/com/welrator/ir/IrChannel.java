package com.welrator.ir;

import com.welrator.channel.Channel;

import java.io.IOException;

/**
 * A channel that sends IR commands, with optional repeat counts, delays and notifiers for
 * following a transmission.
 */
public interface IrChannel extends Channel{

    /**
     * Send IR Cmd
     * @param code IR code to send
     * @param variant variant type to send
     * @throws java.io.IOException if i/o error occurred
     */
    public void sendIr(IrCmd code, IrCmdVariant variant) throws IOException;

    /**
     * Send IR Cmd
     * @param cmd IR code to send
     * @param variant variant type to send
     * @param count number of times to repeat
     * @throws java.io.IOException if i/o error occurred
     */
    public void sendIr(IrCmd cmd, IrCmdVariant variant, int count) throws IOException;

    /**
     * Stop transmitting IR code
     * @throws java.io.IOException if i/o error occurred
     */
    public void stopIr() throws IOException;

    /**
     * Send IR Cmd
     * @param cmd IR code to send
     * @param variant variant type to send
     * @param notifier IR notifier for receiving transmission state
     * @throws java.io.IOException if i/o error occurred
     */
    public void sendIr(IrCmd cmd, IrCmdVariant variant, IrNotifier notifier) throws IOException;

    /**
     * Send IR Cmd
     * @param cmd IR code to send
     * @param variant variant type to send
     * @param count number of times to repeat
     * @param notifier IR notifier for receiving transmission state
     * @throws java.io.IOException if i/o error occurred
     */
    public void sendIr(IrCmd cmd, IrCmdVariant variant, int count, IrNotifier notifier) throws IOException;

    /**
     * Stop transmitting IR code
     * @param notifier existing IR notifier received from #sendIr(...) method
     * @throws java.io.IOException if i/o error occurred
     */
    public void stopIr(IrNotifier notifier) throws IOException;

    /**
     * Send IR code (delayed).
     * @param delay transmission delay in milliseconds
     * @param cmd IR code to send
     * @param variant variant type to send
     * @param notifier IR notifier
     * @param count number of times to repeat
     * @throws java.io.IOException if i/o error occurred
     */
    public void sendIrDelayed(int delay, IrCmd cmd, IrCmdVariant variant, IrNotifier notifier, int count) throws IOException;

    /**
     * Send IR code (delayed).
     * @param delay transmission delay in milliseconds
     * @param cmd IR code to send
     * @param variant the code variant
     * @param packet_retransmits number of packet retransmits
     * @param notifier IR Notifier
     * @param monitor monitor setting
     * @throws java.io.IOException if i/o error occurred
     */
    public void sendIrDelayed(int delay, IrCmd cmd, IrCmdVariant variant, int packet_retransmits, IrNotifier notifier, int monitor) throws IOException;

}
