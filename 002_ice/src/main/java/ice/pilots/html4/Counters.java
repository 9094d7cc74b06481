/*
 * Keeps a stack of named counter values for scoped numbering. resetCounters pushes new scopes at
 * the top, removeCounters pops as many entries as a matching reset pushed, and incrementCounters
 * and getCounterValue search from the top down, so the innermost scope with a name wins. The
 * arrays double when full.
 */
package ice.pilots.html4;

import java.util.Vector;

class Counters {
    private int count;
    private int size = 8;
    private int[] values   = new int[size];
    private String[] names = new String[size];


    void clear() {
        count = 0;
    }

    /**
     * c holds name and Integer pairs, so it has twice as many elements as the counters it adds.
     */
    void resetCounters(Vector c) {
        for (int i=0; i<c.size(); i+=2) {
            String name  = (String)c.elementAt(i);
            Integer value = (Integer)c.elementAt(i+1);
            if (count == size)
                grow();
            names[count]  = name;
            values[count] = value;
            count++;
        }
    }

    /**
     * Pops one entry per pair in c, so it undoes a resetCounters call only when given that same
     * vector after all later pushes were popped.
     */
    void removeCounters(Vector c) {
        count -= c.size()>>1;
    }

    void incrementCounters(Vector c) {
        for (int i=0; i<c.size(); i+=2) {
            String name  = (String)c.elementAt(i);
            Integer value = (Integer)c.elementAt(i+1);
            boolean f = false;
            for (int j=count-1; j>=0; j--) {
                if (names[j].equals(name)) {
                    values[j] += value.intValue();
                    f = true;
                    break;
                }
            }
            // A counter incremented with no reset in scope is inserted at index 0 as the outermost
            // scope, shifting the rest up one.
            if (!f) {
                if (count == size)
                    grow();

                System.arraycopy(names, 0, names, 1, count);
                System.arraycopy(values, 0, values, 1, count);

                count++;
                names[0]  = name;
                values[0] = value;
            }
        }
    }

    String getCounterValue(String name, boolean nested, String delim, int countType) {
        String value = "";
        // Nested output lists every scope from outer to inner, e.g. "1.2.3". The delimiter is
        // added before every match except the first, so it only ever separates values.
        if (nested) {
            for (int j=0; j<count; j++) {
                if (names[j].equals(name)) {
                    if (value.length() > 0)
                        value = new StringBuffer(value).append(delim).toString();
                    value = new StringBuffer(value).append(String.valueOf(values[j])).toString();
                }
            }
        } else {
            // Without nesting only the innermost value is returned; an unknown name gives the
            // empty string.
            for (int j=count-1; j>=0; j--) {
                if (names[j].equals(name)) {
                    value = String.valueOf(values[j]);
                    break;
                }
            }
        }
        return value;
    }


    /**
     * Doubles capacity, copying only the count live entries.
     */
    private final void grow() {
        size *= 2;

        String[] newNames = new String[size];
    	int[]    newValues = new int[size];

        System.arraycopy(names,  0, newNames, 0, count);
        System.arraycopy(values, 0, newValues, 0, count);

        names  = newNames;
        values = newValues;
    }
}
