package ice.scripters.js;

import ice.scripters.WindowObj;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.ScriptDriver;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * The ECMAScript scripter, on Rhino. Each viewport has a global scope, its
 * window, whose unknown names are those of the viewport's WindowObj: window,
 * document and what the pilot adds. Objects of the pilots (DynamicObject) reach
 * scripts through their getDynamicValue, setDynamicValue and execDynamicMethod,
 * then their slots, where a script's own properties, such as onclick
 * functions, are kept.
 */
public class TheScripter extends Scripter {
	private StormBase base;
	/**
	 * Keyed by viewport id. Both tables are read without the lock, and only window() locks.
	 */
	private final Hashtable windows = new Hashtable();   // viewport id -> Window
	private final Hashtable drivers = new Hashtable();   // Pilot -> ScriptDriver
	private final Env env = new Env();
	private boolean suspended;

	public String scripterName() {
		return "ECMAScript";
	}

	public void init(StormBase base) {
		this.base = base;
	}

	/**
	 * Drivers are disposed before the tables are emptied; the windows themselves need no disposal.
	 */
	public void dispose() {
		Enumeration e = drivers.elements();
		while (e.hasMoreElements()) {
			((ScriptDriver) e.nextElement()).dispose();
		}
		drivers.clear();
		windows.clear();
	}

	/** The global scope of the viewport with this id, made on first use; null for no such viewport. */
	public Scriptable getJSWindow(String viewportId) {
		// Unlocked lookup first; window() checks again under the lock.
		Window window = (Window) windows.get(viewportId);
		if (window == null) {
			Viewport vp = base.findViewportByName(viewportId);
			if (vp != null) {
				window = window(vp);
			}
		}
		return window;
	}

	/**
	 * Synchronized, so concurrent callers share one Window per viewport id.
	 */
	private synchronized Window window(Viewport vp) {
		Window window = (Window) windows.get(vp.getId());
		if (window == null) {
			Context cx = Context.enter();
			try {
				window = new Window(new WindowObj(vp));
				cx.initStandardObjects(window);
				// bridged is set only after the standard objects are installed. Until then,
				// Window.put stores them on the window itself instead of offering them to
				// WindowObj.
				window.bridged = true;
			} finally {
				Context.exit();
			}
			// A Window is stored only after it is fully set up, so other threads never see it
			// half-built.
			windows.put(vp.getId(), window);
		}
		return window;
	}

	public Object eval(DynamicObject defaultInterface, String script,
					   String filename, int lineno, Pilot pilot) {
		// Blocks while suspended, before a Context is entered on this thread.
		awaitResume();
		Context cx = Context.enter();
		try {
			Window window = window(pilot.getPilotViewport());
			// A wrapped defaultInterface becomes the scope, and its parent is the window's
			// top-level scope.
			Scriptable scope = (defaultInterface == null) ? window : wrap(defaultInterface, window);
			return toJava(cx.evaluateString(scope, script, filename, lineno, null));
		} catch (RhinoException e) {
			report(pilot, e);
			return null;
		} finally {
			Context.exit();
		}
	}

	/**
	 * Runs an event handler: ssp is the handler, a function set by a script or
	 * the source text of an on... attribute, which is compiled into a function of
	 * event. The handler runs with this set to defaultInterface, or the window.
	 */
	public Object evalEventHandler(DynamicObject defaultInterface, Object ssp,
								   Object event, String code, int lineno, Pilot pilot) {
		awaitResume();
		Context cx = Context.enter();
		try {
			Window window = window(pilot.getPilotViewport());
			Function handler;
			if (ssp instanceof Function) {
				handler = (Function) ssp;
			} else {
				// Source text is compiled with the window as scope; the handler's one parameter is
				// named event. The code argument is used as the source name.
				handler = cx.compileFunction(window, "function anonymous(event) {\n"
						+ Context.toString(ssp) + "\n}", code, lineno, null);
			}
			Scriptable thiso = (defaultInterface == null) ? window : wrap(defaultInterface, window);
			Object[] args = { toJS(event, window) };
			// The handler's scope is always the window, while this is thiso.
			return toJava(handler.call(cx, window, thiso, args));
		} catch (RhinoException e) {
			report(pilot, e);
			return null;
		} finally {
			Context.exit();
		}
	}

	// A script error goes to the status line and to stderr; the page goes on.
	private void report(Pilot pilot, RhinoException e) {
		String message = "JavaScript error: " + e.getMessage();
		System.err.println(message);
		pilot.firePropertyChange("statusLine", null, message);
	}

