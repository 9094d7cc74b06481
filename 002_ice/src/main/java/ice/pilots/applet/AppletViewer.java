/*
 * Hosts one applet inside a viewport panel, acting as its stub, its context and a silent audio
 * clip fallback. load works out the class name, document base and code base from the content
 * loader, builds or borrows a class loader, instantiates the applet, then starts a handler thread.
 * Lifecycle requests and showDocument calls are queued as AppletEvent objects in a linked FIFO
 * guarded by eventLock. processEvents runs them one at a time on that thread and updates the
 * loaded, initialized, started, destroyed and aborted flags. Sibling viewports are searched to
 * share class loaders and to find other applets.
 */
package ice.pilots.applet;

import ice.pilots.html4.DAppletElement;
import ice.pilots.html4.DElement;
import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.PilotContext;
import ice.storm.Viewport;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

class AppletViewer implements AppletStub, AppletContext, AudioClip {
   /**
    * Thread created by startHandler that runs processEvents.
    */
   private Thread handlerThread;
   /**
    * Guards firstEvent and lastEvent; postEvent notifies on it and nextEvent waits on it.
    */
   private final Object eventLock = new Object();
   /**
    * Head of the pending-event list, linked through AppletEvent.next; lastEvent is the tail and is
    * null exactly when the list is empty.
    */
   private AppletEvent firstEvent;
   private AppletEvent lastEvent;
   /**
    * Lifecycle flags: loaded once the applet exists with its stub set, initialized after init,
    * started while running, destroyed after destroy, aborted once loading failed or dispose ran,
    * which makes nextEvent return null and ends the handler loop.
    */
   private boolean loaded;
   private boolean initialized;
   private boolean started;
   private boolean destroyed;
   private boolean aborted;

   /**
    * Applet parameters; load replaces this table with the loader's, which may be null.
    */
   private Hashtable params = new Hashtable();
   /**
    * Streams stored through setStream, keyed by name.
    */
   private Hashtable streams = new Hashtable();
   ThePilot pilot;
   private Container container;
   private Applet applet;
   private String className;
   private String defaultTarget = "_self";
   /**
    * Class loader for the applet, either borrowed from a sibling viewer with the same code URLs or
    * created through the pilot context.
    */
   private ClassLoader classLoader;
   /**
    * URLs the class loader was built from, code base first and then any archive entries; sibling
    * viewers compare against it when deciding whether to share.
    */
   private URL[] codeUrls;
   /**
    * Static, so all viewers create or borrow class loaders one at a time, and each viewer sees the
    * codeUrls of siblings that finished before it.
    */
   private static final Object classLoaderLock = new Object();

   private URL documentBase;
   private URL codeBase;


   private boolean ready = true;
   private boolean resizeIgnored = false;


   public AppletViewer(ThePilot pilot, Container container) {
      this.pilot = pilot;
      this.container = container;
   }

   Applet currentApplet() {
      return applet;
   }

   /**
    * Runs on the caller's thread: fixes the class name and bases, loads the applet through
    * loadApplet, then starts the handler thread, so events posted during loading wait in the queue
    * until the handler runs.
    */
   void load(ContentLoader loader) {
      String s;
      Hashtable params = loader.getParams();
      this.params = params;

      // use the URL to get the last part for the class name
      className = loader.getLocation();
      int slash = className.lastIndexOf('/');
      if (slash > 0) {
         className = className.substring(slash + 1);
      }

      //
      // look for documentbase
      //
      if (params != null) {
         // A docbase parameter that doesn't parse as a URL is ignored, and the loader's URL is
         // used instead.
         if ((s = (String) params.get("docbase")) != null) {
            try {
               documentBase = new URL(s);
            } catch (Exception e) {
               ;
            }
         }
      }
      if (documentBase == null) {
         documentBase = loader.getURL();
      }

      //
      // look for code
      //
      if (className.endsWith(".class") || className.endsWith(".CLASS")) {
         // Foo.class becomes Foo; only these two exact spellings of the suffix are stripped here.
         className = className.substring(0, className.lastIndexOf('.'));
      }


      //
      // look for codeBase
      //
      if (params != null) {
         if ((s = (String) params.get("codebase")) != null) {
            // The trailing slash keeps later relative resolution inside the directory: archive
            // a.jar against .../classes/ gives .../classes/a.jar, while against .../classes it
            // would give .../a.jar.
            if (!s.endsWith("/")) {
               s = s + "/";
            }
            try {
               codeBase = new URL(documentBase, s);
            } catch (MalformedURLException e) {
               codeBase = null;
            }
         }
      }

      if (codeBase == null) {
         String file;
         codeBase = documentBase;
         file = codeBase.getFile();
         if (!file.endsWith("/")) {
            int lastSlash = file.lastIndexOf('/');
            if (lastSlash >= 0) {
               file = file.substring(0, lastSlash + 1);
               try {
                  codeBase = new URL(codeBase, file);
               } catch (MalformedURLException e) {
                  ;
               }
            }
         }
      }

      // loadApplet needs the codeBase set above to build the class loader.
      loadApplet();
      startHandler();
   }

