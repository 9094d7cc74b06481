/*
 * Base for tree nodes that carry an ObjId, are ordered by it, and link to a transient parent.
 * Subclasses expose their child containers through getContainers, and attach and detach cascade
 * through them. register, unregister, get by id and project lookup are passed up the parent chain.
 * Because parent and cachedProject are transient, postInit relinks the children after construction
 * or deserialization.
 */
package com.welrator.eib;

import com.welrator.tp.comp.Logger;

import java.io.Serializable;

public abstract class EibObj implements Serializable, Comparable
{
  protected static final Logger log = Logger.getLogger( EibObj.class );
    
  protected ObjId id = null; 
  protected transient EibObj parent = null;
  /**
   * Filled lazily by getProject and cleared by detach, so a node that is moved looks up its
   * project again.
   */
  protected transient Project cachedProject = null; 
  
  protected EibObj( ObjId id )
  {
    this.id = id;
  }
 
  public final ObjId getId()
  {
    return id;
  }
  
  protected abstract EibContainer[] getContainers();
  
  protected void postInit()
  {
    id.fixIdGen();
    EibContainer[] containers = getContainers();
    for( int i=0; containers!=null && i < containers.length; i++ )
    {
      EibContainer c = containers[i];
      // Containers that already have an owner are skipped, so a second postInit does not attach
      // them again.
      if( c!=null && c.owner==null )
      {
        containers[i].onOwnerAttach( this );
        containers[i].postInit();
      }
    }
  }
  
  protected void attach( EibObj parent )
  {
    // Attaching to the same parent does nothing; a different parent first detaches from the old
    // one so the node unregisters there.
    if( this.parent==parent ) return;
    if( isAttached() ) detach();
    this.parent = parent;
    register( this );
    EibContainer[] containers = getContainers();
    for( int i=0; containers!=null && i < containers.length; i++ )
    {
      // Each child is detached and then attached to this node, and each child's attach registers
      // it up the chain, so the whole subtree registers.
      containers[i].onOwnerDetach();
      containers[i].onOwnerAttach( this );
    }
  }
  
  protected void onDelete()
  {
  }
  
  protected final boolean isAttached()
  {
    return( parent!=null );
  }
  
  protected void detach()
  {
    EibContainer[] containers = getContainers();
    // Children are detached first, so they unregister while this node is still linked to its
    // parent.
    for( int i=0; containers!=null && i<containers.length; i++ ) containers[i].onOwnerDetach();
    unregister( this );
    parent = null;
    cachedProject = null;
  }
  
  public final EibObj getParent()
  {
    return parent;
  }
  
  public final EibObj getRoot()
  {
    // Follows parent links up to the first unattached node, which is this object itself when it
    // has no parent.
    EibObj res = this;
    while( res.isAttached() ) res = res.parent;
    return res;
  }
  
  /**
   * Returns the cached value, or asks the parent and caches the answer; the result stays null for
   * a detached node with nothing cached.
   */
  public Project getProject()
  {
    if( cachedProject!=null ) return cachedProject;
    if( parent!=null ) cachedProject = parent.getProject();
    return cachedProject;
  }
  
  protected void notify( int modify_hint )
  {
    final Project prj = getProject();
    if( prj!=null ) prj.notify( modify_hint, this );
  }
  
  protected void register( EibObj obj )
  {
    if( isAttached() ) getParent().register( obj );
  }
  
  protected void unregister( EibObj obj )
  {
    if( isAttached() ) getParent().unregister( obj );
  }
  
  public EibObj get( ObjId id )
  {
    return isAttached()? getParent().get( id ) : null;
  }
  
  public int compareTo( Object o )
  {
    // A null argument counts as greater than this. An ObjId is compared to this id directly, which
    // lets EibContainer.get search by key. Any other type gives 1.
    if( o==null ) return -1;
    if( o instanceof EibObj ) return getId().compareTo( ((EibObj)o).getId() ); 
    if( o instanceof ObjId  ) return getId().compareTo( (ObjId)o ); 
    return 1;
  }
  
  public String toString( String prefix )
  {
    return( prefix+getClass().getCanonicalName()+".toString( prefix ) is not implemented!" );
  }
  
  public String toString()
  {
    return toString( "" );
  }
  
  public String getDisplayName()
  {
    return "not-implemented!";
  }
  
  public String getLongDisplayName()
  {
    return getDisplayName();
  }
  
}
