/*
 * Describes one named, typed parameter and turns its text value into a typed object. The name is
 * stored upper-case, and FcParams uses that form as its lookup key. An optional table of named
 * constants lets words stand in for numbers.
 */
package com.welrator.fontconfig;

/**
 * Describes the definition of a parameter. 
 *
 */
public class FcParamDef
{
    protected String        paramName;
    protected Class         paramType;
    /**
     * Stays null for parameters built with the two-argument constructor, so parse skips the
     * constant lookup for them.
     */
    protected FcConstDef[]  constants = null;

    protected FcParamDef( String name, Class type )
    {
        paramName = name.toUpperCase();
        paramType = type;
    }

    protected FcParamDef( String name, Class type, FcConstDef[] constants )
    {
        paramName = name.toUpperCase();
        paramType = type;
        this.constants = constants;
    }

    /**
     * Get the parameter name.
     * @return name
     */
    public String getName()
    {
        return paramName;
    }

    /**
     * Get the paramater type.
     * @return class
     */

    public Class  getType()
    {
        return paramType;
    }

    /**
     * Parse the definition value string and create a parameter value object.
     * @param value The input, eg. 'light'
     * @return The parsed value, eg. an Integer object.
     */
    public Object parse( String value )
    {
        // Constant names are tried first, ignoring case, so for WEIGHT the text "Bold" yields that
        // constant's value and never reaches parseInt, while a plain number such as "80" falls
        // through to the type checks below.
        if( constants != null ) {
            for( int i=0; i<constants.length; i++ ) {
                if( constants[i].getName().equalsIgnoreCase( value ) )
                    return constants[i].getValue();
            }
        }
        if( paramType == String.class )
            return value;
        else if( paramType == Boolean.class ) {
            if( "true".equalsIgnoreCase(value) )
                return Boolean.TRUE;
            if( "1".equalsIgnoreCase(value) )
                return Boolean.TRUE;
            if( "yes".equalsIgnoreCase(value) )
                return Boolean.TRUE;
            if( "y".equalsIgnoreCase(value) )
                return Boolean.TRUE;
            if( "on".equalsIgnoreCase(value) )
                return Boolean.TRUE;
            if( "false".equalsIgnoreCase(value) )
                return Boolean.FALSE;
            if( "0".equalsIgnoreCase(value) )
                return Boolean.FALSE;
            if( "no".equalsIgnoreCase(value) )
                return Boolean.FALSE;
            if( "n".equalsIgnoreCase(value) )
                return Boolean.FALSE;
            if( "off".equalsIgnoreCase(value) )
                return Boolean.FALSE;
            // Any other word gives no value, and FcParams.create then logs it and leaves the
            // parameter out.
            return null;
        }

	else if( paramType == Integer.class ) {
            // A non-numeric string throws NumberFormatException here, and this method does not
            // catch it.
            return new Integer(Integer.parseInt(value));
        }
        else if( paramType == Double.class ) {
            return new Double(Double.parseDouble(value));
        }
        else if( paramType == String[].class ) {
            // Parts are not trimmed, so "a, b" gives "a" and " b".
            return value.split(",");
        }
        System.err.println("Unknown param type "+paramType.getName()+" for param name='"+paramName+"'!");
        return null;
    }
}
