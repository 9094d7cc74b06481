package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.ImageCache;
import ice.storm.PilotContext;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/** ObjectPool reuses painters between layouts and loads the
 *  document's images.
 */
class ObjectPool implements EventListener, ImageObserver
{ private DDocument doc;
	/**
	 * Painters are keyed by element. rotatePainters moves the current table to previous, and
	 * getPainter moves reused ones back, so disposePreviousPainters frees only those the new
	 * layout no longer uses.
	 */
	private ComponentFactory componentFactory;
	private ThePilot pilot;
	private Hashtable loadedImages = new Hashtable();
	private Hashtable currentPainters = new Hashtable();
	private int outstandingImages;
	private Hashtable previousPainters;
	private static int embedCounter;

	ObjectPool(DDocument doc, ComponentFactory componentFactory, ThePilot pilot)
	{ this.doc = doc;
		this.componentFactory = componentFactory;
		this.pilot = pilot;
	}

	/**
	 * Releases cached images and disposes painters if the pool is never cleared explicitly.
	 */
	public void finalize()
	{ clear();
	}

	/**
	 * previousPainters is not disposed here; only the current painters are.
	 */
	void clear()
	{ Enumeration e = loadedImages.elements();
		while(e.hasMoreElements())
		{ Image img = (Image)e.nextElement();
			ImageCache.getInstance().release(img);
		}
		loadedImages.clear();
		e = currentPainters.elements();
		while(e.hasMoreElements())
		{ ObjectPainter painter = (ObjectPainter)e.nextElement();
			painter.dispose();
		}
		currentPainters.clear();
		ImageCache.getInstance().flushImages(false);
	}

	/** Stops all the outstanding requests for images. */
	void stopLoadingImages()
	{ Enumeration e = loadedImages.elements();
		while(e.hasMoreElements())
		{ Image img = (Image)e.nextElement();
			ImageCache.getInstance().stopLoading(img);
		}
	}

	/**
	 * Reports the count as a string through the pilot context's "outstandingImages" property.
	 */
	void notifyOutstandingImages()
	{	pilot.getPilotContext().firePropertyChange("outstandingImages", null, String.valueOf(outstandingImages));
	}

	/** Called prior to painter requests being made. Used to determine
	 *  which painters have become useless. */
	void rotatePainters()
	{ previousPainters = currentPainters;
		currentPainters = new Hashtable();
	}

	/** Calls dispose on all the painters left over from the previous layout. */
	void disposePreviousPainters()
	{	Enumeration e = previousPainters.elements();
		while(e.hasMoreElements())
		{ ObjectPainter painter = (ObjectPainter)e.nextElement();
			painter.dispose();
		}
		previousPainters.clear();
	}

