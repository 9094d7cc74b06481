package com.welrator.calc;

/** Expressions return Object values. Statements can have a more
*  complicated execution result. In particular, conditional execution
*  and flow control statements can produce execution results indicating
*  an abrupt change in the normal execution flow.<p>
*
*  For example, execute() of a while statement can return normally
*  when the condition becomes false or abruptly with a break statement.
*  ExecResult encapsulates this info.<br/>
*  Normally returns ExecResult.NONE.
*/

public final class ExecResult {

	public static final int TYPE_NONE     = 0;	// no special return, means regular.
	public static final int TYPE_BREAK    = 1;
	public static final int TYPE_CONTINUE = 2;
	public static final int TYPE_RETURN   = 3;

	protected String label = null;
	protected Object result = null;
	protected int type = TYPE_NONE;

	/**
	 * These shared instances carry no label or result; a return with a value needs a new
	 * ExecResult.
	 */
	public static final ExecResult NONE           = new ExecResult( TYPE_NONE );
	public static final ExecResult BREAK          = new ExecResult( TYPE_BREAK );
	public static final ExecResult CONTINUE       = new ExecResult( TYPE_CONTINUE );
	public static final ExecResult RETURN_VOID    = new ExecResult( TYPE_RETURN );  // void return, no result!

	/** Create an ExecResult with given type and optional value.
	*/
	public ExecResult( int type, Object result ){
		this.type   = type;
		this.result = result;
	}
	/** Create an ExecResult with given type and no value.
	*/
	public ExecResult( int type ){
		this.type   = type;
	}
	/** Create a return ExecResult carrying the given value.
	*/
	public ExecResult( Object result ){
		this.type   = TYPE_RETURN;
		this.result = result;
	}

	int getType(  ) {
		return type;
	}
	boolean isNone( ) {
		return type == TYPE_NONE;
	}
	boolean isBreak( ) {
		return type == TYPE_BREAK;
	}
	boolean isContinue( ) {
		return type == TYPE_CONTINUE;
	}
	boolean isReturn( ) {
		return type == TYPE_RETURN;
	}
	Object getResult( ) {
		return result;
	}

}
