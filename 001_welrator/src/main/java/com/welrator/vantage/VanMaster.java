/*
 * A named master identified by vid, with no state of its own beyond VanObj; clone builds a new one
 * from vid and name.
 */
package com.welrator.vantage;

public class VanMaster extends VanObj {

    public VanMaster() {
    }

    public VanMaster(int vid, String name) {
        super(vid, name);
    }

    @Override
    public String toString() {
        return "Master[ vid=" + vid + " name='"+name+"' ]";
    }
    
    @Override
    protected Object clone() {
        return new VanMaster(getVid(), getName() );
    }
}
