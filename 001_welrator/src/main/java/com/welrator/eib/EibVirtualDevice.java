/*
 * Describes a virtual device as a set of named inputs and outputs. Each IODef joins an optional
 * consumer and an optional producer under a string id, with flag bits. IOGroup collects defs, and
 * IODefs indexes all defs of one device by id, name, short name and position. Adding a group to an
 * IODefs indexes the group's current defs and links the group back, so defs added to the group
 * later are indexed too. The methods of IOGroup and IODefs are synchronized on their own instance.
 */
package com.welrator.eib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public interface EibVirtualDevice extends CtrlIface
{
  String getDevTypeName();
  String getDevTypeShortName();
  String getDevName();
  void setDevName( String name );
  
  int getIOGroupsCount();
  Iterator getIOGroupsIterator();
  IOGroup getIOGroup( int index );
  Iterator getIODefsIterator();
  int getIODefsCount();
  IODef getIODef( String id );
  IODef getIODef( int index );
  EibVirtualProducer getProducer( String id );
  EibVirtualConsumer getConsumer( String id );
  EibVirtualProducer getProducer( int index );
  EibVirtualConsumer getConsumer( int index );
    
  ObjId getId();
  
  public class IODef
  {
    /**
     * Each flag is a distinct power of two, so adding them equals OR-ing them: F_DRAW is 6,
     * F_DRAWVAR is 7 and F_MASTERVAR is 9.
     */
    public final static int F_VAR = 1;
    public final static int F_DRAW_IN = 2;
    public final static int F_DRAW_OUT = 4;
    public final static int F_DRAW = F_DRAW_IN+F_DRAW_OUT;
    public final static int F_DRAWVAR = F_DRAW+F_VAR;
    public final static int F_MASTER = 8;
    public final static int F_MASTERVAR = F_MASTER+F_VAR;
    public final static int F_POLL = 16;
    public final static int F_HIDDEN = 32;
    public final static int F_READONLY = 64;
    
    /**
     * Set by IODefs.addIODef, so it stays null for a def never added to an IODefs.
     */
    EibVirtualDevice vdevice = null;
    String id;
    String name;
    String shortName;
    String descr;
    EibVirtualConsumerEx consumer;
    EibVirtualProducer producer;
    int flags;
    /**
     * Set by IOGroup.addIODef; a def added to two groups keeps the last one.
     */
    IOGroup ioGroup = null;
    
    /**
     * Neither constructor sets vdevice or ioGroup; this six-argument form sets descr to null.
     */
    public IODef( String _id, String _name, String _shortName, int _flags, EibVirtualConsumerEx _consumer, EibVirtualProducer _producer )
    {
      id = _id;
      name = _name;
      shortName = _shortName;
      descr = null;
      flags = _flags; 
      producer = _producer;
      consumer = _consumer;
    }
    
    public IODef( String _id, String _name, String _shortName, String _descr, int _flags, EibVirtualConsumerEx _consumer, EibVirtualProducer _producer )
    {
      id = _id;
      name = _name;
      shortName = _shortName;
      descr = _descr;
      flags = _flags; 
      producer = _producer;
      consumer = _consumer;
    }
    
    public final EibVirtualDevice getVirtualDevice()
    {
      return vdevice;
    }
  
    public final String getId()
    {
      return id;
    }
    
    public final String getName()
    {
      return name;
    }
  
    public final String getShortName()
    {
      return shortName;
    }
    
    public final String getDescr()
    {
      return descr;
    }

    public final IOGroup getGroup()
    {
      return ioGroup;
    }
    
    public final boolean isVariable()
    {
      return (flags & F_VAR) !=0;
    }
    
    /**
     * Yields the producer's data only when F_VAR is set and a producer exists; otherwise null.
     */
    public final Object getVariable()
    {
      if( isVariable() && producer!=null ) return producer.getData();
      return null;
    }

    /**
     * Writes go through the consumer, so a variable def that has a producer but no consumer
     * ignores setVariable.
     */
    public final void setVariable( Object var )
    {
      if( isVariable() && consumer!=null ) consumer.setData( var );
    }

    /**
     * Uses the same gate as getVariable: the variable flag and a producer, otherwise null.
     */
    public final VarDef getVarDef()
    {
      if( isVariable() && producer!=null ) return producer.getOutDef();
      return null;
    }
    
    /**
     * Needs both a consumer and F_DRAW_IN; for example flags F_DRAW (6) with a consumer gives
     * true.
     */
    public final boolean canDrawConsumer()
    {
      return consumer!=null && (flags & F_DRAW_IN)!=0;
    }
    
    public final boolean isConsumer()
    {
      return consumer!=null;
    }

    public final EibVirtualConsumer getConsumer()
    {
      return consumer;
    }
    
    public final boolean canDrawProducer()
    {
      return producer!=null && (flags & F_DRAW_OUT)!=0;
    }
    
    public final boolean isProducer()
    {
      return producer!=null;
    }
    
    public final EibVirtualProducer getProducer()
    {
      return producer;
    }
    
    public final boolean isMaster()
    {
      return (flags & F_MASTER)!=0;
    }
    
    public final boolean isHidden()
    {
      return (flags & F_HIDDEN)!=0;
    }
    
    public final boolean isReadOnly()
    {
      return (flags & F_READONLY)!=0;
    }
    
    /**
     * Needs F_POLL and a consumer, so poll returns false without calling pollData when either is
     * missing.
     */
    public final boolean isPollingEnabled()
    {
      return (flags & F_POLL)!=0 && consumer!=null;
    }
    
    public final boolean poll()
    {
      return isPollingEnabled()? consumer.pollData() : false;
    }
    
  }
  
  class IOGroup
  {
    String name;
    String descr;
    ArrayList defs = new ArrayList();
    IODefs ioDefs = null;
    
    public IOGroup( String _name, String _descr )
    {
      name = _name;
      descr = _descr;
    }
    
    public final String getName()
    {
      return name;
    }
    
    public final String getDescr()
    {
      return descr;
    }

    /**
     * Ignores null and any def already in the list by equals, which IODef does not override. Once
     * the group belongs to an IODefs, the def is indexed there as well.
     */
    public synchronized void addIODef( IODef def )
    {
      if( def==null ) return;
      if( defs.contains( def ) ) return; // already added
      defs.add( def );
      def.ioGroup = this;
      if( ioDefs!=null ) ioDefs.addIODef( def );
    }

    public synchronized int getIODefsCount()
    {
      return defs.size();
    }
    
    /**
     * The iterator is over the live list, so the lock does not cover the caller's iteration.
     */
    public synchronized Iterator getIODefsIterator()
    {
      return defs.iterator();
    }
    
    public synchronized IODef getIODef( int index )
    {
      // An index out of range gives null rather than an exception.
      return index>=0 && index<defs.size()? (IODef)defs.get( index ) : null;
    }
    
  }
  
  class IODefs
  {
    EibVirtualDevice vdevice;
    /**
     * getIODef(String) tries these three maps in turn; defs keeps insertion order for lookup by
     * index.
     */
    HashMap id2def = new HashMap();
    HashMap name2def = new HashMap();
    HashMap sname2def = new HashMap();
    ArrayList defs = new ArrayList(); // for get(index) function
    ArrayList groups = new ArrayList();
    
    public IODefs( EibVirtualDevice _vdevice )
    {
      vdevice = _vdevice; 
    }
    
    /**
     * A group already present is skipped. Its existing defs are indexed before ioDefs is set, and
     * after that, defs added to the group reach this object through IOGroup.addIODef.
     */
    public synchronized void addIOGroup( IOGroup grp )
    {
      if( grp==null ) return;
      if( groups.contains( grp ) ) return; // already added
      groups.add( grp );
      Iterator iter = grp.getIODefsIterator();
      while( iter.hasNext() )
      {
        IODef def = (IODef)iter.next();
        addIODef( def );
      }
      grp.ioDefs = this;
    }
    
    /**
     * Every def passed in gets this device. A def whose id is already known replaces the old one
     * at the same position: ids a and b, then a new a, gives [a', b]. An unknown id is appended.
     */
    public synchronized void addIODef( IODef def )
    {
      def.vdevice = vdevice;
      IODef prevDef = (IODef)id2def.get( def.getId() );
      if( prevDef!=null )
      {
        // indexOf compares by equals; if the previous def is not in the list, the new one is
        // appended instead.
        int prevIndex = defs.indexOf( prevDef );
        if( prevIndex>=0 ) defs.set( prevIndex, def );
        else defs.add( defs.size(), def );
        id2def.put( def.getId(), def );
        name2def.put( def.getName(), def );
        sname2def.put( def.getShortName(), def );
      }
      else
      {
        id2def.put( def.getId(), def );
        name2def.put( def.getName(), def );
        sname2def.put( def.getShortName(), def );
        defs.add( defs.size(), def );      
      }
    }
    
    public synchronized int getIOGroupsCount()
    {
      return groups.size();
    }
    
    public synchronized Iterator getIOGroupsIterator()
    {
      return groups.iterator();
    }
    
    public synchronized IOGroup getIOGroup( int index )
    {
      return index>=0 && index<groups.size()? (IOGroup)groups.get( index ) : null;
    }
    
    public synchronized int getIODefsCount()
    {
      return defs.size();
    }
    
    public synchronized Iterator getIODefsIterator()
    {
      return defs.iterator();
    }
    
    public synchronized IODef getIODef( int index )
    {
      return index>=0 && index<defs.size()? (IODef)defs.get( index ) : null;
    }
    
    /**
     * A match by id wins over a match by name, which wins over a match by short name. If "x" is
     * one def's short name and another def's name, the def named "x" is returned.
     */
    public synchronized IODef getIODef( String id )
    {
      IODef result = (IODef)id2def.get( id );
      if( result != null ) return result;
      result = (IODef)name2def.get( id );
      if( result != null ) return result;
      return (IODef)sname2def.get( id );
    }
    
    /**
     * Returns null for an unknown def and also for a def that has no producer.
     */
    public synchronized EibVirtualProducer getProducer( int index )
    {
      IODef def = getIODef( index );
      return def!=null? def.getProducer() : null;
    } 

    /**
     * Returns null both when no def is found and when the def has no consumer.
     */
    public synchronized EibVirtualConsumer getConsumer( int index )
    {
      IODef def = getIODef( index );
      return def!=null? def.getConsumer() : null;
    }
    
    public synchronized EibVirtualProducer getProducer( String name )
    {
      IODef def = getIODef( name );
      return def!=null? def.getProducer() : null;
    } 

    public synchronized EibVirtualConsumer getConsumer( String name )
    {
      IODef def = getIODef( name );
      return def!=null? def.getConsumer() : null;
    }
  }
  
}
