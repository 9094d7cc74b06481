package com.welrator.calc;

import com.welrator.calc.op.BaseOperatorFactory;
import com.welrator.calc.op.OperatorBinary;
import com.welrator.calc.op.OperatorFactoryIface;
import com.welrator.calc.op.OperatorUnary;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
* Compiler-Environment: Holds the compile-time information like a stack for a scoped namespace.
*/
public class CompEnv implements OperatorFactoryIface {

	/**
	* Holds the Operator-Implementations. A OperatorFactory is responsible
	* to return the appropriate operator for the given combination of operator,
	* leftType and rightType.
	* The default implementation just supports the Operators implemented by the
	* {@link BaseOperatorFactory}, new/changed or removed Operators can be
	* implemented by defining a factory extending the BaseOperationFactory.
	*/
	OperatorFactoryIface operatorFactory = BaseOperatorFactory.getInstance();

	/**
	 * Shared boxed constants; the convertTo* methods return the ZERO values for a null input, so
	 * callers get the same instance each time.
	 */
	protected static final Integer      INT_ZERO       = new Integer(0);
	protected static final Integer      INT_ONE        = new Integer(1);
	protected static final Long         LONG_ZERO      = new Long(0);
	protected static final Long         LONG_ONE       = new Long(1);
	protected static final Short        SHORT_ZERO     = new Short((short) 0);
	protected static final Short        SHORT_ONE      = new Short((short) 1);
	protected static final Byte         BYTE_ZERO      = new Byte((byte) 0);
	protected static final Byte         BYTE_ONE       = new Byte((byte) 1);
	protected static final Float        FLOAT_ZERO     = new Float(0.0f);
	protected static final Float        FLOAT_ONE      = new Float(1.0f);
	protected static final Double       DOUBLE_ZERO    = new Double(0.0);
	protected static final Double       DOUBLE_ONE     = new Double(1.0);

	/**
	* The compile-stack can be pushed for cascaded contextes.
	*/
	LinkedList<StackFrame> compStack = new LinkedList<StackFrame>();

	/**
	 * Null until a static is declared or a namespace is set or copied in; lookups treat null as
	 * "no statics".
	 */
	SimpleNamespace statics = null;

	public CompEnv( ) {
	}

	/**
	* Sets the static namespace and factory from the given env to this. Only use
	* for temporary contexes which are just used during compilation. But be aware
	* that they may overwrite statics of other source-files using the same
	* statics-namespace!
	*/
	public CompEnv( CompEnv env ) {
		if (env!=null) {
			// Copies the other environment's factory, so a custom factory set there also applies
			// here.
			if (this.operatorFactory!=env.operatorFactory)
				this.operatorFactory = env.operatorFactory;
			// The namespace object itself is shared, not copied: declarations made through either
			// environment are visible in both.
			this.statics = env.statics;
		}
	}

	/**
	* Change the operator-factory for this environment. This is useful to define
	* more operators than the built-in operations. A null factory is ignored.
	*/
	public void setOperatorFactory( OperatorFactoryIface operatorFactory ){
		// Ignoring null keeps operatorFactory non-null, which every find() call relies on.
		if (operatorFactory!=null)
			this.operatorFactory = operatorFactory;
	}
	public final OperatorBinary find( String name, Class operand1Type, Class operand2Type ) {
		return this.operatorFactory.find( name, operand1Type, operand2Type );
	}
	public final OperatorUnary find( String name, Class operandType ) {
		return this.operatorFactory.find( name, operandType );
	}

