package ice.pilots.html4;

import org.w3c.dom.events.EventTarget;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.events.UIEvent;
import org.w3c.dom.views.AbstractView;

/**
 * Serves both the UIEvent and MouseEvent interfaces, and resolves its own attribute and method
 * names for the dynamic layer before handing unknown names to DOMEvent.
 */
public class DOMUIEvent extends DOMEvent implements UIEvent, MouseEvent {

	long keyCode;
	long charCode;
	boolean altKey = false;
	boolean shiftKey = false;
	boolean ctrlKey = false;
	boolean metaKey = false;

	int detail;
	int scrollX;
	int scrollY;
	int clientX;
	int clientY;
	int screenX;
	int screenY;

	short button;

	ObjectPainter objectPainter;

	Node relatedNode;
	AbstractView view;
	DOMUIEvent(int type) {
		super(type);
	}

	DOMUIEvent(String type) {
		super(type);
	}

	/**
	 * A null source leaves every UI field at its default. Otherwise only the coordinates, modifier
	 * keys, button and cancel flag are copied, and keyCode, charCode, detail, scroll, painter,
	 * relatedNode and view stay unset.
	 */
	DOMUIEvent(int type, DNode target, DOMUIEvent source) {
		super(type, target);

		if (source != null) {
			clientX = source.clientX;
			clientY = source.clientY;
			screenX = source.screenX;
			screenY = source.screenY;
			altKey = source.altKey;
			shiftKey = source.shiftKey;
			ctrlKey = source.ctrlKey;
			metaKey = source.metaKey;
			button = source.button;
			// The cancel flag carries over, so an event derived from one whose default was
			// cancelled also starts out cancelled.
			cancelDefault = source.cancelDefault;
		}
	}

	/** Copies the state of the given event. */
	protected void copyFrom(DOMEvent source) {
		// The DOMEvent state is copied first. When the source is not a DOMUIEvent, all UI fields
		// keep their current values.
		super.copyFrom(source);
		if (source instanceof DOMUIEvent) {
			DOMUIEvent event = (DOMUIEvent) source;

			keyCode = event.keyCode;
			charCode = event.charCode;
			altKey = event.altKey;
			shiftKey = event.shiftKey;
			ctrlKey = event.ctrlKey;
			metaKey = event.metaKey;
			detail = event.detail;
			scrollX = event.scrollX;
			scrollY = event.scrollY;
			clientX = event.clientX;
			clientY = event.clientY;
			screenX = event.screenX;
			screenY = event.screenY;
			button = event.button;
			objectPainter = event.objectPainter;
			relatedNode = event.relatedNode;
			view = event.view;
		}
	}

	/** Drops the object references held by this event. */
	protected void clearReferences() {
		// Only the object references are dropped. Coordinates, key codes, modifier flags and
		// button keep their values and can still be read.
		objectPainter = null;
		relatedNode = null;
		view = null;
		super.clearReferences();
	}

	/**
	 * The AbstractView from which the event was 
	 * generated.
	 */
	public AbstractView getView() {
		return view;
	}

	/**
	 * Specifies some detail information about the Event, depending 
	 * on the type of event. 
	 * @return the detail
	 */
	public int getDetail() {
		return detail;
	}

	/**
	 * The horizontal coordinate at which the event occurred 
	 * relative to the origin of the screen coordinate system. 
	 */
	public int getScreenX() {
		return screenX;
	}

	/**
	 * The vertical coordinate at which the event occurred 
	 * relative to the origin of the screen coordinate system. 
	 */
	public int getScreenY() {
		return screenY;
	}

	/**
	 * The horizontal coordinate at which the event occurred 
	 * relative to the DOM implementation's client area. 
	 */
	public int getClientX() {
		return clientX;
	}

	/**
	 * The vertical coordinate at which the event occurred 
	 * relative to the DOM implementation's client area. 
	 */
	public int getClientY() {
		return clientY;
	}

	/**
	 * Used to indicate whether the 'ctrl' key was 
	 * depressed during the firing of the event. 
	 */
	public boolean getCtrlKey() {
		return ctrlKey;
	}

	/**
	 * Used to indicate whether the 'shift' key was 
	 * depressed during the firing of the event. 
	 */
	public boolean getShiftKey() {
		return shiftKey;
	}

