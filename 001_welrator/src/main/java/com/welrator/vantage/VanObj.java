package com.welrator.vantage;

import java.io.Serializable;

/**
 * Base of the Vantage objects: the Vantage id (vid) and the name. The back-reference to the
 * owning VanDef is set by VanDef.register; it is transient, since the XStream files are written
 * with no references and VanDef rebuilds it after loading.
 */
public abstract class VanObj implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int vid;
	protected String name;
	/**
	 * Package-private so VanDef can set it; null until registered and after loading until VanDef
	 * rebuilds it.
	 */
	transient VanDef vantage;

	/** Constructor for deserialization */
	public VanObj() {
	}

	public VanObj(int vid, String name) {
		this.vid = vid;
		this.name = name;
	}

	public int getVid() {
		return vid;
	}

	public String getName() {
		return name;
	}

	/**
	 * Each subclass gives its own copy.
	 */
	@Override
	protected abstract Object clone();
}
