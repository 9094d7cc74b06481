/*
 * Paints one image at the top left of an AWT canvas and sizes itself to that image. Toolkit images
 * load asynchronously, so the size may still be unknown (-1) at construction. imageUpdate records
 * the size once width and height both arrive, then sets the preferred size. A static map caches
 * images by resource name so that repeated lookups reuse one Image.
 */
package com.welrator.embed.gui;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TIcon extends Canvas
{
	protected Image image;

	protected int imageWidth = -1;
	protected int imageHeight = -1;
	
	public TIcon(Image image)
	{
		super();
		this.image = image;
		if(image != null){
			imageWidth = image.getWidth(this);
			imageHeight = image.getHeight(this);
			// Only a known size sets the preferred size; otherwise imageUpdate sets it once known.
			if(imageWidth > 0 && imageHeight > 0)
				setPreferredSize(new Dimension(imageWidth, imageHeight));
			System.out.println("w="+imageWidth+" h="+imageHeight);
		}
	}
	
	public boolean imageUpdate(Image img, int infoflags, int x, int y, final int w, final int h)
	{
		// Acts only when one update carries both WIDTH and HEIGHT for this canvas's own image; a
		// width alone changes nothing.
		if(img == image && (infoflags & (WIDTH | HEIGHT)) == (WIDTH | HEIGHT)){
			imageWidth = w;
			imageHeight = h;
			// Set on the event thread, where layout reads the preferred size.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					setPreferredSize(new Dimension(w, h));
					revalidate();
				}
			});
		}
		// The superclass call keeps the default repaint handling and returns whether further
		// updates are wanted.
		return super.imageUpdate(img, infoflags, x, y, w, h);
	}
	
	public TIcon(String filename)
	{
		this(Toolkit.getDefaultToolkit().createImage(filename));
	}

	public TIcon(URL location)
	{
		this(Toolkit.getDefaultToolkit().createImage(location));
	}

	public void paint(Graphics g)
	{
		Rectangle bounds = getBounds();
		if(isOpaque() && getBackground() != null){
			g.setColor(getBackground());
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}
		if(image != null){
			// A size that is still unknown is retried at paint time; drawImage also registers this
			// canvas as the observer.
			if(imageWidth < 0) imageWidth = image.getWidth(this);
			if(imageHeight < 0) imageHeight = image.getHeight(this);
			g.drawImage(image, 0, 0, this);
		}
	}
	
	private static Map<String, Image> images = new HashMap<String, Image>();
	
	public static Image getImageFromResource(String resource) {
		// Lookup and insert lock separately, so concurrent first calls for one resource can each
		// create an image, and the later put replaces the earlier one.
		synchronized(images) {
			if(images.containsKey(resource))
				return images.get(resource);
		}
		// A missing resource returns null and is not cached, so later calls look it up again.
		URL imgURL = ClassLoader.getSystemClassLoader().getResource(resource);
		if(imgURL != null) {
			Image image = Toolkit.getDefaultToolkit().createImage(imgURL);
			if(image != null) {
				synchronized(images) {
					images.put(resource, image);
				}
			} else System.out.println("image == null, URL=" + imgURL);
			return image;
		} else
			return null;
	}
	
	public static TIcon getFromResource(String resource) {
		Image image = getImageFromResource(resource);
		if(image != null)
			return new TIcon(image);
		else {
			System.out.println("image == null, resource=" + resource);
			return null;
		}
	}
}
