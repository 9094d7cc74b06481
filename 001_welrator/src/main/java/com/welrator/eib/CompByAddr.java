/*
 * Orders bus objects by a packed numeric address. Areas sit at bit 24, lines at bit 16, devices at
 * bit 8 and device object numbers in the low bits; group addresses pack main at 16, mid at 8 and
 * sub in the low bits. When a parent is missing, its part is left out of the key. LoadDef and Load
 * take the key of the object they lead to, null sorts first and unknown types sort last.
 */
package com.welrator.eib;

import java.util.Comparator;

public class CompByAddr implements Comparator {

    private long getAddr(Object o) {

        if (o == null) {
            return Long.MIN_VALUE;

        } else if (o instanceof Area) {
            // Shifts run in int and the result is then widened to long.
            return (((Area) o).getAddr() << 24);

        } else if (o instanceof Line) {
            Line l = (Line) o;
            Area a = l.getArea();
            if (a != null) {
                return ((a.getAddr() << 24) | (l.getAddr() << 16));
            } else {
                return (l.getAddr() << 16);
            }

        } else if (o instanceof Device) {
            Device d = (Device) o;
            Line l = d.getLine();
            Area a = d.getArea();
            if ((l != null) && (a != null)) {
                // Device 1.2.3 gives (1<<24)|(2<<16)|(3<<8) = 16777216 + 131072 + 768 = 16909056.
                return ((a.getAddr() << 24) | (l.getAddr() << 16) | (d.getAddr() << 8));
            } else if (l != null) {
                return ((l.getAddr() << 16) | (d.getAddr() << 8));
            } else {
                return (d.getAddr() << 8);
            }

        } else if (o instanceof DeviceObject) {
            DeviceObject dobj = (DeviceObject) o;
            Device d = dobj.getDevice();
            if (d == null) {
                return dobj.getNumber();
            }

            Line l = d.getLine();
            Area a = d.getArea();
            if ((l != null) && (a != null)) {
                // Object number 4 on device 1.2.3 gives 16909056 | 4 = 16909060.
                return ((a.getAddr() << 24) | (l.getAddr() << 16) | (d.getAddr() << 8) | (dobj.getNumber()));
            } else if (l != null) {
                return ((l.getAddr() << 16) | (d.getAddr() << 8) | (dobj.getNumber()));
            } else {
                return ((d.getAddr() << 8) | (dobj.getNumber()));
            }

        } else if (o instanceof MainGroup) {
            MainGroup m = (MainGroup) o;
            return (m.getAddr() << 16);

        } else if (o instanceof MidGroup) {
            MidGroup mid = (MidGroup) o;
            MainGroup m = mid.getMainGroup();
            if (m != null) {
                return ((m.getAddr() << 16) | (mid.getAddr() << 8));
            } else {
                return (mid.getAddr() << 8);
            }

        } else if (o instanceof SubGroup) {
            SubGroup s = (SubGroup) o;
            MidGroup mid = s.getMidGroup();
            if (mid == null) {
                return s.getAddr();
            }

            MainGroup m = mid.getMainGroup();
            if (m != null) {
                // Group 1/2/3 gives 65536 + 512 + 3 = 66051.
                return ((m.getAddr() << 16) | (mid.getAddr() << 8) | s.getAddr());
            } else {
                return ((mid.getAddr() << 8) | s.getAddr());
            }

        } else if (o instanceof LoadDef) {
            return getAddr(((LoadDef) o).getConsumer());

        } else if (o instanceof Load) {
            return getAddr(((Load) o).getLoadDef());
        }

        return Long.MAX_VALUE;
    }

    /**
     * Compares the keys instead of subtracting them, so the gap between Long.MIN_VALUE and
     * Long.MAX_VALUE cannot overflow the result.
     */
    public int compare(Object o1, Object o2) {

        long l1 = getAddr(o1);
        long l2 = getAddr(o2);

        if (l1 > l2) {
            return 1;
        } else if (l1 < l2) {
            return -1;
        }

        return 0;
    }
}
