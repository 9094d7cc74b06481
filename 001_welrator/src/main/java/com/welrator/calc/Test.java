/*
 * Drives the parser, compiler and evaluator end to end on each string in tests, printing the
 * source, the parse tree, the compiled tree and the result, or the exception at whichever stage
 * fails. A source starting with "=" is parsed as a single initializer expression, one starting
 * with "{" as a block, and anything else is first wrapped in braces with a trailing semicolon. The
 * compile environment and every evaluation environment share one static namespace. Each evaluation
 * environment also gets the utility namespace and a namespace holding sample variables and an
 * in-memory Storage object.
 */
package com.welrator.calc;

import com.welrator.tp.comp.Color;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class Test {

    /**
     * Each entry is one test source; the prefix rules in main decide how it is parsed.
     */
    static String tests[] = {
        "{ Calendar cal = Calendar.getInstance(); return cal.get( Calendar.YEAR ); }",
    };

    /**
     * Minimal key-value store exposed to scripts as the variable Storage; the anonymous
     * implementation below keeps values in a HashMap and prints every store and load.
     */
    static interface Storage {
        public void store( String key, Serializable value );

        public boolean contains( String key );

        public Object load( String key );
    }

    public static void main( String[] args ) {
        final CompEnv cenv = new CompEnv();

        // Built with a null reader because ReInit supplies a fresh StringReader before each test
        // is parsed.
        final CalcParser parser = new CalcParser( (Reader)null );

        // The same statics object is set on cenv and on each eenv, so the static namespace seen at
        // compile time is the one used at run time.
        final SimpleNamespace statics = new SimpleNamespace();
        cenv.setStaticNamespace( statics );

        // Sample variables of int, boolean, double, String and Color types, reachable from scripts
        // under the namespace name test.
        final SimpleNamespace test = new SimpleNamespace();
        test.declareVar( "iA", Integer.valueOf( 1 ) );
        test.declareVar( "iB", Integer.valueOf( 2 ) );
        test.declareVar( "iT", Integer.valueOf( 0 ) );
        test.declareVar( "bA", Boolean.valueOf( true ) );
        test.declareVar( "bB", Boolean.valueOf( false ) );
        test.declareVar( "bT", Boolean.valueOf( false ) );
        test.declareVar( "dA", Double.valueOf( 1.2345 ) );
        test.declareVar( "dB", Double.valueOf( 5.4321 ) );
        test.declareVar( "dT", Double.valueOf( 0 ) );
        test.declareVar( "sA", "StringA" );
        test.declareVar( "sB", "StringB" );
        test.declareVar( "sT", "" );
        test.declareVar( "color", new Color( 1, 2, 3, 4 ) );

        {
            final SimpleNamespace ns = new SimpleNamespace();
            ns.declareNamespace( "test", test );
            ns.declareVar( "Storage", new Storage() {
                final Map<String, Object> map = new HashMap<String, Object>();

                public void store( String key, Serializable value ) {
                    System.out.println( "Store( " + key + ", " + value + " )" );
                    map.put( key, value );
                }

                public boolean contains( String key ) {
                    return map.containsKey( key );
                }

                public Object load( String key ) {
                    final Object value = map.get( key );
                    System.out.println( "Load( " + key + " )= " + value );
                    return value;
                }
            } );

            for( int i = 0; i < tests.length; i++ ) {
                String tst = tests[i].trim();

                boolean isExpression = false;

                if( tst.startsWith( "=" ) ) {
                    tst = tst.substring( 1 );
                    isExpression = true;
                }
                else if( !tst.startsWith( "{" ) ) {
                    // Example: "iA + iB" becomes "{\niA + iB;\n}", which is then parsed as a
                    // block.
                    tst = "{\n" + tst + ";\n}";
                }

                System.out.println( "\nTry to parse:\n===============================" );
                System.out.println( tst );
                System.out.println( "\n===============================" );

                final StringReader r = new StringReader( tst );
                parser.ReInit( r );

                Expr e = null;
                try {
                    if( isExpression ) {
                        e = parser.VariableInitializer();
                    }
                    else {
                        e = parser.Block();
                    }
                }
                catch( Throwable th ) {
                    System.err.println( "Parse Exception: " + th.getMessage() );
                    th.printStackTrace();
                    // continue skips the remaining stages for this test only; later tests still
                    // run.
                    continue;
                }

                System.out.println( "\nParsed:\n===============================" );
                System.out.println( e );
                System.out.println( "\n===============================" );

                Expr compExpr = null;
                try {
                    compExpr = e.compile( cenv );
                }
                catch( Throwable th ) {
                    System.err.println( "Compilation Exception: " + th.getMessage() );
                    th.printStackTrace();
                    continue;
                }

                System.out.println( "\nCompiled:\n===============================" );
                System.out.println( compExpr );
                System.out.println( "\n===============================" );

                // A new CalcEnv per test, but ns and statics are the same objects every time, so
                // the Storage map and the test variables keep any changes made by earlier tests.
                final CalcEnv eenv = new CalcEnv();
                eenv.addNamespace( FunctionFactory.getUtilsNs() );
                eenv.addNamespace( ns );
                eenv.setStaticNamespace( statics );

                Object result = null;

                System.out.println( "\nExecuting:\n===============================" );
                try {
                    result = compExpr.evaluate( eenv );
                }
                catch( Throwable th ) {
                    System.err.println( "Runtime Exception: " + th.getMessage() );
                    th.printStackTrace();
                    continue;
                }

                System.out.println( "\nResult:\n===============================" );
                // Prints the value followed by its class name, or <null> when the result is null.
                System.out.println( "" + result + " (" + ( result != null ? result.getClass().getCanonicalName() : "<null>" ) + ")" );
                System.out.println( "\n===============================" );
                System.out.println( "\n\n" );
            }
        }
    }
}
