/*
 * Implements the video stream button as a UI component that holds the stream URL, format and
 * no-zoom flag, and drives the shared TtPlay player from the UI lifecycle. The three stream
 * settings are published as one parameter group through populateIoDefs. addHndVideoStream must run
 * before the button is shown, because it records the video rectangle that onShow later passes to
 * play. onShow, onHide and delHnd react only to one handler class, and all three address the
 * player with the same key, "s" followed by the component id. onCtrl forwards two control events
 * to start or stop the player as a whole.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.ctrl.VarBoolean;
import com.welrator.eib.ctrl.VarString;
import com.welrator.eib.ctrl.VarStringHelper;
import com.welrator.eib.ui.ButVideoStream;
import com.welrator.eib.ui.HndUI;
import com.welrator.eib.ui.HndVideoStream;
import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Rect;
import com.welrator.ttplay.TtPlay;

import java.util.Properties;

public class ButVideoStreamImpl extends UIComponentImpl implements ButVideoStream {
    protected final static Logger log = Logger.getLogger(ButVideoStreamImpl.class);
    /**
     * Keeps the button text and its string variable in step: incoming data is stored with its hint
     * first and then copied into the visible text.
     */
    protected VarStringHelper text = new VarStringHelper(this, "") {
        protected void onData(long hint, String data) {
            setValue(hint, data);
            ButVideoStreamImpl.this.setText(data);
        }
    };
    /**
     * Defaults give an empty URL, the "mjpeg" format and no-zoom switched on until the parameters
     * are set.
     */
    protected VarString streamUrl = new VarString(this, "");
    protected VarString streamFormat = new VarString(this, "mjpeg");
    protected VarBoolean streamNoZoom = new VarBoolean(this, true);
    /**
     * Stays null until addHndVideoStream reads the place from a handler, and keeps its last value
     * if that read fails; not serialized, being transient.
     */
    protected transient Rect videoPlace = null;

    public ButVideoStreamImpl() {
        this(null);
    }

    public ButVideoStreamImpl(Properties initProperties) {
        super(initProperties);
    }

    /**
     * Each of the three parameters passes the same variable in both of the last two positions of
     * def, while TextAreaImpl passes null in the last one.
     */
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));
        grpParams.addIODef(def("videostream.streamurl", 1, streamUrl, streamUrl));
        grpParams.addIODef(def("videostream.streamformat", 1, streamFormat, streamFormat));
        grpParams.addIODef(def("videostream.streamnozoom", 1, streamNoZoom, streamNoZoom));
        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName() {
        return str("videostream.name");
    }

    public String getDevTypeShortName() {
        return str("videostream.sname");
    }

    /**
     * Pushes a text change into the string variable before the base class handles it, so the
     * variable and the text match.
     */
    protected boolean onChangeText(String oldText, String newText) {
        text.setValue(newText);
        return super.onChangeText(oldText, newText);
    }

    public void onShow(HndUI handler) {
        super.onShow(handler);
        // The check compares exact runtime class names, so a subclass of the named button class
        // does not trigger the player.
        if ("com.welrator.cdinnovation.tp.buttons.VideoStreamButton".equals(handler.getClass().getName())) {
            // Button was shown on screen
            log.debug("Call TtPlay.play() here!");
            // HTML content is not handed to the stream player
            if (!"html".equalsIgnoreCase(streamFormat.getValue())) {
                // A component with id 42 plays under the key "s42", the same key onHide and delHnd
                // pause.
                TtPlay.getInstance().play("s" + getId().getValue(),
                                          videoPlace,
                                          streamFormat.getValue(),
                                          streamUrl.getValue(),
                                          streamNoZoom.getValue());
            }
        }
    }

    public void onHide(HndUI handler) {
        super.onHide(handler);
        if ("com.welrator.cdinnovation.tp.buttons.VideoStreamButton".equals(handler.getClass().getName())) {
            // Button was hidden from screen
            log.debug("Call TtPlay.pause() here!");
            TtPlay.getInstance().pause("s" + getId().getValue());
        }
    }

    public void delHnd(HndUI handler) {
        super.delHnd(handler);
        if ("com.welrator.cdinnovation.tp.buttons.VideoStreamButton".equals(handler.getClass().getName())) {
            // Pause stream
            log.debug("Call TtPlay.pause() here!");
            TtPlay.getInstance().pause("s" + getId().getValue());
        }
    }

    public Class getComponentClass() {
        return ButVideoStream.class;
    }


    /**
     * Event 1 starts the player on the calling thread. Event 2 stops it on a new thread, so the
     * caller does not wait for stop to return. Every event goes to the base class first, and other
     * event numbers stop there.
     */
    public void onCtrl(int event, Object data) {
        super.onCtrl(event, data);
        switch (event) {
            case 1:
                TtPlay.getInstance().start();
                break;
            case 2:
                new Thread(new Runnable() {
                    public void run() {
                        TtPlay.getInstance().stop();
                    }
                }, "TtPlay-Stopper").start();
                break;
        }

    }

    /**
     * A null handler is logged; with debug logging on it then raises NullPointerException,
     * otherwise the call just returns.
     */
    public void addHndVideoStream(HndVideoStream handler) {
        if (handler == null) {
            log.error("BUG! handler == null, passed from app level!");
            if (log.isDebugEnabled())
                throw new NullPointerException("BUG! handler == null, passed from app level!");
            else
                return;
        }
        UIHookHelper hook = newUIHookHelper(handler);
        hook.setHndVideoStream(handler);
        try {
            videoPlace = handler.getVideoPlace();
        } catch (RemoteException re) {
            log.error(re.getMessage(), re);
            // When reading the place fails, the hook registered above is removed again, so no
            // half-set handler is left behind.
            delUIHookHelper(handler, true);
        }
    }

}
