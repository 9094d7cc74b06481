/*
 * Holds one parsed variable declarator: its name, its count of array brackets, an optional
 * initializer expression and the source position of its token, with toString rendering them for
 * printed parse trees.
 */
package com.welrator.calc;

public class VarDecl {

    protected String name;
    /**
     * Number of [] pairs after the name; 0 means a plain variable, and x[][] gives 2.
     */
    protected int dimension = 0;
    protected Expr initializer = null;

    protected Class compiledClass = null;

    protected int sourceLine = -1;
    protected int sourceCol = -1;

    public VarDecl( String name ) {
        this.name = name;
    }

    public VarDecl( String name, int dimension ) {
        this.name = name;
        this.dimension = dimension;
    }

    protected void setInitializer( Expr initializer ) {
        this.initializer = initializer;
    }

    /**
     * A null token leaves both positions at -1, which the getters then return.
     */
    protected void setSourcePos( Token t ) {
        if( t != null ) {
            sourceLine = t.beginLine;
            sourceCol = t.beginColumn;
        }
    }

    public int getSourceLine() {
        return sourceLine;
    }

    public int getSourceCol() {
        return sourceCol;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder( "Var[" );
        sb.append( name );
        // Example: name a with dimension 2 and an initializer prints as Var[a[][]= followed by the
        // initializer's text and a closing bracket.
        for( int i = 0; i < dimension; i++ ) {
            sb.append( "[]" );
        }

        if( initializer != null ) {
            sb.append( "=" );
            sb.append( initializer.toString() );
        }

        sb.append( "]" );

        return sb.toString();
    }
}
