package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * This interface describes a button with one up-press, one down-press 
 * and two corresponding releases (up-release, down-release).
 * The component can be configured (image-wise) to represent any physical appearance.
 * <p>
 * The button is rectangular (dynamically resizable). The 
 * physical appearance is a configuration item of the component. A one bar button,
 * a two bar button and a 3-state events also fits in this category.
 */
public interface ButUpDownPressRelease extends UIComponent
{
    /**
     * Press and release events for the up and down sides; each release should follow its own
     * press.
     */
    public void onUpPress    (HndUI control) throws RemoteException;
    public void onUpRelease    (HndUI control) throws RemoteException;
    public void onDownPress    (HndUI control) throws RemoteException;
    public void onDownRelease(HndUI control) throws RemoteException;
}
