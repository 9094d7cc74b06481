/*
 * Callbacks through which a transport reports received data, a detached object id, and its own
 * shutdown.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.server.ObjID;

public interface PpRmiReceiver
{
    void onReceive(PpRmiTransport conn, ObjID id, Object data);
    void onDetach(PpRmiTransport conn, ObjID id);
    void onShutdown(PpRmiTransport conn);
}