   void init() {
      postEvent(2); // init
   }

   void dispose() {
      postEvent(4); // stop
      postEvent(5); // destroy
      postEvent(0); // dispose
   }



   /**
    * Skipped once the applet is initialized, so a repeated load does not start a second handler.
    */
   private void startHandler() {
      if (initialized) {
         // already initialized
         return;
      }

      // Thread named after the applet class, e.g. Foo-handler.
      handlerThread = new Thread(new Handler(this), className + "-handler");

      // start
      handlerThread.start();
   }

   private void postEvent(int eventId) {
      postEvent(new AppletEvent(eventId));
   }

   /**
    * Appends at the tail and wakes a waiting nextEvent, giving first-in first-out order: dispose
    * posts stop, destroy and dispose, and the handler runs them in that sequence.
    */
   private void postEvent(AppletEvent ev) {
      synchronized (eventLock) {

         if (lastEvent == null) {
            firstEvent = ev;
         } else {
            lastEvent.next = ev;
         }

         lastEvent = ev;

         eventLock.notify();
      }
   }

   /**
    * Blocks until an event is queued or aborted is set, and returns null in the latter case. The
    * 100 ms timed wait rechecks aborted even when no notify arrives. An abort wins over events
    * still queued.
    */
   private AppletEvent nextEvent() throws InterruptedException {
      synchronized (eventLock) {

         while (lastEvent == null && !aborted) {
            eventLock.wait(100);
         }

         if (aborted) {
            return null;
         }

         // Removes the head; emptying the list also clears lastEvent, so the next postEvent starts
         // a new list.
         AppletEvent ev = firstEvent;
         firstEvent = ev.next;
         if (firstEvent == null) {
            lastEvent = null;
         }
         return ev;
      }
   }

   /**
    * Event loop of the handler thread. It ends on a null event, an abort, a quit (6), a
    * ThreadDeath or an interrupt; other exceptions and errors are printed and the loop goes on to
    * the next event.
    */
   void processEvents() {
      while (true) {
         try {
            AppletEvent ev = nextEvent();

            // If loadApplet failed before the handler started, aborted is already true, so the
            // first call returns null and the thread exits without running init.
            if (ev == null) {
               return;
            } else if (aborted) {
               return;
            }

            switch (ev.id) {
               case 10: { // show document
                  // Navigation requested through showDocument runs here, on the handler thread,
                  // after frame keywords are resolved against the viewport tree.
                  String target = resolveTarget(ev.target);
                  pilot.getPilotContext().renderContent(ev.url.toString(), null, target);
                  break;
               }
               // A dispose before destroy of an initialized applet only reports it and keeps the
               // loop running.
               case 0: {
                  // dispose - only valid once the applet is destroyed or was never initialized
                  if (destroyed || !initialized) {
                     // aborted makes any later nextEvent return null; returning here also ends
                     // this thread at once.
                     loaded = false;
                     started = false;
                     aborted = true;
                     showStatus("Applet disposed.");
                     return;
                  } else {
                     showStatus("Dispose: applet not destroyed.");
                  }
                  break;
               }
               case 2: { // init
                  if (initialized) {
                     // ignore, already done
                     break;
                  } else if (loaded) {
                     // The applet fills the panel's BorderLayout centre, and the container stays
                     // hidden until the start branch sets it visible after applet.start().
                     container.setVisible(false);
                     container.add(applet, "Center");
                     container.validate();

                     applet.init();
                     initialized = true;
                  } else {
                     // not loaded
                     showStatus("init: applet not loaded.");
                     break;
                  }
               }
               // a successful init goes on to start the applet
               case 3: { // start
                  // A start without a finished init only reports; a second start while running
                  // does nothing.
                  if (!initialized) {
                     showStatus("Start: applet <" + className + "> not initialized.");
                  } else if (!started) {
                     applet.start();
                     container.validate();
                     container.setVisible(true);
                     started = true;
                     showStatus("Applet <" + className + "> started.");
                  }
                  break;
               }
               case 9: // applet loaded
                  showStatus("Applet Loading Completed");
                  break;

               case 4: { // stop
                  stopApplet();
                  break;
               }
               case 5: { // destroy
                  // Destroy runs for any initialized applet, running or stopped, and sets
                  // destroyed, which the dispose case requires.
                  if (initialized) {
                     applet.setVisible(false);
                     applet.destroy();
                     started = false;
                     destroyed = true;
                     showStatus("Applet destroyed.");
                  } else {
                     showStatus("Destroy: applet not stopped.");
                  }
                  break;
               }
               case 6: { // quit
                  // Ends the loop without touching the applet or the flags.
                  return;
               }
               default: {
                  break; // ignore
               }
            }
         } catch (InterruptedException ie) {
            // An interrupt during the wait ends the handler thread.
            break;
         } catch (Exception e) {
            e.printStackTrace();
         } catch (ThreadDeath e) {
            e.printStackTrace();
            // ThreadDeath, an Error subclass caught ahead of the general Error branch, ends the
            // loop, while other errors let it continue.
            break;
         } catch (Error e) {
            e.printStackTrace();
         }

      } // end while (true)
   }