	/** Returns the painter needed for display purposes, reusing the painter
	 *  from the previous layout when there is one. The width and height of
	 *  the painter is set during layout.
	 */
	ObjectPainter getPainter(DElement node)
	{ ObjectPainter painter = (ObjectPainter)previousPainters.get(node);
		// Reusing the painter keeps its state, such as form input or a running embed, across
		// relayouts.
		if(painter != null)		// Maintain painter state
		{ previousPainters.remove(node);
			currentPainters.put(node, painter);
			return painter;
		}
		// For isContainerTag() elements, nameId 47 with type="image" is shown as an image; other such elements
		// get a form control, and a null control is not stored. Image elements listen for
		// attrModified so a changed source reloads them.
		if(node.isContainerTag())
		{	if(node.nameId == 47 && "image".equalsIgnoreCase(node.getAttribute("type")))
			{ Image img = loadImage(node.getAttribute(102));
				painter = new ImageObjectPainter(img);
				currentPainters.put(node, painter);
				node.addEventListener("attrModified", this, false);
			}
			else
			{ painter = componentFactory.createFormControl(node);
				if(painter != null) currentPainters.put(node, painter);
			}
		}
		else if(node.nameId == 46)
		{ Image img = loadImage(node.getAttribute(102));
			painter = new ImageObjectPainter(img);
			currentPainters.put(node, painter);
			node.addEventListener("attrModified", this, false);
		}
		else if(node.nameId == 45)
		{ String id = node.getId();
			if(id == null) id = nextEmbedId();
			EmbeddedObject embed = new EmbeddedObject(node, pilot, id, componentFactory);
			painter = embed;
			currentPainters.put(node, painter);
			applyParams(node, embed);
			node.addEventListener("attrModified", this, false);
		}
		else if(node.nameId == 60 || node.nameId == 5)	//APPLET,OBJECT->EMBED
		{ if(node instanceof DAppletElement)
			{ if(!((DAppletElement)node).isLoaded()) return null;
			}
			String src = null;
			String mimetype = null;
			// nameId 5 treats the code attribute as a class name: slashes become dots and a trailing
			// .class or .java is dropped, so "a/B.class" becomes "a.B".
			if(node.nameId == 5)
			{ // turn the code attribute into a class name
				src = node.getAttribute(24);
				if(src != null)
				{ src = src.replace('/', '.');
					int l = src.length();
					if(".class".regionMatches(true, 0, src, l - 6, 6)) src = src.substring(0, l - 6);
					else if(".java".regionMatches(true, 0, src, l - 5, 5)) src = src.substring(0, l - 5);
				}
				mimetype = "application/java";
			}
			else
			{ src = node.getAttribute(33);
				mimetype = node.getAttribute(111);
				String classid = node.getAttribute(22);
				String codetype = node.getAttribute(26);
				// A "clsid:" prefix is stripped before comparing. For the listed classid, the
				// first param named "movie" supplies the source.
				if(classid != null)
				{ if(classid.startsWith("clsid:")) classid = classid.substring(6);
					// search object for flash movie
					if(classid.equals("D27CDB6E-AE6D-11cf-96B8-444553540000"))
					{ mimetype = "application/x-shockwave-flash";
						for(DNode child = node.getFirstDChild(); child != null; child = child.next)
						{ if(child.nameId != 65) continue;
							DElement param = (DElement)child;
							String name = param.getAttribute(63);
							String val = param.getAttribute(114);
							if(name != null && val != null)
							{ if(name.equalsIgnoreCase("movie"))
								{ src = val;
									break;
								}
							}
						}
					}
					else if(classid.startsWith("java:"))
					{ src = classid.substring(5);
						mimetype = "application/java";
					}
					else if(codetype != null && codetype.equals("application/java"))
					{ src = classid;
						mimetype = codetype;
					}
				}
			}

			// make sure we can display this kind of data
			if(mimetype != null && !pilot.getPilotContext().isMimeTypeEnabled(mimetype)) return null;
			// Gives up when the mime type is disabled or the source does not resolve.
			URL contentURL = node.doc.resolveURL(src);
			if(contentURL == null) return null;

			// If the source points to an image, just show an image, not a frame or applet
			if(mimetype == null || !mimetype.startsWith("image/"))
			{ try
				{	ContentLoader loader = new ContentLoader(contentURL, mimetype);
					// Param names are lowercased, so later lookups such as "scrolling" ignore
					// case. A later param with the same name replaces an earlier one.
					Hashtable addedParams = node.getAttributeTable();
					for(DNode child = node.getFirstDChild(); child != null; child = child.next)
					{ if(child.nameId != 65) continue;
						DElement param = (DElement)child;
						String name = param.getAttribute(63);
						String val = param.getAttribute(114);
						if(name != null && val != null) addedParams.put(name.toLowerCase(), val);
					}
					URL baseURL = node.doc.getBaseURL();
					if(baseURL != null) addedParams.put("docbase", baseURL.toExternalForm());
					loader.setParams(addedParams);

					// Create an embedded object
					String channelId = nextEmbedId();
					EmbeddedObject frame = new EmbeddedObject(node, pilot, channelId, componentFactory);
					painter = frame;
					// make sure the params are set on the child frame
					String scrolling = (String)addedParams.get("scrolling");
					if(scrolling != null) frame.setProperty("scrolling", scrolling);
					String widthPx = (String)addedParams.get("marginwidth");
					if(widthPx != null) frame.setProperty("marginwidth", widthPx);
					String heightPx = (String)addedParams.get("marginheight");
					if(heightPx != null) frame.setProperty("marginheight", heightPx);

					String enc = pilot.getEncoding();
					if(enc != null) frame.setProperty("encoding",enc);
					String name = (String)addedParams.get("name");
					if(name != null) frame.setProperty("name", name);

					// The frame is attached and registered before rendering starts, so the new
					// channel already has its painter.
					node.bindEmbeddedViewport(frame);
					currentPainters.put(node, painter);

					// Load the object
					pilot.getPilotContext().renderContent(loader, channelId, false);
				}
				catch(Exception err)
				{	err.printStackTrace();
					return null;
				}
			}
			else
			{ // Image protocol handling
				Image img = loadImage(src);
				if(img != null)
				{	painter = new ImageObjectPainter(img);
					currentPainters.put(node, painter);
					node.addEventListener("attrModified", this, false);
				}
			}
		}
		return painter;
	}

