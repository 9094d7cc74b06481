package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

public interface HndState extends HndUI
{
    /**
     * -1 marks an unknown state; valid states start at 0.
     */
    public static final int STATE_UNKNOWN = -1;
    
    /** 
     * Sets the state of the user interface button to state.
     * 
     * @param state The state of the product to be set. This parameter can 
     *              accept values from 0 to n. The maximum supported value can 
     *              be referenced to the devices documentation. 
     */
    public void setState(int state) throws RemoteException;

    /** 
     * Returns the state of the user interface button. 
     * @return This parameter can return values from 0 to n. The maximum state 
     *         can be referenced to the devices documentation. See 
     *         {@link #STATE_UNKNOWN}. 
     */
    public int getState() throws RemoteException;
}
