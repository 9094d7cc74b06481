/*
 * Attaches the pilot it was given in init to a window object that reaches connect wrapped as a
 * scripting Java object; anything else is ignored, and dispose drops the pilot.
 */
package ice.pilots.jmf;

import ice.scripters.WindowObj;
import ice.storm.Pilot;
import ice.storm.ScriptDriver;

import org.mozilla.javascript.NativeJavaObject;

final class ECMAScriptDriver implements ScriptDriver {

    private ThePilot pilot;

    public void init(Pilot pilot) {
	this.pilot = (ThePilot) pilot;
    }

    public void connect(Object object) {
	if (object instanceof NativeJavaObject) {
	    Object o = ((NativeJavaObject) object).unwrap();
	    if (o instanceof WindowObj) {
		WindowObj windObj = (WindowObj) o;
		windObj.actualSetPilot(pilot);
	    }
	}
    }

    public void dispose() {
	pilot = null;
    }

}
