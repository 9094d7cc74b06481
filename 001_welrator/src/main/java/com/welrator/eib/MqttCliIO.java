package com.welrator.eib;

import com.welrator.calc.SimpleNamespace;

/**
 * Base class for {@link MqttCliSub} and {@link MqttCliPub} objects.<br>
 */
public class MqttCliIO
	extends EibObj
	implements CtrlIface, EibVirtualConverter, RtLogSrc
{
	/** Name of {@link MqttCliSub} or {@link MqttCliPub} object*/
	protected String		name;
	
	/** Description of {@link MqttCliSub} or {@link MqttCliPub} object*/
	protected String		descr;
	
	/** Identifier of corresponding {@link Variable}*/
	protected ObjId			variableId= null;
	
      /** MQTT topic to subscribe or publish */
      protected String         topic;
      
	/** Log level for <i>rtlog</i> */
	protected int			rtLogLevel= 0;

	/** Log formatter for <i>rtlog</i> */
	protected String 		rtLogFormatter= null;
	
	/**
	 * Standard constructor
	 * @param name		name of the object
	 * @param descr		description of the object
	 */
	public MqttCliIO(String name, String descr)
	{
		// Gets a newly generated id. The other constructor reuses a given id.
		super(ObjId.genId());
		this.name= name;
		this.descr= descr;
		postInit();
	}

	/**
	 * Constructor (various)
	 * @param id	Identifier of the object
	 * @param name	name of an object
	 * @param descr description of an object
	 */
	public MqttCliIO(int id, String name, String descr)
	{
		super(new ObjId(id));
		this.name= name;
		this.descr= descr;
		postInit();
	}

	@Override
	protected EibContainer[] getContainers()
	{
		return null;
	}
	
	/**
	 * The Variable can only be found or created once a parent supplies a namespace, so it is
	 * checked right after attaching.
	 */
	@Override
	protected void attach(EibObj parent)
	{
		super.attach(parent);
		checkAndCreateVariable();
	}

	@Override
	protected void detach()
	{
		super.detach();
	}

	/**
      * Check existance of {@link com.welrator.eib.Variable} and create 
      * it if nessesarry.
      */
    protected void checkAndCreateVariable()
	{
		// Without a parent MqttCli there is no namespace, so nothing happens and variableId is
		// kept.
		Namespace ns= getNamespace();
		if( ns==null )
			return;
		if( variableId!=null )
		{
			Variable var= ns.getVariable(variableId);
			if( var!=null )
			{
				// Just set data processor
				var.setDataProcessor(this);
			}
			else
			{
				// Previous variable is removed!
				// This is wrong situation.
				log.fatal("BUG! Corrensponding Variable is deleted!!! Try to create new one!");
				variableId= null;
			}
		}
		// Variable name is the IO name trimmed with spaces turned into underscores. "Hall Lamp"
		// becomes "Hall_Lamp". If that is taken, it tries "Hall_Lamp1", "Hall_Lamp2" and so on.
		if( variableId==null )
		{
			String varName= getName().trim().replace(' ', '_');
			String varFreeName= varName;
			
			int suffix= 1;
			while(ns.getVariable(varFreeName)!=null)
				varFreeName= varName+Integer.toString(suffix++);

			Variable var= new Variable(varFreeName, "MqttCliIO-Variable for "+getName());
	          var.setRtLogLevel(getRtLogLevel());
	          var.setRtLogFormatter(getRtLogFormatter());
			try
			{
				// On a duplicate name, variableId stays null, so the next call tries again.
				ns.addVariable(var);
				var.setDataProcessor(this);
			}
			catch(EibDuplicateNameException ex)
			{
				log.fatal("Unable to create variable! "+var, ex);
				return;
			}
		
			variableId= var.getId();

		}
	}
	
	/**
	 * Deletes the linked Variable from the namespace and always clears the link, even when no
	 * namespace is reachable.
	 */
	protected void onRemove()
	{
		if( variableId!=null )
		{
			Namespace ns= getNamespace();
			if( ns!=null )
			{
				Variable var= ns.getVariable(variableId);
				if( var!=null )
					ns.removeVariable(var);
			}
			variableId= null;
		}
	}
	
	public String getName()
	{
		return name;
	}

	/**
	 * Renames the linked Variable the same way it is named on creation. The search stops when it
	 * reaches this IO's own Variable. A rename happens only when a free name is found, so a name
	 * that already belongs to it is left as is.
	 */
	public void setName(String name)
	{
		this.name= name;
		// Rename and change link to active variable
		Namespace ns= getNamespace();
		Variable var= getVariable();
		if( (var!=null)&&(ns!=null) )
		{
			String varName= name.trim().replace(' ', '_');
			String varFreeName= varName;
			
			int suffix= 1;
			Variable foundVar= null;
			while((foundVar= ns.getVariable(varFreeName))!=null)
			{
				if( foundVar==var )
					break;
				varFreeName= varName+Integer.toString(suffix++);
			}
			
			if( foundVar==null )
				var.setName(varFreeName);
		}
		notify(1);
	}

	public String getDescr()
	{
		return descr;
	}

	public void setDescr(String descr)
	{
		this.descr= descr;
		notify(2);
	}

	public String getDisplayName()
	{
		return "IO[ '"+getName()+"' ]";
	}

	public String getTopic()
	{
		return topic;
	}

	public void setTopic(String topic)
	{
		// Topic is stored trimmed; null stays null.
		this.topic= (topic!=null) ? topic.trim() : null;
	}

	/**
	 * @return	Mqtt-Client instance
	 */
	public MqttCli getMqttCli()
	{
		EibObj p= getParent();
		if( p instanceof MqttCli )
			return (MqttCli)p;
		return null;
	}
	
	public Namespace getNamespace()
	{
		MqttCli rem= getMqttCli();
		if( rem!=null )
			return rem.getNamespace();
		return null;
	}

	public SimpleNamespace getStaticNamespace()
	{
		MqttCli rem= getMqttCli();
		if( rem!=null )
			return rem.getStaticNamespace();
		return null;
	}
	
	/**
	 * @return	{@link Variable} instance associated with this IO
	 */
	public Variable getVariable()
	{
		if( variableId!=null )
		{
			Namespace ns= getNamespace();
			if( ns!=null )
			{
				return ns.getVariable(variableId);
			}
		}
		return null;
	}

	// Interface CtrlIface
	
	public void onCtrl(long hint, int event, Object data)
	{
	}

	public boolean onIdle()
	{
		return false;
	}

	// Interface EibVirtualConverter (for child Variable)

	public boolean isDataValid(Object data)
	{
		// The base IO only accepts Boolean data; subclasses override this.
		if( data instanceof Boolean )
			return true;
		return false;
	}
	
	public Object convertData(Object data)
	{
		return data;
	}
	
	public String getDisplayString()
	{
		return getDisplayName();
	}

	// Interface RtLogSrc
	public String getRtLogSrcName()
	{
		return getDisplayName();
	}

	public int getRtLogLevel()
	{
		return rtLogLevel;
	}
	
	/**
	 * The log level and formatter are mirrored onto the linked Variable when one exists.
	 */
	public void setRtLogLevel(int level)
	{
		rtLogLevel= level;
		Variable var= getVariable();
		if( var!=null )
			var.setRtLogLevel(level);
	}
	
	public int getRtLogDetails()
	{
		return 0;
	}
	public void setRtLogDetails(int level)
	{
	}
	
	public String getRtLogFormatter()
	{
		// Unset formatter is reported as "$".
		if( rtLogFormatter==null )
			return "$";
		return rtLogFormatter;
	}
	
	public void setRtLogFormatter(String formatter)
	{
		rtLogFormatter= formatter;
		Variable var= getVariable();
		if( var!=null )
			var.setRtLogFormatter(formatter);
	}
}
