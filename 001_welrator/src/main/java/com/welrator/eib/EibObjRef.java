/*
 * An EibObj that takes the id of another object and finds it again by that id through its parent
 * chain. Its attach and detach only set the parent; they skip register, unregister and container
 * handling.
 */
package com.welrator.eib;

import com.welrator.tp.comp.Logger;

public class EibObjRef extends EibObj
{
  
  protected static final Logger log = Logger.getLogger( EibObjRef.class );

  protected EibObjRef( EibObj obj )
  {
    super( obj.getId() );
  }
  
  protected EibContainer[] getContainers()
  {
    return null;
  }
  
  protected final void attach( EibObj parent )
  {
    if( this.parent==parent ) return;
    if( isAttached() ) detach();
    this.parent = parent;
  }
  /**
   * Returns null while detached, because EibObj.get needs a parent to search.
   */
  public EibObj get()
  {
    return get( getId() );
  }
  
  protected final void detach()
  {
    parent = null;
  }
  
  public String toString( String prefix )
  {
    return( prefix+"Ref["+getId()+"]" );
  }
  
  public String toString()
  {
    return toString( "" );
  }
  
  public String getDisplayName()
  {
    final StringBuilder sb = new StringBuilder( "Ref[" );
    EibObj s = get();
    if( s!=null ) sb.append( s.getDisplayName() );
    else sb.append( getId() );
    sb.append( "]" );
    return sb.toString();    
    
  }

}
