package ice.storm;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A table keyed by int, such as the numeric viewport ids of the history.
 */
class IntHash {

	/**
	 * Keys are boxed to Integer, so equal ints find one entry. A null value throws, as Hashtable
	 * does.
	 */
	private Hashtable table = new Hashtable();

	Object get(int key) {
		return table.get(Integer.valueOf(key));
	}

	void put(int key, Object value) {
		table.put(Integer.valueOf(key), value);
	}

	void remove(int key) {
		table.remove(Integer.valueOf(key));
	}

	void clear() {
		table.clear();
	}

	Enumeration elements() {
		return table.elements();
	}
}
