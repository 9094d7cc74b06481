package com.welrator.vantage;

/**
 * VanCat
 */
public class VanCat extends VanObj {

	/**
	 * Parent category ID, 0 when there is no parent.
	 */
	protected int parent = 0;
	
	/** Constructor for deserialization */
	public VanCat() {	}
	
	/**
	 * Constructor
	 * @param vid Vantage ID
	 * @param name Name
	 * @param parent Parent Category ID or 0
	 */
	public VanCat( int vid, String name, int parent ) {
		super( vid, name );
		this.parent = parent;
	}
	
	/**
	 * Get vantage ID of parent 'category'
	 */
	public int getParent() {
		return parent;
	}
	
	protected void setParent( int parent ) {
		this.parent = parent;
	}

	@Override
	public String toString() { return "Category[ vid="+vid+" name='"+name+"' ]"; }

	@Override
	protected Object clone() {
		// The copy contains vid, name and parent only.
		return new VanCat( getVid(), getName(), getParent() );
	}

}
