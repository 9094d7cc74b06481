package com.welrator.modbus.def;

/**
 * Callback for the outcome of a send; exactly one of the two methods is expected per send.
 */
public interface SendResult {
    void onSendSuccess();
    void onSendFailure(Throwable t);
}
