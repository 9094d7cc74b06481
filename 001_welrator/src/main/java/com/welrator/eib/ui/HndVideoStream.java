package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Rect;

/**
 * Remote interface describing the control for a stream on the phone.
 * 
 * @see ButVideoStream
 */
public interface HndVideoStream extends HndUI 
{
    /**
     * Returns a rectangle describing the screen area in which the video stream 
     * will be shown. 
     * @return a Rect object describing the screen area.
     */
    public Rect getVideoPlace() throws RemoteException;
}
