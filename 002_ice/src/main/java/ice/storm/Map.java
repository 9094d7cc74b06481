package ice.storm;

import java.util.Vector;

/**
 * A map used for the purpose of converting viewports' names to
 * numerical IDs, and vice versa.
 */
class Map extends Vector {
	/**
	 * A single shared instance; IDs are list indexes and stay stable because entries are never
	 * removed.
	 */
	private static Map instance;
	
	static Map getInstance() {
		if (instance == null) {
			instance = new Map();
		}
		return instance;
	}
	
	/**
	 * Return the name of the viewport whose numerical ID is requested.
	 */
	String getName(int id) {
		// Negative IDs are not checked and would make elementAt throw.
		if (id > size() - 1) {
			return null;
		} else {
			return (String)elementAt(id);
		}
	}
	
	/**
	 * Return the numerical ID (an integer number), identifying
	 * the viewport whose name is requested.
	 */
	int getId(String name) {
		// Unknown names are added, so asking for an ID always succeeds and may grow the map.
		if (indexOf(name) < 0) {
			addElement(name);
		}
		return indexOf(name);
	}
	
	/**
	 * Renaming keeps the index, so the ID of a renamed viewport does not change.
	 */
	void renameElement(String oldName, String newName) {
		int index = indexOf(oldName);
		if (index >= 0) {
			setElementAt(newName, index);
		}
	}
}
