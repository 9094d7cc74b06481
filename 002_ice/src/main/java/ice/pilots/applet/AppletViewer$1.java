package ice.pilots.applet;

/**
 * Body of the handler thread; the thread ends when processEvents returns.
 */
final class AppletViewer$1 implements Runnable {
   private final AppletViewer viewer;

   public void run() {
    viewer.processEvents();
   }

   AppletViewer$1(AppletViewer viewer) {
    this.viewer = viewer;
   }
}
