/*
 * Wraps an AWT Choice so callers can attach an ActionListener, which fires on every item state
 * change.
 */
package com.welrator.embed.gui;

import java.awt.Choice;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class TComboBox extends Choice
{
	public TComboBox()
	{
		super();
		postInit();
	}

	public TComboBox(String[] items)
	{
		super();
		// A null array gives an empty list.
		for(int i=0; items!=null && i<items.length; i++){
			super.add(items[i]);
		}
		postInit();
	}

	private void postInit()
	{
		super.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e)
			{
				// The event carries ACTION_FIRST and the command "Undefined", not the selected
				// item text.
				if(actionListener != null)
					actionListener.actionPerformed(new ActionEvent(TComboBox.this, ActionEvent.ACTION_FIRST, "Undefined"));
			}
		});
	}
	
	protected ActionListener actionListener = null;
	
	public void addActionListener(ActionListener l)
	{
		// Only one listener is kept; a later call replaces the earlier one.
		this.actionListener = l;
	}
	
	public void setSelectedIndex(int index)
	{
		select(index);
	}
}
