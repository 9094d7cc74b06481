package ice.pilots.applet;

import java.applet.AudioClip;
import java.net.URL;

/**
 * Installed with ThePilot.setAudioClipCallback, it makes the audio clips of all applets.
 */
public interface AudioClipCallback {

    /**
     * Returns the clip to give an applet that asks for the sound at url.
     */
    AudioClip getAudioClip(URL url);
}
