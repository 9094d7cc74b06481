package com.welrator.vantage;

import com.welrator.tp.comp.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * Utility dealing with reimport methods.
 * <p>
 * To refresh a VanDef, following actions are done:
 * <ol>
 *  <li>remove missing items (items which only exist in 'current').
 *  <li>remove differ items (items which exist in both, but with different types).
 *  <li>add new items (items which only exist in 'import').
 *  <li>if modifications are done: rebuild the iodefs.
 * </ol>
 */
public class VanUtils {
    protected static final Logger log = Logger.getLogger(VanUtils.class);

    private VanUtils() {
    }

    public static int reimport(VanDef cur, VanDef im) {
        int res = 0;
        log.debug("Removing missing/differ items on reimporting:");

        // Keys are collected first and removed afterwards so the registry is not modified while it
        // is being iterated.
        ArrayList<Integer> set = new ArrayList<Integer>();

        for (Map.Entry<Integer, VanObj> i : cur.registry.entrySet()) {
            VanObj curObj = i.getValue();
            VanObj imObj = im.get(i.getKey().intValue());
            if (imObj == null) {
                log.debug("  del-missing: " + curObj);
                set.add(i.getKey());
                continue;
            }

            // An item whose class changed is removed here; since its key is then absent, the
            // second loop adds the imported object in its place.
            if (imObj.getClass() != curObj.getClass()) {
                // removed here; the imported one is added as a new item below.
                log.debug("  del-differ : " + curObj + " new: " + imObj);
                set.add(i.getKey());
            }
        }

        // A replaced item counts twice in res, once for removal and once for the add.
        for (Integer i : set) {
            cur.remove(cur.get(i.intValue()));
            res++;
        }
        log.debug("Done Removing!");
        log.debug("Adding new items on reimporting:");

        for (Map.Entry<Integer, VanObj> i : im.registry.entrySet()) {
            if (!cur.registry.containsKey(i.getKey())) {
                log.debug("  add-new    : " + i.getValue());
                // The imported object is cloned so cur does not share instances or helpers with
                // im.
                cur.add((VanObj) i.getValue().clone());
                res++;
            }
        }

        log.debug("Done Adding!");

        if (res > 0) {
            log.debug("Total Modifications: " + res);
            // Called only when something changed, to rebuild the io definitions for the new item
            // set.
            cur.getIODefs();
        }

        return res;
    }
}
