/*
 * AWT text field whose constructors only pass through to TextField.
 */
package com.welrator.embed.gui;

import java.awt.TextField;

public class TTextField extends TextField
{
	public TTextField()
	{
		super();
	}

	public TTextField(String text)
	{
		super(text);
	}
}
