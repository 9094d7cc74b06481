/*
 * Drives an HTML document from bytes to screen: parse feeds the input through a Lex2 lexer into a
 * DOMBuilder that fills the DDocument, then hands the tree to the CSSLayout or, for framesets,
 * builds a Viewport tree and asks the context to load each frame. init must run first; it wires
 * the document, object pool, CSS manager, layout and view, which later calls share and which clear
 * resets and dispose releases. Script support routes document.write output through a
 * generated-content buffer back into the parser, runs on... handlers against one reused event
 * object, and exposes a few window members. Form state can be saved to and restored from a
 * Hashtable snapshot.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.PilotContext;
import ice.storm.Scripter;
import ice.storm.StormPrinter;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;

/**
 * The HTML pilot. This consists of two basic chunks:  first, the parsing
 * half which drives the 'Lex' state machine.  That builds a DOM tree for the
 * entire document, which is then fed to the layout engine.
 */
public class ThePilot extends Pilot {
	private DDocument doc;                 // Root node
   private TheView view;
	private CSSManager cssManager;         // CSS unit
   private CSSLayout cssLayout;           // current layout engine (screen)
   /**
    * Package-visible so other classes in this package can reach the pool; created once in init and
    * cleared by clear and dispose.
    */
   ObjectPool objectPool;                 // object/image pool
   private ComponentFactory componentFactory;
   private StringBuffer generatedContent;  // output from document.write
   /**
    * encoding is the pilot-wide default; pageEncoding is recomputed from it and the MIME type's
    * charset by clear, and is what parse actually uses.
    */
   private String encoding;
   private String pageEncoding;
   /**
    * Each vector holds flat pairs, an event type String followed by its EventListener, so even
    * indexes are types and odd indexes listeners.
    */
   private Vector persistentListeners;
   private Vector persistentCaptureListeners;
   /**
    * Set by parse when a refresh request is found in the head; clear and dispose only drop the
    * reference.
    */
   Thread refreshThread;

   /**
    * One event object reused for every script handler call: the real event is copied in before the
    * handler runs and its references cleared afterwards, and window.event and getEvent return it.
    */
   DOMUIEvent clickEvent = new DOMUIEvent("click");

   /**
    * True when no load is pending; parse sets it false and finishParsing sets it back, so the LOAD
    * event fires once per parse.
    */
   boolean parseComplete = true;

   /**
    * Non-null only while a parse is running; appendParsedContent then feeds written text into this
    * same builder, and modifiedByScript skips reparsing.
    */
   private DOMBuilder domBuilder;
   /**
    * Cleared by stopLoading and set again by clear; read through isLoading.
    */
   private boolean loading = true;

   URL currentLocation;  // the URL of the document being parsed/layout

   /**
    * Initialize this pilot
    * @param context Access to the context that is instantiating this pilot
    * @param mediaName The media this pilot is being instantiated to handle
    */
	public void init(PilotContext context, String mediaName) {
      super.init(context, mediaName);

		// The factory class is chosen by media name, e.g. mediaName "screen" loads
		// ice.pilots.html4.screen.TheFactory; any failure is swallowed, and then the
		// defaultEncoding property is not read either.
		String className = "ice.pilots.html4." + mediaName +".TheFactory";
		try {
			Class c = Class.forName(className);
			componentFactory = (ComponentFactory) c.newInstance();
         encoding = System.getProperty("ice.pilots.html4.defaultEncoding");
	    } catch (Exception e) {
       }

      // create the shared DOM on the fly if it doesn't exist yet
      if (DOM.sharedDOM == null) {
         // All pilots share one DOM instance, created by the first init that finds none.
         DOM.sharedDOM = new DOM();
      }

      // step one is to create a database and parser for this page
      doc = DOM.sharedDOM.createDDocument(true);
      doc.setPilot(this);     // the document knows its pilot now

      // step up the ancillary resources needed for this whole mess
      objectPool = new ObjectPool(doc, componentFactory, this);

      // step up the CSS parsing engine(s)
      cssManager = createCSSManager();
		cssManager.setDocument(doc);

      // create a CSSLayout for the desired output device
      cssLayout = cssManager.createLayout(componentFactory.getMedia());
      cssLayout.setObjectPool(objectPool);
      // The view is made last because it takes both the document and the fully configured layout,
      // which in turn needs the pool that needs the document.
      view = new TheView(doc, cssLayout);
	}


   /**
    * Called when this Pilot instance is going away permanently.
    */
   public void dispose() {
      refreshThread = null;
      persistentListeners = null;
      persistentCaptureListeners = null;
      // Resources are released in a fixed order: factory and view first, then the layout and pool
      // are cleared before the layout and document are disposed; fields are nulled and the
      // superclass disposed only after that.
      componentFactory.dispose();
      view.dispose();

      cssLayout.clear();
      objectPool.clear();

      cssLayout.dispose();
      doc.dispose();

      componentFactory = null;
      view = null;
      cssLayout = null;
      cssManager = null;
      objectPool = null;
      doc = null;
      generatedContent = null;
      pendingSlots = null;
      super.dispose();
   }



   /**
    * Releases the shared font, float and CSS caches.
    */
   public static void unload() {
      // These caches are static, so unloading affects every pilot instance at once.
      FontCache.clear();
      FloatManager.clearPool();
      CSSManager.unload();
   }


   /**
    * Called when this Pilot is first instantiated to perform initialization
    * of the CSS engine.<p>
    *
    * The default implementation creates a new CSSManager; if you're doing
    * something nasty to the CSS parser that you can't handle via properties,
    * then subclass and return a customized CSSManager here
    */
   protected CSSManager createCSSManager() {
      return new CSSManager();
   }

   /**
    * Both scroll queries return the caller's object unchanged when the layout has no listener, so
    * the caller's own value acts as the default.
    */
   public Point getScrollPosition(Point o) {
      if (cssLayout.listener != null)
		   return cssLayout.listener.getScrollPosition(o);
      return o;
   }

