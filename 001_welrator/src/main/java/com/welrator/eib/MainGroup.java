package com.welrator.eib;

import com.welrator.eibbus.EibAddr;
import com.welrator.tp.comp.Logger;

import java.util.Comparator;
import java.util.Iterator;

/**
 * eib object main group (3 level hierarchy group address)
 */
public class MainGroup extends EibObj implements CtrlIface {

   /**
    * logging support
    */
   protected static final Logger log = Logger.getLogger(MainGroup.class);
   
   /**
    * main group: generated constructor
    * @param id object id
    * @param name group name
    * @param descr group description
    * @param addr group address
    */
   public MainGroup(int id, String name, String descr, int addr) {
      super(new ObjId(id));
      this.name = name;
      this.descr = descr;
      this.addr = addr;
      postInit();
   }

   /**
    * main group: constructor
    * @param name group name
    * @param descr group description
    * @param addr group address
    */
   public MainGroup(String name, String descr, int addr) {
      super(ObjId.genId());
      this.name = name;
      this.descr = descr;
      this.addr = addr;
      postInit();
   }


   @Override
   protected EibContainer[] getContainers() {
      EibContainer[] res = { midGroups }; 
      return res;
   }

   /**
    * add middle group
    * @param obj middle group
    * @return result of adding the group to the container
    * @throws EibDuplicateAddressException middle group address is bound
    */
   public boolean addMidGroup(MidGroup obj) throws EibDuplicateAddressException {
      if (getMidGroupByAddr(obj.getAddr()) != null)
         throw new EibDuplicateAddressException("MidGroup address */" + obj.getAddr() + "/* is duplicated!");
      return midGroups.add(obj);
   }

   /**
    * get middle group by its address
    * @param address middle group address
    * @return middle group object or null
    */
   public MidGroup getMidGroupByAddr(int address) {
      Iterator iter = midGroups.iterator();
      while (iter.hasNext()) {
         MidGroup midGroup = (MidGroup) iter.next();
         if (midGroup.getAddr() == address)
            return midGroup;
      }
      return null;
   }

   /**
    * request group object remove
    * @param obj group object to be removed
    * @return removed group object or null if not removed
    */
   public MidGroup removeMidGroup(MidGroup obj) {
      // The lookup replaces the argument with the instance held in the container; when it is
      // absent, null is passed to remove and returned.
      obj = (MidGroup) midGroups.get(obj);
      if (obj != null)
         obj.removeAll();
      midGroups.remove(obj);
      return obj;
   }

   /**
    * remove all
    */
   public void removeAll() {
      Iterator iter = midGroups.iterator();
      while (iter.hasNext()) {
         MidGroup midGroup = (MidGroup) iter.next();
         midGroup.removeAll();
         // Each mid group empties its own sub groups before it is dropped from this container.
         iter.remove();
      }
   }

   /**
    * get common middle group iterator
    * @return common middle group iterator
    */
   public Iterator groups() {
      return midGroups.iterator();
   }

   /**
    * get common midgroup iterator sorted by comparator
    * @param comp comparator
    * @return sorted iterator
    */   
   public Iterator groups(Comparator comp) {
      return midGroups.iterator(comp);
   }

   /**
    * add subgroup object
    * <p>if mid group with its address is not found,
    * it generates needed mid group. the sub group address
    * of incoming object is split into mid and sub group
    * addresses and the sub group part is stored.
    * </p>
    * @param obj sub group object to be added
    * @return result of adding the sub group to its mid group
    * @throws EibDuplicateAddressException if subgroup address is not unique
    */
   public boolean addSubGroup(SubGroup obj) throws EibDuplicateAddressException {
      int addr = obj.getAddr();
      // A 2-level sub group address is split into its mid part (upper bits) and its 8-bit sub
      // part; for example 0x0305 gives mid group 3 and sub group 5.
      int midAddr = addr >> 8;
      int subAddr = addr & 0xff;
      MidGroup midGroup = getMidGroupByAddr(midAddr);
      // A missing mid group is created on demand with a generated name and empty description, so
      // adding a sub group never fails for lack of a parent.
      if (midGroup == null) {
         midGroup = new MidGroup("Middle Group " + midAddr, "", midAddr);
         addMidGroup(midGroup);
      } else {
         // The duplicate check is only needed for an existing mid group; a freshly created one is
         // empty.
         if (midGroup.getSubGroupByAddr(subAddr) != null)
            throw new EibDuplicateAddressException("SubGroup address */" + midAddr + "/" + subAddr + " is duplicated!");
      }
      // The object keeps only the low 8 bits from here on, so its stored address is relative to
      // the mid group it joins.
      obj.addr = subAddr;
      return midGroup.addSubGroup(obj);
   }

   /**
    * get subgroup object by its address
    * @param address subgroup 2-level address (main level address is not used)
    * @return subgroup object or null object
    */
   public SubGroup getSubGroupByAddr(int address) {
      // Same split as in addSubGroup: the main level part, if present above the mid bits, is not
      // stripped here, so callers pass only the 2-level address.
      int midAddr = address >> 8;
      int subAddr = address & 0xff;
      MidGroup midGroup = getMidGroupByAddr(midAddr);
      if (midGroup == null)
         return null;
      return midGroup.getSubGroupByAddr(subAddr);
   }

   private static class SubGroupsIterator implements Iterator {
      Iterator midIterator;
      Iterator subIterator;
      SubGroup curNext = null;
      
