/*
 * Handler through which a color and a separate integer white level are set and read back.
 */
package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Color;

public interface HndColor extends HndUI
{
    public void setColor(Color color) throws RemoteException;
    
    public Color getColor() throws RemoteException;

    public void setWhite(int white) throws RemoteException;
    
    public int getWhite() throws RemoteException;
}
