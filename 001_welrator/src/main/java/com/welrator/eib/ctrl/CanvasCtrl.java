/*
 * Connects the project's page display to the bus. A string received on the switch input is passed
 * to the project as the page to show, and page flips reported by the project are written to the
 * current-page output. The block listens for page flips only between onCtrl event 1, which
 * registers it with the project, and event 2, which removes it.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.Project;
import com.welrator.tp.comp.Logger;

public class CanvasCtrl extends CtrlComponentImpl implements Project.CanvasCtrlListener {

    protected static final Logger log = Logger.getLogger(CanvasCtrl.class);

    //--------------------------------------------------------------------------
    //  I/O Declarations
    //--------------------------------------------------------------------------
    protected VarString currentPage = new VarString(this, "", false, 250L);

    /**
     * The received string goes to the project unchanged, including an empty one; a project must be
     * attached by the time data arrives.
     */
    protected VarStringHelper switchToPage = new VarStringHelper(this, "", false) {
        protected void onData(long hint, String data) {
        	getProject().switchToPage(data);
        }
    };

    //--------------------------------------------------------------------------
    //  IODef handling
    //--------------------------------------------------------------------------
    protected void populateIoDefs(IODefs defs) {
        IOGroup grpReceive = new IOGroup(
            str("grp.receive.name"), 
            str("grp.receive.desc")
        );
        grpReceive.addIODef(def("canvasctrl.switch2page", 2, switchToPage, null));
        defs.addIOGroup(grpReceive);

        IOGroup grpTransmit = new IOGroup(
            str("grp.transmit.name"), 
            str("grp.transmit.desc")
        );
        grpTransmit.addIODef(def("canvasctrl.currentpage", 4, null, currentPage));
        defs.addIOGroup(grpTransmit);
    }

    public String getDevTypeName() {
        return str("canvasctrl.name");
    }

    /**
     * Registration runs after super.onCtrl, and events other than 1 and 2 only reach the
     * superclass.
     */
    public void onCtrl(int event, Object data) {
        super.onCtrl(event, data);
        switch(event) {
            case 1:
            	getProject().registerCanvasCtrlListener(this);
                break;
            case 2:
            	getProject().unregisterCanvasCtrlListener(this);
                break;
        }
    }
    
    // Implements interface CanvasCtrlListener
    
    public void onCanvasPageFlip(String page) {
    	// Called by the project for each page flip while this block is registered; the page name
    	// is written to the output as it is.
    	currentPage.setValue(page);
    }
}
