package ice.storm;

/**
 * Base script object: slots from SlotHash plus the toString and toSource members.
 */
public class DynamicObject
extends SlotHash
{
	public Object javaReflectionTarget() {
		return this; // object itself
	}
	public boolean readOnlySlots() { return false; }

// intercepting standard script functions and properties
	public boolean hasDynamicValue(String id) {
		// NOT_FOUND is compared by identity, so a slot or value holding null still counts as
		// present.
		return !(DynamicObject.NOT_FOUND == getDynamicValue(id));
	}
	public Object getDynamicValue(String id)
	{
		int code = nameCode(id);
		// Known names answer METHOD_MARK, not a value; the value comes only from
		// execDynamicMethod.
		return (code != 0) ? DynamicObject.METHOD_MARK : DynamicObject.NOT_FOUND;
	}
	public int setDynamicValue(String id, Object value, DynEnv ctx)
	{
		int code = nameCode(id);
		// SETD_IGNORE makes assignments to toString or toSource accepted but without effect.
		// SETD_NOT_FOUND lets the caller fall back to its own handling.
		return (code != 0) ? DynamicObject.SETD_IGNORE : DynamicObject.SETD_NOT_FOUND;
	}
	public Object execDynamicMethod(String id, Object[] args, DynEnv ctx)
	{
		int code = nameCode(id);
		Object result;
		if (code != 0) {
			result = execDynamicMethod(code);
		}
		else {
			result = DynamicObject.NOT_FOUND;
		}
		return result;
	}

// support for exec/get/set in java
	private Object/*out*/ execDynamicMethod(int id) {
		switch (id) {
		case 2: return script_toString();
		case 1: return script_toSource();
		default:
			return null;
		}
	}

// script primitives - called by management code
	protected String script_toSource() { return DynEnv.NOT_IMPL; }  // most are not
	protected String script_toString() {
		// Objects with no reflection target, such as DynamicList, print themselves.
		Object obj = javaReflectionTarget();
		if (obj == null) {
			obj = this;
		}
		return obj.toString();
	}

	public /*override*/ boolean hasSlot(String id) {
		return !(DynamicObject.NOT_FOUND == getSlot(id));
	}
	public /*override*/ boolean hasSlot(int id) {
		return !(DynamicObject.NOT_FOUND == getSlot(id));
	}

	// advanced python-style 'slots' functionality for DOM and other
	// environment-specific functionality
	public /*override*/ Object getSlot(String id) {
		return getNamedSlot(id); // return NOT_FOUND if not found
	}
	public /*override*/ Object getSlot(int id) {
		return getIndexedSlot(id); // return NOT_FOUND if not found
	}
	public /*override*/ void setSlot(String id, Object value, DynEnv ctx) {
		setNamedSlot(id, value);
	}
	public /*override*/ void setSlot(int id, Object value, DynEnv ctx) {
		setIndexedSlot(id, value);
	}
	public /*override*/ void deleteSlot(String id) {
		deleteNamedSlot(id);
	}
	public /*override*/ void deleteSlot(int id) {
		deleteIndexedSlot(id);
	}
	public /*override*/ Object setScriptWrapperIfAbsent(Object key, Object value)
	{
		return putIfAbsent(key, value);
	}
	public /*override*/ Object getScriptWrapper(Object key)
	{
		return getOrNull(key);
	}
	public static final Object NOT_FOUND = new Object();
	public static final Object METHOD_MARK = new Object();
	/**
	 * Being null, VOID_MARK cannot be told apart from a null result.
	 */
	public static final Object VOID_MARK = null; // same as null in our case

	public static final int SETD_NOT_FOUND = 0;
	public static final int SETD_OK = 1;
	public static final int SETD_IGNORE = 2; // write is known to be ignored
	
	/**
	 * The mask bits are distinct and sit above the member numbers; EXEC_MASK covers every kind
	 * except a plain field.
	 */
	public static final int FIELD_MASK = 0x8000;
	public static final int METHOD_MASK = 0x4000;
	public static final int FIELD_GET_MASK = 0x2000;
	public static final int FIELD_SET_MASK = 0x1000;
	public static final int EXEC_MASK = METHOD_MASK | FIELD_GET_MASK | FIELD_SET_MASK;

	private static int nameCode(String name)
	{
		int code = 0;
		if (name.length() == 8)
		{
			// Character 3 tells the two 8-letter names apart ('o' in toSource, 't' in toString)
			// before the full compare.
			char c = name.charAt(3);
			if (c == 'o') {
				if ("toSource".equals(name)) {
					code = 1;
				}
			} else if (c == 't') {
				if ("toString".equals(name)) {
					code = 2;
				}
			}
		}
		return code;
	};
}
