package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Color;

/**
 * A color button has events for setting a color and a white level.
 */
public interface ButColor extends UIComponent
{
    /**
     * Sent with the chosen color; onWhite carries the separate white level.
     */
    public void onColor(HndUI control, Color color) throws RemoteException;
    public void onWhite(HndUI control, int white) throws RemoteException;

    /**
     * Registers the handler that receives color and white updates.
     */
    public void addHndColor(HndColor handler) throws RemoteException;
}
