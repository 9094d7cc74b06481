/*
 * Copies a source project's content into a destination project, matching objects level by level by
 * address (device objects by number): a missing object is created from the source, an existing one
 * is updated in place. Two trees are walked, main group → mid group → subgroup, and area → line →
 * device → device object → subgroup link. Names are always overwritten, descriptions only when the
 * source one is non-blank, and types only under the narrow rules below. When an insert throws a
 * duplicate-address or duplicate-link exception, the stack trace is printed and that branch
 * returns, so none of its children are merged.
 */
package com.welrator.eib;

import com.welrator.eibbus.data.EibType;

import java.util.Iterator;

/**
 * add src content to dst project
 */
public class Merge {

   /**
    * Holds only static methods, so no instance is ever created.
    */
   private Merge() {
   }
   
   public static void mergeSubGroup(SubGroup src, MidGroup dst) {
      if (src == null || dst == null)
         return;
      // The source subgroup's stored address is looked up as it is, so both sides must hold the
      // same form of subgroup address within their mid groups.
      SubGroup dstg = dst.getSubGroupByAddr(src.getAddr());
      if (dstg == null) {
         dstg = new SubGroup(src.getName(), src.getDescr(), src.getAddr(), src.getEibType());
         try {
            dst.addSubGroup(dstg);
         } catch (EibDuplicateAddressException ex) {
            // Aborts only this subgroup; the caller's loop goes on with the next one.
            ex.printStackTrace();
            return;
         }
      } else {
         dstg.setName(src.getName());
         // A null or whitespace-only source description never blanks out an existing destination
         // description.
         if (src.getDescr() != null && src.getDescr().trim().length() > 0)
            dstg.setDescr(src.getDescr());
         EibType srct = src.getEibType();
         // A negative main type counts as no type. The destination takes the source type when it
         // has none, or when the main types match and its subtype is at most 0 while the source
         // subtype is at least 0. Example: dst 5/0 with src 5/3 becomes 5/3; dst 5/3 with src 5/7
         // stays 5/3; dst 5/0 with src 6/1 stays.
         if (srct != null && srct.getEibType() >= 0) {
            EibType dstt = dstg.getEibType(); 
            if (dstt == null || dstt.getEibType() < 0)
               dstg.setEibType(srct);
            else if (srct.getEibType() == dstt.getEibType()
                  && dstt.getEibSubType() <= 0 && srct.getEibSubType() >= 0)
               dstg.setEibType(srct);
         }
      }
   }

   public static void mergeMidGroup(MidGroup src, MainGroup dst) {
      if (src == null || dst == null)
         return;
      MidGroup dstg = dst.getMidGroupByAddr(src.getAddr());
      if (dstg == null) {
         dstg = new MidGroup(src.getName(), src.getDescr(), src.getAddr());
         try {
            dst.addMidGroup(dstg);
         } catch (EibDuplicateAddressException ex1) {
            ex1.printStackTrace();
            return;
         }
      } else {
         dstg.setName(src.getName());
         if (src.getDescr() != null && src.getDescr().trim().length() > 0)
            dstg.setDescr(src.getDescr());
      }
      // Children are merged even when the mid group already existed, so subgroups present only in
      // the destination are kept.
      Iterator iter = src.groups();
      while (iter.hasNext()) {
         SubGroup sg = (SubGroup) iter.next();
         mergeSubGroup(sg, dstg);
      }
   }

   public static void mergeMainGroup(MainGroup src, Project dst) {
      if (src == null || dst == null)
         return;
      MainGroup dstg = dst.getGroupByAddr(src.getAddr());
      if (dstg == null) {
         dstg = new MainGroup(src.getName(), src.getDescr(), src.getAddr());
         try {
            dst.addGroup(dstg);
         } catch (EibDuplicateAddressException ex2) {
            ex2.printStackTrace();
            return;
         }
      } else {
         dstg.setName(src.getName());
         if (src.getDescr() != null && src.getDescr().trim().length() > 0)
            dstg.setDescr(src.getDescr());
      }
      Iterator iter = src.groups();
      while (iter.hasNext()) {
         MidGroup mg = (MidGroup) iter.next();
         mergeMidGroup(mg, dstg);
      }
   }

   public static void mergeDeviceObject2SubGroup(DeviceObject2SubGroup src, DeviceObject dst) {
      if (src == null || dst == null)
         return;
      SubGroup srcsg = src.getSubGroup();
      if (srcsg == null)
         return;
      Project dstprj = dst.getProject();
      if (dstprj == null)
         return;
      // Resolves the link target by the source subgroup's group address inside the destination
      // project; if nothing, or a non-SubGroup object, is found there, the link is skipped.
      EibObj dstgrpo = dstprj.get(srcsg.getGroupAddress());
      if (!(dstgrpo instanceof SubGroup))
         return;
      SubGroup dstgrp = (SubGroup)dstgrpo;
      // An existing link is not replaced; only its send and ack flags are overwritten from the
      // source.
      DeviceObject2SubGroup link = dst.getSubGroupLink(dstgrp);
      if (link == null) {
         link = new DeviceObject2SubGroup(dst, dstgrp, src.getSend(), src.getAck());
         try {
            dst.addSubGroupLink(link);
         } catch (EibDuplicateLinkException e) {
            e.printStackTrace();
            return;
         }
      } else {
         link.setSend(src.getSend());
         link.setAck(src.getAck());
      }
      // The device object's type is pushed onto the linked group when the group has no type, a
      // negative main type, or the same main type. In the last case the subtype is replaced even
      // if it is lower: group 1/2 linked to an object of type 1/0 becomes 1/0.
      EibType dstt = dst.getEibType();
      if (dstt != null && dstt.getEibType() >= 0) {
         EibType dstgrpt = dstgrp.getEibType(); 
         if (dstgrpt == null)
            dstgrp.setEibType(dstt);
         else if (dstgrpt.getEibType() < 0 || dstgrpt.getEibType() == dstt.getEibType())
            dstgrp.setEibType(dstt);
      }
   }
   
