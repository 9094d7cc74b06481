/*
 * A Vantage area holds, beyond the id and name kept by VanObj, the vid of its parent area. clone
 * builds a new VanArea from the getters.
 */
package com.welrator.vantage;

/**
 * VanArea
 */
public class VanArea extends VanObj {

	/**
	 * Stays 0 when the no-argument constructor is used for deserialization.
	 */
	protected int parent = 0;
	
	/** Constructor for deserialization */
	public VanArea() {	}
	
	/** Constructor */
	public VanArea( int vid, String name, int parent ) {
		super( vid, name );
		this.parent = parent;
	}
	
	/**
	 * Get vantage ID of parent 'area'
	 **/
	public int getParent() {
		return parent;
	}
	
	protected void setParent( int parent ) {
		this.parent = parent;
	}

	@Override
	public String toString() { return "Area[ vid="+vid+" name='"+name+"' ]"; }

	@Override
	protected Object clone() {
		return new VanArea( getVid(), getName(), getParent() );
	}

}
