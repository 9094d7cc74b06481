/*
 * Opens an AWT dialog whose label a java.util.Timer rewrites with a rising counter every 333 ms
 * after a 1 s delay, until Close is pressed.
 */
package com.welrator.embed.gui;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

public class TestSwing
{
	static int counter = 0;
	
	public static void main(String[] args) 
	{
		final Dialog dialog = new Dialog(new Frame());
		dialog.setLayout(new FlowLayout());
		final Label label = new Label("TEST TEST TEST TEST");
		final Button but = new Button("Close");
		dialog.add(label);
		dialog.add(but);
		but.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
				dialog.dispose();
				// The timer thread is not a daemon, so the JVM would keep running after dispose;
				// System.exit ends it and is queued behind pending events.
				EventQueue.invokeLater(new Runnable() {
					public void run()
					{
						System.exit(0);
					}
				});
			}
		});
		dialog.pack();
		TimerTask updater = new TimerTask() {
			public void run()
			{
				// Runs on the timer thread, not the AWT event thread, and is the only code that
				// increments counter.
				String txt = "TEST TEST TEST " + counter++;
				label.setText(txt);
				dialog.repaint();
			}
		};
		Timer timer = new Timer();
		timer.schedule(updater, 1000, 333);
		dialog.setVisible(true);
	}
}