	/**
	 * Used to indicate whether the 'alt' key was 
	 * depressed during the firing of the event. 
	 */
	public boolean getAltKey() {
		return altKey;
	}

	/**
	 * Used to indicate whether the 'meta' key was 
	 * depressed during the firing of the event. 
	 */
	public boolean getMetaKey() {
		return metaKey;
	}

	/**
	 * Indicates which mouse button changed state. 
	 */
	public short getButton() {
		return button;
	}

	/**
	 * Used to identify a secondary node related 
	 * to a UI event. 
	 */
	public Node getRelatedNode() {
		return relatedNode;
	}

	public long getKeyCode() {
		return keyCode;
	}

	public long getCharCode() {
		return charCode;
	}

	/**
	 * The initUIEvent method is used to initialize the value of a 
	 * <code>UIEvent</code> aftercreation and is analogous to the 
	 * initEvent method. See the initEvent method 
	 * description for more detail.
	 * @param typeArg Specifies the event type.
	 * @param canBubbleArg Specifies whether or not the event can bubble. 
	 * @param cancelableArg Specifies whether or not the event's default 
	 *   action can be prevented.
	 * @param viewArg Specifies <code>UIEvent</code>'s 
	 *   <code>view</code> attribute.
	 * @param detailArg Specifies <code>UIEvent</code>'s 
	 *   <code>detail</code> attribute.
	 */
	public void initUIEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg, AbstractView viewArg, int detailArg) {
		// initEvent runs before view and detail are stored. viewArg is stored as given and may be
		// null.
		initEvent(typeArg, canBubbleArg, cancelableArg);
		view = viewArg;
		detail = detailArg;
	}
	
	public void initMouseEvent(String type,	boolean 
			bubbles,  boolean cancelable,  AbstractView view,  int
			detail,	 int screenX,	int screenY,	int clientX,	int clientY,
			boolean ctrlKey,	boolean altKey,	boolean shiftKey,	boolean metaKey,
			short button,	Node relatedNode) {

	}

	/**
	 * The initMouseEvent method is used to initialize the value 
	 * of a <code>MouseEvent</code> aftercreation and is 
	 * analogous to the initEvent method. See the initEvent 
	 * method description for more detail.
	 * @param type Specifies the event type.
	 * @param bubbles Specifies whether or not the event can bubble.
	 * @param cancelable Specifies whether or not the event's default 
	 *   action can be prevented.
	 * @param view Specifies <code>MouseEvent</code>'s 
	 *   <code>view</code> attribute.
	 * @param detail Specifies <code>MouseEvent</code>'s 
	 *   <code>detail</code> attribute
	 * @param screenX Specifies <code>MouseEvent</code>'s 
	 *   <code>screenX</code> attribute.
	 * @param screenY Specifies <code>MouseEvent</code>'s 
	 *   <code>screenY</code> attribute.
	 * @param clientX Specifies <code>MouseEvent</code>'s 
	 *   <code>clientX</code> attribute.
	 * @param clientY Specifies <code>MouseEvent</code>'s 
	 *   <code>clientY</code> attribute.
	 * @param ctrlKey Specifies whether or not control key 
	 *   was depressed during theEvent. A value of true indicates the 
	 *   key was depressed.
	 * @param altKey Specifies whether or not alt key was 
	 *   depressed during the Event. A value of true indicates the 
	 *   key was depressed.
	 * @param shiftKey Specifies whether or not shift key was 
	 *   depressed during the Event. A value of true indicates the
	 *   key was depressed.
	 * @param metaKey Specifies whether or not meta key was 
	 *   depressed during the Event. A value of true indicates the 
	 *   key was depressed.
	 * @param button Specifies <code>MouseEvent</code>'s 
	 *   <code>button</code> attribute.
	 * @param relatedNode Specifies <code>MouseEvent</code>'s 
	 *   <code>relatedNode</code> attribute
	 */
	public void initMouseEvent(String type, boolean bubbles, boolean 
			cancelable, AbstractView view, short	detail, int screenX, 
			int screenY, int clientX, int clientY, boolean ctrlKey, boolean 
			altKey, boolean shiftKey, boolean metaKey,	short 
			button, Node relatedNode) {
		// The event type, bubbling and cancel state are set through initUIEvent before the mouse
		// fields are stored.
		initUIEvent(type, bubbles, cancelable, view, detail);
		this.screenX = screenX;
		this.screenY = screenY;
		this.clientX = clientX;
		this.clientY = clientY;
		this.ctrlKey = ctrlKey;
		this.altKey = altKey;
		this.shiftKey = shiftKey;
		this.metaKey = metaKey;
		this.button = button;
		this.relatedNode = relatedNode;
	}
	
	public void setClientCoords(int x, int y) {
		clientX = x; clientY = y;
	}
	
	public void setScreenCoords(int x, int y) {
		screenX = x; screenY = y;
	}
	
	public void setKeyCode(long keyCode) {
		this.keyCode = keyCode;
	}

	public void setCharCode(long charCode) {
		this.charCode = charCode;
	}
	
	public void setAltKey(boolean value) {
		altKey = value;
	}
	
	public void setCtrlKey(boolean value) {
		ctrlKey = value;
	}
	
	public void setShiftKey(boolean value) {
		shiftKey = value;
	}
	
	public void setButton(short button) {
		this.button = button;
	}
	
	public void setPosX(int x) {
		this.x = x;
	}
	
	public void setPosY(int y) {
		this.y = y;
	}
	
	public int getPosX() {
		return x;
	}
	
	public int getPosY() {
		return y;
	}

	public void setScrollX(int x) {
		scrollX = x;
	}
	
	public void setScrollY(int y) {
		scrollY = y;
	}
	
	public int getScrollX() {
		return scrollX;
	}
	
	public int getScrollY() {
		return scrollY;
	}

	public void setObjectPainter(ObjectPainter objectPainter) {
		this.objectPainter = objectPainter;
	}

	public ObjectPainter getObjectPainter() {
		return objectPainter;
	}

	/**
	 * X position plus the offset of the event's element.
	 */
	int getX() {
		// For example, x of 10 with a DElement whose getBoundingLeft() is 5 gives 15. When target is not a
		// DElement the offset is 0 and the result equals x.
		return x + offsetX();
	}

	/**
	 * Y position plus the offset of the event's element.
	 */
	int getY() {
		return y + offsetY();
	}

	/**
	 * The plain X position, without the element offset. 
	 */
	int rawPosX() {
		return x;
	}
	
	/**
	 * The plain Y position, without the element offset. 
	 */
	int rawPosY() {
		return y;
	}

	private int offsetX() {
		int offX = 0;
		// This is 0 whenever target is null or is not a DElement, because instanceof is false for
		// null.
		DNode parent = target;
		if (parent instanceof DElement) {
			offX = ((DElement) parent).getBoundingLeft();
		}
		return offX;
	}

	private int offsetY() {
		int offY = 0;
		// This is 0 whenever target is null or is not a DElement, as in offsetX.
		DNode parent = target;
		if (parent instanceof DElement) {
			offY = ((DElement) parent).getBoundingTop();
		}
		return offY;
	}

	//===============================================
	// DynamicObject
	//===============================================

	static final int MTH_getAltKey = 0x2000 | 1;
	static final int MTH_getButton = 0x2000 | 2;
	static final int MTH_getCharCode = 0x2000 | 3;
	static final int MTH_getClientX = 0x2000 | 4;
	static final int MTH_getClientY = 0x2000 | 5;
	static final int MTH_getCtrlKey = 0x2000 | 6;
	static final int MTH_getDetail = 0x2000 | 7;
	static final int MTH_getKeyCode = 0x2000 | 8;
	static final int MTH_getMetaKey = 0x2000 | 9;
	static final int MTH_getObjectPainter = 0x2000 | 10;
	static final int MTH_getOffsetX = 0x2000 | 11;
	static final int MTH_getOffsetY = 0x2000 | 12;
	static final int MTH_getPosX = 0x2000 | 13;
	static final int MTH_getPosY = 0x2000 | 14;
	static final int MTH_getRelatedNode = 0x2000 | 15;
	static final int MTH_getScreenX = 0x2000 | 16;
	static final int MTH_getScreenY = 0x2000 | 17;
	static final int MTH_getScrollX = 0x2000 | 18;
	static final int MTH_getScrollY = 0x2000 | 19;
	static final int MTH_getShiftKey = 0x2000 | 20;
	static final int MTH_getView = 0x2000 | 21;
	static final int MTH_getX = 0x2000 | 22;
	static final int MTH_getY = 0x2000 | 23;

	/**
	 * Setter indexes must match the getter and property indexes, because dispatch strips the flag
	 * and selects the PTY_ case by index alone.
	 */
	static final int MTH_setAltKey = 0x1000 | 1;
	static final int MTH_setButton = 0x1000 | 2;
	static final int MTH_setCharCode = 0x1000 | 3;
	static final int MTH_setClientX = 0x1000 | 4;
	static final int MTH_setClientY = 0x1000 | 5;
	static final int MTH_setCtrlKey = 0x1000 | 6;
	static final int MTH_setDetail = 0x1000 | 7;
	static final int MTH_setKeyCode = 0x1000 | 8;
	static final int MTH_setMetaKey = 0x1000 | 9;
	static final int MTH_setObjectPainter = 0x1000 | 10;
	static final int MTH_setOffsetX = 0x1000 | 11;
	static final int MTH_setOffsetY = 0x1000 | 12;
	static final int MTH_setPosX = 0x1000 | 13;
	static final int MTH_setPosY = 0x1000 | 14;
	static final int MTH_setRelatedNode = 0x1000 | 15;
	static final int MTH_setScreenX = 0x1000 | 16;
	static final int MTH_setScreenY = 0x1000 | 17;
	static final int MTH_setScrollX = 0x1000 | 18;
	static final int MTH_setScrollY = 0x1000 | 19;
	static final int MTH_setShiftKey = 0x1000 | 20;
	static final int MTH_setView = 0x1000 | 21;
	static final int MTH_setX = 0x1000 | 22;
	static final int MTH_setY = 0x1000 | 23;

	static final int MTH_initMouseEvent = 0x4000 | 1;
	static final int MTH_initUIEvent = 0x4000 | 2;

	/**
	 * Each dynamic code is one flag bit plus an index from 1 to 23. The flags are 0x8000 for a
	 * property, 0x2000 for a getter, 0x1000 for a setter and 0x4000 for an init method. The same
	 * index names the same attribute under every flag, so 0x8000|22 (x), 0x2000|22 (getX) and
	 * 0x1000|22 (setX) all reach the x case.
	 */
	static final int PTY_altKey = 0x8000 | 1; 
	static final int PTY_button = 0x8000 | 2;
	static final int PTY_charCode = 0x8000 | 3;
	static final int PTY_clientX = 0x8000 | 4;
	static final int PTY_clientY = 0x8000 | 5;
	static final int PTY_ctrlKey = 0x8000 | 6;
	static final int PTY_detail = 0x8000 | 7;
	static final int PTY_keyCode = 0x8000 | 8;
	static final int PTY_metaKey = 0x8000 | 9;
	static final int PTY_objectPainter = 0x8000 | 10;
	static final int PTY_offsetX = 0x8000 | 11;
	static final int PTY_offsetY = 0x8000 | 12;
	static final int PTY_posX = 0x8000 | 13;
	static final int PTY_posY = 0x8000 | 14;
	static final int PTY_relatedNode = 0x8000 | 15;
	static final int PTY_screenX = 0x8000 | 16;
	static final int PTY_screenY = 0x8000 | 17;
	static final int PTY_scrollX = 0x8000 | 18;
	static final int PTY_scrollY = 0x8000 | 19;
	static final int PTY_shiftKey = 0x8000 | 20;
	static final int PTY_view = 0x8000 | 21;
	static final int PTY_x = 0x8000 | 22;
	static final int PTY_y = 0x8000 | 23;
	
	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		// A result of 0 (an unknown name) sets no flag bit and falls through to DOMEvent. Each
		// code carries exactly one flag, so at most one branch below is taken. For example, "getX"
		// becomes 0x2000|22, is stripped to 22, and reads the x property.
		int result = lookupDynamicCode(name);

		int code = result & ~0x4000;
		if ((result & 0x4000) != 0) {
			return execDynamicMethod(code, args, env);
		}

		code = result & ~0x2000;
		if ((result & 0x2000) != 0) {
			return getDynamicValue(code);
		}

		code = result & ~0x1000;
		if ((result & 0x1000) != 0) {
			// The setter form reads args[0], so a call with no arguments throws
			// ArrayIndexOutOfBoundsException.
			setDynamicValue(code, args[0], env);
			return DynamicObject.VOID_MARK;
		}

		return super.execDynamicMethod(name, args, env);
	}

	public Object getDynamicValue(String name) {
		int result = lookupDynamicCode(name);
		// Reading a method name as a property returns METHOD_MARK and does not invoke the method.
		if ((result & (0x1000 | 0x2000 | 0x4000)) != 0) {
			return DynamicObject.METHOD_MARK;
		}

		int code = result & ~0x8000;
		if ((result & 0x8000) != 0) {
			return getDynamicValue(code);
		}

		return super.getDynamicValue(name);
	}

	public int setDynamicValue(String name, Object value, DynEnv env) {
		int result = lookupDynamicCode(name);
		// Method names cannot be assigned. This returns 2, the same value the int overload returns
		// for a code it does not match. That overload returns 1 for codes it matches.
		if ((result & (0x1000 | 0x2000 | 0x4000)) != 0) {
			return 2;
		}

		int code = result & ~0x8000;
		if ((result & 0x8000) != 0) {
			return setDynamicValue(code, value, env);
		}

		return super.setDynamicValue(name, value, env);
	}

	private Object getDynamicValue(int code) {

		// the code comes without its flag bit; match it against the property codes
		switch (code | 0x8000) {
		// The boolean attributes are returned as the shared Boolean constants rather than as new
		// objects.
		case PTY_altKey: return getAltKey() ? Boolean.TRUE : Boolean.FALSE;

		case PTY_button: return DynEnv.wrapInt(getButton());

		// keyCode and charCode are long fields, so they are wrapped with wrapLong rather than
		// wrapInt.
		case PTY_charCode: return DynEnv.wrapLong(getCharCode());

		case PTY_clientX: return DynEnv.wrapInt(getClientX());

		case PTY_clientY: return DynEnv.wrapInt(getClientY());

		case PTY_ctrlKey: return getCtrlKey() ? Boolean.TRUE : Boolean.FALSE;

		case PTY_detail: return DynEnv.wrapInt(getDetail());

		case PTY_keyCode: return DynEnv.wrapLong(getKeyCode());

		case PTY_metaKey: return getMetaKey() ? Boolean.TRUE : Boolean.FALSE;

		case PTY_objectPainter: return getObjectPainter();

		case PTY_posX: return DynEnv.wrapInt(getPosX());

		case PTY_posY: return DynEnv.wrapInt(getPosY());

		case PTY_offsetX: return DynEnv.wrapInt(rawPosX());

		case PTY_offsetY: return DynEnv.wrapInt(rawPosY());

		case PTY_relatedNode: return getRelatedNode();

		case PTY_screenX: return DynEnv.wrapInt(getScreenX());

		case PTY_screenY: return DynEnv.wrapInt(getScreenY());

		case PTY_scrollX: return DynEnv.wrapInt(getScrollX());

		case PTY_scrollY: return DynEnv.wrapInt(getScrollY());

		case PTY_shiftKey: return getShiftKey() ? Boolean.TRUE : Boolean.FALSE;

		case PTY_view: return getView();

		case PTY_x: return DynEnv.wrapInt(getX());

		case PTY_y: return DynEnv.wrapInt(getY());

		// An index with no property case yields null.
		default:
			return null;
		}
	}

	private int setDynamicValue(int code, Object value, DynEnv env) {

		// the code comes without its flag bit; match it against the property codes
		switch (code | 0x8000) {
		case PTY_altKey: return 1;

		case PTY_button: setButton(env.toShort(value)); return 1;

		case PTY_charCode: setCharCode(env.toLong(value)); return 1;

		case PTY_clientX: return 1;

		case PTY_clientY: return 1;

		case PTY_ctrlKey: return 1;

		case PTY_detail: return 1;

		case PTY_keyCode: setKeyCode(env.toLong(value)); return 1;

		case PTY_metaKey: return 1;

		case PTY_objectPainter: setObjectPainter((ice.pilots.html4.ObjectPainter) env.toNative(value)); return 1;

		case PTY_posX: setPosX(env.toInt(value)); return 1;

		case PTY_posY: setPosY(env.toInt(value)); return 1;

		case PTY_offsetX: return 1;

		case PTY_offsetY: return 1;

		case PTY_relatedNode: return 1;

		case PTY_screenX: return 1;

		case PTY_screenY: return 1;

		case PTY_scrollX: setScrollX(env.toInt(value)); return 1;

		case PTY_scrollY: setScrollY(env.toInt(value)); return 1;

		case PTY_shiftKey: setShiftKey(env.toBoolean(value)); return 1;

		case PTY_view: return 1;

		case PTY_x: return 1;

		case PTY_y: return 1;

		// Only indexes outside the property cases reach this branch. Every named property returns
		// 1, including those whose case stores nothing.
		default:
			return 2;
		}
	}

	/**
	 * Always returns VOID_MARK, including for a code that matches neither init method.
	 */
	private Object execDynamicMethod(int code, Object[] args, DynEnv env) {
		// the code comes without its flag bit; match it against the method codes
		switch (code | 0x4000) {
		case MTH_initUIEvent:
			// initUIEvent reads args[0] through args[4], so script calls need at least five
			// arguments.
			initUIEvent(
					env.toStr(args[0]),
					env.toBoolean(args[1]),
					env.toBoolean(args[2]),
					(org.w3c.dom.views.AbstractView) env.toNative(args[3]),
					env.toInt(args[4]));
			break;

		case MTH_initMouseEvent:
			// initMouseEvent reads args[0] through args[14], so script calls need at least fifteen
			// arguments.
			initMouseEvent(
					env.toStr(args[0]),
					env.toBoolean(args[1]),
					env.toBoolean(args[2]),
					(org.w3c.dom.views.AbstractView) env.toNative(args[3]),
					env.toInt(args[4]),
					env.toInt(args[5]),
					env.toInt(args[6]),
					env.toInt(args[7]),
					env.toInt(args[8]),
					env.toBoolean(args[9]),
					env.toBoolean(args[10]),
					env.toBoolean(args[11]),
					env.toBoolean(args[12]),
					env.toShort(args[13]),
					(org.w3c.dom.Node) env.toNative(args[14])
					);
			break;
		}

		return DynamicObject.VOID_MARK;
	}

	/**
	 * Maps a script-visible name to its code, or 0 if the name is not one of this class's names.
	 * The switches only narrow the candidates by length and a few probe characters, and the equals
	 * test at the end decides.
	 */
	private static int lookupDynamicCode(String key) {
		int code = 0;
		String str = null;

		// A null key throws NullPointerException here. An empty key, or any length with no case,
		// leaves str null and yields 0.
		switch (key.length()) {
		case 1:
			switch (key.charAt(0)) {
			case 'x': code = PTY_x; str = "x"; break;
			case 'y': code = PTY_y; str = "y"; break;
			}
			break;

		case 4:
			switch (key.charAt(0)) {
			case 'g':
				switch (key.charAt(3)) {
				case 'X': code = MTH_getX; str = "getX"; break;
				case 'Y': code = MTH_getY; str = "getY"; break;
				}
				break;

			case 'p':
				switch (key.charAt(3)) {
				case 'X': code = PTY_posX; str = "posX"; break;
				case 'Y': code = PTY_posY; str = "posY"; break;
				}
				break;

			case 's':
				switch (key.charAt(3)) {
				case 'X': code = MTH_setX; str = "setX"; break;
				case 'Y': code = MTH_setY; str = "setY"; break;
				}
				break;

			case 'v': code = PTY_view; str = "view"; break;
			}
			break;

		case 6:
			switch (key.charAt(0)) {
			case 'a': code = PTY_altKey; str = "altKey"; break;

			case 'b': code = PTY_button; str = "button"; break;

			case 'd': code = PTY_detail; str = "detail"; break;
			}
			break;

		// Seven-character names differ at index 3, for example "meta" gives 'a' and "ctrl" gives
		// 'l'. clientX and screenX share 'e' and are then split by their first character.
		case 7:
			switch (key.charAt(3)) {
			case 'a': code = PTY_metaKey; str = "metaKey"; break;

			case 'e':
				switch (key.charAt(0)) {
				case 'c':
					switch (key.charAt(6)) {
					case 'X': code = PTY_clientX; str = "clientX"; break;
					case 'Y': code = PTY_clientY; str = "clientY"; break;
					}
					break;

				case 's':
					switch (key.charAt(6)) {
					case 'X': code = PTY_screenX; str = "screenX"; break;
					case 'Y': code = PTY_screenY; str = "screenY"; break;
					}
					break;
				}
				break;

			case 'l': code = PTY_ctrlKey; str = "ctrlKey"; break;

			case 'C': code = PTY_keyCode; str = "keyCode"; break;

			case 'V':
				switch (key.charAt(0)) {
				case 'g': code = MTH_getView; str = "getView"; break;
				case 's': code = MTH_setView; str = "setView"; break;
				}
				break;

			case 'P':
				switch (key.charAt(0)) {
				case 'g':
					switch (key.charAt(6)) {
					case 'X': code = MTH_getPosX; str = "getPosX"; break;
					case 'Y': code = MTH_getPosY; str = "getPosY"; break;
					}
					break;

				case 's':
					switch (key.charAt(6)) {
					case 'X': code = MTH_setPosX; str = "setPosX"; break;
					case 'Y': code = MTH_setPosY; str = "setPosY"; break;
					}
					break;
				}
				break;

			case 'o':
				switch (key.charAt(6)) {
				case 'X': code = PTY_scrollX; str = "scrollX"; break;
				case 'Y': code = PTY_scrollY; str = "scrollY"; break;
				}
				break;

			case 's':
				switch (key.charAt(6)) {
				case 'X': code = PTY_offsetX; str = "offsetX"; break;
				case 'Y': code = PTY_offsetY; str = "offsetY"; break;
				}
				break;

			}
			break;

		case 8:
			switch (key.charAt(0)) {
			case 'c': code = PTY_charCode; str = "charCode"; break;

			case 's': code = PTY_shiftKey; str = "shiftKey"; break;

			}
			break;

		case 9:
			switch (key.charAt(3)) {
			case 'A':
				switch (key.charAt(0)) {
				case 'g': code = MTH_getAltKey; str = "getAltKey"; break;
				case 's': code = MTH_setAltKey; str = "setAltKey"; break;
				}
				break;

			case 'B':
				switch (key.charAt(0)) {
				case 'g': code = MTH_getButton; str = "getButton"; break;
				case 's': code = MTH_setButton; str = "setButton"; break;
				}
				break;

			case 'D':
				switch (key.charAt(0)) {
				case 'g': code = MTH_getDetail; str = "getDetail"; break;
				case 's': code = MTH_setDetail; str = "setDetail"; break;
				}
				break;

			}
			break;

		// Ten-character names are told apart at index 6, where getMetaKey has 'a' and getKeyCode
		// has 'C'. The get/set prefix is then read from index 0.
		case 10:
			switch (key.charAt(6)) {
			case 'a':
				switch (key.charAt(0)) {
				case 'g': code = MTH_getMetaKey; str = "getMetaKey"; break;
				case 's': code = MTH_setMetaKey; str = "setMetaKey"; break;
				}
				break;

			case 'C':
				switch (key.charAt(0)) {
				case 'g': code = MTH_getKeyCode; str = "getKeyCode"; break;
				case 's': code = MTH_setKeyCode; str = "setKeyCode"; break;
				}
				break;

			case 'e':
				switch (key.charAt(0)) {
				case 'g':
					switch (key.charAt(3)) {
					case 'C':
						switch (key.charAt(9)) {
						case 'X': code = MTH_getClientX; str = "getClientX"; break;
						case 'Y': code = MTH_getClientY; str = "getClientY"; break;
						}
						break;

					case 'S':
						switch (key.charAt(9)) {
						case 'X': code = MTH_getScreenX; str = "getScreenX"; break;
						case 'Y': code = MTH_getScreenY; str = "getScreenY"; break;
						}
						break;
					}
					break;

				case 's':
					switch (key.charAt(3)) {
					case 'C':
						switch (key.charAt(9)) {
						case 'X': code = MTH_setClientX; str = "setClientX"; break;
						case 'Y': code = MTH_setClientY; str = "setClientY"; break;
						}
						break;

					case 'S':
						switch (key.charAt(9)) {
						case 'X': code = MTH_setScreenX; str = "setScreenX"; break;
						case 'Y': code = MTH_setScreenY; str = "setScreenY"; break;
						}
						break;
					}
					break;
				}
				break;

			case 'l':
				switch (key.charAt(0)) {
				case 'g': code = MTH_getCtrlKey; str = "getCtrlKey"; break;
				case 's': code = MTH_setCtrlKey; str = "setCtrlKey"; break;
				}
				break;

			case 'o':
				switch (key.charAt(0)) {
				case 'g':
					switch (key.charAt(9)) {
					case 'X': code = MTH_getScrollX; str = "getScrollX"; break;
					case 'Y': code = MTH_getScrollY; str = "getScrollY"; break;
					}
					break;

				case 's':
					switch (key.charAt(9)) {
					case 'X': code = MTH_setScrollX; str = "setScrollX"; break;
					case 'Y': code = MTH_setScrollY; str = "setScrollY"; break;
					}
					break;
				}
				break;

			case 's':
				switch (key.charAt(0)) {
				case 'g':
					switch (key.charAt(9)) {
					case 'X': code = MTH_getOffsetX; str = "getOffsetX"; break;
					case 'Y': code = MTH_getOffsetY; str = "getOffsetY"; break;
					}
					break;

				case 's':
					switch (key.charAt(9)) {
					case 'X': code = MTH_setOffsetX; str = "setOffsetX"; break;
					case 'Y': code = MTH_setOffsetY; str = "setOffsetY"; break;
					}
					break;
				}
				break;

			}
			break;

		case 11:
			switch (key.charAt(0)) {
			case 'g':
				switch (key.charAt(3)) {
				case 'C': code = MTH_getCharCode; str = "getCharCode"; break;
				case 'S': code = MTH_getShiftKey; str = "getShiftKey"; break;
				}
				break;

			case 'r': code = PTY_relatedNode; str = "relatedNode"; break;

			case 'i': code = MTH_initUIEvent; str = "initUIEvent"; break;

			case 's':
				switch (key.charAt(3)) {
				case 'C': code = MTH_setCharCode; str = "setCharCode"; break;
				case 'S': code = MTH_setShiftKey; str = "setShiftKey"; break;
				}
				break;

			}
			break;

		// Every 13-character key lands here, and only the equals check below rejects the ones that
		// are not objectPainter.
		case 13: code = PTY_objectPainter; str = "objectPainter"; break;

		case 14:
			switch (key.charAt(0)) {
			case 'g': code = MTH_getRelatedNode; str = "getRelatedNode"; break;
			case 's': code = MTH_setRelatedNode; str = "setRelatedNode"; break;
			case 'i': code = MTH_initMouseEvent; str = "initMouseEvent"; break;
			}
			break;

		case 16:
			switch (key.charAt(0)) {
			case 'g': code = MTH_getObjectPainter; str = "getObjectPainter"; break;
			case 's': code = MTH_setObjectPainter; str = "setObjectPainter"; break;
			}
			break;
		}

		// This rejects names that pass the probes without matching, for example "pinX", which is
		// probed as "posX" and returns 0.
		if (str == null || !str.equals(key)) {
			return 0;
		}

		return code;
	}

	public void initMouseEvent(String type, boolean bubbles, boolean cancelable, AbstractView view,
			int detail, int screenX, int screenY, int clientX, int clientY, boolean ctrlKey,
			boolean altKey, boolean shiftKey, boolean metaKey, short button, EventTarget relatedTarget) {
		initMouseEvent(type, bubbles, cancelable, view, (short) detail, screenX, screenY, clientX, clientY,
				ctrlKey, altKey, shiftKey, metaKey, button, relatedTarget instanceof Node ? (Node) relatedTarget : null);
	}

	public EventTarget getRelatedTarget() {
		return relatedNode instanceof EventTarget ? (EventTarget) relatedNode : null;
	}
}
