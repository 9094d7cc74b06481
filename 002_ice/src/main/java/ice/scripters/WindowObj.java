package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Viewport;

/**
 * The script object "window" of a viewport. It answers window, self and
 * document itself and hands every other member to the pilot, through
 * Pilot.getDynamicValueOnWindow and its set and exec forms.
 */
public class WindowObj extends DynamicObject {
	private final Viewport viewport;
	private Pilot pilot;

	public WindowObj(Viewport viewport) {
		this.viewport = viewport;
	}

	public Viewport getViewport() {
		return viewport;
	}

	/**
	 * Binds this window to the pilot that answers its members, in place of
	 * the pilot the viewport holds.
	 */
	public void actualSetPilot(Pilot pilot) {
		this.pilot = pilot;
	}

	private Pilot pilot() {
		// A pilot bound with actualSetPilot wins. While it is null, the viewport's current pilot
		// is looked up on every access.
		return pilot != null ? pilot : viewport.getPilot();
	}

	public Object javaReflectionTarget() {
		// Null exposes no Java members; Bridge.get then returns NOT_FOUND for unknown names.
		return null;
	}

	public Object getDynamicValue(String id) {
		// These names are answered before the pilot is asked, so a pilot cannot replace them.
		if (id.equals("window") || id.equals("self")) {
			return this;
		}
		if (id.equals("document")) {
			return viewport.getDocumentObject();
		}
		Pilot p = pilot();
		// Without a pilot, or when the pilot does not know the name, DynamicObject's own handling
		// answers.
		Object value = (p == null) ? NOT_FOUND : p.getDynamicValueOnWindow(this, id);
		return (value != NOT_FOUND) ? value : super.getDynamicValue(id);
	}

	public int setDynamicValue(String id, Object value, DynEnv env) {
		Pilot p = pilot();
		int done = (p == null) ? SETD_NOT_FOUND : p.setDynamicValueOnWindow(this, id, value, env);
		return (done != SETD_NOT_FOUND) ? done : super.setDynamicValue(id, value, env);
	}

	public Object execDynamicMethod(String id, Object[] args, DynEnv env) {
		Pilot p = pilot();
		Object result = (p == null) ? NOT_FOUND : p.execDynamicMethodOnWindow(this, id, args, env);
		return (result != NOT_FOUND) ? result : super.execDynamicMethod(id, args, env);
	}
}
