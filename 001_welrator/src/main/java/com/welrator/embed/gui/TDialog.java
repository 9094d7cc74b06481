/*
 * Dialog that uses the system control color as its background from construction on.
 */
package com.welrator.embed.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.SystemColor;

public class TDialog extends Dialog
{
	public TDialog(Frame parent, boolean modal)
	{
		super(parent, modal);
		super.setBackground(SystemColor.control);
	}
}
