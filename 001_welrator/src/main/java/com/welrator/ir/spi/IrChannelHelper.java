/*
 * Gives IrChannel implementations blocking and defaulted forms of their send and stop calls,
 * leaving the real work to two abstract methods. Every sendIr overload ends in sendIrDelayed with
 * zero delays, using the command's minimum retransmit count when no count is given. The blocking
 * forms pass a notifier that ignores state changes and then wait on it until the operation
 * completes. Subclasses supply connection handling and can override the direction flags and stream
 * getters, which default to false and null.
 */
package com.welrator.ir.spi;

import com.welrator.ir.IrChannel;
import com.welrator.ir.IrCmd;
import com.welrator.ir.IrCmdVariant;
import com.welrator.ir.IrNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IrChannelHelper implements IrChannel {

    public void sendIr(IrCmd cmd, IrCmdVariant variant) throws IOException {
        sendIr(cmd, variant, cmd.getMinPacketRetransmits());
    }

    public void sendIr(IrCmd cmd, IrCmdVariant variant, int retransmit) throws IOException {
        // The callback does nothing; the notifier serves only as the object to wait on.
        IrNotifier notifier = new IrNotifier() {
            public void irNotify(int newState) {
            }
        };
        sendIr(cmd, variant, retransmit, notifier);
        // The wait runs while holding the notifier's monitor; an interrupt ends it early, prints
        // the stack trace and returns without an exception.
        synchronized (notifier) {
            try {
                notifier.waitForComplete();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void stopIr() throws IOException {
        IrNotifier notifier = new IrNotifier() {
            public void irNotify(int newState) {
            }
        };
        stopIr(notifier);
        synchronized (notifier) {
            try {
                notifier.waitForComplete();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void sendIr(IrCmd cmd, IrCmdVariant variant, IrNotifier notifier) throws IOException {
        sendIr(cmd, variant, cmd.getMinPacketRetransmits(), notifier);
    }

    public void sendIr(IrCmd cmd, IrCmdVariant variant, int retransmit, IrNotifier notifier) throws IOException {
        sendIrDelayed(0, cmd, variant, retransmit, notifier, 0);
    }

    public void sendIrDelayed(int beforeSendTimeout, IrCmd cmd, IrCmdVariant variant, IrNotifier notifier, int afterSendTimeout) throws IOException {
        // Unlike the sendIr overloads, this one uses the maximum retransmit count, which is -1 for
        // commands that declare no limit.
        sendIrDelayed(beforeSendTimeout, cmd, variant, cmd.getMaxPacketRetransmits(), notifier, afterSendTimeout);
    }

    public abstract void sendIrDelayed(int beforeSendTimeout, IrCmd cmd, IrCmdVariant variant, int retransmit, IrNotifier notifier, int afterSendTimeout) throws IOException;

    public abstract void stopIr(IrNotifier notifier) throws IOException;

    public boolean isInput() {
        return false;
    }

    public boolean isOutput() {
        return false;
    }


    public abstract boolean isConnected();

    public abstract void connect() throws IOException;

    public abstract void close();

    public InputStream getInputStream() {
        return null;
    }

    public OutputStream getOutputStream() {
        return null;
    }
}
