/*
 * Orders objects by their name, picked per type by the first matching instanceof branch. VDevice
 * uses its device name and VLink its display name. Null becomes "<null>" and other types use
 * toString. The text comparison is String.compareTo, so uppercase letters sort before lowercase
 * ones.
 */
package com.welrator.eib;

import java.util.Comparator;

public class CompByName implements Comparator {

    private String getName(Object o) {
        if (o == null) {
            return "<null>";

        } else if (o instanceof Project) {
            return ((Project) o).getName();

        } else if (o instanceof Area) {
            return ((Area) o).getName();

        } else if (o instanceof Device) {
            return ((Device) o).getName();

        } else if (o instanceof DeviceObject) {
            return ((DeviceObject) o).getName();

        } else if (o instanceof Line) {
            return ((Line) o).getName();

        } else if (o instanceof Load) {
            // A Load has no name of its own here and is sorted by its LoadDef's name.
            return ((Load) o).getLoadDef().getName();

        } else if (o instanceof LoadDef) {
            return ((LoadDef) o).getName();

        } else if (o instanceof MainGroup) {
            return ((MainGroup) o).getName();

        } else if (o instanceof MidGroup) {
            return ((MidGroup) o).getName();

        } else if (o instanceof SubGroup) {
            return ((SubGroup) o).getName();

        } else if (o instanceof Variable) {
            return ((Variable) o).getName();

        } else if (o instanceof ExtDevice) {
            return ((ExtDevice) o).getName();

        } else if (o instanceof ExtService) {
            return ((ExtService) o).getName();

        } else if (o instanceof IrRemote) {
            return ((IrRemote) o).getName();

        } else if (o instanceof IrCommand) {
            return ((IrCommand) o).getName();

        } else if (o instanceof VDevice) {
            return ((VDevice) o).getDevName();

        } else if (o instanceof VLink) {
            return ((VLink) o).getDisplayName();
        }

        return o.toString();
    }

    /**
     * Gives 0 for equal names, so duplicates have no further order.
     */
    public int compare(Object o1, Object o2) {

        String s1 = getName(o1);
        String s2 = getName(o2);

        return s1.compareTo(s2);
    }
}
