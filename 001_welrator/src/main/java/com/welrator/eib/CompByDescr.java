/*
 * Orders objects by their descriptive text. The text is picked per type, and the first matching
 * instanceof branch wins: most types give their description, while some give a name, device name
 * or display name. Null becomes "<null>" and any other type uses toString. Strings are compared
 * with String.compareTo, which is case-sensitive and works by UTF-16 code units.
 */
package com.welrator.eib;

import java.util.Comparator;

public class CompByDescr implements Comparator {

    private String getDescr(Object o) {

        if (o == null) {
            return "<null>";

        } else if (o instanceof Project) {
            return ((Project) o).getName();

        } else if (o instanceof Area) {
            return ((Area) o).getDescr();

        } else if (o instanceof Device) {
            return ((Device) o).getDescr();

        } else if (o instanceof DeviceObject) {
            return ((DeviceObject) o).getName();

        } else if (o instanceof Line) {
            return ((Line) o).getDescr();

        } else if (o instanceof Load) {
            // A Load sorts by the name of its LoadDef, the same text that LoadDef itself gives
            // below.
            return ((Load) o).getLoadDef().getName();

        } else if (o instanceof LoadDef) {
            return ((LoadDef) o).getName();

        } else if (o instanceof MainGroup) {
            return ((MainGroup) o).getDescr();

        } else if (o instanceof MidGroup) {
            return ((MidGroup) o).getDescr();

        } else if (o instanceof SubGroup) {
            return ((SubGroup) o).getDescr();

        } else if (o instanceof Variable) {
            return ((Variable) o).getDescr();

        } else if (o instanceof ExtDevice) {
            return ((ExtDevice) o).getDescr();

        } else if (o instanceof ExtService) {
            return ((ExtService) o).getDescr();

        } else if (o instanceof IrRemote) {
            return ((IrRemote) o).getDescr();

        } else if (o instanceof IrCommand) {
            return ((IrCommand) o).getDescr();

        } else if (o instanceof VDevice) {
            return ((VDevice) o).getDevName();

        } else if (o instanceof VLink) {
            return ((VLink) o).getDisplayName();
        }

        return o.toString();
    }

    /**
     * Equal texts compare as 0, so objects with the same description keep no defined order between
     * them.
     */
    public int compare(Object o1, Object o2) {

        String s1 = getDescr(o1);
        String s2 = getDescr(o2);

        return s1.compareTo(s2);
    }
}
