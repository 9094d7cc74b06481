package com.welrator.eib.ui;

import com.welrator.eib.ObjId;
import com.welrator.rmi.Remote;
import com.welrator.rmi.RemoteException;

/**
 * A UIComponent is a Glyph in the MVC Glypt->Model->View->Controller design 
 * pattern. The <b>Glyph</b> is the server side implementation detail of the UI 
 * widgets, usually the GUI widgets are seen in the proxy libraries 
 * (ProxyWindows, ProxyPhone). The GUI-Designer lets the user create an instance
 * of this interface, which is then called by the proxy libraries at load, 
 * remove, appear, hide and trigger events. These events correspond to the 
 * <b>Model</b> in the GPMVC.
 * 
 * For accessing the <b>View</b> and <b>Controller</b> of the 
 * UI, see {@link HndUI}. A {@link HndUI} is the Javabind class for the 
 * generic user interface button implementation.
 * 
 * @see UIFactoryIface
 * @see HndUI
 */
public interface UIComponent extends Remote 
{
    /** 
     * Callback that is called when the handler has been loaded. The handler may 
     * send some initialization data to the server over a Publisher.
     * @param ctrl The {@link HndUI} of the user interface button.
     */
    public void onInit(HndUI ctrl) throws RemoteException;

    /** 
     * Callback that is called when the handler has been removed from the
     * server. The handler may send some cleanup data to the server over a 
     * Publisher. The server should free all allocated resources when this 
     * method is called.
     * @param ctrl The {@link HndUI} of the user interface button.
     */
    public void onDestroy(HndUI ctrl) throws RemoteException;

    /** 
     * Called when the displayed item pops up. 
     * @param ctrl The {@link HndUI} of the user interface button.
     */
    public void onShow(HndUI ctrl) throws RemoteException;

    /** 
     * Called when the displayed item hides. 
     * @param ctrl The {@link HndUI} of the user interface button.
     */
    public void onHide(HndUI ctrl) throws RemoteException;
        
    /** 
     * This method adds a {@link HndText} to the {@link HndUI} of the 
     * {@link UIComponent}.
     * @param ctrl The {@link HndText} of the user interface button.
     * See {@link HndUI}.
     */
    public void addHndText(HndText ctrl) throws RemoteException;
    
    /**
     * Called by the framework software, when the user interface button has been 
     * deleted.
     * @param ctrl The {@link HndUI} of the user interface button.
     */
    public void delHnd(HndUI ctrl) throws RemoteException;
   
    /** 
     * Returns a unique identifier of this class to identify a virtual device. 
     * The identifier is used by the virtual device configurator to group this 
     * type of user interface component.
     * @see ObjId
     * @return the id of the virtual device this component belongs to.
     */
    public ObjId getVirtualPeerId() throws RemoteException;
    
    /** 
     * Returns the device type name.
     * @return A String which is the component's device type name.
     */
    public String getDevTypeName() throws RemoteException;
    
    /** 
     * Returns the device type short name.
     * @return A String which is the component's device type short name.
     */
    public String getDevTypeShortName() throws RemoteException;

    /** 
     * Returns the device name.
     * @return A String which is the component's device name.
     */
    public String getDevName() throws RemoteException;
    
    /** Returns the lowest class of this component type.
    * 
    * The language binder may use this for instantiation of some builtin 
    * components. */
   public Class getComponentClass() throws RemoteException;
}