   public static void mergeDeviceObject(DeviceObject src, Device dst) {
      if (src == null || dst == null)
         return;
      // Device objects are matched by object number, not by address.
      DeviceObject dsto = dst.getObjectByNumber(src.getNumber());
      if (dsto == null) {
         dsto = new DeviceObject(src.getName(), src.getNumber(), 
               src.getEibType(), src.getRead(), src.getWrite());
         try {
            dst.addObject(dsto);
         } catch (EibDuplicateAddressException e1) {
            e1.printStackTrace();
            return;
         }
      } else {
         dsto.setName(src.getName());
         EibType srct = src.getEibType();
         if (srct != null && srct.getEibType() >= 0) {
            EibType dstt = dsto.getEibType(); 
            if (dstt == null || dstt.getEibType() < 0)
               dsto.setEibType(srct);
            else if (srct.getEibType() == dstt.getEibType()
                  && dstt.getEibSubType() <= 0 && srct.getEibSubType() >= 0)
               dsto.setEibType(srct);
         }
         // Read and write flags are always taken from the source, unlike the conditional type
         // update above.
         dsto.setRead(src.getRead());
         dsto.setWrite(src.getWrite());
      }
      // Links are merged against the destination object, so their group lookups go through the
      // destination object's project.
      Iterator iter = src.subGroupLinks();
      while (iter.hasNext()) {
         DeviceObject2SubGroup l = (DeviceObject2SubGroup) iter.next();
         mergeDeviceObject2SubGroup(l, dsto);
      }
   }

   
   public static void mergeDevice(Device src, Line dst) {
      if (src == null || dst == null)
         return;
      // Devices are matched by address within the destination line only.
      Device dstd = dst.getDeviceByAddr(src.getAddr());
      if (dstd == null) {
          dstd = new Device(src.getName(), src.getDescr(), 
                src.getAddr());
          try {
             dst.addDevice(dstd);
          } catch (EibDuplicateAddressException e1) {
             e1.printStackTrace();
             return;
          }
      } else {
         dstd.setName(src.getName());
         if (src.getDescr() != null && src.getDescr().trim().length() > 0)
            dstd.setDescr(src.getDescr());
      }
      Iterator iter = src.objects();
      while (iter.hasNext()) {
         DeviceObject d = (DeviceObject) iter.next();
         mergeDeviceObject(d, dstd);
      }
   }

   public static void mergeLine(Line src, Area dst) {
      if (src == null || dst == null)
         return;
      // Lines are matched by address within the destination area.
      Line dstl = dst.getLineByAddr(src.getAddr());
      if (dstl == null) {
         dstl = new Line(src.getName(), src.getDescr(), 
               src.getAddr());
         try {
            dst.addLine(dstl);
         } catch (EibDuplicateAddressException e) {
            e.printStackTrace();
            return;
         }
      } else {
         dstl.setName(src.getName());
         if (src.getDescr() != null && src.getDescr().trim().length() > 0)
            dstl.setDescr(src.getDescr());
      }
      Iterator iter = src.getDevices();
      while (iter.hasNext()) {
         Device d = (Device) iter.next();
         mergeDevice(d, dstl);
      }
   }

   public static void mergeArea(Area src, Project dst) {
      if (src == null || dst == null)
         return;
      // Areas are matched by address at project level.
      Area dsta = dst.getAreaByAddr(src.getAddr());
      if (dsta == null) {
         dsta = new Area(src.getName(), src.getDescr(), src.getAddr());
         try {
            dst.addArea(dsta);
         } catch (EibDuplicateAddressException e1) {
            e1.printStackTrace();
            return;
         }
      } else {
         dsta.setName(src.getName());
         if (src.getDescr() != null && src.getDescr().trim().length() > 0)
            dsta.setDescr(src.getDescr());
      }
      Iterator iter = src.lines();
      while (iter.hasNext()) {
         Line l = (Line) iter.next();
         mergeLine(l, dsta);
      }

   }

   public static void mergeProject(Project src, Project dst) {
      if (src == null || dst == null)
         return;

      // Groups are merged before areas, so subgroups created here can already be found when device
      // object links look them up by group address; in the other order, links to new groups would
      // be skipped.
      Iterator iter = src.getGroups();
      while (iter.hasNext()) {
         MainGroup mg = (MainGroup) iter.next();
         mergeMainGroup(mg, dst);
      }
      
      iter = src.getAreas();
      while (iter.hasNext()) {
         Area a = (Area) iter.next();
         mergeArea(a, dst);
      }
   }
}
