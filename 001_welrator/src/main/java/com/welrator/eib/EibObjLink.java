/*
 * An EibObj with no containers that joins a source ObjId and a destination ObjId. When compared
 * with another link it orders by source and then by destination, so a container holds one link per
 * pair. VLink and other EibObj arguments are compared by own id instead. Both ends are found only
 * by id lookup through the parent chain, so getSrc and getDst return null while the link is
 * detached.
 */
package com.welrator.eib;

import com.welrator.tp.comp.Logger;

public class EibObjLink extends EibObj
{
  
  protected static final Logger log = Logger.getLogger( EibObjLink.class );
  protected ObjId srcId;
  protected ObjId dstId;
 
  public EibObjLink( int id, ObjId src, ObjId dst )
  {
    // Uses the given id, unlike the two-argument form, which takes ObjId.genId(); both check that
    // the ends are not null and call postInit.
    super( new ObjId( id ) );
    if( src==null ) throw( new NullPointerException( "BUG! src ObjId is NULL! Check code!" ) );
    if( dst==null ) throw( new NullPointerException( "BUG! dst ObjId is NULL! Check code!" ) );
    srcId = src;
    dstId = dst;
    // postInit runs in the constructor, so fixIdGen is applied to the link's own id, its source id
    // and its destination id when it is created.
    postInit();
  }
  
  public EibObjLink( ObjId src, ObjId dst )
  {
    super( ObjId.genId() );
    if( src==null ) throw( new NullPointerException( "BUG! src ObjId is NULL! Check code!" ) );
    if( dst==null ) throw( new NullPointerException( "BUG! dst ObjId is NULL! Check code!" ) );
    srcId = src;
    dstId = dst;
    postInit();
  }
  
  protected void postInit()
  {
    super.postInit();
    srcId.fixIdGen();
    dstId.fixIdGen();
  }
  
  protected EibContainer[] getContainers()
  {
    return null;
  }
  
  public ObjId getSrcId()
  {
    return srcId;
  }

  public ObjId getDstId()
  {
    return dstId;
  }
  
  public EibObj getSrc()
  {
    return get( srcId );
  }

  public EibObj getDst()
  {
    return get( dstId );
  }

  public String toString( String prefix )
  {
    final StringBuilder sb = new StringBuilder( prefix );
    sb.append( srcId );
    sb.append( "->" );
    sb.append( dstId );
    return sb.toString();
  }

  public int compareTo( Object o )
  {
    if( o==null ) return -1;
    // Checked before EibObjLink, so a VLink argument is compared by id even if it is also an
    // EibObjLink.
    if( o instanceof VLink ) return getId().compareTo( ((VLink)o).getId() ); 
    if( o instanceof EibObjLink ) 
    {
      int res = srcId.compareTo( ((EibObjLink)o).srcId );
      if( res==0 ) res = dstId.compareTo( ((EibObjLink)o).dstId );
      return res;
    }
    if( o instanceof EibObj ) return getId().compareTo( ((EibObj)o).getId() ); 
    return 1;
  }
  
  /**
   * Either end that cannot be resolved, for example while the link is detached, is shown by its
   * raw id.
   */
  public String getDisplayName()
  {
    final StringBuilder sb = new StringBuilder();
    EibObj s = getSrc();
    if( s!=null ) sb.append( s.getDisplayName() );
    else sb.append( srcId );
    sb.append( "<=>" );
    s = getDst();
    if( s!=null ) sb.append( s.getDisplayName() );
    else sb.append( dstId );
    return sb.toString();
  }

}
