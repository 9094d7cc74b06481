package ice.pilots.html4;

// Class to associate nodes to their declared prefix/namespace
class NSEntry {
	/**
	 * Null until the declaring element has been created. prefix is null for default declarations.
	 */
	DNode node;
	int namespaceId;
	String prefix;
	
	NSEntry(DNode n, int id, String p) {
		node = n;
		namespaceId = id;
		prefix = p;
	}
}
