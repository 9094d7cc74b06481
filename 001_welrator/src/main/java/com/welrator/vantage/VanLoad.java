/*
 * A dimmable load that links two input helpers and two output helpers to the controller protocol.
 * A write to the level input or the on/off input becomes a "LOAD <vid> <level>" command, sent
 * through the proto obtained from vantage. Status lines passed to processStatus update the level
 * and is-on outputs through onStatus. getIODefs exposes all four helpers as I/O definitions. The
 * helpers are transient, so initialize recreates them in the constructors and in readResolve, and
 * clone gets them through its constructor.
 */
package com.welrator.vantage;

import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarBooleanHelper;
import com.welrator.eib.ctrl.VarDoubleHelper;

import java.io.IOException;

public class VanLoad extends VanLoadBase {
    /**
     * Kept as plain state; unlike the helpers it is not transient, so it survives serialization.
     */
    protected String loadType = null;
    
    /**
     * Last level reported by the controller, or null before any status or after a null one.
     */
    protected transient Number value; 
    protected transient VarDoubleHelper input;
    protected transient VarBooleanHelper inOnOff;
    protected transient ProducerHelper output;
    protected transient ProducerHelper outIsOn;
    
    public VanLoad(){
        initialize();
    }
    
    public VanLoad(int vid, int master, String name, int area, String loadType) {
        super(vid, master, name, area);
        this.loadType = loadType;
        initialize();
    }
    private void initialize() {
        // Commands are dropped silently while the proto is missing or disconnected. The level is
        // clamped and sent as double text, so for vid 7: 42.5 gives "LOAD 7 42.5\n", 150 gives
        // "LOAD 7 100.0\n" and -3 gives "LOAD 7 0.0\n". No result callback is passed, so the reply
        // only frees the proto's command slot. A send IOException is printed and not rethrown.
        input = new VarDoubleHelper(null,0,100,false) {
            @Override
            protected void onData( long hint, double data ) {
                final VanProto proto = vantage.getProto();
                if( proto==null || !proto.isConnected() ) return ;
                if( data<0 ) data = 0;
                else if( data>100 ) data = 100;
                try {
                    proto.send("LOAD "+vid+" "+data+"\n", null);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        };
        // true maps to full level 100 and false to 0, sent as integer text such as "LOAD 7 100\n".
        inOnOff = new VarBooleanHelper(null,false) {
            @Override
            protected void onData( long hint, boolean data ) {
                final VanProto proto = vantage.getProto();
                if( proto==null || !proto.isConnected() ) return ;
                if( data ) {
                    try {
                        proto.send("LOAD "+vid+" 100\n", null);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        proto.send("LOAD "+vid+" 0\n", null);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        // These producers change only through onStatus.
        output = new ProducerHelper(VarDef_LOAD,null,false);
        outIsOn = new ProducerHelper(VarDef.BOOL,null,false);
    }
    /**
     * Java deserialization does not run this class's constructors and leaves transient fields
     * unset. Without this call, the helpers would be null after reading an instance back.
     */
    protected Object readResolve() {
        initialize();
        return this;
    }

    public String getLoadType() {
        return loadType;
    }

    public void setLoadType(String loadType) {
        this.loadType = loadType;
    }
    

    /**
     * A null value is stored, but both outputs keep their previous values. outIsOn is true for any
     * level above zero, so 0.5 gives true.
     */
    protected void onStatus( Number value ) {
        VanDef.log.debug("Load[" + vid +"].onStatus( "+value+" )");
        this.value = value;
        if( value!=null ) {
            output.set(value.doubleValue());
            outIsOn.set(value.doubleValue()>0);
        }
        //TODO: deliverly output (execute output binds)
    }

    /**
     * For a status line split as ["S:LOAD", "7", "42.5"], args[2] yields 42.5. A missing or
     * non-numeric third field is printed and leaves the state unchanged.
     */
    protected void processStatus( String[] args ) {
        try{
            Number v = Double.valueOf(args[2]);
            onStatus(v);
        }catch(Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "Load[ vid=" + vid + " name='"+name+"' ]";
    }

    /**
     * Transient cache, so it is rebuilt after deserialization or cloning.
     */
    private transient VanIODef[] iodefs = null;
    
    /**
     * Built once per instance under the lock and the same array is returned afterwards. With vid 7
     * the ids start with "Load7.", e.g. "Load7.set". Names are taken at the first call, so a later
     * rename is not reflected.
     */
    @Override
    public synchronized VanIODef[] getIODefs() {
        if( iodefs==null ) {
            String p = "Load"+vid+".";
            iodefs = new VanIODef[] {
                new VanIODef(p+"set", getName()+" Set", p+"Set", 2,input,null),
                new VanIODef(p+"onOff", getName()+" Set On/Off", p+"Set On/Off", 2,inOnOff,null),
                new VanIODef(p+"status", getName()+" Status", p+"Status", 4,null,output),
                new VanIODef(p+"isOn", getName()+" Is On Status", p+"IsOnStatus", 4,null,outIsOn),
            };
        }
        return iodefs;
    }
    
    /**
     * Copies identity and the last value. The helpers are new and the copy's outputs are not set
     * from value.
     */
    @Override
    protected Object clone() {
        VanLoad res = new VanLoad(getVid(), getMaster(), getName(), getArea(), getLoadType());
        res.value = value;
        return res;
    }
}
