/*
 * Shows another viewport's DOM: createComponent builds the DOMWindow, and parse records the page
 * URL and then builds the tree. The viewport to inspect is named by the tail of that URL, so
 * createComponent must run before parse, and pageUrl must be set before buildTree reaches
 * findViewport.
 */
package ice.pilots.domviewer;

import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.PilotContext;
import ice.storm.Viewport;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JavaPilot extends Pilot {
  DOMWindow domWindow;
  URL pageUrl;

  @Override
  public Component createComponent() {
	domWindow = new DOMWindow(this);
  	return domWindow;
  }
  
  @Override
  public void parse(ContentLoader contentLoader) throws IOException {
	pageUrl = contentLoader.getURL();
	domWindow.buildTree();
	context.firePropertyChange("location",null,contentLoader.getLocation());
  }
  
  Viewport findViewport() {
	PilotContext pilotContext = getPilotContext();
	// find other viewport(whose content to be viewed)
	String pilotUrl = pageUrl.toString();
	String viewportName;
	// For example, "abc:view1" has ':' at index 3 and yields "view1"; any other URL drops its
	// first six characters.
	if(pilotUrl.charAt(3)==':') {
		viewportName = pilotUrl.substring(4);
	} else {
		viewportName = pilotUrl.substring(6);
	}
    return pilotContext.findViewportByName(viewportName);
  }
  
  Element getRootNode() {
    Viewport viewport = findViewport();
    if(viewport == null) return null;
    Pilot otherPilot = viewport.getPilot();
	if(otherPilot instanceof ThePilot) {
		Document document = ((ThePilot)otherPilot).getDocument();
		return document.getDocumentElement();
	}
	return null;
  }
}
