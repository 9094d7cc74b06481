package com.welrator.eib;

import com.welrator.tp.comp.Logger;

import java.util.Comparator;
import java.util.Iterator;

/**
 * eib object middle group (3 level hierarchy group address)
 */
public class MidGroup extends EibObj implements CtrlIface {

   /**
    * logging support
    */
   protected static final Logger log = Logger.getLogger(MidGroup.class);
   
   /**
    * mid group: generated constructor
    * @param id object id
    * @param name group name
    * @param descr group description
    * @param addr group address
    */
   public MidGroup(int id, String name, String descr, int addr) {
      super(new ObjId(id));
      this.name = name;
      this.descr = descr;
      this.addr = addr;
      postInit();
   }

   /**
    * mid group: constructor
    * @param name group name
    * @param descr group description
    * @param addr group address
    */
   public MidGroup(String name, String descr, int addr) {
      super(ObjId.genId());
      this.name = name;
      this.descr = descr;
      this.addr = addr;
      postInit();
   }


   @Override
   protected EibContainer[] getContainers() {
      EibContainer[] res = { subGroups }; 
      return res;
   }

   /**
    * add groupobject to internal container
    * @param obj group to add
    * @throws EibDuplicateAddressException group with such address is already added
    */
   public boolean addSubGroup(SubGroup obj) throws EibDuplicateAddressException {
      // Sub group addresses must be unique within a mid group.
      if (getSubGroupByAddr(obj.getAddr()) != null)
         throw new EibDuplicateAddressException("SubGroup address */*/" + obj.getAddr() + " is duplicated!");
      return subGroups.add(obj);
   }

   /**
    * get subgroup object by its address
    * @param address subgroup eib address
    * @return subgroup object or null object
    */
   public SubGroup getSubGroupByAddr(int address) {
      Iterator iter = subGroups.iterator();
      while (iter.hasNext()) {
         SubGroup subGroup = (SubGroup) iter.next();
         if (subGroup.getAddr() == address)
            return subGroup;
      }
      return null;
   }

   /**
    * request group object remove
    * @param obj group object to be removed
    * @return removed group object or null if not removed
    */
   public SubGroup removeSubGroup(SubGroup obj) {
      // Works on the instance held in the container; returns null when the sub group is not here.
      obj = (SubGroup) subGroups.get(obj);
      if (obj == null)
         return null;
      Project prj = getProject();
      if (prj != null) {
         // Virtual links in both directions and the load definition of this sub group are dropped
         // from the project before the sub group leaves the container.
         Iterator iter = prj.getVLinks(obj.getId(), null);
         // drop vlinks referencing the subgroup
         while (iter != null && iter.hasNext()) {
            VLink vlink = (VLink) iter.next();
            if (vlink != null) {
               iter.remove();
            }
         }
         // drop vlinks referencing the subgroup
         iter = prj.getVLinks(null, obj.getId());
         while (iter != null && iter.hasNext()) {
            VLink vlink = (VLink) iter.next();
            if (vlink != null) {
               iter.remove();
            }
         }
         LoadDef loadDef = prj.getLoadDefByConsumerId(obj.getId());
         if (loadDef != null)
            prj.removeLoadDef(loadDef);
      }
      subGroups.remove(obj);
      return obj;
   }

   public void removeAll() {
      Iterator iter = subGroups.iterator();
      // Same cleanup as removeSubGroup for every sub group; iter.remove drops each one while
      // iterating.
      Project prj = getProject();
      while (iter.hasNext()) {
         SubGroup subGroup = (SubGroup) iter.next();
         if (prj != null) {
            Iterator iter2 = prj.getVLinks(subGroup.getId(), null);
            // drop vlinks referencing the subgroup
            while (iter2 != null && iter2.hasNext()) {
               VLink vlink = (VLink) iter2.next();
               if (vlink != null) {
                  iter2.remove();
               }
            }
            // drop vlinks referencing the subgroup
            iter2 = prj.getVLinks(null, subGroup.getId());
            while (iter2 != null && iter2.hasNext()) {
               VLink vlink = (VLink) iter2.next();
               if (vlink != null) {
                  iter2.remove();
               }
            }
            LoadDef loadDef = prj.getLoadDefByConsumerId(subGroup.getId());
            if (loadDef != null)
               prj.removeLoadDef(loadDef);
         }
         iter.remove();
      }
   }

   
   public Iterator groups() {
      return subGroups.iterator();
   }

