/*
 * AWT button that flips a selected flag on each click and shows the selected state with a darker
 * background.
 */
package com.welrator.embed.gui;

import java.awt.Button;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class TToggleButton extends Button
{
	public TToggleButton()
	{
		super();
		postInit();
	}

	public TToggleButton(String text)
	{
		super(text);
		postInit();
	}

	private void postInit()
	{
		super.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setSelected(!isSelected());
			}
		});
	}

	protected boolean selected = false;
	
	public boolean isSelected()
	{
		return selected;
	}
	
	public void setSelected(boolean selected)
	{
		// Returns early when the state is unchanged, so the background is set only on a real
		// change.
		if(this.selected == selected) return;
		this.selected = selected;
		if(selected) super.setBackground(SystemColor.controlShadow);
		else super.setBackground(SystemColor.control);
	}
}
