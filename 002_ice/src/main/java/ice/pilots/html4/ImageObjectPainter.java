package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

class ImageObjectPainter implements ObjectPainter, ImageObserver {
	private  ObjectBox owner;	
	private  Image image;
	/** Some image that has been painted */
	private  Image paintedImage;

	private int imageWidth=-1, imageHeight=-1;
	private boolean failed = false;
	private boolean loaded = false; //loaded completely
	private int requestedWidth=-1, requestedHeight=-1;

	ImageObjectPainter(Image image) {
		this.image = image;
	}

	void setImage(Image img) {
		image = img;
		imageWidth = -1;
		imageHeight = -1;
		failed = false;
		loaded = false;
		// When the image is already fully prepared it can be painted at once without waiting for
		// imageUpdate.
		if(Toolkit.getDefaultToolkit().prepareImage(image,-1,-1,this)) {
			paintedImage = image;
		}
		if(owner != null) {
			owner.reqRepaint();
		}
	}

	public void dispose() {
	}

	public void setBox(ObjectBox owner) {
		this.owner = owner;
	}

	public ObjectBox getBox() {
		return owner;
	}

	public void setSize(int width, int height) {
		requestedWidth = width;
		requestedHeight = height;
	}

	public int getWidth() {
		if(image == null) {
			// Without an image, the requested size is used, or 10 when none was given, leaving
			// room for the broken image mark.
			return (requestedWidth < 0) ? 10 : requestedWidth;
		}
		if(imageWidth < 0) {
			// The width is cached only once it is known; while it is still -1 the next call asks
			// the image again.
			imageWidth = image.getWidth(this);
		}
		return imageWidth;
	}

	public int getHeight() {
		if(image == null) {
			return (requestedHeight < 0) ? 10 : requestedHeight;
		}
		if(imageHeight < 0) {
			imageHeight = image.getHeight(this);
		}
		return imageHeight;
	}

	public void setForeground(Color color) {
	}

	public void setBackground(Color color) {
	}

	/**
	* Paints this object's visual representation, or a broken image mark
	* if there is no image or it failed to load.
	*/
	public void draw(Graphics g) {
		if(image != null && !failed) {
			//draw the previously painted image underneath
			if(paintedImage != null && paintedImage != image) {
				// The older image is stretched to the requested size so that it covers the same
				// area while the new one loads.
				if(requestedWidth >= 0 && requestedHeight >= 0 && (requestedWidth != imageWidth || requestedHeight != imageHeight)) {
					g.drawImage(paintedImage,0,0,requestedWidth,requestedHeight,null);
				} else {
					g.drawImage(paintedImage,0,0,null);
				}
			}
			if(requestedWidth >= 0 && requestedHeight >= 0 && (requestedWidth != imageWidth || requestedHeight != imageHeight)) {
				g.drawImage(image,0,0,requestedWidth,requestedHeight,this);
			} else {
				g.drawImage(image,0,0,this);
			}
		} else {
			g.setColor(Color.white);
			// The 9 by 9 white square with a red cross is the broken image mark, drawn at a fixed
			// size whatever the box size.
			g.fillRect(0,0,9,9);
			if(requestedWidth > 0 && requestedHeight > 0) {
				g.setColor(Color.gray);
				g.draw3DRect(0, 0, requestedWidth-1, requestedHeight-1, false);
			}
			g.setColor(Color.red);
			g.drawLine(2,2,7,7);
			g.drawLine(2,7,7,2);
		}
	}

// start ImageObserver interface --------------------------------
	/**
	* Reflows the owner box when the image size becomes known, and repaints
	* it as the image loads. Fires an image loaded event when all bits are in.
	*/
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Keep a local reference to the owner for the duration of this call.
		try {
		CSSBox myowner = owner;

		// Updates for an image that has since been replaced, or arrive before a box is set, are
		// ignored; returning false stops updates once the image is complete or has failed.
		if((img != image) || (myowner == null)) {
			if((infoflags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
				return false;
			}
			return true;
		}
		if((infoflags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
			failed = true;
			return false;
		}
		if((infoflags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0) {
			if((imageWidth < 0) || (imageHeight < 0)) {
				// The reflow happens only while the size is still unknown and loading has not
				// finished, so it fires at most until the size is known.
				if(!loaded) {
					myowner.invalidate();
					myowner.reqReflow();
				}
			}
		}
		if((infoflags & ImageObserver.ALLBITS) != 0) {
			DNode node = myowner.getDomNode();
			if(node != null) {
				DOMEvent event = new DOMEvent(DOMEvent.LOAD,node);
				node.doc.dispatchEvent(event);
			}
			loaded = true;
			myowner.reqRepaint();
			paintedImage = image;
			// Returning false tells the image producer that no further updates are needed once all
			// bits have arrived.
			return false;
		} else if((infoflags & ImageObserver.FRAMEBITS) != 0) {
			//repaint changing part of this image
			loaded = true;
			paintedImage = image;
			// Animated frames only trigger a repaint when the layout is marked dirty.
			if(myowner.cssLayout.initialized) {
				myowner.reqRepaint();
			}
		}
		return true;
		} catch(Exception e) {
			return false;
		}
	}
// end ImageObserver interface --------------------------------
}
