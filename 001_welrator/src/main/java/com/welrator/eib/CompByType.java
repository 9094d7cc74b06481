/*
 * Orders objects by their type field: DeviceObject and SubGroup read it directly, LoadDef and Load
 * go through the object they lead to, null sorts first and other types last.
 */
package com.welrator.eib;

import java.util.Comparator;

public class CompByType implements Comparator {

    private long getType(Object o) {

        if (o == null) {
            return Long.MIN_VALUE;
        } else if (o instanceof DeviceObject) {
            return ((DeviceObject) o).type;
        } else if (o instanceof SubGroup) {
            return ((SubGroup) o).type;
        } else if (o instanceof LoadDef) {
            return getType(((LoadDef) o).getConsumer());
        } else if (o instanceof Load) {
            return getType(((Load) o).getLoadDef());
        }

        return Long.MAX_VALUE;
    }

    /**
     * Returns -1, 0 or 1 instead of a difference, so the extreme sentinels cannot overflow.
     */
    public int compare(Object o1, Object o2) {

        long l1 = getType(o1);
        long l2 = getType(o2);

        if (l1 > l2) {
            return 1;
        } else if (l1 < l2) {
            return -1;
        }

        return 0;
    }
}
