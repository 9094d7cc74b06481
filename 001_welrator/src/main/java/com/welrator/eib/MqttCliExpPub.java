/*
 * A data holder for one publisher's settings, copied from a MqttCliPub so they can be written to
 * XML. quos comes from getQuos, which keeps it between 0 and 2. varType comes from getType, which
 * returns STRING when no type is set.
 */
package com.welrator.eib;

import java.io.Serializable;

public class MqttCliExpPub
	implements Serializable
{
	public String	name= null;
	public String	descr= null;
	public String	topic= null;
      public int    quos= 0;
	public boolean	retain= false;
	public int	rtLogLevel= 0;
	public String 	rtLogFormatter= null;
      public String   packetExpression= null;
      public VarDef varType= null;
      
      
      /**
       * XStream calls this constructor when it reads a Publisher element.
       */
      public MqttCliExpPub()
      {
      }
      
      protected MqttCliExpPub(MqttCliPub pub)
      {
      	name= pub.getName();
      	descr= pub.getDescr();
            topic= pub.getTopic();
            quos= pub.getQuos();
          	retain= pub.getRetain();
          	rtLogLevel= pub.getRtLogLevel();
	      rtLogFormatter= pub.getRtLogFormatter();
	      packetExpression= pub.getPacketExpression();
	      varType= pub.getType(); 
      }
}
