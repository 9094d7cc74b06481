/*
 * Lets an AWT panel use a Swing Border. The border's insets feed layout through getInsets, and
 * paint draws the border across the whole panel before the children are painted. A hierarchy
 * listener turns showing changes into ancestorAdded and ancestorRemoved calls on a single
 * AncestorListener.
 */
package com.welrator.embed.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.border.Border;
import javax.swing.event.AncestorListener;

public class TPanel extends Panel
{
	public TPanel()
	{
		super();
		postInit();
	}

	/**
	 * A null insets value means not yet computed; getInsets fills it on demand.
	 */
	protected Border border = null;
	protected Insets insets = null;
	public void setBorder(Border b)
	{
		border = b;
		// Clearing the cached insets makes the next getInsets ask the new border.
		insets = null;
		super.validate();
	}
	
	private void postInit()
	{
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e)
			{
				if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
					if(isShowing()) {
						if(ancestorListener != null)
							ancestorListener.ancestorAdded(null);
					} else {
						if(ancestorListener != null)
							ancestorListener.ancestorRemoved(null);
					}
				}
			}
		});
	}

	private AncestorListener ancestorListener = null;

	public void addAncestorListener(AncestorListener listener)
	{
		// Only one listener is kept; a later call replaces it.
		ancestorListener = listener;
	}

	public Insets getInsets()
	{
		if(insets != null)
			return insets;
		if(border != null)
			insets = border.getBorderInsets(this);
		else insets = new Insets(0, 0, 0, 0);
		return insets;
	}
	
	/** @deprecated replaced by {@link #getInsets()} */
	public Insets insets()
	{
		return getInsets();
	}
	
	public void paint(Graphics g)
	{
		if(border != null){
			Dimension d = getSize();
			border.paintBorder(this, g, 0, 0, d.width, d.height);
		}
		super.paint(g);
	}
}