   /**
    * get common subgroup iterator sorted by comparator
    * @param comp comparator
    * @return sorted iterator
    */   
   public Iterator groups(Comparator comp) {
      return subGroups.iterator(comp);
   }
   
   /**
    * subgroups list
    */
   protected EibContainer subGroups = new EibContainer();
   
   /**
    * get SubGroup by its address
    * @return subgroup object or null
    */
   public SubGroup getSubGroup(int address) {
      Iterator iter = groups();
      while (iter.hasNext()) {
         SubGroup result = (SubGroup) iter.next();
         if (result.addr == address)
            return result;
      }
      return null;
   }
   
   /**
    * get main group from parent
    * @return parent main group object or null
    */
   public MainGroup getMainGroup() {
      EibObj res = getParent();
      // Returns null for a detached mid group or one whose parent is not a main group.
      if (res != null && res instanceof MainGroup) {
         return (MainGroup) res;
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
      sb.append("MidGroup[ name='");
      sb.append(name);
      sb.append("' descr='");
      sb.append(descr);
      sb.append("' id=");
      sb.append(getId());
      sb.append(" addr=");
      sb.append(addr);
      sb.append("\n");
      sb.append(prefix);
      sb.append("  subGroups=\n");
      sb.append(subGroups.toString(prefix + "    "));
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
   
   protected void unregisterAddress() {
      Iterator iter = subGroups.iterator();
      while (iter.hasNext()) {
         SubGroup sgroup = (SubGroup) iter.next();
         sgroup.unregisterAddress();
      }
   }

   protected void registerAddress() {
      Iterator iter = subGroups.iterator();
      while (iter.hasNext()) {
         SubGroup sgroup = (SubGroup) iter.next();
         sgroup.registerAddress();
      }
   }

   /**
    * change group address
    * @param _addr new group address
    * @throws EibDuplicateAddressException if address is not unique
    */
   public void setAddr(int _addr) throws EibDuplicateAddressException {
      if (addr == _addr)
         return;
      // A duplicate is only checked within the parent main group; a detached mid group accepts any
      // address.
      MainGroup mainGroup = getMainGroup();
      // check duplicate address
      if (mainGroup != null && mainGroup.getMidGroupByAddr(_addr) != null)
         throw new EibDuplicateAddressException("MidGroup address */" + _addr + "/* is duplicated!");
      Project prj = getProject();
      // The old sub group addresses are unregistered before the change and registered again after
      // it, keeping the project registry in step with the new mid address.
      if (prj != null) {
         unregisterAddress();
      }
      addr = _addr;
      if (prj != null) {
         registerAddress();
      }
      notify(3);
   }

   private transient long prevEventHint = -1;
   
   public void onCtrl(long hint, int event, Object data) {
      synchronized (this) {
         // A hint not newer than the last processed one is dropped, so each event reaches the sub
         // groups at most once.
         if (hint <= prevEventHint)
            return;
         prevEventHint = hint; 
      }
      Iterator iter = groups();
      while (iter != null && iter.hasNext()) {
         SubGroup sgrp = (SubGroup) iter.next();
         sgrp.onCtrl(hint, event, data);
      }
   }

   public boolean onIdle() {
      return false;
   }

   public String getDisplayName() {
      MainGroup group = getMainGroup();
      if (group != null) {
         return Integer.toString(group.addr) + "/" + Integer.toString(addr) + "/* " + name;
      }
      // Shows "x" as the main part when there is no parent main group.
      return "x/" + Integer.toString(addr) + "/* " + name;
   }
}