	/** Takes attribute values and transfers them to the painter. */
	private void applyParams(DElement node, EmbeddedObject frame)
	{ URL resolvedSrc = null;
		// An empty or missing source clears the frame to a blank page of its mime type, which
		// defaults to text/html.
		String src = node.getAttribute(102);
		if(src != null && src.length() > 0)
		{ resolvedSrc = node.doc.resolveURL(src);
		}
		String scrolling = node.getAttribute(97);
		if(scrolling != null) frame.setProperty("scrolling", scrolling);
		String widthPx = node.getAttribute(58);
		if(widthPx != null) frame.setProperty("marginwidth", widthPx);
		String heightPx = node.getAttribute(57);
		if(heightPx != null) frame.setProperty("marginheight", heightPx);
		String enc = pilot.getEncoding();
		if(enc != null) frame.setProperty("encoding",enc);
		node.bindEmbeddedViewport(frame);
		String id = frame.getId();
		String mimetype = node.getAttribute(111);
		PilotContext pilotContext = pilot.getPilotContext();
		if(resolvedSrc != null)
		{ ContentLoader loader = new ContentLoader(resolvedSrc, mimetype);
			pilotContext.renderContent(loader, id, false);
		}
		else
		{ if(mimetype == null) mimetype = "text/html";
			pilotContext.clearContent(mimetype, id);
		}
	}

	/**
	 * The image's path is replaced in place by the loaded Image, or by null if loading is refused.
	 */
	void loadBoxImage(CSSBox ibox)
	{ Image image = loadImage((String)ibox.attribs.backgroundImage);
		ibox.attribs.backgroundImage = image;
		// if the image is already prepared, notify the box right away
		if(image != null && Toolkit.getDefaultToolkit().prepareImage(image,-1,-1,ibox))
			ibox.imageUpdate(image,ImageObserver.ALLBITS,0,0,-1,-1);
	}

	/**
	 * The mime type is guessed only from a "gif" ending; anything else counts as JPEG. Images load
	 * only while pilot.isLoading() is true, and each URL is fetched once per pool.
	 */
	Image loadImage(String path)
	{ URL url = doc.resolveURL(path);
		if(url == null) return null;
		String mimetype = "image/jpeg";
		if(path.toLowerCase().endsWith("gif")) mimetype = "image/gif";
		if(!pilot.getPilotContext().isMimeTypeEnabled(mimetype)) return null;
		if(pilot.isLoading())
		{ Image im = (Image)loadedImages.get(url);
			if(im == null)
			{ im = ImageCache.getInstance().getImage(url);
				if(im != null)
				{ loadedImages.put(url, im);
					// Only images not already prepared count as outstanding; imageUpdate
					// decrements the count when they finish.
					if(!Toolkit.getDefaultToolkit().prepareImage(im, -1, -1, this))
					{ outstandingImages++;
						notifyOutstandingImages();
					}
				}
			}
			else Toolkit.getDefaultToolkit().prepareImage(im, -1, -1, null);
			return im;
		}
		else return null;
	}

	public void handleEvent(Event evt)
	{	EventTarget target = evt.getTarget();
		ObjectPainter painter = (ObjectPainter)currentPainters.get(target);
		if(painter == null) return;
		if(painter instanceof ImageObjectPainter)
		{ DElement elem = (DElement)target;
			ImageObjectPainter iop = (ImageObjectPainter)painter;
			Image img = loadImage(elem.getAttribute(102));
			if(img != null) iop.setImage(img);
		}
		else if(target instanceof DIFrameElement)
		{ applyParams((DElement)target, (EmbeddedObject)painter);
		}
	}

	/**
	 * The counter is static and unsynchronized, so ids are unique across pools only while calls
	 * come from one thread.
	 */
	private static String nextEmbedId()
	{ String name = new StringBuffer("embed").append(embedCounter).toString();
		embedCounter++;
		return name;
	}

	/**
	 * Frame, all-bits, error and abort end tracking, as does the pilot stopping. Returning false
	 * tells AWT to stop sending updates.
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
	{ boolean finished = (infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) != 0;
		if(!finished)
		{ if(pilot == null || !pilot.isLoading()) finished = true;
			else finished = false;
		}
		if(finished)
		{ outstandingImages--;
			notifyOutstandingImages();
			return false;
		}
		return true;
	}
}
