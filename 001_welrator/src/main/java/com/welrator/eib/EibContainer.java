/*
 * Holds the child EibObj objects of one owner in a sorted set and keeps their attachment in step
 * with that owner. Both ordering and lookup use the children's compareTo, so get finds a child
 * from an ObjId or from any object that compares equal to it. Owner attach and detach are passed
 * on to every child. Removing a child through the container or through its iterators runs onDelete
 * and then detach on that child.
 */
package com.welrator.eib;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

public final class EibContainer implements Serializable
{
  /**
   * Raw TreeSet ordered by EibObj.compareTo, so add rejects a second object that compares equal to
   * one already held.
   */
  private TreeSet objects = new TreeSet(); 
  /**
   * Transient, so it is null after deserialization until the owner's postInit calls onOwnerAttach.
   */
  protected transient EibObj owner = null;
  
  /**
   * Wraps the set's own iterator, so remove also runs onDelete and detach on the element last
   * returned.
   */
  private static class IntIterator implements Iterator // Internal Iterator (need for Z-order)
  {
    Iterator iter;
    EibObj cur = null;
    
    IntIterator( Iterator iter )
    {
      this.iter = iter;
    }
    public final boolean hasNext()
    {
      return iter.hasNext();
    }
    public final Object next()
    {
      cur = (EibObj)iter.next();
      return cur;
    }
    public final void remove()
    {
      iter.remove();
      if( cur != null )
      {
        cur.onDelete();
        cur.detach();
        cur = null;
      }
    }
  }
  /**
   * Walks a sorted copy of the set, so its remove must also take the element out of the backing
   * set.
   */
  private static class IntIterator2 implements Iterator // Internal Iterator (need for Z-order)
  {
    Iterator iter;
    TreeSet set;
    EibObj cur = null;
    
    IntIterator2( Iterator iter, TreeSet set )
    {
      this.iter = iter;
      this.set = set;
    }
    public final boolean hasNext()
    {
      return iter.hasNext();
    }
    public final Object next()
    {
      cur = (EibObj)iter.next();
      return cur;
    }
    public final void remove()
    {
      // This removes from the LinkedList copy only, so the set.remove below is what takes the
      // element out of the container.
      iter.remove();
      if( cur != null )
      {
        cur.onDelete();
        cur.detach();
        set.remove( cur );
        cur = null;
      }
    }
  }
  
  protected final void postInit()
  {
    Iterator iter = objects.iterator();
    while( iter.hasNext() )
    {
      EibObj obj = (EibObj)iter.next();
      obj.postInit();
    }
  }
  
  public final int size()
  {
    return objects.size();
  }
  
  /**
   * Attaches only when the set accepted the object, so a duplicate changes nothing. With no owner
   * yet, attachment waits for onOwnerAttach.
   */
  public final boolean add( EibObj obj )
  {
    if( objects.add( obj ) )
    {
      if( owner!=null ) obj.attach( owner );
      return true;    
    }
    return false;
  }

  public final EibObj get( ObjId key )
  {
    // ceiling gives the least element not below key, so equality must be rechecked: with ids 3 and
    // 7 held, key 5 yields 7, compareTo is nonzero, and null is returned.
    EibObj res = (EibObj)objects.ceiling( key );
    if( res!=null && res.compareTo( key )==0 ) return res;
    return null;
  }
  
  public final EibObj get( EibObj obj )
  {
    EibObj res = (EibObj)objects.ceiling( obj );
    if( res!=null && res.compareTo( obj )==0 ) return res;
    return null;
  }
  
  /**
   * Returns null in every case, whether or not obj was present.
   */
  public final EibObj remove( EibObj obj )
  {
    if( objects.remove( obj ) )
    {
      obj.onDelete();
      obj.detach();
    }    
    return null;
  }
  
  public final Iterator iterator()
  {
    return new IntIterator( objects.iterator() );
  }

  /**
   * A null comparator gives the set's natural order. Otherwise the result is a snapshot sorted by
   * comp, so later adds to the set are not seen.
   */
  public final Iterator iterator( Comparator comp )
  {
    if( comp==null ) return new IntIterator( objects.iterator() );
    LinkedList dup = new LinkedList( objects ); 
    Collections.sort( dup, comp );
    return new IntIterator2( dup.iterator(), objects );
  }
  
  public final boolean isEmpty()
  {
    return objects.isEmpty();
  }
  
  public final void clear()
  {
    // The delete hooks run for every child first; then onOwnerDetach detaches them all and clears
    // owner, and only after that is the set emptied.
    Iterator iter = objects.iterator();
    while( iter.hasNext() )
    {
      EibObj obj = (EibObj)iter.next();
      obj.onDelete();
    }
    onOwnerDetach();
    objects.clear();
  }
  
  protected final void onOwnerAttach( EibObj owner )
  {
    this.owner = owner;
    // The owner is stored before the loop, so add called afterwards attaches new children as well.
    Iterator iter = objects.iterator();
    while( iter.hasNext() )
    {
      EibObj obj = (EibObj)iter.next();
      obj.getId().fixIdGen();
      obj.attach( owner );
    }
  }
  
  protected final void onOwnerDetach()
  {
    Iterator iter = objects.iterator();
    while( iter.hasNext() )
    {
      EibObj obj = (EibObj)iter.next();
      obj.detach();
    }
    owner = null;
  }
  
  public final String toString( String prefix )
  {
    StringBuilder sb = new StringBuilder( prefix );
    sb.append( '{' );
    Iterator iter = iterator();
    while( iter.hasNext() )
    {
      EibObj obj = (EibObj)iter.next();
      sb.append( "\n" );
      sb.append( obj.toString( prefix+"  " ) );
    }
    sb.append( "\n" );    
    sb.append( prefix );
    sb.append( '}' );
    return sb.toString();
  }

  public final String toString()
  {
    return toString( "" );
  }
  
}
