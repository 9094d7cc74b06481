package com.welrator.eib;

import com.welrator.calc.Calc;
import com.welrator.calc.CalcEnv;
import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.calc.CompileException;
import com.welrator.calc.CompiledExpr;
import com.welrator.calc.FunctionFactory;
import com.welrator.calc.StackFrame;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Class of subscriber of MQTT packets.<br>
 * Subscriber awaits packets on environment topic
 * {@link #topic}, parse
 * packet by regular expression {@link #packetMatcher}, then execute
 * {@link #resultExpression} for dynamical calculation of
 * variable, corresponding with {@link Variable} object
 * named after the subscriber.<br>
 * Without result expression the whole matched text is set to the variable.
 */
public class MqttCliSub
	extends MqttCliIO
{
	/** Packet matcher (regular expression for groups) */
      protected String    packetMatcher= null;
      
	/** Expression for converting received packet in data */
      protected String    resultExpression= null;
      
      /** Drop same data */
      protected boolean  dropEqualData= false;

      /**
       * Rebuilds a subscriber from its exported form through its setters.
       */
      public MqttCliSub(MqttCliExpSub exp)
      {
      	super(exp.name, exp.descr);
      	setRtLogLevel(exp.rtLogLevel);
      	setRtLogFormatter(exp.rtLogFormatter);
      	setPacketMatcher(exp.packetMatcher);
      	setResultExpression(exp.resultExpression);
      	setTopic(exp.topic);
		setDropEqualData(exp.dropEqualData);
      	postInit();
      }	
      		
	/**
	 * Standard constructor
	 * @param name		name of the object
	 * @param descr		description of the object
	 */
	public MqttCliSub(String name, String descr)
	{
		super(name, descr);
		postInit();
	}

	public String getDisplayName()
	{
		return "Sub[ '"+getName()+"' ]"; 
	}
	
	protected MqttCliExpSub getExpSub()
	{
		return new MqttCliExpSub(this);
	}
	
      /** 
       * @return packet matcher (regular expression for created groups) 
       */
      public String getPacketMatcher()
      {
          return packetMatcher;
      }
      
      /** 
       * @param packetMatcher packet matcher (regular expression for created groups) 
       */
      public void setPacketMatcher(String packetMatcher)
      {
          // Blank matcher text is stored as null. The cached pattern is dropped in either case.
          if( (packetMatcher!=null)&&(packetMatcher.trim().length()==0) )
              this.packetMatcher= null;
          else
              this.packetMatcher= packetMatcher;
          // remove parsed expression
          patternError= false;
          pattern= null;
      }

      /** 
       * @return Expression for parsing packet.<br>
       *         Expression can use variables 
       *         <b><i>argc</i></b>, <b><i>argv</i></b> and <b><i>packet</i></b>.<br>
       */
      public String getResultExpression()
      {
          return resultExpression;
      }
      
      /** 
       * @param expr Expression for parsing packet.<br>
       *        Expression can use variables 
       *        <b><i>argc</i></b>, <b><i>argv</i></b> and <b><i>packet</i></b>.<br>
       */
      public void setResultExpression(String expr)
      {
              // remove parsed expression
          compResultExpression= null;
          compResultExpressionError= false;
          compResultExpressionEmpty= false;
          this.resultExpression= expr;
      }

	/**
	 * @return	drop sub-Variable is equal data was set?
	 */
	public boolean getDropEqualData()
	{	return dropEqualData;		}
	
	/**
	 * @param drop	drop sub-Variable is equal data was set?
	 */
	public void setDropEqualData(boolean drop)
	{
		dropEqualData= drop;
		Variable v= getVariable();
		if( v!=null )
			v.setDropEqualData(drop);
	}

	/**
	 * After the base class links the Variable, it applies this subscriber's dropEqualData setting.
	 */
	protected void checkAndCreateVariable()
	{
		super.checkAndCreateVariable();
		Variable v= getVariable();
		if( v!=null )
			v.setDropEqualData(dropEqualData);
	}
	
	@Override
	public boolean isDataValid(Object data)
	{
	    return true;
	}
	
	@Override
	public Object convertData(Object data)
	{	return data;	}

	 /** Compiled pattern for subscriber (optimization issues)*/
	private transient Pattern pattern= null;
	private transient boolean patternError= false;
      
	/**
	 * Compiles the matcher once. A null or empty matcher becomes ".*". An invalid pattern is
	 * remembered and returns null until setPacketMatcher resets it.
	 */
	protected Pattern getPattern()
	{
		if( pattern==null )
		{
			if( patternError )
				return null;
			try
			{
				String pm= getPacketMatcher();
				if( (pm==null)||(pm.isEmpty()) )
					pm= ".*";
				pattern= Pattern.compile(pm);
			}
			catch(PatternSyntaxException pse)
			{
				pse.printStackTrace();
				patternError= true;
			}
		}
		return pattern;
	}
	
	/**
	 * Turns a matched packet into the Variable value. Without an expression the whole match (group
	 * 0) is used. A failing expression leaves the Variable untouched.
	 */
	protected void onReceive(String inTopic, MatchResult result, byte[] packet)
	{
	    CompiledExpr e= compileResultExpr();
	    Object res= null;
	    if( e==null )
	    {
	    	if( !compResultExpressionEmpty )
	    		return;
	    	res= result.group(0);
	    }
	    else
	    {
		    CalcEnv env= new CalcEnv();
		    env.setStaticNamespace(getStaticNamespace());        
		    env.addNamespace(FunctionFactory.getUtilsNs());
		    env.addNamespace(getProject());
		    env.addNamespace(getNamespace());
	    
			StackFrame f= env.pushFrame();
			// argc counts group 0 as well. For "(\d+)/(\d+)" matching "3/7", argc is 3 and argv is
			// {"3/7","3","7"}.
			f.declareVar("argc", Integer.class, new Integer(result.groupCount()+1));
			String[] argv= new String[result.groupCount()+1];
			for(int i= 0; i<argv.length; i++)
				argv[i]= result.group(i);
			f.declareVar("argv", String.class, argv);
			f.declareVar("packet", Byte.class, packet);
			
		    try
		    {
				res= e.eval(env);
		    }
		    catch(CalcException ce)
		    {
		        log.error(getDisplayName()+".resultExpr: "+ce.describeError(), ce);
	        	if( (getProject()!=null)&&(getMqttCli().getRtLogLevel()!=0) )
	        		getProject().rtLog(getMqttCli().getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName()+".resultExpr"), null, ce.describeError());
	            return;
		    }
		}
	
		// A null result never changes the Variable.
		if( res!=null )
		{
			Variable var= getVariable();
			if( var!=null )
				var.set(res);
		}
	}

	 /** Compiled exprresiion for subscriber (optimization issues)*/
	private transient CompiledExpr compResultExpression= null;
	private transient boolean compResultExpressionError= false;
	private transient boolean compResultExpressionEmpty= false;

	/**
	 * Compiles resultExpression once, with the same blank, error and empty rules as the
	 * publisher's compileExpr.
	 */
	protected CompiledExpr compileResultExpr()
	{
	    if( compResultExpression==null )
	    {
	    	if( compResultExpressionError )
	    		return null;
	        if( (resultExpression==null)||resultExpression.trim().isEmpty() )
	        {       compResultExpressionError= true; compResultExpressionEmpty= true;        return null;	}
	        CompEnv env= new CompEnv();
	        env.setStaticNamespace(getStaticNamespace());
	        try
	        {
	            compResultExpression= Calc.compile(env, resultExpression);
	        }
	        catch(CompileException ce)
	        {
	            log.error(getDisplayName()+".resultExpr: "+ce.describeError(), ce);
	            compResultExpression= null;
	            compResultExpressionError= true;
	        	if( (getProject()!=null)&&(getMqttCli().getRtLogLevel()!=0) )
	        		getProject().rtLog(getMqttCli().getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName()+".resultExpr"), null, ce.describeError());
	            return null;
	        }
	        if( log.isDebugEnabled() )
	            log.debug("Compiled Result Expr="+compResultExpression);
	    }
	    return compResultExpression;
	}
}
