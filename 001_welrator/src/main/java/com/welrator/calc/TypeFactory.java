/*
 * Resolves a type name to a Class: a name containing a dot is loaded exactly as given, and a bare
 * name is tried in java.lang and then in java.util.
 */
package com.welrator.calc;

public class TypeFactory {

    private TypeFactory() {
    }

    public static Class createType( final String typeName ) throws ClassNotFoundException {
        if( typeName.indexOf( '.' ) >= 0 ) {
            return Class.forName( typeName );
        }

        try {
            return Class.forName( "java.lang." + typeName );
        }
        catch( final ClassNotFoundException cnfe ) {
            // not in java.lang, try java.util next
        }

        try {
            return Class.forName( "java.util." + typeName );
        }
        catch( final ClassNotFoundException cnfe ) {
            // not in java.util either
        }

        // Example: "Calendar" resolves on the second try as java.util.Calendar, while a bare name
        // found in neither package ends here.
        throw new ClassNotFoundException( "Cannot create class for name '" + typeName + "'!" );
    }
}