   /**
    * Maps frame keywords to viewport ids. The applet sits in its own viewport, so _self means the
    * parent viewport and _parent means the grandparent, or the parent when there is none. For
    * example, an applet viewport under a viewport with id main turns _self into main. Other names
    * pass through unchanged, as does any target when the viewport or its parent is missing.
    */
   private final String resolveTarget(String target) {
      if (target == null) target = "_self";

      Viewport parent;
      {
         Viewport view = pilot.getPilotViewport();

         if (view == null) return target;

         parent = view.getParent();

         if (parent == null) return target;
      }
      if (target.equals("_self")) {
         target = parent.getId();
      } else if (target.equals("_parent")) {
         if (parent.getParent() != null) {
            parent = parent.getParent();
         }
         target = parent.getId();
      }

      return target;
   }

   /**
    * Hides and stops only a running applet; otherwise it just reports.
    */
   private void stopApplet() {
      if (!started) {
         showStatus("Stop: applet not running.");
      } else {
         applet.setVisible(false);
         applet.stop();
         started = false;
         showStatus("Applet stopped.");
      }
   }

   /**
    * Does nothing once loaded. Creates the class loader, then instantiates the named class,
    * posting event 9 after a class loader IO error or after each instantiation attempt. On any
    * failure aborted is set and the applet gets no stub.
    */
   private void loadApplet() {
      if (loaded) {
         return;
      }
      // Clears flags left from an earlier run before trying again.
      aborted = false;
      destroyed = false;
      try {
         String archive = null;
         if (this.params != null) {
            archive = (String) params.get("archive");
         }
         createClassLoader(getCodeBase(), archive);
      } catch (IOException e) {
         aborted = true;
         showStatus("Error: IO Error creating ClassLoader");
         postEvent(9); // applet loaded
         return;
      }

      if (className == null) {
         aborted = true;
      } else {
         // Turns a file-style name into a class name; com/x/Foo.class becomes com.x.Foo.
         if (className.endsWith(".class")) {
            className = className.substring(0, className.length() - 6).replace('/', '.');
         } else if (className.endsWith(".java")) {
            className = className.substring(0, className.length() - 5).replace('/', '.');
         } else {
            className = className.substring(0, className.length()).replace('/', '.');
         }

         try {
            Class loadedClass = classLoader.loadClass(className);
            // newInstance needs an accessible no-argument constructor; a class that isn't an
            // Applet fails the cast and lands in the Exception branch.
            applet = (Applet) loadedClass.newInstance();

            bindEmbeddedApplet();

            // check to make sure the thread wasn't interrupted
            if (Thread.interrupted()) {
               // Thread.interrupted also clears the loading thread's interrupt flag; an interrupt
               // here discards the new applet.
               aborted = true;
               applet = null;
               showStatus("killed");
            }
         } catch (Exception e) {
            e.printStackTrace();

            aborted = true;
            showStatus("load: error loading " + className);
         } catch (ThreadDeath e) {
            aborted = true;
            showStatus("load: killed");
         } catch (Error e) {
            aborted = true;
            e.printStackTrace();
            showStatus("load: error: " + e.getMessage());
         } finally {
            postEvent(9); // applet loaded
         }
      }
      if (aborted) {
         return;
      }

      // Only a fully loaded applet gets this viewer as its stub, and the init case checks loaded
      // before using it.
      applet.setStub(this);
      loaded = true;
   }


