/*
 * Displays PDF content through the Acrobat Viewer component. createComponent builds and activates
 * the viewer once, parse loads the loader's location into it and publishes location and title,
 * setZoom forwards the zoom, and dispose unloads and deactivates it. parse, setZoom and dispose
 * use the viewer, so createComponent has to run before them. createScriptDriver loads a driver
 * class named after the scripting engine.
 */
package ice.pilots.pdf;

import com.adobe.acrobat.Viewer;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.ScriptDriver;
import ice.storm.Scripter;

import java.awt.Component;
import java.io.IOException;

/**
 * Adobe Acrobat PDF Pilot
 */

public class ThePilot extends Pilot {

    Viewer viewer;

    public ScriptDriver createScriptDriver(
        String engineName,
        Scripter sc,
        String language) {
        // Example: engine "ECMAScript" loads "ice.pilots.pdf.ECMAScriptDriver"; any failure to
        // load, create or init the driver returns null.
        String className = "ice.pilots.pdf." + engineName + "Driver";
        ScriptDriver d = null;
        try {
            d = (ScriptDriver) Class.forName(className).newInstance();
            d.init(this);
        } catch (Exception e) {
            return null;
        }
        return d;
    }

    public Component createComponent() {

        if (viewer == null) {
            try {
                viewer = new Viewer(true);
                viewer.activate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return viewer;
    }

    public void clear(String unsupportedName) {
    }

    public void parse(ContentLoader loader) throws IOException {

        try {

            // Any viewer failure is rethrown as an IOException that names the location.
            viewer.setDocumentURL(loader.getLocation());

        } catch (Exception e) {
            throw new IOException(
                "Acrobat: Could not load " + loader.getLocation());
        }

        context.firePropertyChange("location", null, loader.getLocation());
        context.firePropertyChange(
            "title",
            null,
            "Displaying " + loader.getLocation());

    }

    public void setZoom(int zoom) {
        super.setZoom(zoom);
        double newZoom = zoom;
        try {
            // The zoom is divided by 256, so 256 shows at 1.0 and 128 at 0.5.
            viewer.zoomTo(newZoom / 256.0);
        } catch (Exception e) {
            // ignore
        }

    }

    public void dispose() {

        try {
            viewer.setDocumentInputStream(null);
        } catch (Exception e) {
        }

        super.dispose();
        viewer.deactivate();
        viewer = null;
    }

}