	public void addViewport(Viewport vp) {
		window(vp);
	}

	public void removeViewport(Viewport vp) {
		windows.remove(vp.getId());
	}

	/** A new page starts with fresh globals. */
	public void clearViewport(Viewport vp) {
		// The next window() call for this id builds a new Window with new standard objects.
		windows.remove(vp.getId());
	}

	/**
	 * Asks the pilot for its driver and connects it to the window of the
	 * pilot's viewport, wrapped as a Java object.
	 */
	public void addScriptDriver(Pilot pilot) {
		ScriptDriver driver = pilot.createScriptDriver(scripterName(), this, "javascript");
		if (driver != null) {
			drivers.put(pilot, driver);
			Window window = window(pilot.getPilotViewport());
			// The driver sees the WindowObj as a Java object, with the window as its scope.
			driver.connect(new NativeJavaObject(window, window.unwrap(), WindowObj.class));
		}
	}

	public void removeScriptDriver(Pilot pilot) {
		// Removing a pilot that has no driver does nothing.
		ScriptDriver driver = (ScriptDriver) drivers.remove(pilot);
		if (driver != null) {
			driver.dispose();
		}
	}

	public synchronized void suspend() {
		suspended = true;
	}

	public synchronized void resume() {
		suspended = false;
		notifyAll();
	}

	/**
	 * An interrupt ends the wait, so the script runs even if still suspended.
	 */
	private synchronized void awaitResume() {
		while (suspended) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// The one wrapper of o for this scripter, so that a node stays the same object to scripts.
	private Scriptable wrap(DynamicObject o, Scriptable scope) {
		// The wrapper kept is whatever setScriptWrapperIfAbsent returns, not necessarily the new
		// Bridge.
		Scriptable w = (Scriptable) o.getScriptWrapper(this);
		if (w == null) {
			w = (Scriptable) o.setScriptWrapperIfAbsent(this, new Bridge(o, ScriptableObject.getTopLevelScope(scope)));
		}
		return w;
	}

	private Object toJS(Object v, Scriptable scope) {
		// Script values and Java primitives pass through unchanged; DynamicObjects get their one
		// wrapper.
		if (v == null || v instanceof Scriptable || v instanceof String
				|| v instanceof Number || v instanceof Boolean) {
			return v;
		}
		if (v instanceof DynamicObject) {
			return wrap((DynamicObject) v, scope);
		}
		return Context.javaToJS(v, ScriptableObject.getTopLevelScope(scope));
	}

	// A result for Java: numbers that are whole as Integer, objects as their string.
	private static Object toJava(Object v) {
		// Wrapper comes first, so wrapped Java and DynamicObject values come back as the objects
		// themselves rather than strings.
		if (v instanceof Wrapper) {
			return ((Wrapper) v).unwrap();
		}
		if (v == null || v == Undefined.instance) {
			return null;
		}
		if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			// For example, 3.0 gives Integer 3 and 2.5 gives Double 2.5. 1e10 stays Double because
			// (int) clamps it, and NaN stays Double because NaN equals nothing.
			return (d == (int) d) ? (Object) DynEnv.wrapInt((int) d) : (Object) Double.valueOf(d);
		}
		if (v instanceof Scriptable || v instanceof CharSequence) {
			return Context.toString(v);
		}
		return v;
	}

	/** A DynamicObject as a script object; see the class comment. */
	private class Bridge extends ScriptableObject implements Wrapper {
		final DynamicObject obj;
		boolean bridged = true;
		private Scriptable javaView;

		Bridge(DynamicObject obj, Scriptable scope) {
			this.obj = obj;
			if (scope != null) {
				setParentScope(scope);
				setPrototype(ScriptableObject.getObjectPrototype(scope));
			}
		}

		public String getClassName() {
			return "Object";
		}

		public Object unwrap() {
			return obj;
		}

