/*
 * Connects the applet pilot to the ECMAScript engine. appletWindow goes from an applet to its
 * AppletViewer, the viewer's pilot and the pilot context's ECMAScript scripter. It then returns
 * the script window of the viewport that contains the applet's viewport. connect needs init to
 * have stored the pilot first; it points the viewport's _element trampoline at the pilot's
 * AppletViewer, so script access to the element reaches the applet's stub.
 */
package ice.pilots.applet;

import ice.scripters.js.TheScripter;
import ice.storm.Pilot;
import ice.storm.PilotContext;
import ice.storm.ScriptDriver;
import ice.storm.Scripter;
import ice.storm.Trampoline;
import ice.storm.Viewport;

import java.applet.Applet;
import java.applet.AppletContext;

import org.mozilla.javascript.Scriptable;

public final class ECMAScriptDriver implements ScriptDriver {
   private ThePilot pilot;

   public static Scriptable appletWindow(Applet applet) {
      AppletContext appContext = applet.getAppletContext();
      if (appContext instanceof AppletViewer) {
         AppletViewer viewer = (AppletViewer) appContext;
         ThePilot pilot = viewer.pilot;
         PilotContext context = pilot.getPilotContext();
         Scripter scripter = context.getScripter("ECMAScript");
         if ((Object) scripter instanceof TheScripter) {
            TheScripter jsScripter = (TheScripter) (Object) scripter;
            Viewport view = context.findViewportByName(pilot.getViewportId());
            Viewport parent = view.getParent();

            if (parent != null) {
               return jsScripter.getJSWindow(parent.getId());
            }
         }
      }
      // Null when the context isn't an AppletViewer, the scripter isn't TheScripter, or the
      // applet's viewport has no parent.
      return null;
   }


   public ECMAScriptDriver() {
   }

   //
   // ScriptDriver implementation
   //
   public void init(Pilot pilot) {
      this.pilot = (ThePilot) pilot;
   }

   public void connect(Object newDocument) {
      PilotContext context = pilot.getPilotContext();
      Object javaTrampoline = context.getViewportProperty("_element");
      if (javaTrampoline != null && javaTrampoline instanceof Trampoline) {
         Trampoline trampoline = (Trampoline) javaTrampoline;
         trampoline.setActualObject(pilot.getAppletStub());
      }
   }

   public void dispose() {
   }
}