      SubGroupsIterator(Iterator _midIterator) {
         midIterator = _midIterator;
         subIterator = null;
         // The first element is fetched eagerly so hasNext can answer from curNext alone; it walks
         // each mid group's sub groups in turn and skips empty mid groups.
         curNext = getNext();
      }
      
      SubGroup getNext() {
         // Loops until a sub iterator with remaining elements is found, returning null once all
         // mid groups are used up.
         while (subIterator == null || !subIterator.hasNext()) {
            if (midIterator == null || !midIterator.hasNext())
               return null;
            MidGroup mid = (MidGroup) midIterator.next();
            subIterator = mid.groups();
         }
         return (SubGroup) subIterator.next();
      }
      
      public boolean hasNext() {
         return curNext != null;
      }
      
      /**
       * Returns null instead of throwing when exhausted, since curNext is simply passed through.
       */
      public Object next() {
         SubGroup result = curNext;
         if (curNext != null)
            curNext = getNext();
         return result;
      }
      
      public void remove() {
         throw new NullPointerException("BUG! Not Supported!");
      }
   }
   
   /**
    * iterate over the subgroups of all middle groups
    * @return iterator of subgroup objects
    */
   public Iterator subGroups() {
      return new SubGroupsIterator(groups());
   }

   /**
    * request group object remove
    * @param obj group object to be removed
    * @return removed group object or null if not removed
    */
   public SubGroup removeSubGroup(SubGroup obj) {
      MidGroup midGroup = obj.getMidGroup();
      if (midGroup == null || midGroup.getMainGroup() != this)
         return null;
      return midGroup.removeSubGroup(obj);
   }

   /**
    * middle groups list
    */
   protected EibContainer midGroups = new EibContainer();

   /**
    * get MidGroup by its address
    * @return MidGroup object or null
    */
   public MidGroup getMidGroup(int address) {
      Iterator iter = groups();
      while (iter.hasNext()) {
         MidGroup result = (MidGroup) iter.next();
         if (result.addr == address)
            return result;
      }
      return null;
   }

   /**
    * string generation with indentation
    * @param prefix indentation prefix string
    * @return internal content string
    */
   public String toString(String prefix) {
      StringBuilder sb = new StringBuilder(prefix);
      sb.append("MainGroup[ name='");
      sb.append(name);
      sb.append("' descr='");
      sb.append(descr);
      sb.append("' id=");
      sb.append(getId());
      sb.append(" addr=");
      sb.append(addr);
      sb.append("\n");
      sb.append(prefix);
      sb.append("  midGroups=\n");
      sb.append(midGroups.toString(prefix + "    "));
      sb.append("\n");
      sb.append(prefix);
      sb.append("]");
      return sb.toString();
   }

   /**
    * group name
    */
   protected String name;

   /**
    * group description
    */
   protected String descr;

   /**
    * group address
    */
   protected int addr;

   /**
    * get group name
    * @return group name 
    */
   public String getName() {
      return name;
   }

   /**
    * get group description
    * @return group description
    */
   public String getDescr() {
      return descr;
   }

   /**
    * get group address
    * @return group address
    */
   public int getAddr() {
      return addr;
   }
   
   /**
    * change group name
    * @param name new group name
    */
   public void setName(String name) {
      this.name = name;
      notify(1);
   }
   
   /**
    * change group description
    * @param descr new group description
    */
   public void setDescr(String descr) {
      this.descr = descr;
      notify(2);
   }
   
   /**
    * change group address
    * @param _addr new group address
    * @throws EibDuplicateAddressException if address is not unique
    */
   public void setAddr(int _addr) throws EibDuplicateAddressException {
      if (addr == _addr)
         return;
      Project prj = getProject();
      // check duplicate address
      if (prj != null && prj.getGroupByAddr(_addr) != null)
         throw new EibDuplicateAddressException("Main Group address " + _addr + ".*.* is duplicated!");
      // Sub group addresses are unregistered under the old main address and registered again after
      // the change, so the project registry never holds both; the order around the assignment
      // matters.
      if (prj != null) {
         Iterator iter = midGroups.iterator();
         while (iter.hasNext()) {
            MidGroup mgroup = (MidGroup) iter.next();
            mgroup.unregisterAddress();
         }
      }
      addr = _addr;
      if (prj != null) {
         Iterator iter = midGroups.iterator();
         while (iter.hasNext()) {
            MidGroup mgroup = (MidGroup) iter.next();
            mgroup.registerAddress();
         }
      }
      notify(3);
   }

   private transient long prevEventHint = -1;
   
   public void onCtrl(long hint, int event, Object data) {
      synchronized (this) {
         // Events whose hint is not newer than the last one seen are ignored, so a hint reaching
         // this group along several paths is forwarded only once.
         if (hint <= prevEventHint)
            return;
         prevEventHint = hint; 
      }
      // Forwarding runs outside the lock so child handlers are not called while this group is
      // locked.
      Iterator iter = groups();
      while (iter != null && iter.hasNext()) {
         MidGroup mgrp = (MidGroup) iter.next();
         mgrp.onCtrl(hint, event, data);
      }
   }

   public boolean onIdle() {
      return false;
   }
   
   public String getDisplayName() {
      // The display pattern depends on the global address mode: two levels show one wildcard,
      // three levels show two.
      if (EibAddr.getGA2Mode()) {
         return Integer.toString(addr) + "/* " + name;
      }
      return Integer.toString(addr) + "/*/* " + name;
   }
}