		public Object get(String name, Scriptable start) {
			// Lookup order: own properties, then getDynamicValue, then slots, then Java reflection
			// on the target.
			Object v = super.get(name, start);
			if (v != NOT_FOUND || !bridged) {
				return v;
			}
			v = obj.getDynamicValue(name);
			if (v == DynamicObject.METHOD_MARK) {
				// Each read makes a new Method, so two reads of a method name give distinct
				// function objects.
				return new Method(obj, name, this);
			}
			if (v == DynamicObject.NOT_FOUND) {
				v = obj.getSlot(name);
			}
			if (v == DynamicObject.NOT_FOUND) {
				// last, the Java members of the object behind it, as an applet's behind its element
				Object target = obj.javaReflectionTarget();
				// Neither a missing target nor the object itself is reflected.
				if (target == null || target == obj) {
					return NOT_FOUND;
				}
				if (javaView == null) {
					// The Java view is built once per Bridge, in the Bridge's parent scope.
					javaView = (Scriptable) Context.javaToJS(target, getParentScope());
				}
				return javaView.get(name, javaView);
			}
			return toJS(v, this);
		}

		public boolean has(String name, Scriptable start) {
			return super.has(name, start)
				|| (bridged && (obj.hasDynamicValue(name) || obj.hasSlot(name)));
		}

		public void put(String name, Scriptable start, Object value) {
			// Only a direct put on a new name is offered to the DynamicObject. Puts through the
			// prototype chain or onto existing own properties stay here.
			if (!bridged || start != this || super.has(name, start)) {
				super.put(name, start, value);
			} else if (obj.setDynamicValue(name, value, env) == DynamicObject.SETD_NOT_FOUND) {
				putOwn(name, value);
			}
		}

		// what the object does not know is kept in its slots
		void putOwn(String name, Object value) {
			obj.setSlot(name, value, env);
		}

		final void putHere(String name, Object value) {
			super.put(name, this, value);
		}

		public Object get(int index, Scriptable start) {
			// Indexed reads check slots before own properties, the reverse of named reads.
			Object v = obj.getSlot(index);
			return (v == DynamicObject.NOT_FOUND) ? super.get(index, start) : toJS(v, this);
		}

		public boolean has(int index, Scriptable start) {
			return obj.hasSlot(index) || super.has(index, start);
		}

		public void put(int index, Scriptable start, Object value) {
			// Indexed writes always go to slots.
			obj.setSlot(index, value, env);
		}

		public Object getDefaultValue(Class hint) {
			// The hint is ignored; the value is always the object's toString.
			return Context.toString(obj.execDynamicMethod("toString", DynEnv.EMPTY_OBJECT_ARRAY, env));
		}
	}

	/** The global scope of a viewport; the names scripts declare stay in it. */
	private class Window extends Bridge {
		Window(WindowObj obj) {
			// A null scope leaves the window with no parent or prototype, making it a top-level
			// scope.
			super(obj, null);
			bridged = false;
			// Registers the window as WindowObj's wrapper, so wrap() on the WindowObj returns this
			// same window.
			obj.setScriptWrapperIfAbsent(TheScripter.this, this);
		}

		void putOwn(String name, Object value) {
			// Names the WindowObj does not take become properties of the global scope, not slots.
			putHere(name, value);
		}

		public String getClassName() {
			return "Window";
		}
	}

	/** A method of a DynamicObject, called through execDynamicMethod. */
	private class Method extends BaseFunction {
		private final DynamicObject obj;
		private final String name;

		Method(DynamicObject obj, String name, Scriptable scope) {
			super(ScriptableObject.getTopLevelScope(scope), ScriptableObject.getFunctionPrototype(scope));
			this.obj = obj;
			this.name = name;
		}

		public String getFunctionName() {
			return name;
		}

		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			return toJS(obj.execDynamicMethod(name, args, env), scope);
		}
	}

	/** Script values as the pilots' objects read them. */
	private static class Env extends DynEnv {
		public boolean toBoolean(Object val) {
			return Context.toBoolean(val);
		}

		public double toDouble(Object val) {
			return Context.toNumber(val);
		}

		public int toInt(Object val, int min, int max) {
			// The cast cannot overflow, because toPossibleInt has already clamped to int bounds.
			return (int) toPossibleInt(val, min, max);
		}

		public long toPossibleInt(Object val, int min, int max) {
			double d = Context.toNumber(val);
			// NaN gives 0; otherwise the value is clamped, then truncated toward zero. For
			// example, 300 in 0..255 gives 255, -1.7 in 0..10 gives 0, and 3.9 gives 3.
			return Double.isNaN(d) ? 0 : (long) Math.max(min, Math.min(max, d));
		}

		public Object toNative(Object val) {
			if (val instanceof Wrapper) {
				return ((Wrapper) val).unwrap();
			}
			if (val == Undefined.instance) {
				return null;
			}
			return (val instanceof CharSequence) ? val.toString() : val;
		}

		public String toStr(Object val) {
			return Context.toString(val);
		}
	}
}
