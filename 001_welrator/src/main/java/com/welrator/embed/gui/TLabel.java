/*
 * AWT label with black text that accepts Swing alignment constants. LEADING maps to LEFT and
 * TRAILING to RIGHT whatever the text orientation, and any other value leaves the alignment
 * unchanged.
 */
package com.welrator.embed.gui;

import java.awt.Color;
import java.awt.Label;

import javax.swing.SwingConstants;

public class TLabel extends Label
{
	public TLabel()
	{
		super();
		postInit();
	}

	public TLabel(String text)
	{
		super(text);
		postInit();
	}
	
	private void postInit()
	{
		super.setForeground(Color.BLACK);
	}
	
	public void setHorizontalAlignment(int halign)
	{
		switch(halign){
			case SwingConstants.LEFT:
			case SwingConstants.LEADING:
				setAlignment(LEFT);
				break;
			case SwingConstants.RIGHT:
			case SwingConstants.TRAILING:
				setAlignment(RIGHT);
				break;
			case SwingConstants.CENTER:
				setAlignment(CENTER);
				break;
			default:
				// set nothing
		}
	}
}