   private void bindEmbeddedApplet() {
      Viewport view = pilot.getPilotViewport();
      // an <object classid="java:..."> holds its applet in a plain element
      DElement holder = DElement.getEmbeddedViewHolder(view);
      if (holder instanceof DAppletElement) {
         ((DAppletElement) holder).setApplet(applet);
      }

   }

   /**
    * Builds the URL list, then reuses the class loader of a sibling viewer whose list matches
    * entry for entry; otherwise it asks the pilot context for a new URL class loader.
    */
   private void createClassLoader(URL encodedURL, String archive) throws IOException {
      synchronized (classLoaderLock) {
         URL[] codeUrls;

         if (archive != null) {
            // Archives may be separated by commas, spaces or both: "a.jar, b.jar" gives the tokens
            // a.jar and b.jar.
            StringTokenizer st = new StringTokenizer(archive.replace(',', ' '));
            int count = st.countTokens();
            codeUrls = new URL[count + 1];
            codeUrls[0] = encodedURL;

            if (count > 0) {
               while (st.hasMoreTokens() && count > 0) {
                  String file = st.nextToken();
                  try {
                     // Fills slots from index 1: with two archives the array has length 3, the
                     // first token goes to 3 - 2 = 1 and the second to 3 - 1 = 2. An archive name
                     // that fails to resolve leaves its slot null.
                     codeUrls[codeUrls.length - count] = new URL(encodedURL, file);
                  } catch (Exception ignored) {
                     // ignored
                  }
                  --count;
               }
            }

         } else {
            codeUrls = new URL[1];
            codeUrls[0] = encodedURL;
         }


         //
         // check to see if there are any similar applets so that we can share classloaders
         //
         PilotContext context = this.pilot.getPilotContext();
         {
            String viewportId = this.pilot.getViewportId();
            Viewport view = context.findViewportByName(viewportId);
            // Siblings are the children of this viewport's parent; this viewport itself is
            // skipped.
            Viewport parent = view.getParent();

            {
               NEXT_VIEWPORT:

               for (Enumeration children = parent.getChildren(); children.hasMoreElements();) {
                  Viewport sibling = (Viewport) children.nextElement();

                  if (sibling == view) {
                     continue NEXT_VIEWPORT;
                  }
                  ice.storm.Pilot siblingPilot = sibling.getPilot();

                  if (siblingPilot instanceof ThePilot == false) {
                     continue NEXT_VIEWPORT;
                  }
                  ThePilot applet1 = (ThePilot) siblingPilot;
                  AppletViewer viewer1 = applet1.viewer;

                  if (viewer1 == null) {
                     continue NEXT_VIEWPORT;
                  }
                  if (viewer1.codeUrls == null) {
                     continue NEXT_VIEWPORT;
                  } else if (viewer1.codeUrls.length != codeUrls.length) {
                     continue NEXT_VIEWPORT;
                  }

                  //
                  // now go through the urls to compare. the classloader is only
                  // shared if all of the urls are equal.
                  //
                  int i = viewer1.codeUrls.length;
                  // Compares from the last URL down to index 0; any mismatch moves on to the next
                  // sibling.
                  while (i-- != 0) {
                     if (codeUrls[i].equals(viewer1.codeUrls[i])) {
                        continue;
                     }
                     continue NEXT_VIEWPORT;
                  }


                  // Takes both the sibling's loader and its URL array, so the two viewers load
                  // classes through one loader and compare equal for later viewers.
                  this.classLoader = viewer1.classLoader;
                  this.codeUrls = viewer1.codeUrls;
                  break;
               }
            }
         }

         //
         // create a new classloader
         //

         if (classLoader == null) {
            // Reached when no sibling matched.
            classLoader = context.createURLClassLoader(codeUrls);
            this.codeUrls = codeUrls;
         }

      }
   }


   private synchronized void stopLoading() {
      showStatus("Interrupting applet loader thread");
   }

   public boolean isActive() {
      return started;
   }


   public URL getDocumentBase() {
      return documentBase;
   }


   public URL getCodeBase() {
      return codeBase;
   }


   /**
    * Names are lower-cased before lookup, so getParameter("Speed") finds the key speed. A value
    * that isn't a String gives null, as does a missing table.
    */
   public String getParameter(String param) {
      Hashtable hashtable = this.params;
      if (hashtable == null) {
         return null;
      }
      Object val = hashtable.get(param.toLowerCase());
      if (val instanceof String) {
         return (String) val;
      } else {
         return null;
      }
   }


   public void appletResize(int width, int height) {
      if (resizeIgnored) {
         return;
      }
   }

