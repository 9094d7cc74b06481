package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * A Video Stream object can display encoded digital video in a specified 
 * position and three sizes on the screen. The implementation must take care of 
 * all not supported types of video. This would be FMV streams for delivering 
 * JPEG video streams.
 * 
 * @see HndVideoStream
 */
public interface ButVideoStream extends UIComponent 
{
    /**
     * Add a handler for stream start and stop.
     * 
     * @param handler the stream control handler that receives the events for 
     *                the stream and can identify its place on the screen.
     * 
     * @see com.welrator.eib.ui.HndVideoStream
     */
    public void addHndVideoStream(HndVideoStream handler) throws RemoteException;
}
