/*
 * AWT button whose constructors only pass through to Button.
 */
package com.welrator.embed.gui;

import java.awt.Button;

public class TButton extends Button
{
	public TButton()
	{
		super();
	}

	public TButton(String label)
	{
		super(label);
	}
}