   /**
    * The viewer itself is the applet context, so the context methods below serve the applet
    * directly.
    */
   public AppletContext getAppletContext() {
      return this;
   }

   //
   // AppletContext implementation
   //
   public AudioClip getAudioClip(URL url) {
      {
         // A callback set on ThePilot takes precedence over the reflectively created clip.
         AudioClipCallback audioCallback = ThePilot.getAudioClipCallback();
         if (audioCallback != null) {
            return audioCallback.getAudioClip(url);
         }

      }

      AudioClip clip = this;

      try {
         // load the audio clip class reflectively so there is no compile-time dependency on it
         Class audioclass = Class.forName("sun.applet.AppletAudioClip");
         Constructor constructor = audioclass.getConstructor(new Class[]{Class.forName("java.net.URL")});
         clip = (AudioClip) constructor.newInstance(new Object[]{url});

      } catch (Exception e) {
         // ignored, falls back to this silent clip
      }

      return clip;
   }

   public Image getImage(URL url) {
      Image image = null;

      // Returns null until a class loader is set, that is until createClassLoader has run for this
      // viewer.
      if (classLoader != null) {
         Toolkit toolkit = Toolkit.getDefaultToolkit();

         image = toolkit.getImage(url);
      }

      return image;
   }

   /**
    * A null name returns this viewer's own applet. Otherwise it scans every viewport under this
    * one's parent, its own included, and returns the applet of the first ThePilot whose name
    * viewport property equals the argument, or null.
    */
   public Applet getApplet(String name) {
      if (name == null) {
         return currentApplet();
      }
      final PilotContext context = this.pilot.getPilotContext();
      final String viewportId = this.pilot.getViewportId();

      Viewport view = context.findViewportByName(viewportId);
      Viewport siblings = view.getParent();

      {
         Enumeration children = siblings.getChildren();

         while (children.hasMoreElements()) {
            Viewport sibling = (Viewport) children.nextElement();

            Pilot pilot = sibling.getPilot();

            if (pilot != null && pilot instanceof ThePilot) {
               ThePilot appletPilot = (ThePilot) pilot;

               {
                  PilotContext context1 = appletPilot.getPilotContext();
                  String appletName = (String) context1.getViewportProperty("name");

                  if (appletName != null && appletName.equals(name)) {
                     return appletPilot.getApplet();
                  }
               }
            }
         }

      }

      return null;

   }


   /**
    * Collects every non-null applet hosted by a ThePilot among the children of this viewport's
    * parent, this viewer's own applet included.
    */
   public Enumeration getApplets() {
      Vector vector = new Vector();

      {
         final PilotContext context = this.pilot.getPilotContext();
         final String viewportId = this.pilot.getViewportId();

         Viewport view = context.findViewportByName(viewportId);
         Viewport siblings = view.getParent();

         Enumeration children = siblings.getChildren();

         while (children.hasMoreElements()) {
            Viewport sibling = (Viewport) children.nextElement();

            Pilot pilot = sibling.getPilot();

            if (pilot != null && pilot instanceof ThePilot) {
               ThePilot appletPilot = (ThePilot) pilot;
               Applet applet = appletPilot.getApplet();

               if (applet != null) {
                  vector.addElement(applet);
               }
            }
         }

      }


      return vector.elements();
   }

   public void showDocument(URL url) {
      showDocument(url, defaultTarget);
   }

   /**
    * Queued rather than run directly, so navigation happens on the handler thread, in order with
    * lifecycle events.
    */
   public void showDocument(URL url, String target) {
      postEvent(new AppletEvent(10, url, target)); // show document
   }

   public void showStatus(String status) {
      // Reported as a statusLine property change on the pilot, with null as the old value.
      pilot.firePropertyChange("statusLine", null, status);
   }


   /**
    * Streams kept by key in this applet context; a null stream removes the key.
    */
   public void setStream(String key, InputStream stream) {
      if (stream == null) {
         streams.remove(key);
      } else {
         streams.put(key, stream);
      }
   }

   public InputStream getStream(String key) {
      return (InputStream) streams.get(key);
   }

   /**
    * Returns an iterator over the table's live key set rather than a copy.
    */
   public Iterator getStreamKeys() {
      return streams.keySet().iterator();
   }

   //
   // AudioClip implementation
   //
   public void play() {
   }

   public void stop() {
   }

   public void loop() {
   }

   private static final class Handler implements Runnable {
      private final AppletViewer viewer;

      /**
       * Runs on the handler thread created in startHandler.
       */
      public void run() {
         viewer.processEvents();
      }

      Handler(AppletViewer viewer) {
         this.viewer = viewer;
      }
   }
}
