/*
 * Holds a namespace's name and id, with empty element and attribute tables.
 */
package ice.pilots.html4;

import java.util.Hashtable;

class Namespace {
    String name;
    int id;
    Hashtable elements = new Hashtable();
    Hashtable attributes = new Hashtable();

    Namespace(String name, int id) {
	this.name = name;
	this.id = id;
    }
}
