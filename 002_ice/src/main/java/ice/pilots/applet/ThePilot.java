/*
 * Viewport pilot that shows applet content. createComponent builds a BorderLayout panel and the
 * AppletViewer that fills it, and must run before parse, dispose or getApplet, which all go
 * through that viewer. parse loads the applet from the content loader, pauses 200 ms, then queues
 * init. dispose queues stop, destroy and dispose for the viewer's handler thread before the base
 * class disposes. Static helpers map an applet back to its pilot and viewport through its
 * AppletContext.
 */
package ice.pilots.applet;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;

public class ThePilot extends Pilot {
   /**
    * Shared by all pilots; AppletViewer.getAudioClip consults it before creating a clip itself.
    */
   private static AudioClipCallback audioClipCallback;
   private Panel panel;
   AppletViewer viewer;


   public static void setAudioClipCallback(AudioClipCallback callback) {
      audioClipCallback = callback;
   }

   public static AudioClipCallback getAudioClipCallback() {
      return audioClipCallback;
   }

   public Component createComponent() {
      panel = new Panel();
      panel.setLayout(new BorderLayout());
      viewer = new AppletViewer(this, panel);
      return panel;
   }

   public void clear(String url) {

   }


   public void parse(ContentLoader loader) {
      viewer.load(loader);
      try {
         Thread.sleep(200);
      } catch (Exception ignored) {
      }
      viewer.init();
   }

   public void dispose() {
      viewer.dispose();

      super.dispose();
   }


   public Applet getApplet() {
      return viewer.currentApplet();
   }

   AppletStub getAppletStub() {
      if (viewer != null) {
         return viewer;
      } else {
         return null;
      }
   }

   public static ThePilot getAppletPilot(Applet applet) {
      AppletContext context = applet.getAppletContext();
      if (context instanceof AppletViewer) {
         AppletViewer viewer = (AppletViewer) context;
         return viewer.pilot;
      } else {
         return null;
      }
   }

   public static Viewport getAppletView(Applet applet) {
      Pilot pilot = getAppletPilot(applet);
      if (pilot != null) {
         return pilot.getPilotViewport();
      } else {
         return null;
      }
   }
}
