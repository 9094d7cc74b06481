/*
 * Queued request for an applet handler: an event id plus an optional size, or a URL and frame
 * target, chained into a list through next.
 */
package ice.pilots.applet;

import java.awt.Dimension;
import java.net.URL;

class AppletEvent {

   AppletEvent next;
   int id;
   Dimension size;
   URL url;
   String target;


   AppletEvent (int id) {
      this.id = id;
   }

   AppletEvent (int id, Dimension size) {
      this.id = id;
      this.size = size;
   }

   AppletEvent (int id, URL url, String target) {
      this.id = id;
      this.url = url;
      this.target = target;
   }

}
