/*
 * Frame whose constructors both set the system control color as background through postInit.
 */
package com.welrator.embed.gui;

import java.awt.Frame;
import java.awt.SystemColor;

public class TFrame extends Frame
{
	public TFrame()
	{
		super();
		postInit();
	}

	public TFrame(String title)
	{
		super(title);
		postInit();
	}

	private void postInit()
	{
		setBackground(SystemColor.control);
	}
}
