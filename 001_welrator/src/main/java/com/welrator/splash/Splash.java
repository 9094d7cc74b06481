/*
 * Shows a borderless, screen-centred window with an optional image, a progress bar and a status
 * line, kept as one shared static instance. splash() creates and shows it, the static progress
 * methods change the percentage or text and request a repaint, and disposeSplash() removes it. All
 * of these except splash() guard the instance with the class lock. The first paint notifies
 * threads waiting on the window, which lets splash() block until the window has drawn once.
 */
package com.welrator.splash;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

public class Splash extends Window
{
	private static Splash instance = null;

	private Image image = null;

	private Font font = null;

	private Rectangle progressRect;

	private double progress = 0;

	private String progressText = "Loading ...";

	private boolean paintCalled = false;

	private Splash(Image image)
	{
		super(new Frame());

		this.image = image;

		init();
	}

	private Splash(Frame parent, Image image)
	{
		super(parent);

		this.image = image;

		init();
	}

	private void init()
	{
		int imgWidth = 300;
		int imgHeight = 33;

		if(image != null)
		{
			imgWidth = image.getWidth(this);
			imgHeight = image.getHeight(this);
		}

		setSize(imgWidth, imgHeight);

		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();

		setLocation((screenDim.width - imgWidth) / 2, (screenDim.height - imgHeight) / 2);

		// With no image the window is 300 by 33. The bar sits 10 pixels in from each side and 15
		// up from the bottom, and is 10 high, giving (10, 18, 280, 10).
		progressRect = new Rectangle(10, imgHeight - 15, imgWidth - 20, 10);
	}

	/**
	 * Clears to white only without an image, because an image already covers the window sized to
	 * it.
	 */
	public void update(Graphics g)
	{
		if(image == null)
		{
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		paint(g);
	}

	@Override
	public void paint(Graphics g)
	{
		if(image != null)
		{
			g.drawImage(image, 0, 0, this);
		}
		else
		{
			g.setColor(Color.BLACK);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}

		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(progressRect.x + 1, progressRect.y + 1, progressRect.width - 1, progressRect.height - 1);

		g.setColor(Color.BLACK);
		g.drawLine(progressRect.x + 1, progressRect.y, progressRect.x + progressRect.width - 1, progressRect.y);
		g.drawLine(progressRect.x + 1, progressRect.y + progressRect.height, progressRect.x + progressRect.width - 1, progressRect.y + progressRect.height);
		g.drawLine(progressRect.x, progressRect.y + 1, progressRect.x, progressRect.y + progressRect.height - 1);
		g.drawLine(progressRect.x + progressRect.width, progressRect.y + 1, progressRect.x + progressRect.width, progressRect.y + progressRect.height - 1);

		// Scales the inner bar width by the percentage: a width of 280 at 50 percent gives (278 *
		// 50 / 100) = 139 pixels.
		int progressWidth = (int) ((progressRect.width - 2) * progress / 100);

		g.setColor(Color.GRAY);
		g.fillRect(progressRect.x + 1, progressRect.y + 1, progressWidth, progressRect.height - 1);

		if((progressText != null) && progressText.length() > 0)
		{
			g.setColor(Color.BLUE);

			if(font == null)
			{
				font = new Font("Dialog", Font.PLAIN, 10);
			}

			g.setFont(font);

			g.drawString(progressText, progressRect.x, progressRect.y - 4);
		}

		// Only the first paint wakes threads waiting in splash().
		if(!paintCalled)
		{
			paintCalled = true;

			synchronized(this)
			{
				notifyAll();
			}
		}
	}

	public static void splash()
	{
		if(instance == null)
		{
			Frame f = new Frame();

			instance = new Splash(f, null);

			instance.setVisible(true);

			// On a single processor, a caller off the event thread waits until the first paint, so
			// the window is drawn before startup work continues. The loop rechecks the flag after
			// each wake and ignores interrupts.
			if(!EventQueue.isDispatchThread() && (Runtime.getRuntime().availableProcessors() == 1))
			{
				synchronized(instance)
				{
					while(!instance.paintCalled)
					{
						try
						{
							instance.wait();
						}
						catch(InterruptedException e)
						{
						}
					}
				}
			}
		}
	}

	/**
	 * Clamps to 0..100, so -5 becomes 0 and 150 becomes 100. Does nothing while no splash is
	 * shown.
	 */
	public static void progress(String progressText, double progress)
	{
		if(progress < 0)
		{
			progress = 0;
		}
		else if(progress > 100)
		{
			progress = 100;
		}

		synchronized(Splash.class)
		{
			if(instance == null)
			{
				return;
			}

			instance.progress = progress;

			instance.progressText = progressText;

			instance.invalidate();

			instance.repaint();
		}
	}

	public static void progress(String progressText)
	{
		synchronized(Splash.class)
		{
			if(instance == null)
			{
				return;
			}

			instance.progressText = progressText;

			instance.invalidate();

			instance.repaint();
		}
	}

	public static void progress(double progress)
	{
		if(progress < 0)
		{
			progress = 0;
		}
		else if(progress > 100)
		{
			progress = 100;
		}

		synchronized(Splash.class)
		{
			if(instance == null)
			{
				return;
			}

			instance.progress = progress;

			instance.invalidate();

			instance.repaint();
		}
	}

	public static double getProgress()
	{
		synchronized(Splash.class)
		{
			if(instance == null)
			{
				return 0;
			}

			return instance.progress;
		}
	}

	public static final boolean hasSplash()
	{
		synchronized(Splash.class)
		{
			return (instance != null);
		}
	}

	/**
	 * Clears the shared instance under the lock, then disposes the owner frame outside it, which
	 * also disposes the splash window that frame owns.
	 */
	public static void disposeSplash()
	{
		Splash temp = null;

		synchronized(Splash.class)
		{
			if(instance == null)
			{
				return;
			}

			temp = instance;

			instance = null;
		}

		temp.getOwner().dispose();
	}
}
