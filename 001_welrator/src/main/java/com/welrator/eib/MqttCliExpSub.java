/*
 * A data holder for one subscriber's settings, copied from a MqttCliSub so they can be written to
 * XML. packetMatcher comes from getPacketMatcher, which returns null when the stored matcher was
 * blank.
 */
package com.welrator.eib;

import java.io.Serializable;

public class MqttCliExpSub
	implements Serializable
{
	public String	name= null;
	public String	descr= null;
	public String	topic= null;
	public int	rtLogLevel= 0;
	public String 	rtLogFormatter= null;
      public String   packetMatcher= null;
      public String   resultExpression= null;
      public boolean	dropEqualData= false;
      
      /**
       * XStream calls this constructor when it reads a Subscriber element.
       */
      public MqttCliExpSub()
      {
      }
      
      protected MqttCliExpSub(MqttCliSub sub)
      {
      	name= sub.getName();
      	descr= sub.getDescr();
            topic= sub.getTopic();
          	rtLogLevel= sub.getRtLogLevel();
	      rtLogFormatter= sub.getRtLogFormatter();
	      packetMatcher= sub.getPacketMatcher();
	      resultExpression= sub.getResultExpression(); 
		dropEqualData= sub.getDropEqualData();
      }	
}
