package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

public interface HndAnalog extends HndUI
{
    /**
     * Sets the value together with its range; the one-argument form keeps the range already set.
     */
    public void setAnalog(double analog, double min, double max) throws RemoteException;
    
    public void setAnalog(double analog) throws RemoteException;
    public double getAnalog() throws RemoteException;
    
    /** 
     * returns a double, which is the minimum, which is 
     * accepted by the handler (corresponds to a zero level). 
     */
    public double getAnalogMin() throws RemoteException;
    
    /** 
     * returns a double, which is the maximum, which is 
     * accepted by the handler (corresponds to a full level). 
     */
    public double getAnalogMax() throws RemoteException;
}
