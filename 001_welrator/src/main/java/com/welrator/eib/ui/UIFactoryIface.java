package com.welrator.eib.ui;

import com.welrator.eib.ObjId;
import com.welrator.eib.VDevice;
import com.welrator.eib.ctrl.MacroCommand;
import com.welrator.rmi.Remote;
import com.welrator.rmi.RemoteException;

import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Interface to implement an application UI in the rule server.
 * <p>
 * An application implementation obtains an instance of this interface from the
 * session class.
 * <p>
 * A {@link UIComponent} is a type describing the behavior of a set of events
 * of an <b>UI object</b>. A {@link UIComponent} UI component is an instance of 
 * the {@link UIComponent} UI component type. It can be created and deleted by 
 * the Application UI. Creation means a dialog box is opened (modal or modeless,
 * single or multiple instance depending on the project property). Deletion
 * means the dialog is closed, if opened. If an UI component UI object is opened
 * two times an error is thrown and only the {@link HndUI} remembered is
 * the first opened {@link HndUI}.
 * <p>
 * Placement of the instances {@link HndUI} components is handled via 
 * attributes in each {@link HndUI} component. Those attributes are
 * getter/setter pairs of the form <code>protected void 
 * setXXX(Object value);</code> and
 * <code>protected Object getXXX();</code>.
 *
 * @see com.welrator.eib.ui.UIComponent
 */
public interface UIFactoryIface extends Remote
{
    /**
     * returns an Iterator instance iterating over all
     * UI components present in the server memory.
     */
    public Iterator getUIComponents() throws RemoteException;
    
    /** 
     * convenient method for Phone clients, which fetches all Ids from the agent
     * of the Session. The agent gives only the Ids accessible by the user role.
     * Handler for phone handler see JWTransaction
     */
    public ObjId[] getUIComponentIds() throws RemoteException;

    /**
     * Returns the {@link UIComponent} with the given id.
     * 
     * @param objId UI objId known for example from the uiCloseComponent tag in an .xml file.
     * @return The {@link UIComponent} with the given id.
     */
    public UIComponent getUIComponent(ObjId objId) throws RemoteException;
    
    /**
     * Returns the virtual device for the given id.
     */
    public VDevice getUIVDevice(ObjId vDevId) throws RemoteException;
    
    /** A property name for initial state number of states */
    public static final String PROP_NUMSTATES = "NumStates";
     
    /**
     * Opens an {@link UIComponent}.  
     * @return This method returns a new {@link UIComponent} which accepts ProxyEditor property changes.
     */
    public UIComponent newUIComponent(Class componentClass) throws RemoteException;
    
    /** Opens an {@link UIComponent} with parameters.
     * 
     * The properties apply for the generic editor.
     * 
     *  @param componentClass The class of the UI object.
     *  @param props  The properties of the components properties list that are used by the configurator for passing picture and text references.
     * 
     * 
     * @see #newUIComponent(Class)
     */
    public UIComponent newUIComponent(Class componentClass, Properties props) throws RemoteException;
    
    /**
     * Deletes a UI component that has been created by the Application UI.  
     * @return true if the Component existed already, false if the Component 
     *         must be created at first by method 
     *         {@link #newUIComponent(Class)} or {@link #newUIComponent(Class, Properties)}.
     */
    public boolean delUIComponent(ObjId objId) throws RemoteException;
    
    /** Returns all macro commands. */
    public MacroCommand[] getMacroCommands() throws RemoteException;
    
    /** Returns a macro command handler for the selected macro command id. */
    public MacroCommand getMacroCommand(ObjId macroCommandId) throws RemoteException;
    
    /** returns the value of a key from UserDir software storage */
    public Object storageGet(String key) throws RemoteException;
    /** returns the value of a key from UserDir software storage */
    public Object storageGet(ObjId userId, String key) throws RemoteException;
    /**
     * Flushes the user storage read by storageGet; the meaning of flags depends on the
     * implementation.
     */
    public void storageFlush(long flags) throws RemoteException;
    
    /** returns the factor which defines the long push delay */
    public double getLongPushDelay() throws RemoteException;
    /** returns the factor which defines the ultralong push delay */
    public double getUltraLongPushDelay() throws RemoteException;
    
    /** returns the time in the controller, needed for phone handler widgets. */
    public long getControllerCurrentTimeMillis() throws RemoteException;
    
    /** returns the time zone of the controller, needed for phone display */
    public TimeZone getControllerCurrentTimeZone() throws RemoteException;
    
    /**
     * Registers the canvas handler that receives page switch requests and back navigation; the
     * result tells whether registration succeeded.
     */
    public boolean registerCanvasControlHandler(HndCanvasCtrl canvas) throws RemoteException;
    
    /**
     * This method is called by the Samoyed client after a canvas page switch.
     * It will change the user's state (could be then a lease user in this case).
     *
     * Service Accounts do never receive this event. Therefore Service Accounts
     * work on the default canvas.
     *
     * Android has no support for a back button or a global back event. The back 
     * event is client implementation dependant on phones, so this might be not
     * supported on all phones.
     *
     * The Application UI developer must keep the security state in mind: <ul>
     *   <li>The proxy UI agent does not guarantee the current page proxy 
     *       widgets are loaded when this method exits because the phone also 
     *       does not give such a complete guarantee.</li>
     *   <li>The proxy UI agent does not know about leases of the
     *       canvas.</li>
     *   <li>The Application UI developer must catch MALFORMED REQUEST exceptions 
     *       if he does not provide for its security enology correctly ;-)</li> 
     * </ul></p>
     */
    public void onCanvasPageFlip(String pageName) throws RemoteException;
}
