/*
 * A named, optionally typed variable that serves as both an expression and an assignable target:
 * evaluate returns the stored value and evaluateLValue returns the slot itself. set converts
 * incoming values through the environment, to an array of valueClass with the slot's dimension
 * when the slot was declared with a dimension, or to valueClass otherwise, and throws when
 * conversion fails. The array queries treat Java arrays, Lists and Strings as indexable, and
 * getArrayLValue returns an LValueArray bound to this slot and an index.
 */
package com.welrator.calc;

import java.lang.reflect.Array;
import java.util.List;

public class VariableSlot extends Expr implements LValue {

    protected String name;
    /**
     * Null means any type; set then stores values unchanged, and toString shows ANY.
     */
    protected Class valueClass;
    protected int dimension = 0;
    protected Object value;

    public VariableSlot( String name, Class valueClass, Object value ) {
        this.name = name;
        this.valueClass = valueClass;
        this.value = value;
    }

    public VariableSlot( String name, Class valueClass, int dimension_, Object value ) {
        this.name = name;
        this.valueClass = valueClass;
        this.dimension = dimension_;
        this.value = value;
    }

    public VariableSlot( String name, Class valueClass ) {
        this( name, valueClass, (Object)null );
    }

    public VariableSlot( String name, Class valueClass, int dimension_ ) {
        this( name, valueClass, dimension_, (Object)null );
    }

    public VariableSlot( String name ) {
        this( name, (Class)null, (Object)null );
    }

    public String getName() {
        return name;
    }

    protected int getDimension() {
        return dimension;
    }

    @Override
    public LValue evaluateLValue( final CalcEnv env ) throws CalcException {
        return this;
    }

    public Object evaluate( final CalcEnv env ) throws CalcException {
        return get( env );
    }

    /**
     * True for a declared dimension even while the value is null; otherwise it depends on the
     * current value, so a String or List held in an untyped slot also counts as an array.
     */
    public boolean isArray( final CalcEnv env ) {
        if( dimension > 0 ) {
            return true;
        }

        if( value == null ) {
            return false;
        }
        else if( value.getClass().isArray() ) {
            return true;
        }
        else if( value instanceof List ) {
            return true;
        }
        else if( value instanceof String ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The size comes only from the current value, so a slot declared as an array but holding null
     * reports 0.
     */
    public int getArraySize( final CalcEnv env ) {
        if( value == null ) {
            return 0;
        }
        else if( value.getClass().isArray() ) {
            return Array.getLength( value );
        }
        else if( value instanceof List ) {
            return ( (List)value ).size();
        }
        else if( value instanceof String ) {
            return ( (String)value ).length();
        }
        else {
            return 0;
        }
    }

    public LValue getArrayLValue( final CalcEnv env, final int index ) throws CalcException {
        // Accepts indices from 0 up to and including the current size; anything else throws
        // IndexOutOfBoundsException before an LValueArray is built.
        if( index < 0 || index > getArraySize( env ) ) {
            throw new IndexOutOfBoundsException( "index=" + index );
        }

        return new LValueArray( this, index );
    }

    public void set( final CalcEnv env, final Object value ) throws CalcException {
        // isArray is always true when dimension > 0, so this branch is taken exactly for slots
        // declared with a dimension.
        if( isArray( env ) && dimension > 0 ) {
            if( value != null ) {
                final Object newValue = env.castArrayTo( valueClass, dimension, value );
                // A null from castArrayTo signals a failed conversion; the old value is kept
                // because the throw comes before the assignment.
                if( newValue == null ) {
                    throw new CalcException( this, "Value " + value + " cannot be cast to array of type " + valueClass );
                }
                this.value = newValue;
            }
            else {
                this.value = null;
            }
        }
        else if( value != null && valueClass != null ) {
            final Object newValue = env.castTo( valueClass, value );
            if( newValue == null ) {
                throw new CalcException( this, "Value " + value + " cannot be cast to type " + valueClass );
            }
            this.value = newValue;
        }
        else {
            // Reached for a null value or an untyped slot, so null can be stored in any slot and
            // an untyped slot accepts any object as is.
            this.value = value;
        }
    }

    public Class getValueClass() {
        return valueClass;
    }

    public Object get( final CalcEnv env ) {
        return value;
    }

    public String toString() {
        return "Slot[ name=" + name + " type=" + ( valueClass != null ? valueClass.getCanonicalName() : "ANY" ) + " value=" + value + " ]";
    }
}