   /**
    * Silently ignored while the layout has no listener attached.
    */
   public void setScrollPosition(int x, int y) {
      if (cssLayout.listener != null) {
		   cssLayout.listener.setScrollPosition(x, y);
      }
   }

   /**
    * Reports the laid-out size from the layout itself, filling and returning the caller's
    * Dimension.
    */
   public Dimension getDocumentDimension(Dimension d) {
      d.width = cssLayout.getWidth();
      d.height = cssLayout.getHeight();
      return d;
   }

   public Dimension getViewDimension(Dimension d) {
      if (cssLayout.listener != null)
		   return cssLayout.listener.getViewDimension(d);
      return d;
   }

	/**
	 * The new default only reaches a page at the next clear, which copies it into pageEncoding.
	 */
	public void setEncoding(String encoding) {
      this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

   /**
    * parse stores headers as "_http_" plus the lowercased header name, so key must be lowercase,
    * e.g. "content-type".
    */
   public String getPageInfo(String key) {
      return doc.getHeader("_http_" + key);
   }

   /**
    * This is the "ViewportPilot" method that actually creates the
    * visual component(s) that we will be drawing into.
    */
	public Component createComponent() {
      // 0: automatic, 1: always scroll, 2: never scroll
      int scrolling = 0;
      // A scrolling property of "yes" gives 1 and "no" gives 2, matched ignoring case; any other
      // value or none keeps 0. An encoding property replaces the pilot's default encoding.
      PilotContext context = this.context;
      if (context != null) {
         String scrollingProp = (String) context.getViewportProperty("scrolling");
         if (scrollingProp != null) {
            if (scrollingProp.equalsIgnoreCase("yes")) {
               scrolling = 1;
            }
            else if (scrollingProp.equalsIgnoreCase("no")) {
               scrolling = 2;
            }
         }
         String encoding = (String) context.getViewportProperty("encoding");
         if (encoding != null) {
            this.encoding = encoding;
         }
      }
      return componentFactory.createDocView(this, cssLayout, scrolling);
   }

   public StormPrinter createPrinter() {
      // Builds a separate layout for print media that shares the screen object pool; returns null
      // when the manager offers no print layout.
      CSSLayout printLayout = cssManager.createLayout("print");
      if (printLayout == null) return null;
      printLayout.setObjectPool(objectPool);
      return (StormPrinter) printLayout;
   }

   /**
    * Get the location of the document currently being viewed.
    */
   public URL getCurrentLocationURL() {
      return currentLocation;
   }

   /**
    * Get the current base location of the document
    */
   public URL getBaseLocation() {
      return doc.getBaseURL();
   }

	public void gotoRef(String ref) {
      if (ref == null) {
         setScrollPosition(0, 0);
      }
      // A negative y means no box carries that id, and the scroll position is left as it is.
      int y = cssLayout.getBoxYById(ref);
      if (y >= 0) {
         setScrollPosition(0, y);
      }
	}

	public Document getDocument() {
		return doc;
	}

	protected DDocument getDDocument() {
		return doc;
	}

   public TheView getView() {
      return view;
   }


   public String getSelectedText() {
      return cssLayout.selection.toString();
   }

   public Search getSearch() {
      // Each call returns a new Search over the current document and layout.
      return new Search(doc, cssLayout);
   }




   // ******************************************************************

	/**
	 * Execute a block of script code in the current script context
	 * @param language the name of the scripting language this code is
   * written in (e.g., ECMAScript, LiveConnect)
	 */
	Object evalScript(String language, String script, DynamicObject thiso) {
      // A null or empty script and an unknown language both yield null without any evaluation.
      if (script == null || script.length() == 0) {
         return null;
      }
		Scripter scripter = context.getScripter(language);
		if (scripter == null) {
			return null;
		}
		return scripter.eval(thiso, script, "<anonymous>", 0, this);
	}

   /**
    * Handle synthesized events coming from local DOM events.
    * It assumed that the event is already copied into the appropriate
    * format by the caller.
    */
   private Object callEventHandler(String language, Object code, Object event,
                                    DynamicObject thiso) {
		Scripter scripter = context.getScripter(language);
		if (scripter == null) {
			return null;
		}
      return scripter.evalEventHandler
                     (thiso, code, event, getCurrentLocation(), 0, this);
   }


   /**
    * This method is called whenever the live DOM is changed behind
    * our backs by someone using JavaScript methods <code>write</code>
    * and <code>innerHTML</code> and the like.  Pending generated content
    * is parsed into the document and the layout is redone.
    */
	public void modifiedByScript() {
      // Reparsing is skipped while a parse is running, since appendParsedContent then puts text
      // into that parse directly; no layout update is requested in that case either.
      if (domBuilder == null) {
         StringBuffer generatedContent = takeGeneratedContent();
         if (generatedContent != null) {
            // The viewport's existing content is cleared through the context before the written
            // text is parsed into the same doc.
            this.getPilotContext().clearContent("text/html",  getViewportId());
            // re-parse doc (yikes!)
            DOMBuilder oldBuilder = new DOMBuilder(doc, this);
            Lex2 lex =  new Lex2(oldBuilder);
            lex.setReader(new StringReader(generatedContent.toString()));
            // domBuilder points at this builder during the parse so document.write calls from
            // scripts inside the written text go through appendParsedContent into it; the finally
            // resets it even when parsing fails, and parse errors are dropped.
            domBuilder = oldBuilder;
            try {
               lex.parse();
            } catch (IOException ioe) {
            } catch (RuntimeException re) {
            } finally {
               domBuilder = null;
            }
         }
         // The update is requested even when no text was pending, so DOM edits made by script
         // still get laid out.
         if (cssLayout != null) {
            cssLayout.requestUpdate();
         }
      }
	}

   /**
    * Content is always buffered first; whether it is parsed now into the running builder or by a
    * full reparse depends on whether domBuilder is set.
    */
   void appendParsedContent(String content) {
      appendGeneratedContent(content);
      // we're in the middle of a document.write of the same document; use
      // the current doc builder to do the generated content, bypassing the
      // individual pieces
      if (domBuilder != null) {
         StringBuffer generatedContent = takeGeneratedContent();
         if (generatedContent != null) {
            Lex2 lex = new Lex2(domBuilder, 1);
            lex.setReader(new StringReader(generatedContent.toString()));
            try {
               lex.parse();
            } catch (IOException ioe) {
            } catch (RuntimeException re) {
            }
            // Text the builder has collected but not yet placed goes back into the buffer, so a
            // later call picks it up.
            appendGeneratedContent(domBuilder.takeText());
         }
      }
      else {
         modifiedByScript();
      }
   }

   /**
    * Re-read on every clear and refresh. imageAnimation "false" turns the layout's initialized
    * flag off, any other value or none turns it on. Sizes below 4 are ignored. A non-numeric size
    * throws NumberFormatException, which the outer catch swallows, so minFontSize "abc" also skips
    * reading baseFontSize.
    */
   private final void applySystemProperties() {
      try {
         String value;

         value = System.getProperty
                  ("ice.pilots.html4.imageAnimation");
         if (value != null && value.equals("false") ) {
            cssLayout.initialized = false;
         }
         else {
            cssLayout.initialized = true;
         }

         value = System.getProperty
                  ("ice.pilots.html4.minFontSize");
         if (value != null) {
            int value2 = Integer.parseInt(value);
            if (value2 >= 4) {
               FontCache.minFontSize = value2;
            }
         }

         value = System.getProperty
                  ("ice.pilots.html4.baseFontSize");
         if (value != null) {
            int value2 = Integer.parseInt(value);
            if (value2 >= 4) {
               FontCache.setBaseSize(value2);
            }
         }
      }
      catch (Exception e) {
      }
   }


 	public void refresh() {
      applySystemProperties();
      // Re-reads the properties, bumps the document's change counter and asks the layout for an
      // update; parse bumps the same counter after editing body margins.
      doc.changeCount++;
      cssLayout.requestUpdate();
   }

   public void setZoom(int zoom) {
      cssLayout.setZoom(zoom);
   }

   public int getZoom() {
      return cssLayout.getZoom();
   }

   // ***************************************************************

   public void clear(String mimeType) {
      // UNLOAD is dispatched on the body before anything is cleared, so its handlers still see the
      // old page.
      loading = true;
      currentLocation = null;
      refreshThread = null;
      doc.dispatchEvent(new DOMEvent(DOMEvent.UNLOAD, doc.getDBody()));
      generatedContent = null;
      view.clear();
      cssLayout.clear();
      objectPool.clear();
      doc.clear();
      if (CSSLayout.forceGc) {
         System.gc();
      }
      // Namespace mode is on when "html" occurs after position 0 or "unknown" occurs anywhere:
      // "text/html" finds html at 5 and turns it on, while "text/plain" turns it off.
      String lowerType = mimeType.toLowerCase();
      if (lowerType.indexOf("html") > 0 || lowerType.indexOf("unknown") >= 0) {
         doc.setNamespaceMode(true);
      }
      else {
         doc.setNamespaceMode(false);
      }
      // pageEncoding starts as the default and is replaced by everything after the '=' that
      // follows "charset": for "text/html; charset=UTF-8", charset is at 11 and '=' at 18, giving
      // "UTF-8". The check is > 0, so a type starting with charset keeps the default.
      pageEncoding = encoding;
      int charsetI = mimeType.indexOf("charset");
      if (charsetI > 0) {
         int eqI = mimeType.indexOf('=', charsetI);
         if (eqI > 0) {
            pageEncoding = mimeType.substring(eqI+1).trim();
         }
      }
      applySystemProperties();
      // Listeners are told the title is now empty.
      firePropertyChange("title", null, "");
   }

   /**
    * Re-adds each stored pair to doc, bubbling pairs with useCapture false and capture pairs with
    * true; reading two elements per step relies on the type-then-listener layout.
    */
   void registerPersistentListeners() {
      if (persistentListeners != null) {
         int i = 0;
         while (i < persistentListeners.size()) {
            String type = (String) persistentListeners.elementAt(i++);
            EventListener listener =
                           (EventListener) persistentListeners.elementAt(i++);
            doc.addEventListener(type, listener, false);
         }
      }
      if (persistentCaptureListeners != null) {
         int i = 0;
         while (i < persistentCaptureListeners.size()) {
            String type = (String) persistentCaptureListeners.elementAt(i++);
            EventListener listener =
                           (EventListener) persistentCaptureListeners.elementAt(i++);
            doc.addEventListener(type, listener, true);
         }
      }
   }


	public void stopImageAnimation() {
      // Uses the same layout flag that the imageAnimation property sets.
      cssLayout.initialized = false;
   }


   public void stopLoading() {
      loading = false;
      if (this.objectPool != null) {
         objectPool.stopLoadingImages();
      }
   }


   /**
    * The listener is registered on doc at once and also recorded as a type/listener pair so
    * registerPersistentListeners can add it again.
    */
   public void addPersistentDOMEventListener(String type, EventListener listener,
                                             boolean useCapture) {
      Vector v;
      if (useCapture) {
         if (persistentCaptureListeners == null) {
            persistentCaptureListeners = new Vector();
         }
         v = persistentCaptureListeners;
         doc.addEventListener(type, listener, true);
      }
      else {
         if (persistentListeners == null) {
            persistentListeners = new Vector();
         }
         v = persistentListeners;
         doc.addEventListener(type, listener, false);
      }
      v.addElement(type);
      v.addElement(listener);
   }

   public void removePersistentDOMEventListener(String type, EventListener listener,
                                                boolean useCapture) {
      Vector v = null;
      if (useCapture) {
         v = persistentCaptureListeners;
         doc.removeEventListener(type, listener, true);
      }
      else {
         v = persistentListeners;
         doc.removeEventListener(type, listener, false);
      }
      if (v != null) {
         // indexOf finds the first pair holding this listener, whatever its type; removing index i
         // and then i-1 deletes the listener and the type stored before it, keeping the pair
         // layout intact.
         int i = v.indexOf(listener);
         if (i >= 0) {
            v.removeElementAt(i);
            v.removeElementAt(i-1);
         }
      }
   }

   // ***************************************************************

	public void parse(ContentLoader con) throws IOException {
      final long begin = System.currentTimeMillis();
      // Marks a load in progress; domBuilder exposes the builder to appendParsedContent until the
      // finally below clears it.
      parseComplete = false;
      URL url = con.getURL();
      DOMBuilder builder = new DOMBuilder(doc, this);
      domBuilder = builder;
      URL newURL;
      try {
         currentLocation = url;
         doc.setBaseUrl(url);
         URLConnection urlcon = con.getURLConnection();
         if (urlcon != null) {
            String key, value;
            // Header copying starts at index 1 and stops at the first index lacking a key or
            // value; each header is stored under "_http_" plus its lowercased name, e.g.
            // Content-Type becomes "_http_content-type".
            int i = 1;
            while ((key=urlcon.getHeaderFieldKey(i)) != null
                   && (value=urlcon.getHeaderField(i)) != null) {
               doc.putHeader("_http_"+key.toLowerCase(), value);
               i++;
            }
            try {
               // The request's Cookie property is stored under "_http_set-cookie"; URLConnection
               // throws IllegalStateException for this call once connected, which the catch
               // absorbs.
               value = urlcon.getRequestProperty("Cookie");
               if (value != null) {
                  doc.putHeader("_http_set-cookie", value);
               }
            }
            catch (Throwable t) {
            }
         }
         InputStream in = con.getInputStream();
         if (in == null) {
            // A missing stream becomes an IOException naming the location, which the caller
            // receives.
            throw new IOException("Could not connect to: "+con.getLocation());
         }
         // The URL is read again after the stream is open and reported as the location; newURL is
         // kept for the anchor scroll below.
         if ((newURL=con.getURL()) != null) {
            firePropertyChange("location", null, newURL.toExternalForm());
         }
         doc.setDefaultCharset(pageEncoding);

         Lex2 lex =  new Lex2(builder);
         lex.setInput(in, pageEncoding);
         // Auto layout is begun before the parse; endAutoLayout is reached only when the parse
         // succeeds.
         if (cssLayout.listener != null) {
            cssLayout.listener.beginAutoLayout();
         }

         try {
            // Runtime failures in the lexer surface as IOException, and the input stream is closed
            // in every case.
            lex.parse();
         } catch (IOException e) {
            throw e;
         } catch (RuntimeException re) {
            throw new IOException("parsing problem");
         } finally {
            in.close();
         }
         if (cssLayout.listener != null) {
            cssLayout.listener.endAutoLayout();
         }
         final long duration = System.currentTimeMillis() - begin;
      }
      finally {
         domBuilder = null;
      }
      // frameset documents load their frames instead of being laid out
      if (doc.hasFrameset) {
         // Frames are loaded through the context instead, and rendering is reported as ended with
         // zero outstanding images.
         processFrameset(con.isFromHistory());
         firePropertyChange("contentRendering", null, "end");
         firePropertyChange("outstandingImages", null, "0");
      }
      else {
         if (newURL != null) {
            // A #fragment in the final URL becomes the layout's scroll target.
            String anchorName = newURL.getRef();
            if (anchorName != null) {
               cssLayout.setScrollTarget(anchorName);
            }
         }
         // Margins given as viewport properties, for instance by a parent frameset, are copied
         // onto body attributes 58 and 57 and the change counter is bumped; nothing changes
         // without a body.
         String w = (String) context.getViewportProperty("marginwidth");
         String h = (String) context.getViewportProperty("marginheight");
         if (w != null || h != null) {
            DElement body = doc.getDBody();
            if (body != null) {
               if (w != null) {
                  body.setAttribute(58, w);
               }
               if (h != null) {
                  body.setAttribute(57, h);
               }
               doc.changeCount++;
            }
         }
         // If layout is already current the load completes now; otherwise an update is requested
         // and finishParsing is left for later.
         if (cssLayout.isUpToDate()) {
            finishParsing();
         }
         else {
            cssLayout.requestUpdate();
         }
      }
      // Check for a <meta http-equiv="refresh"> request ...
      DNode head = doc.getHead();
      if (head != null) {
         // Only direct children of the head are scanned; each child with nameId 57 whose attribute
         // 49 equals "refresh" in any case and that has attribute 31 starts a RefreshThread with
         // that value, and a later match replaces refreshThread.
         DNode child = head.getFirstDChild();
         while (child != null) {
            if (child.nameId == 57) {
               DElement meta = (DElement) child;
               String httpEquiv = meta.getAttribute(49);
               if (httpEquiv != null && httpEquiv.equalsIgnoreCase("refresh")) {
                  String refreshURL = meta.getAttribute(31);
                  if (refreshURL != null) {
                     refreshThread = new RefreshThread(this, refreshURL);
                     refreshThread.start();
                  }
               }
            }
            child = child.next;
         }
      }
	}


   void finishParsing() {
      // Returns while a parse is running or once the load has completed, so LOAD and the image
      // notification happen once per parse.
      if (domBuilder != null || parseComplete) {
         return;
      }
      parseComplete = true;
      doc.dispatchEvent(new DOMEvent(DOMEvent.LOAD, doc.getDBody()));
      objectPool.notifyOutstandingImages();
   }

   boolean isLoading() {
      return loading;
   }



   // ***************************************************************

   protected void processFrameset(boolean historyNavigation) {
      // Only the first frameset element is walked; with none, no viewport is built and no LOAD is
      // sent.
      NodeList frameSets = doc.getElementsByTagName("frameset");
      if (frameSets.getLength() == 0) {
         return;
      }
      Viewport root = new Viewport();
      Vector frames = new Vector();
      Vector frameNames = new Vector();
      DNode framesRoot = (DNode)frameSets.item(0);
      DNode frameNode = framesRoot;
      // Pre-order walk from framesRoot: it descends only into frameset nodes with children,
      // otherwise moves to the next sibling, climbing through parents that have none and closing
      // each frameset parent it climbs into with endFrameset.
      do {
         DElement frame = (DElement)frameNode;
         if (frame.nameId == 34) {
            // frameset: rows and cols
            String rows = frame.getAttribute(28);
            String cols = frame.getAttribute(92);
            int rowSpecs[];
            int rowOps[];
            int colSpecs[];
            int colOps[];

            // A missing rows or cols attribute becomes a single spec of value 100 with unit 1.
            if (rows != null) {
               CoordsList coords = new CoordsList(rows);
               rowSpecs = coords.getValues();
               rowOps = coords.getUnits();
            }
            else {
               rowSpecs = new int[1];
               rowOps = new int[1];
               rowSpecs[0] = 100;
               rowOps[0] = 1;
            }
            if (cols != null) {
               CoordsList coords = new CoordsList(cols);
               colSpecs = coords.getValues();
               colOps = coords.getUnits();
            }
            else {
               colSpecs = new int[1];
               colOps = new int[1];
               colSpecs[0] = 100;
               colOps[0] = 1;
            }

            root.beginFrameset(rowSpecs, rowOps, colSpecs, colOps);
         }
         else if (frame.nameId == 33) {
            // frame: src and name
            String src = frame.getAttribute(102);
            String name = frame.getAttribute(63);
            // A missing src becomes empty; a non-empty one is resolved against the document,
            // keeping the raw text if resolution gives null. An empty name becomes null.
            if (src == null) {
               src = "";
            }
            if (src.length() > 0) {
               URL srcURL = doc.resolveURL(src);
               if (srcURL != null) {
                  src = srcURL.toExternalForm();
               }
            }
            if (name != null && name.length() == 0) {
               name = null;
            }
            Viewport viewport = new Viewport(name);
            root.addChild(viewport);
            // frameNames and frames grow together, so index i pairs a viewport id with its source.
            frameNames.addElement(viewport.getId());
            frames.addElement(src);
            String scrolling = frame.getAttribute(97);
            if (scrolling != null) {
               viewport.setProperty("scrolling", scrolling);
            }
            String w = frame.getAttribute(58);
            if (w != null) {
               viewport.setProperty("marginwidth", w);
            }
            String h = frame.getAttribute(57);
            if (h != null) {
               viewport.setProperty("marginheight", h);
            }
         }
         if (frame.nameId == 34
             && frameNode.getFirstDChild() != null) {
            frameNode = frameNode.getFirstDChild();
         }
         else {
            while (frameNode != framesRoot && frameNode.next == null) {
               frameNode = frameNode.parent;
               if (frameNode.nameId == 34) {
                  root.endFrameset();
               }
            }
            if (frameNode != framesRoot) {
               frameNode = frameNode.next;
            }
         }
      } while (frameNode != framesRoot);
      PilotContext context = this.context;
      // Frames are loaded only if the context accepts the viewport tree; empty sources are
      // skipped, and during history navigation none are loaded.
      if (context.configureViewport(root)) {
         for (int i = 0; i < frameNames.size(); i++) {
            String src = (String) frames.elementAt(i);
            String name = (String) frameNames.elementAt(i);
            if (src.length() != 0 && !historyNavigation) {
               context.renderContent(src, null, name);
            }
         }
      }
      // LOAD is sent on the frameset node whether or not the context accepted the viewport tree.
      doc.dispatchEvent(new DOMEvent(DOMEvent.LOAD, framesRoot));
	}


   // ***************************************************************

  	/**
    * Performs the default action of link events: status line updates
    * while hovering and navigation on click.
    */
	protected void handleEventDefaultAction(DOMEvent e) {
		// When the current node has nameId 55, the event's actual target is examined instead.
		DNode targetn = (DNode)e.getCurrentNode();
		if (!(targetn instanceof DElement)) {
			return;
		}
		DElement target = (DElement) targetn;
		if (target.nameId == 55) {
			target = (DElement) e.getTarget();
		}
		if (target.nameId == 1 ||
           target.nameId == 6) {
			// Only elements with nameId 1 or 6 and an href other than "#" act.
			String hrefAttr = target.getAttribute(46);
			if (hrefAttr != null && !hrefAttr.equals("#")) {
            boolean serverSide = false;
            if (target.nameId == 1
                && e.target instanceof DImageElement) {
               DImageElement image = (DImageElement) e.target;
               if (image.getIsMap()) {
                  serverSide = true;
                  hrefAttr += "?" + e.x + "," + e.y;
               }
            }
            // The element's own target attribute wins over the document's default target.
            String target2 = target.getAttribute(108);
            if (target2 == null) {
               target2 = doc.getTarget();
            }
            URL url = doc.resolveURL(hrefAttr);
            if (url != null) {
               hrefAttr = url.toExternalForm();
            }
            // Mouse move updates the status line only for server-side maps; mouse over shows the
            // resolved URL, mouse out clears it, and click navigates to it in target2.
            if (e.typeId == DOMEvent.MOUSEMOVE && serverSide) {
               firePropertyChange("statusLine", null, hrefAttr);
            }
            else if (e.typeId == DOMEvent.MOUSEOVER) {
               firePropertyChange("statusLine", null, hrefAttr);
            }
            else if (e.typeId == DOMEvent.MOUSEOUT) {
               firePropertyChange("statusLine", null, "");
            }
            else if (e.typeId == DOMEvent.CLICK) {
               context.renderContent(hrefAttr, null, target2);
            }
			}
		}
	}


   // *******************************************************************

   protected boolean hasSlotOnNode(DNode node, String id) {
      // The slot hooks keep no slots here and report none; subclasses may override them.
      return false;
   }


   protected Object getSlotOnNode(DNode node, String id) {
      return DynamicObject.NOT_FOUND;
   }


   protected boolean setSlotOnNode(DNode node, String id, Object mutableArg,
                                   DynEnv env) {
      return false;
   }

   protected void deleteSlotOnNode(DNode node, String id) {
   }

   protected void unlinkAllSlotsOnNode(DNode node) {
   }

   // ******************************************************************

   protected boolean isEventHandlerAttribute(int attr) {
      // Attribute ids 69 through 86 are the ones treated as event handler attributes.
      switch (attr) {
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
         return true;
      }
      return false;
   }

   protected int getEventAttributeForName(String name) {
      int attr = -1;
      // Names shorter than 3 or not starting with "on" in any case are rejected before the lookup;
      // ids outside the handler range also give -1.
      if (name.length() < 3) {
         return attr;
      }
      char ch = name.charAt(0);
      if (ch != 'o' && ch != 'O') {
         return attr;
      }
      ch = name.charAt(1);
      if (ch != 'n' && ch != 'N') {
         return attr;
      }
      attr = Names.instance.getAttrId(2, name);
      if (!isEventHandlerAttribute(attr)) {
         attr = -1;
      }
      return attr;
   }


   /**
    * Maps the event's type id to the id of its on... handler attribute,
    * or -1 if there is none.
    */
   protected int getEventHandlerAttr(DOMEvent e) {
      int type = -1;
      // Event type ids without a case here, such as 11 or 12, give -1 and so never have an
      // attribute handler.
      switch (e.getTypeId()) {
      case 1:
         type = 71;
         break;
      case 2:
         type = 72;
         break;
      case 3:
         type = 78;
         break;
      case 4:
         type = 82;
         break;
      case 5:
         type = 81;
         break;
      case 6:
         type = 79;
         break;
      case 7:
         type = 80;
         break;
      case 8:
         type = 75;
         break;
      case 9:
         type = 74;
         break;
      case 10:
         type = 76;
         break;
      case 13:
         type = 77;
         break;
      case 14:
         type = 86;
         break;
      case 17:
         type = 84;
         break;
      case 18:
         type = 70;
         break;
      case 19:
         type = 85;
         break;
      case 20:
         type = 83;
         break;
      case 21:
         type = 73;
         break;
      case 22:
         type = 69;
         break;
       }
       return type;
   }

   protected Object getScriptEventHandler(DOMEvent e, DNode target) {
      int type = getEventHandlerAttr(e);
      if (type >= 0) {
         String typeName = Names.instance.getAttrName(type);
         // A handler set as a script slot takes precedence over the element's attribute of the
         // same name; NOT_FOUND means neither exists.
         Object handler = target.getSlot(typeName);
         if (handler != DynamicObject.NOT_FOUND) {
            return handler;
         }
         DAttr attr = target.getDAttr(type);
         if (attr != null) {
            return attr.getObjectValue();
         }
      }
      return DynamicObject.NOT_FOUND;
   }

   protected boolean allowedToRunHandler(DOMEvent e, DNode target) {
        switch(e.getTypeId()) {
        // For a form, these events run its handler only when the form itself is the target, not
        // for events bubbling up from its children.
        case 19:
            // a form only runs the handler for events aimed at itself
            if (target instanceof DFormElement) {
                if (e.getTarget() != target) {
                    return false;
                }
            }
            break;
        }
        return true;
    }

    protected DynamicObject getScriptHandlerThis(DNode currentn, DOMEvent e) {
        DNode thisn = currentn;
        // For a node with nameId 13, LOAD and UNLOAD handlers run with a null this.
        if (currentn.nameId == 13) {
            if (e.typeId == DOMEvent.LOAD
                || e.typeId == DOMEvent.UNLOAD) {
                thisn = null;
            }
        }
        return thisn;
    }


   /**
    * Runs a handler only if one exists and allowedToRunHandler agrees. The script sees clickEvent,
    * not e: preProcessScriptEvent copies e in and postProcessScriptEvent copies stopPropagation
    * and preventDefault back. A Boolean false result also cancels the default action.
    */
   protected void evalScriptHandlerListeners(DNode currentn, DOMEvent e) {
      Object eventHandler = getScriptEventHandler(e, currentn);
      if (eventHandler != DynamicObject.NOT_FOUND &&
          allowedToRunHandler(e, currentn)) {
         DynamicObject thiso = getScriptHandlerThis(currentn, e);
         preProcessScriptEvent(e);
         Object val = callEventHandler("ECMAScript",
                                       eventHandler, clickEvent, thiso);
         postProcessScriptEvent(e);
         // the handler may have changed the live DOM: lay the page out again
         modifiedByScript();
         if (val instanceof Boolean && !((Boolean) val).booleanValue()) {
            e.preventDefault();
         }
      }
   }


    protected void preProcessScriptEvent(DOMEvent e) {
        clickEvent.copyFrom(e);
    }

    /**
     * Flags the script set on the shared event are passed back to e before its references are
     * cleared for the next use.
     */
    protected void postProcessScriptEvent(DOMEvent e) {
        if (clickEvent.propagationStopped) {
            e.stopPropagation();
        }
        if (clickEvent.cancelDefault) {
            e.preventDefault();
        }
        // clear the references in the UIEvent
        clickEvent.clearReferences();
    }


    // ****************************************************************************

	/**
	 * Gets the generated content and clears out the old. This is used
	 * by Document.write and document.writeln to return modifications
	 * made to the document tree.
	 * @see #appendGeneratedContent
	 */
	StringBuffer takeGeneratedContent() {
		// Hands over the buffer and resets the field, so each written piece is returned once; null
		// when nothing was written.
		StringBuffer sb = generatedContent;
		generatedContent = null;
		return sb;
	}

	/**
	 * Adds content to the document tree. This is used to handle the
	 * modifications made by Document.write.
	 *
	 * @see #takeGeneratedContent
	 */
	public void appendGeneratedContent(String content) {
      // Empty strings are ignored, so the buffer exists only when there is real content.
      if (content.length() == 0) {
         return;
      }
		if (generatedContent == null) {
			generatedContent = new StringBuffer();
		}
		generatedContent.append(content);
	}



   // ***************************************************************

   /**
    * Get the read-only hashtable of all known HTML colors.  This table
    * is shared among all instance of this pilot so don't randomly monkey
    * with its contents
    */
   public static Hashtable getColorHashtable() {
      return CSSUtil.COLORS;
   }

   /**
    * Returns the lexer's static alias table itself, shared by all pilots.
    */
   public static Hashtable getEncodingHashtable() {
      return Lex2.encodingAliases;
   }

   /**
    * Returns the user style sheet
    */
   public static DStyleSheet getUserStyleSheet() {
      return CSSManager.getEmptySheet();
   }

   // *************************************************************************

    public final DynamicObject getDocumentObject() {
        return getDDocument();
    }


    // window slots set before the body exists; moved onto the body later
    Hashtable pendingSlots;

    /**
     * Value and environment are stored together so they can be replayed with body.setSlot; a
     * second write to the same id replaces the first.
     */
    private void putPendingSlot(String id, Object mutableArg, DynEnv env) {
        if (pendingSlots == null) {
            pendingSlots = new Hashtable();
        }
        Object[] valAndEnv = { mutableArg, env };
        pendingSlots.put(id, valAndEnv);
    }

    /**
     * Yields NOT_FOUND when nothing is pending under id.
     */
    private Object getPendingSlot(String id) {
        if (pendingSlots != null) {
            Object[] valAndEnv = (Object[]) pendingSlots.get(id);
            if (valAndEnv != null) {
                return valAndEnv[0];
            }
        }
        return DynamicObject.NOT_FOUND;
    }

    void applyPendingSlots() {
        // The map is taken and cleared before use, so if there is still no body the pending slots
        // are dropped.
        Hashtable sl = pendingSlots;
        pendingSlots = null;
        if (sl != null) {
            DNode body = doc.getDBody();
            if (body != null) {
                Enumeration en = sl.keys();
                while (en.hasMoreElements()) {
                    String id = (String) en.nextElement();
                    Object[] valAndEnv = (Object[]) sl.get(id);
                    body.setSlot(id, valAndEnv[0], (DynEnv) valAndEnv[1]);
                }
            }
        }
    }

    // *********************************************************************

    protected Object script_createOption(Object[] args) {
        // Handles new Option(text, value): a first argument sets the text and a second the value,
        // null giving "", so Option(null, "v") has text "" and value "v".
        DOptionElement opt = (DOptionElement) doc.createElement(63);
        if (args.length >= 1) {
            Object mutableArg = args[0];
            String text = (mutableArg == null) ? "" : mutableArg.toString();
            opt.setText(text);
            if (args.length >= 2) {
                mutableArg = args[1];
                String value = (mutableArg == null) ? "" : mutableArg.toString();
                opt.setValue(value);
            }
        }
        return opt;
    }


    public Object execDynamicMethodOnWindow(DynamicObject thiso, String id,
                                            Object[] args, DynEnv env) {
        // The kind bits pick the branch: "Option" (0x4001) builds an option, "getEvent" (0x2001)
        // returns the shared event, "setEvent" (0x1001) does nothing; unknown names (0) go to the
        // superclass.
        int wm = windowMemberKind(id);
        if ((wm & 0x4000) != 0) {
            if ((wm & ~0x4000) == 1) {
                return script_createOption(args);
            }
            return DynamicObject.VOID_MARK;
        }
        else if ((wm & 0x2000) != 0) {
            if ((wm & ~0x2000) == 1) {
                return this.clickEvent;
            }
            return null;
        }
        else if ((wm & 0x1000) != 0) {
            return DynamicObject.VOID_MARK;
        }
        else {
            return super.execDynamicMethodOnWindow(thiso, id, args, env);
        }
    }


    public Object getDynamicValueOnWindow(DynamicObject thiso, String id) {
        int wm = windowMemberKind(id);
        // Any method kind under mask 0x7000 reads as METHOD_MARK, and "event" (0x8001) reads as
        // the shared event. Other names are tried as on... handlers: "onload" is looked up on the
        // body, or among pending slots before a body exists, before falling back to the
        // superclass.
        if ((wm & 0x7000) != 0) {
            return DynamicObject.METHOD_MARK;
        }
        else if ((wm & 0x8000) != 0) {
            if ((wm & ~0x8000) == 1) {
                return this.clickEvent;
            }
            return null;
        }
        else {
            int attr = getEventAttributeForName(id);
            if (attr >= 0) {
                String attrNameStr = Names.instance.getAttrName(attr);
                DElement body = doc.getDBody();
                Object slot;
                if (body != null) {
                    slot = body.getSlot(attrNameStr);
                }
                else {
                    slot = getPendingSlot(attrNameStr);
                }
                if (slot != DynamicObject.NOT_FOUND) {
                    return slot;
                }
            }
            return super.getDynamicValueOnWindow(thiso, id);
        }
    }

    public int setDynamicValueOnWindow(DynamicObject thiso, String id, Object mutableArg,
                                       DynEnv env) {
        // Methods cannot be assigned, and assignment to "event" is accepted without storing
        // anything. A handler name such as "onload" is stored on the body, or kept pending until
        // applyPendingSlots moves it there.
        int wm = windowMemberKind(id);
        // 2: assignment refused, 1: assignment done
        if ((wm & 0x7000) != 0) {
            return 2;
        }
        else if ((wm & 0x8000) != 0) {
            return 1;
        }
        else {
            int attr = getEventAttributeForName(id);
            if (attr >= 0) {
                String attrNameStr = Names.instance.getAttrName(attr);
                DElement body = doc.getDBody();
                if (body != null) {
                    body.setSlot(attrNameStr, mutableArg, env);
                }
                else {
                    putPendingSlot(attrNameStr, mutableArg, env);
                }
                return 1;
            }
            return super.setDynamicValueOnWindow(thiso, id, mutableArg, env);
        }
    }


    private Object getDynamicValueOnWindow(int wm) {
        if (wm == 1) {
            return this.clickEvent;
        }
        return null;
    }

    private int setDynamicValueOnWindow(int wm, Object mutableArg, DynEnv env) {
        return 1;
    }


    private Object execDynamicMethodOnWindow(int wm, Object[] args, DynEnv env) {
        if (wm == 1) {
            return script_createOption(args);
        }
        return DynamicObject.VOID_MARK;
    }


    /**
     * Classifies a window member name.  The high bits tell the kind
     * (0x8000 property, 0x4000 constructor, 0x2000 getter method,
     * 0x1000 setter method), the low bits the member; 0 if unknown.
     */
    private static int windowMemberKind(String id) {
        // Length picks the single candidate name, then an exact, case-sensitive compare confirms
        // it: "event" gives 0x8001, while "Event" or "events" give 0. For length 8 the first
        // letter chooses between getEvent and setEvent.
        int wm = 0;
        String iid = null;
        switch(id.length()) {
        case 5:
            iid = "event";
            wm = 0x8001;
            break;
        case 6:
            iid = "Option";
            wm = 0x4001;
            break;
        case 8:
            char c = id.charAt(0);
            if (c == 'g') {
                iid = "getEvent";
                wm = 0x2001;
            }
            else if (c == 's') {
                iid = "setEvent";
                wm = 0x1001;
            }
            break;
        }
        if (iid != null && iid.equals(id)) {
            return wm;
        }
        return 0;
   }

   public Object getSnapshot() {
      // Keys are element names: text inputs map to their value, checkboxes and radios to a
      // Boolean, textareas to non-null text, and each select option to a Boolean under name_index,
      // e.g. select "size" gives size_0, size_1. Same-named elements overwrite earlier entries; an
      // empty table is returned as null.
      DDocument doc = (DDocument) getDocument();
      if (doc == null) {
         return null;
      }
      Hashtable results = new Hashtable();
      NodeList inputList = doc.getElementsByTagName("input");
      if (inputList != null) {
         for (int i = 0; i < inputList.getLength(); i ++) {
            DInputElement input = (DInputElement) inputList.item(i);
            if (input.getType().equals("text")) {
               String text = input.getValue();
               results.put(input.getName(), text);
            }
            else if (input.getType().equals("checkbox") || 
                     input.getType().equals("radio")) {
               results.put(input.getName(), new Boolean(input.getChecked()));
            }
         }
      }
      NodeList areaList = doc.getElementsByTagName("textarea");
      if (areaList != null) {
         for (int i = 0; i < areaList.getLength(); i ++) {
            DTextAreaElement area = (DTextAreaElement) areaList.item(i);
            String text = area.getValue();
            if (text != null) {
               results.put(area.getName(), text);
            }
         }
      }
      NodeList selectList = doc.getElementsByTagName("select");
      if (selectList != null) {
         for (int i = 0; i < selectList.getLength(); i ++) {
            DSelectElement select = (DSelectElement) selectList.item(i);
            for (int j = 0; j < select.getLength(); j ++) {
               DOptionElement option = select.getDOption(j);
               results.put(select.getName() + "_" + j, new Boolean(option.getSelected()));
            }
         }
      }
      return (results.isEmpty()) ? null : results;
   }

   /**
    * Restores by the keys getSnapshot writes; missing keys leave elements unchanged, and every
    * checkbox or radio sharing a name receives that name's stored Boolean.
    */
   public void applySnapshot(Object data) {
      DDocument doc = (DDocument) getDocument();
      Hashtable snapshot = (Hashtable) data;
      if (doc == null || snapshot == null) {
         return;
      }
      NodeList inputList = doc.getElementsByTagName("input");
      for (int i = 0; i < inputList.getLength(); i ++) {
         DInputElement input = (DInputElement) inputList.item(i);
         if (input.getType().equals("text")) {
            String text = (String) snapshot.get(input.getName());
            if (text != null) {
               input.setValue(text);
            }
         }
         else if (input.getType().equals("checkbox") || 
                  input.getType().equals("radio")) {
            Boolean checked = (Boolean) snapshot.get(input.getName());
            if (checked != null) {
               input.setChecked(checked.booleanValue());
            }
         }
      }
      NodeList areaList = doc.getElementsByTagName("textarea");
      for (int i = 0; i < areaList.getLength(); i ++) {
         DTextAreaElement area = (DTextAreaElement) areaList.item(i);
         String text = (String) snapshot.get(area.getName());
         if (text != null) {
            area.setValue(text);
         }
      }
      NodeList selectList = doc.getElementsByTagName("select");
      for (int i = 0; i < selectList.getLength(); i ++) {
         DSelectElement select = (DSelectElement) selectList.item(i);
         for (int j = 0; j < select.getLength(); j ++) {
            DOptionElement option = select.getDOption(j);
            Boolean selected = (Boolean) snapshot.get(select.getName() + "_" + j);
            if (selected != null) {
               option.setSelected(selected.booleanValue());
            }
         }
      }
   }

}
