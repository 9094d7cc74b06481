/*
 * Plays media through JMF inside an AWT panel that createComponent builds, so createComponent must
 * run before player events arrive. parse turns the loader's location into a MediaLocator, creates
 * a Player, registers this pilot as its listener and starts it. The player then reports back
 * through controllerUpdate, which lays out the control and visual components on realization,
 * rewinds and restarts at end of media, and resizes on size-change events. dispose stops and
 * closes the player and sets the closing flag around the stop so that an end-of-media event
 * handled then does not restart playback.
 */
package ice.pilots.jmf;

import ice.storm.ContentLoader;
import ice.storm.DynamicObject;
import ice.storm.Pilot;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Panel;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.media.CachingControlEvent;
import javax.media.Clock;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.SizeChangeEvent;
import javax.media.StartEvent;
import javax.media.Time;

/**
 * A very simple JMF pilot for Storm
 * 
 * @see ice.storm.Pilot
 */
public class ThePilot extends Pilot implements ControllerListener {

    Player player;
    Component visualComponent;
    Component controlComponent;
    Component staleComponent;
    /**
     * Height of the player's control panel, added below the video when sizing the panel.
     */
    int controlHeight;
    /**
     * Size of the visual component alone; the panel is this height plus controlHeight.
     */
    int videoWidth;
    int videoHeight;

    /**
     * True only while dispose stops and deallocates the player; the EndOfMediaEvent branch checks
     * it.
     */
    boolean closing = false;

    private String mediaLocation;

    private Panel panel;

    public Object getDynamicValueOnWindow(DynamicObject object, String p) {

        // A script reading the property "pilot" gets this pilot object; any other name goes to the
        // superclass.
        if (p.equals("pilot")) { return (this); }

        return super.getDynamicValueOnWindow(object, p);
    }

    public Component createComponent() {
        panel = new Panel();
        panel.setLayout(new BorderLayout());
        return panel;
    }

    public void parse(ContentLoader lc) {

        // An earlier player is torn down first, so parse can be called again for new content.
        if (player != null) {

            dispose();
            player = null;
        }

        MediaLocator ml = null;

        mediaLocation = lc.getLocation();

        if (mediaLocation.indexOf("//localhost") > 0) {

            int index = mediaLocation.indexOf("//localhost");
            mediaLocation = mediaLocation.substring(0, index) + mediaLocation.substring(index + 11);
        }

        // The listeners receive the rewritten location, not the loader's raw one.
        context.firePropertyChange("location", null, mediaLocation);
        context.firePropertyChange("title", null, "Playing " + mediaLocation);

        try {

            ml = new MediaLocator(mediaLocation);

            if (ml == null) {
                fail("Can't build URL for " + mediaLocation);
            }

            // fail throws an Error, so a missing player ends parse here rather than reaching
            // addControllerListener.
            try {
                player = Manager.createPlayer(ml);
            } catch (NoPlayerException e) {
                fail("Could not create player for " + ml);
            }

            ((Controller) player).addControllerListener(this);

        } catch (MalformedURLException e) {
            fail("Invalid media file URL!");
        } catch (IOException e) {
            fail("IO exception creating player for " + ml);
        }

        // start on a new player lets it realize on its own, and the RealizeCompleteEvent that
        // follows drives the layout in controllerUpdate.
        if (player != null) {
            player.start();
        }
    }

    public void dispose() {

        super.dispose();

        if (player != null) {
            closing = true;
            ((Clock) player).stop();
            ((Controller) player).deallocate();
            closing = false;
            ((Controller) player).close();
            controlComponent = null;
            visualComponent = null;
            staleComponent = null;
        }
    }

    /**
     * Throws an unchecked Error, so it escapes parse and controllerUpdate without being declared.
     */
    void fail(String reason) {

        throw new Error(reason);
    }

    /**
     * Returns at once when no player exists, for example after an error event cleared it.
     */
    public synchronized void controllerUpdate(ControllerEvent event) {

        if (player == null) { return; }

        if (event instanceof RealizeCompleteEvent) {
            if (staleComponent != null) {
                panel.remove(staleComponent);
                staleComponent = null;
            }
            // These locals shadow the fields: the locals hold the panel's total size, the fields
            // only the video's. Example: controls 25 high and video 320x240 give fields 320x240
            // and a panel of 320x265; with no visual component the width stays 320 and the height
            // equals the control height.
            int videoWidth = 320;
            int videoHeight = 0;
            // Components are fetched only while still null, so a later realization keeps the ones
            // already added.
            if ((controlComponent == null)
                    && ((controlComponent = player.getControlPanelComponent()) != null)) {
                controlHeight = controlComponent.getPreferredSize().height;
                panel.add(controlComponent, "South");
                videoHeight += controlHeight;
            }
            Dimension videoSize = null;
            if ((visualComponent == null)
                    && ((visualComponent = player.getVisualComponent()) != null)) {
                panel.add(visualComponent, "Center");
                videoWidth = (this.videoWidth = (videoSize = visualComponent.getPreferredSize()).width);
                videoHeight += (this.videoHeight = videoSize.height);
                visualComponent.setSize(videoWidth, this.videoHeight);
            }
            panel.setSize(videoWidth, videoHeight);
            if (controlComponent != null) {
                // The controls sit directly under the video, starting at the video's height.
                controlComponent.setBounds(0, this.videoHeight, videoWidth, controlHeight);
                controlComponent.invalidate();
            }
            // Revalidating the parent lets the container lay out the panel's new size.
            if (panel.getParent() != null) {
                panel.getParent().validate();
                return;
            }
            return;
        }
        if ((event instanceof PrefetchCompleteEvent) || (event instanceof StartEvent)) {
            return;
        }
        if (event instanceof CachingControlEvent) {

            if (((Controller) player).getState() > 200) return;

            CachingControlEvent cce = (CachingControlEvent) event;

            return;
        }
        // Rewinds to zero and starts again, so media loops until dispose sets closing.
        if (event instanceof EndOfMediaEvent) {

            ((Clock) player).setMediaTime(new Time(0));
            if (!closing) {
                player.start();
            }
            
            return;
        }
        if (event instanceof ControllerErrorEvent) {
            // Clearing player first makes later events return early before fail throws out of the
            // listener.
            player = null;
            fail(((ControllerErrorEvent) event).getMessage());
            return;
        }
        if (event instanceof ControllerClosedEvent) {
            panel.removeAll();
            return;
        }
        // Size changes are handled only when this class can be loaded; a ClassNotFoundException
        // skips the whole block.
        try {
            Class.forName("com.sun.media.SizeChangeEvent");
            if (!(event instanceof SizeChangeEvent)) {
                return;
            }
            SizeChangeEvent sce = (SizeChangeEvent) event;
            int newWidth = sce.getWidth();
            int newHeight = sce.getHeight();
            if ((newWidth != videoWidth) || (newHeight != videoHeight)) {
                videoWidth = newWidth;
                videoHeight = newHeight;
            }
            // Example: a change to 640x480 with 25-pixel controls sizes the panel 640x505 and
            // places the controls at y 480.
            panel.setSize(videoWidth, videoHeight + controlHeight);
            visualComponent.setBounds(0, 0, videoWidth, videoHeight);
            if (controlComponent != null) {
                controlComponent.setBounds(0, videoHeight, videoWidth, controlHeight);
                controlComponent.invalidate();
            }
            panel.validate();
        } catch (ClassNotFoundException e) {
            // do nothing
        }
    }

    /**
     * Both player controls assume parse has created a player.
     */
    public void playerStart() {
        player.start();
    }

    public void playerStop() {
        ((Clock) player).stop();
    }

}