	/**
	* Casts the given instance to Boolean.
	* Return null if cast is not possible.
	*/
	public final Boolean castToBoolean( Object o ) {
		if (o instanceof Boolean)
			return (Boolean) o;
		// A null input is looked up with a null operand class, which lets a factory register a
		// cast from null.
		Class oc = (o!=null) ? o.getClass() : null;
		OperatorBinary op = null;
		do {
			// Walks up the class hierarchy, so a cast registered for a superclass also serves its
			// subclasses; the most specific match is tried first.
			op = this.find( "cast", oc, Boolean.class );
			if (op!=null) {
				Boolean res = null;
				try {
					// A failing operator or a null result does not end the search; the next
					// superclass is tried instead.
					res = (Boolean) op.evaluate( this, o, Boolean.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			// Stops after the null-class lookup, after an array class (its superclasses are not
			// searched), or after Object, whose superclass is null.
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Convert the given instance to Boolean.
	* Return null if no conversion function is implemented or conversion was not possible.
	*/
	public final Boolean convertToBoolean( Object o ) {
		// Unlike castToBoolean, a null input converts to FALSE rather than returning null.
		if (o==null)
			return Boolean.FALSE;
		// A cast is preferred over a convert; the "convert" operators are only searched when no
		// cast succeeds.
		Boolean res = castToBoolean( o );  // first try cast();
		if (res!=null)
			return res;
		Class oc = o.getClass();
		do {
			OperatorBinary op = this.find( "convert", oc, Boolean.class );
			if (op!=null) {
				try {
					res = (Boolean) op.evaluate( this, o, Boolean.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			// oc is never null on entry here, so the loop ends at an array class or after Object
			// has been tried.
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Casts the given instance to Integer.
	* Return null if cast is not possible.
	*/
	public final Integer castToInteger( Object o ) {
		if (o instanceof Integer)
			return (Integer) o;
		Class oc = (o!=null) ? o.getClass() : null;
		OperatorBinary op = null;
		do {
			op = this.find( "cast", oc, Integer.class );
			if (op!=null) {
				Integer res = null;
				try {
					res = (Integer) op.evaluate( this, o, Integer.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Convert the given instance to Integer.
	* Return null if no conversion function is implemented or conversion was not possible.
	*/
	public final Integer convertToInteger( Object o ) {
		// Null converts to 0; castToInteger would return null for the same input.
		if (o==null)
			return INT_ZERO;
		Integer res = castToInteger( o );  // first try cast();
		if (res!=null)
			return res;
		Class oc = o.getClass();
		do {
			OperatorBinary op = this.find( "convert", oc, Integer.class );
			if (op!=null) {
				try {
					res = (Integer) op.evaluate( this, o, Integer.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Casts the given instance to Long.
	* Return null if cast is not possible.
	*/
	public final Long castToLong( Object o ) {
		if (o instanceof Long)
			return (Long) o;
		Class oc = (o!=null) ? o.getClass() : null;
		OperatorBinary op = null;
		do {
			op = this.find( "cast", oc, Long.class );
			if (op!=null) {
				Long res = null;
				try {
					res = (Long) op.evaluate( this, o, Long.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Convert the given instance to Long.
	* Return null if no conversion function is implemented or conversion was not possible.
	*/
	public final Long convertToLong( Object o ) {
		// Null converts to 0L.
		if (o==null)
			return LONG_ZERO;
		Long res = castToLong( o );  // first try cast();
		if (res!=null)
			return res;
		Class oc = o.getClass();
		do {
			OperatorBinary op = this.find( "convert", oc, Long.class );
			if (op!=null) {
				try {
					res = (Long) op.evaluate( this, o, Long.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Casts the given instance to Short.
	* Return null if cast is not possible.
	*/
	public final Short castToShort( Object o ) {
		if (o instanceof Short)
			return (Short) o;
		Class oc = (o!=null) ? o.getClass() : null;
		OperatorBinary op = null;
		do {
			op = this.find( "cast", oc, Short.class );
			if (op!=null) {
				Short res = null;
				try {
					res = (Short) op.evaluate( this, o, Short.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Convert the given instance to Short.
	* Return null if no conversion function is implemented or conversion was not possible.
	*/
	public final Short convertToShort( Object o ) {
		// Null converts to the short value 0.
		if (o==null)
			return SHORT_ZERO;
		Short res = castToShort( o );  // first try cast();
		if (res!=null)
			return res;
		Class oc = o.getClass();
		do {
			OperatorBinary op = this.find( "convert", oc, Short.class );
			if (op!=null) {
				try {
					res = (Short) op.evaluate( this, o, Short.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Casts the given instance to Byte.
	* Return null if cast is not possible.
	*/
	public final Byte castToByte( Object o ) {
		if (o instanceof Byte)
			return (Byte) o;
		Class oc = (o!=null) ? o.getClass() : null;
		OperatorBinary op = null;
		do {
			op = this.find( "cast", oc, Byte.class );
			if (op!=null) {
				Byte res = null;
				try {
					res = (Byte) op.evaluate( this, o, Byte.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Convert the given instance to Byte.
	* Return null if no conversion function is implemented or conversion was not possible.
	*/
	public final Byte convertToByte( Object o ) {
		// Null converts to the byte value 0.
		if (o==null)
			return BYTE_ZERO;
		Byte res = castToByte( o );  // first try cast();
		if (res!=null)
			return res;
		Class oc = o.getClass();
		do {
			OperatorBinary op = this.find( "convert", oc, Byte.class );
			if (op!=null) {
				try {
					res = (Byte) op.evaluate( this, o, Byte.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Casts the given instance to Double.
	* Return null if cast is not possible.
	*/
	public final Double castToDouble( Object o ) {
		if (o instanceof Double)
			return (Double) o;
		Class oc = (o!=null) ? o.getClass() : null;
		OperatorBinary op = null;
		do {
			op = this.find( "cast", oc, Double.class );
			if (op!=null) {
				Double res = null;
				try {
					res = (Double) op.evaluate( this, o, Double.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Convert the given instance to Double.
	* Return null if no conversion function is implemented or conversion was not possible.
	*/
	public final Double convertToDouble( Object o ) {
		// Null converts to 0.0.
		if (o==null)
			return DOUBLE_ZERO;
		Double res = castToDouble( o );  // first try cast();
		if (res!=null)
			return res;
		Class oc = o.getClass();
		do {
			OperatorBinary op = this.find( "convert", oc, Double.class );
			if (op!=null) {
				try {
					res = (Double) op.evaluate( this, o, Double.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Casts the given instance to Float.
	* Return null if cast is not possible.
	*/
	public final Float castToFloat( Object o ) {
		if (o instanceof Float)
			return (Float) o;
		Class oc = (o!=null) ? o.getClass() : null;
		OperatorBinary op = null;
		do {
			op = this.find( "cast", oc, Float.class );
			if (op!=null) {
				Float res = null;
				try {
					res = (Float) op.evaluate( this, o, Float.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Convert the given instance to Float.
	* Return null if no conversion function is implemented or conversion was not possible.
	*/
	public final Float convertToFloat( Object o ) {
		// Null converts to 0.0f.
		if (o==null)
			return FLOAT_ZERO;
		Float res = castToFloat( o );  // first try cast();
		if (res!=null)
			return res;
		Class oc = o.getClass();
		do {
			OperatorBinary op = this.find( "convert", oc, Float.class );
			if (op!=null) {
				try {
					res = (Float) op.evaluate( this, o, Float.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Casts the given instance to Character.
	* Return null if cast is not possible.
	*/
	public final Character castToChar( Object o ) {
		if (o instanceof Character)
			return (Character) o;
		Class oc = (o!=null) ? o.getClass() : null;
		OperatorBinary op = null;
		do {
			op = this.find( "cast", oc, Character.class );
			if (op!=null) {
				Character res = null;
				try {
					res = (Character) op.evaluate( this, o, Character.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				// Exits the loop instead of returning, so the Short fallback below is still tried.
				break;
			}
			oc = oc.getSuperclass();
		} while (true);

		Short s = castToShort( o );  // Special: also accept Short
		if (s!=null)
			return (char) s.intValue();

		return null;
	}

	/**
	* Convert the given instance to Character.
	* Return null if no conversion function is implemented or conversion was not possible.
	*/
	public final Character convertToChar( Object o ) {
		// There is no null default here: a null input falls through the cast and convert lookups
		// with a null class and may end up as null.
		Character res = castToChar( o );  // first try cast();
		if (res!=null)
			return res;
		Class oc = (o!=null) ? o.getClass() : null;
		do {
			OperatorBinary op = this.find( "convert", oc, Character.class );
			if (op!=null) {
				try {
					res = (Character) op.evaluate( this, o, Character.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Casts the given instance to String.
	* Return null if cast is not possible.
	*/
	public final String castToString( Object o ) {
		// Null becomes the four-letter text "null", so castToString never returns null for a null
		// input.
		if (o==null)
			return "null";  // <--- string "null" is different from null!
		if (o instanceof String)
			return (String) o;
		if (o instanceof Character)        // special case
			return String.valueOf( ((Character)o).charValue() );
		// Numbers, characters and booleans are formatted directly and never reach the operator
		// factory, so a registered "cast" to String for these types is not used.
		if (o instanceof Number)           // special case
			return String.valueOf( o );    //String.valueOf: might be null if o.toString() returns null
		if (o instanceof Boolean)          // special case
			return String.valueOf( o );    //String.valueOf: might be null if o.toString() returns null

		Class oc = (o!=null) ? o.getClass() : null;
		OperatorBinary op = null;
		do {
			op = this.find( "cast", oc, String.class );
			if (op!=null) {
				String res = null;
				try {
					res = (String) op.evaluate( this, o, String.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Convert the given instance to String.
	* Falls back to toString() if no conversion function succeeded.
	*/
	public final String convertToString( Object o ) {
		String res = castToString( o );  // first try cast();
		if (res!=null)
			return res;
		Class oc = (o!=null) ? o.getClass() : null;
		do {
			OperatorBinary op = this.find( "convert", oc, String.class );
			if (op!=null) {
				try {
					res = (String) op.evaluate( this, o, String.class );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				// Last resort: plain toString(). o is never null here, because castToString has
				// already handled null.
				return o.toString();
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* returns null if cast to was not possible!
	*/
	public final Object castTo( Class castTo, Object o ) {
		// isInstance is false for null, so a null input always goes on to the typed or generic
		// lookup.
		if (castTo.isInstance( o ))
			return o;
		// The nine boxed and String targets go to the dedicated methods, which carry their own
		// special cases (such as Short to Character and null to "null").
		if (castTo.equals( Boolean.class) )
			return this.castToBoolean( o );
		if (castTo.equals( Integer.class) )
			return this.castToInteger( o );
		if (castTo.equals( Double.class) )
			return this.castToDouble( o );
		if (castTo.equals( String.class) )
			return this.castToString( o );
		if (castTo.equals( Byte.class) )
			return this.castToByte( o );
		if (castTo.equals( Character.class) )
			return this.castToChar( o );
		if (castTo.equals( Long.class) )
			return this.castToLong( o );
		if (castTo.equals( Short.class) )
			return this.castToShort( o );
		if (castTo.equals( Float.class) )
			return this.castToFloat( o );

		Class oc = (o!=null) ? o.getClass() : null;
		OperatorBinary op = null;
		do {
			op = this.find( "cast", oc, castTo );
			if (op!=null) {
				Object res = null;
				try {
					res = op.evaluate( this, o, castTo );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				break;
			}
			oc = oc.getSuperclass();
		} while (true);
		return null;
	}

	/**
	* returns null if cast to was not possible!
	*/
	public final Object castArrayTo( Class castTo, int dim, Object o ) {
		// Callers must pass a dimension of at least 1; anything else is treated as an internal
		// error.
		if (dim<=0) {
			throw new NullPointerException( "BUG! Array dimension cannot be zero or negative! castArrayTo( castTo="+castTo+"; dim="+dim+"; o="+o+" )" );
		}
		if (dim==1) {
			// o must not be null here, or getClass() throws.
			if (o.getClass().isArray()) {
				// If the component type already fits, the original array is returned uncast and is
				// not copied into a List.
				if (castTo.isAssignableFrom( o.getClass().getComponentType() ) )
					return o;

				// we need to copy the array
				int length = Array.getLength( o );
				// When a copy is needed the result is a Vector, not an array, so callers must
				// accept either form.
				Vector<Object> res = new Vector<Object>( length );
				for (int i=0; i<length; i++) {
					Object item = Array.get( o, i);
					if (item!=null) {
						item = this.castTo( castTo, item );
						// One element that cannot be cast makes the whole result null; null
						// elements are kept as null.
						if (item==null)
							return null;
					}
					res.add( item );
				}

				return res;
			}
			if( o instanceof List ) {
				boolean isOk = true;
				Iterator iter = ((List)o).iterator();
				while (iter.hasNext()) {
					Object item = iter.next();
					// Every element is checked first, so the list is returned unchanged when all
					// elements already fit.
					if (item!=null && !castTo.isInstance( item ) ) {
						isOk = false;
						break;
					}
				}
				if (isOk)
					return o;

				// we need to copy the list
				Vector<Object> res = new Vector<Object>( ((List)o).size());
				for (iter = ((List)o).iterator(); iter.hasNext();) {
					Object item = iter.next();
					if (item!=null) {
						item = this.castTo( castTo, item );
						if (item==null)
							return null;
					}
					res.add( item );
				}
				return res;
			}
		} else { // dim>1:
			// For more than one dimension a copy is always made, because each inner level is cast
			// recursively with dim-1.
			if (o.getClass().isArray()) {
				// we always need to copy the array here:
				int length = Array.getLength( o );
				Vector<Object> res = new Vector<Object>( length );
				for (int i=0; i<length; i++) {
					Object item = Array.get( o, i);
					if (item!=null) {
						item = this.castArrayTo( castTo, dim-1, item );
						if (item==null)
							return null;
					}
					res.add( item );
				}
				return res;
			}
			if( o instanceof List ) {
				// we always need to copy the list here:
				Vector<Object> res = new Vector<Object>( ((List)o).size());
				for (Iterator iter = ((List)o).iterator(); iter.hasNext();) {
					Object item = iter.next();
					if (item!=null) {
						item = this.castArrayTo( castTo, dim-1, item );
						if (item==null)
							return null;
					}
					res.add( item );
				}
				return res;
			}
		}
		// Reached when o is neither an array nor a List, or when dim is 1 and nothing matched.
		return null;
	}

	/**
	* returns null if convert to was not possible!
	*/
	public final Object convertTo( Class convTo, Object o ) {
		// Same dispatch as castTo, but through the convert* methods, which have defaults for null.
		if (convTo.isInstance( o ))
			return o;
		if (convTo.equals( Boolean.class) )
			return this.convertToBoolean( o );
		if (convTo.equals( Integer.class) )
			return this.convertToInteger( o );
		if (convTo.equals( Double.class) )
			return this.convertToDouble( o );
		if (convTo.equals( String.class) )
			return this.convertToString( o );
		if (convTo.equals( Byte.class) )
			return this.convertToByte( o );
		if (convTo.equals( Character.class) )
			return this.convertToChar( o );
		if (convTo.equals( Long.class) )
			return this.convertToLong( o );
		if (convTo.equals( Short.class) )
			return this.convertToShort( o );
		if (convTo.equals( Float.class) )
			return this.convertToFloat( o );

		Class oc = (o!=null) ? o.getClass() : null;
		do {
			OperatorBinary op = this.find( "convert", oc, convTo );
			if (op!=null) {
				Object res = null;
				try {
					res = op.evaluate( this, o, convTo );
				} catch (CalcException ex) {}
				if (res!=null) {
					return res;
				}
			}
			if (oc==null || oc.isArray()) {
				return null;
			}
			oc = oc.getSuperclass();
		} while (true);
	}

	/**
	* Create a new chained frame (which is carrying the
	* link to the current frame) and sets it as the current.
	* @return the new created frame.
	*/
	public StackFrame pushCompFrame( ){
		return this.pushCompFrame( true );
	}

	public StackFrame pushCompFrame( boolean inherit ){
		// An inheriting frame is built with a link to the current top, which may be null when the
		// stack is empty.
		if (inherit)
			return this.pushCompFrame( new StackFrame( this.peekCompFrame() ));
		else
			return this.pushCompFrame( new StackFrame( ));
	}
	public StackFrame pushCompFrame( StackFrame frame ){
		// The end of the list is the top of the stack; peekCompFrame and popCompFrame read from
		// that end.
		compStack.addLast( frame );
		return frame;
	}

	/**
	* Return the top stackFrame.
	* Returns null if stack is empty!
	*/
	public StackFrame peekCompFrame( ){
		if (compStack.isEmpty()) {
			return null;
		}
		return compStack.getLast();
	}

	/** Return the top stackFrame and remove it from the stack.
	* Returns null if stack is empty!
	*/
	public StackFrame popCompFrame( ){
		if (compStack.isEmpty()) {
			return null;
		}
		return compStack.removeLast();
	}

	public void setStaticNamespace( SimpleNamespace namespace ) {
		this.statics = namespace;
	}
	public SimpleNamespace getStaticNamespace( ){
		return statics;
	}

	public void declareStaticVar(String name, Expr expr) {
		// Creates the namespace on first use, so declaring a static never fails when none has been
		// set.
		if (statics == null)
			statics = new SimpleNamespace();
		statics.declareVar(name, expr);
	}
	public VariableSlot declareStaticVar( String name, Class clazz, int dimension ) {
		return declareStaticVar( name, clazz, dimension, null );
	}
	/**
	 * Declares through the overload that takes a String and an Expr, so the slot must be an Expr.
	 */
	private VariableSlot declareStaticVar( String name, Class clazz, int dimension, Object value ) {
		VariableSlot slot = new VariableSlot( name, clazz, dimension, value );
		declareStaticVar( name, slot );
		return slot;
	}

	/**
	 * Resolve an identifier in the static namespace.
	 * @return the identifier expression for the given name, or null if there are no statics.
	 */
	public Expr staticLookup(ExprName exprName) {
		if (statics != null)
			return statics.lookup(exprName);
		return null;
	}
	public Expr staticLookup(String name) {
		if (statics != null)
			return statics.lookup(name);
		return null;
	}
	public Expr compLookup( ExprName exprName ){
		// Frame bindings shadow statics: the static namespace is consulted only when the top frame
		// has no result.
		StackFrame topFrame = peekCompFrame();
		if (topFrame != null) {
			Expr result = topFrame.lookup( exprName );
			if (result!=null) {
				return result;
			}
		}

		return staticLookup( exprName );
	}

	/**
	* Converts the source-string to a literal string.
	* Just replaces escapes to Java-conformant values
	*/
	protected static String unescapeStringLiteral( String literal ) {
		StringBuilder sb = new StringBuilder();
		boolean isEscape = false;
		for (int pos = 0; pos<literal.length(); pos++) {
			char ch = literal.charAt( pos );
			if (isEscape) {
				switch (ch) {
					// '\' '"' 'b' 'f' 'n' 'r' 't'
					case '\\':	ch = '\\'; isEscape = false; break;
					case '"':	ch = '"';  isEscape = false; break;
					case 'b':	ch = '\b'; isEscape = false; break;
					case 'f':	ch = '\f'; isEscape = false; break;
					case 'n':	ch = '\n'; isEscape = false; break;
					case 'r':	ch = '\r'; isEscape = false; break;
					case 't':	ch = '\t'; isEscape = false; break;
					case '\'':	ch = '\''; isEscape = false; break;
					// Only \\ \" \' \b \f \n \r \t are accepted; any other escape throws. A
					// trailing lone backslash is silently dropped.
					default: throw new NullPointerException( "String-Literal Escape character '\\"+ch+"' is not implemented!" );
				}
			} else if (ch=='\\') {
				isEscape = true;
				// The backslash itself is not appended; the escaped character is appended on the
				// next pass.
				continue;
			}
			sb.append( ch );
		}
		return sb.toString();
	}
}
