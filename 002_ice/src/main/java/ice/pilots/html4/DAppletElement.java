/*
 * Holds the applet instance of an applet element along with a loaded flag, and returns no target
 * for direct Java reflection.
 */
package ice.pilots.html4;

import java.applet.Applet;

public class DAppletElement extends DElement {

  private boolean loaded = true;
  private Applet applet;

  protected DAppletElement(DDocument doc, int elementCode)
    { super(doc, elementCode); }

  public Object javaReflectionTarget() {
    return null;		// denies direct access
  }

  public void setApplet(Applet applet)
    { this.applet = applet; }

  public Applet getApplet()
    { return applet; }

  void markLoaded()
    { loaded = true; }

  boolean isLoaded()
    { return loaded; }

}
