package com.welrator.eib;

import com.welrator.calc.Calc;
import com.welrator.calc.CalcEnv;
import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.calc.CompileException;
import com.welrator.calc.CompiledExpr;
import com.welrator.calc.FunctionFactory;
import com.welrator.calc.StackFrame;

/**
 * Class for publisher of MQTT packets.<br>
 * Publisher is controlled from environment using variable named after the
 * publisher and with the type indicated for publisher
 * ({@link com.welrator.eib.VarDef#STRING} if none is indicated).<br>
 * On change of the variable, Publisher will send its value to {@link #topic}.
 * If packet is defined by {@link #packetExpression}, it will be calculated dynamically before sending.
 * Publisher uses Retain flag and quos for published messages.
 */
public class MqttCliPub
	extends MqttCliIO
{
	/** Expression for packet formation */
	protected String packetExpression= null;
	
	/** Data type for published data */
	protected VarDef	varType= null;

      /** Flag to use retain in messages... */
      protected boolean   retain= false;
      
      /** Quality of service for published messages */
      protected int       quos= 0;
      
	/**
	 * Standard constructor
	 * @param name		name of the object
	 * @param descr		description of the object
	 */
	public MqttCliPub(String name, String descr)
	{
		super(name, descr);
		postInit();
	}

	/**
	 * Rebuilds a publisher from its exported form. Setters are used so that the clamping of quos,
	 * the trimming of topic and the null rule for type apply.
	 */
	public MqttCliPub(MqttCliExpPub exp)
	{
		super(exp.name, exp.descr);
		setRtLogLevel(exp.rtLogLevel);
		setRtLogFormatter(exp.rtLogFormatter);
		setPacketExpression(exp.packetExpression);
		setType(exp.varType);
		setTopic(exp.topic);
		setQuos(exp.quos);
		setRetain(exp.retain);
		postInit();
	}
		
	public String getDisplayName()
	{
		return "Pub[ '"+getName()+"' ]"; 
	}

	protected MqttCliExpPub getExpPub()
	{
		return new MqttCliExpPub(this);
	}

	/**
	 * @return Expression to dynamically build packet to send
	 */
    public String getPacketExpression()
    {
        return packetExpression;
    }

	/**
	 * @param packetExpression Expression to dynamically build packet to send
	 */
    public void setPacketExpression(String packetExpression)
    {
        // remove compiled expression
        expression= null;
        expressionError= false;
        expressionEmpty= false;
        this.packetExpression= packetExpression;
    }

	/**
	 * @return	Data type for published data
	 */
	public VarDef getType()
	{
		// Lazily defaults to STRING on first read.
		synchronized(this)
		{
			if( varType==null )
				varType= VarDef.STRING;
		}
		return varType;
	}
	
	/**
	 * @param type	Data type for published data
	 */
	public void setType(VarDef type)
	{
		// A null type becomes ANY, unlike the STRING default used by getType.
		if( type==null )
			type= VarDef.ANY;
		synchronized(this)
		{
			if( type.equals(varType) )
				return;
			varType= type;
		}
		
		// Update corresponding variable
		Variable var= getVariable();
		if( var!=null )
			var.setType(type);
	}
	
	/**
	 * @return	flag is variable is RETAIN
	 */
	public boolean getRetain()
	{
		return retain;
	}
	
	/**
	 * @param retain	flag is variable is RETAIN
	 */
	public void setRetain(boolean retain)
	{
		this.retain= retain;
	}
	
	/**
	 * @return	quos for publish
	 */
	public int getQuos()
	{
		return quos;
	}	
	
	/**
	 * @param quos	quos for publish
	 */
	public void setQuos(int quos)
	{
		// Allow to use only values: 0=at most once, 1=at least once, 2=exactly once
		if(quos<0)
		{	quos= 0;	}
		else if( quos>2 )
		{	quos= 2;	}
		this.quos= quos;
	}
	
	/**
	 * After the base class links the Variable, its type is forced to match the publisher's type.
	 */
	protected void checkAndCreateVariable()
	{
		super.checkAndCreateVariable();
		Variable var= getVariable();
		if( var!=null )
		{
			if( !getType().equals(var.getType()) )
				var.setType(getType());
		}
	}

	@Override
	public boolean isDataValid(Object data)
	{
	    // Null data is accepted only for retained messages,
	    // an expression that fails to compile rejects all data.
	    if( (data==null)&&(!retain) )
	    	return false;
	    CompiledExpr e= compileExpr();
	    if( (e==null)&&(!expressionEmpty) )
	    	return false;
	    return true;
	}
	
	/**
	 * Computes the packet and publishes it. It returns the original data, not the packet, when
	 * publishing succeeds or no topic is set. It returns null when the value is rejected,
	 * evaluation fails or publishing fails.
	 */
	@Override
	public Object convertData(Object data)
	{
	    if( (data==null)&&(!retain) )
	    	return null;
	    CompiledExpr e= compileExpr();
	    Object res= null;
	    if( e==null )
	    {
	    	if( !expressionEmpty )
	    		return null;
	    	res= data;
	    }
	    else
	    {
		    CalcEnv env= new CalcEnv();
		    env.setStaticNamespace(getStaticNamespace());        
		    env.addNamespace(FunctionFactory.getUtilsNs());
		    env.addNamespace(getProject());
		    env.addNamespace(getNamespace());
	    
			StackFrame f= env.pushFrame();
			// The expression sees the incoming value as "arg". For null, the declared type falls
			// back to Object.
			f.declareVar("arg", (data!=null) ? data.getClass() : Object.class, data);
	    
		    try
		    {
				res= e.eval(env);
		    }
		    catch(CalcException ce)
		    {
		        log.error(getDisplayName()+".sendExpr: "+ce.describeError(), ce);
	        	if( (getProject()!=null)&&(getMqttCli().getRtLogLevel()!=0) )
	        		getProject().rtLog(getMqttCli().getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName()+".sendExpr"), null, ce.describeError());
	            return null;
		    }
		}
	    // A null packet is still published when retain is set.
	    if( (res==null)&&(!retain) )
	    	return null;
	    
	    if( (topic!=null)&&(!topic.isEmpty()) )
        {
        	if( this.getMqttCli().publish(topic, res, retain, quos) )
        		return data;
        	return null;
        }
        return data;
	}
	
	 /** Compiled packet expression for publisher (optimization issues)*/
	private transient CompiledExpr expression= null;
	private transient boolean expressionError= false;
	private transient boolean expressionEmpty= false;

	/**
	 * Compiles packetExpression once and caches the result. A blank expression sets both the error
	 * and empty flags. A compile error sets only the error flag. Either way it is not compiled
	 * again until setPacketExpression clears the flags.
	 */
	protected CompiledExpr compileExpr()
	{
	    if( expression==null )
	    {
	    	if( expressionError )
	    		return null;
	        if( (packetExpression==null)||packetExpression.trim().isEmpty() )
	        {       expressionError= true; expressionEmpty= true;        return null;	}
	        CompEnv env= new CompEnv();
	        env.setStaticNamespace(getStaticNamespace());
	        try
	        {
	            expression= Calc.compile(env, packetExpression);
	        }
	        catch(CompileException ce)
	        {
	            log.error(getDisplayName()+".sendExpr: "+ce.describeError(), ce);
	            expression= null;
	            expressionError= true;
	        	if( (getProject()!=null)&&(getMqttCli().getRtLogLevel()!=0) )
	        		getProject().rtLog(getMqttCli().getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName()+".sendExpr"), null, ce.describeError());
	            return null;
	        }
	        if( log.isDebugEnabled() )
	            log.debug("Compiled Expr="+expression);
	    }
	    return expression;
	}
}
