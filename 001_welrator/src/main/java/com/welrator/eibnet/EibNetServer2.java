package com.welrator.eibnet;

import com.welrator.eibbus.EibConnection;

/**
 * EIBnet/IP server that gives tools such as ETS access to the project's bus connection.
 */
public interface EibNetServer2 {

    /**
     * The bus connection to serve; null when there is none.
     */
    void setEib(EibConnection con);

    void start();

    void stop();
}
