/*
 * Scrollbar used as a slider with a visible amount of 1, so the highest reachable value is max -
 * 1; for example, min 0 and max 100 give 0 to 99. The tick methods accept calls and do nothing.
 */
package com.welrator.embed.gui;

import java.awt.Scrollbar;

public class TSlider extends Scrollbar
{
	public TSlider(int orientation, int min, int max, int value)
	{
		super(orientation, value, 1, min, max);
	}

	public void setMinorTickSpacing(int spacing)
	{
	}

	public void setMajorTickSpacing(int spacing)
	{
	}

	public void setSnapToTicks(boolean bool)
	{
	}
}
