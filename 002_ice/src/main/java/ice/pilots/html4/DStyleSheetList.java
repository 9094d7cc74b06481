/*
 * Keeps style sheets in insertion order in a growable array, and serves them to DOM callers and
 * scripts by index.
 */
package ice.pilots.html4;

import ice.storm.DynamicList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

class DStyleSheetList
    extends DynamicList
    implements StyleSheetList
{
    private DStyleSheet sheets[];

    private int capacity = 8;

    private int count;

    DStyleSheetList()
    {
	sheets = new DStyleSheet[capacity];
    }

    void clear()
    {
	for (int i=0; i<count; i++) {
	    sheets[i] = null;
	}
	count = 0;
    }

    void addStyleSheet(DStyleSheet sheet)
    {
	// Capacity doubles when full, for example 8 to 16 on the ninth add.
	if (count == capacity) {
	    capacity *= 2;
	    DStyleSheet tmp[] = new DStyleSheet[capacity];
	    System.arraycopy(sheets, 0, tmp, 0, count);
	    sheets = tmp;
	}
	sheets[count++] = sheet;
    }

    void removeStyleSheet(DStyleSheet sheet)
    {
	int i;
	for (i=0; i<count; i++) {
	    if (sheets[i] == sheet)
		break;
	}
	if (i < count) {
	    // Later sheets shift left by one, so order is kept.
	    for (; i<count-1; i++) {
		sheets[i] = sheets[i+1];
	    }
	    // Clears the freed last slot so the array holds no stale reference.
	    sheets[i] = null;
	    count--;
	}
    }

    /** W3C Interface Methods */

    public int getLength()
    {
	return count;
    }

    public StyleSheet item(int index)
    {
	if (index >= 0 && index < count)
	    return sheets[index];
	return null;
    }

    protected Object script_item(int index)
    {
	return item(index);
    }

    protected Object script_namedItem(String name)
    {
	// Lookup by name is not supported; every name gives null.
	return null;
    }
}
