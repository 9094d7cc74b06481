/*
 * Holds the master and area ids that loads carry beside vid and name. It also declares the
 * contract each concrete load fills: its type, parsing a status line, and its I/O definitions.
 */
package com.welrator.vantage;

import com.welrator.eib.VarDef;

public abstract class VanLoadBase extends VanObj {
    protected int master = 0;
    protected int area = 0;
    
    /**
     * Shared by the load level outputs; its last two arguments match the 0 to 100 range VanLoad
     * clamps commands to.
     */
    protected final static VarDef VarDef_LOAD = new VarDef(3,0.0,100.0);

    public VanLoadBase() {
    }

    public VanLoadBase(int vid, int master, String name, int area) {
        super(vid, name);
        this.master = master;
        this.area = area;
    }
    
    public int getMaster() {
        return master;
    }

    protected void setMaster(int master) {
        this.master = master;
    }

    public int getArea() {
        return area;
    }

    protected void setArea(int area) {
        this.area = area;
    }

    public abstract String getLoadType();
    
    protected abstract void processStatus( String[] args );

    public abstract VanIODef[] getIODefs();
}
