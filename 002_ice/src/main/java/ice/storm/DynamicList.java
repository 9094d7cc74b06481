/*
 * A script-visible list base: subclasses supply the length, lookup by index and lookup by name,
 * and getSlot tries these before the inherited slots. nameCode maps the names item, tags,
 * namedItem, length, getLength and setLength to flag bits plus a small number. The public get, set
 * and exec methods dispatch on these codes, and any unmatched name goes to DynamicObject. item
 * walks a path of indexes or names through nested lists.
 */
package ice.storm;

public abstract class DynamicList extends DynamicObject
{
	public Object javaReflectionTarget() {
		return null; // no default java implementation
	}
// abstract methods script should implement 
	protected abstract int getLength();
	protected abstract Object script_item(int index);
	protected abstract Object script_namedItem(String id);
	
	/**
	 * Each argument picks a slot of the current object: by index when toPossibleIndex is
	 * non-negative, otherwise by string. The walk stops at a null argument, a NOT_FOUND slot or a
	 * result that is not a list, and returns the last slot found. It returns null if the first
	 * step fails. For example, item(0, "a") reads slot 0 and then slot "a" of that list.
	 */
	private Object walkPath(Object[] args, DynEnv ctx)
	{
		Object result = null;
		DynamicObject obj = this;
		for (int i = 0; i != args.length; ++i) {
			Object arg = args[i];
			if (arg == null) {
				break;
			}
			long x = ctx.toPossibleIndex(arg);
			Object slot;
			if (x >= 0) {
				slot = obj.getSlot((int)x);
			}
			else {
				slot = obj.getSlot(ctx.toStr(arg));
			}
			if (slot == DynamicObject.NOT_FOUND) {
				break;
			}
			result = slot;
			if (!(result instanceof DynamicList)) {
				break;
			}
			obj = (DynamicObject)result;
		}
		return result;
	}
	protected Object script_tags(String id) { return null; }

// intercepting standard script functions and properties
	public Object getSlot(String id)
	{
		// A null result from script_namedItem means no item has that name.
		Object result = script_namedItem(id);
		if (result != null) {
			return result;
		}
	// try to forward to first item
		result = DynamicObject.NOT_FOUND;
		// Forwarding lets list.x reach a property of item 0 when no item is named x. Own slots are
		// tried only after that.
		Object item = script_item(0);
		if (item instanceof DynamicObject) {
			DynamicObject tag = (DynamicObject) item;
			result = tag.getDynamicValue(id);
			if (result == DynamicObject.NOT_FOUND) {
				result = tag.getSlot(id);
			}
		}
		if (result != DynamicObject.NOT_FOUND) {
			return result;
		}
		// fall back to own slots
		return super.getSlot(id);
	}
	public Object getSlot(int index)
	{
		Object result = script_item(index);
		if (result != null) {
			return result;
		}
		return super.getSlot(index);
	}
	
	public Object execDynamicMethod(String id, Object[] args, DynEnv ctx)
	{
		// Method names run the private dispatcher, and getLength returns the length. setLength
		// returns null with no effect. "length" carries only FIELD_MASK, so it falls through to
		// DynamicObject.
		int code = nameCode(id);
		if ((code & METHOD_MASK) != 0) {
			return execDynamicMethod(code & ~METHOD_MASK, args, ctx);
		}
		if ((code & FIELD_GET_MASK) != 0) {
			switch (code & ~FIELD_GET_MASK) {
				case 1: return DynEnv.wrapInt(this.getLength());  // getLength
			}
			return null;
		}
		if ((code & FIELD_SET_MASK) != 0) {
			return null;
		}
		return super.execDynamicMethod(id, args, ctx);
	}

// support for exec/get/set in script
	public Object getDynamicValue(String id)
	{
		// Names of methods and getters or setters report METHOD_MARK to mark them as callable, and
		// "length" reads the wrapped length.
		int code = nameCode(id);
		if ((code & EXEC_MASK) != 0) {
			return DynamicObject.METHOD_MARK;
		}
		if ((code & FIELD_MASK) != 0) {
			switch (code & ~FIELD_MASK) {
			    case 1: return DynEnv.wrapInt(this.getLength());
			
			}
			return null;
		}
		return super.getDynamicValue(id);
	}

	public int setDynamicValue(String id, Object value, DynEnv ctx)
	{
		// Every name this class knows reports SETD_IGNORE, so script cannot overwrite them.
		int code = nameCode(id);
		if ((code & EXEC_MASK) != 0) {
			return DynamicObject.SETD_IGNORE;
		}
		if ((code & FIELD_MASK) != 0) {
			return DynamicObject.SETD_IGNORE;
		}
		return super.setDynamicValue(id, value, ctx);
	}
// support for exec/get/set in java - deny all writes
	private Object /*Result*/ getDynamicValue(int code)
	{
		switch (code) {
			case 1: return DynEnv.wrapInt(getLength());  // length
		}
		return null;
	}
	private int /*Result*/ setDynamicValue(int code, Object value, DynEnv ctx) { return SETD_IGNORE; }
	private Object /*Result*/ execDynamicMethod(int code, Object[] arg, DynEnv ctx)
	{
		Object result;
		switch (code) {
		case 1: result = walkPath(arg, ctx); break;
		// namedItem and tags read only the first argument, converted with toStr.
		case 2: result = script_namedItem(ctx.toStr(arg[0])); break;
		case 3: result = script_tags(ctx.toStr(arg[0])); break;
		default:
			result = null;
		}
		return result;
	}

	/**
	 * A candidate is chosen by length and first character and then confirmed with equals. A near
	 * miss such as "iter" therefore returns 0.
	 */
	private static int nameCode(String name)
	{
		String x = null;
		int code = 0;
		switch (name.length()) {
			case 4: if (name.charAt(0) == 'i') {
						x = "item"; code = METHOD_MASK | 1;
					}
					else if (name.charAt(0) == 't') {
						x = "tags"; code = METHOD_MASK | 3;
					}
					break;
			case 6: x = "length"; code = FIELD_MASK | 1; break;
			case 9: switch (name.charAt(0)) {
					case 'n' : x = "namedItem"; code = METHOD_MASK | 2; break;
					case 'g' : x = "getLength"; code = FIELD_GET_MASK | 1; break;
					case 's' : x = "setLength"; code = FIELD_SET_MASK | 1; break;
					default: break;
					}
					break;
		}
		return (x != null && x.equals(name)) ? code : 0;
	};

	
}
