package ice.pilots.html4;

import ice.storm.DynamicList;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
  *	DAllList is dynamic NodeList for "document.all".  In IE it also has
  *	special capabilities.  If the list is indexed it maintains DElement.index
  *	values for elements in the list.
  */
public class DAllList extends DynamicList {

  private DNode root;
  private boolean indexed = false;	// index members if true

  private Hashtable names;		// by name id
  private Hashtable ids;		// by element id
  private Hashtable nameIndex;		// by name id or element id

  private Vector items;			// by tree walk
  private int version;

  DAllList(DNode root)
    { this(root, false); }

  DAllList(DNode root, boolean indexed) {
    this.root = root;
    this.indexed = indexed;
    names = new Hashtable();
    ids = new Hashtable();
    nameIndex = new Hashtable();
    items = new Vector();
    refresh();
  }

/*********
 *	Maintanence.
 *********/

  private final void refresh() {
    version = root.doc.changeCount;
    names.clear();
    ids.clear();
    nameIndex.clear();
    items.removeAllElements();
    collect(root);
  }

  /**
   * Pre-order walk from root, so items is in document order and root itself is included if it is
   * an element; index equals its position in items.
   */
  private final void collect(DNode node) {
    if (node instanceof DElement) {
      DElement element = (DElement)node;
      items.addElement(element);
      if (indexed)
	element.sourceIndex = items.size() - 1;
      String id = element.getAttribute(50);	// id
      String nm = element.getAttribute(63);	// name
      if (id != null) {
	// With duplicate ids the later element in tree order overwrites the earlier, so getElementById
	// returns the last one.
	ids.put(id, element);
      }
      if (nm != null) {
	addEntry(names, nm, element);
      }
      // An element whose id equals its name is filed once under that key in nameIndex.
      if (id != null && nm != null && id.equals(nm)) {
	nm = null;
      }
      if (id != null) {
	addEntry(nameIndex, id, element);
      }
      if (nm != null) {
	addEntry(nameIndex, nm, element);
      }
    }
    for (DNode c=node.getFirstDChild(); c!=null; c=c.next) {
      collect(c);
    }
  }

  /**
   * A key maps to one DElement until a second, different element arrives, then to a DFlatList;
   * adding the same element again changes nothing.
   */
  private final void addEntry(Hashtable map, String name, DElement el) {
    Object v = map.get(name);
    if (v == null) {
      map.put(name, el);
    }
    // One entry -- replace with list.  Ignore duplicates.
    else if (v instanceof DNode) {
      if (v != el) {
        DFlatList list = new DFlatList();
        list.append((DNode)v);
        list.append(el);
        map.put(name, list);
      }
    } 
    // Append to list.
    else if (v instanceof DFlatList) {
      DFlatList list = (DFlatList)v;
      if (list.indexOf(el) < 0)
        list.append(el);
    }
  }

/*********
 *	NodeList/HTMLCollection/IE-isms.
 *********/

  public Node item(int index) {
    // The lists are rebuilt lazily whenever the document version has moved since the last refresh.
    if (root.doc.changeCount != version)
      refresh();
    return (index >= 0 && index < items.size())
      ? (Node)items.elementAt(index)
      : null;
  }

  protected Object script_item(int index)
    { return item(index); }

  public int getLength() {
    if (root.doc.changeCount != version)
      refresh();
    return items.size();
  }

  public Node namedItem(String name) {
    if (root.doc.changeCount != version)
      refresh();
    // Several matches yield the first in tree order.
    Object v = nameIndex.get(name);
    if (v instanceof DFlatList) {
      v = ((DFlatList)v).item(0);
    }
    return (Node)v;
  }

  private NodeList namedItems(String name) {
    if (root.doc.changeCount != version)
      refresh();
    Object v = nameIndex.get(name);
    // A single match gives null here, so script_namedItem falls back to the bare element.
    if (v != null && v instanceof DFlatList) {
      return (NodeList)v;
    }
    else
      return null;
  }

  /** IE special.  Returns the list when several elements share the name, else the single element. */
  protected Object script_namedItem(String name) {
    Object list = namedItems(name);
    if (list == null)
      list = namedItem(name);
    return list;
  }

  /** IE special.  document.all.tags("XXX") -> NodeList. */
  protected Object script_tags(String tag) {
    return new DNodeList(root, tag);
  }

/*********
 *	IE-isms. Like "by id" from document, but "by name" (if any)
 *	is not assumed to be the be the same as "by id".
 *********/

  NodeList getElementsByName(String name) {
    if (root.doc.changeCount != version)
      refresh();
    Object v = names.get(name);
    if (v == null)
      return null;
    else if (v instanceof DFlatList)
      return (NodeList)v;
    else {
      // A fresh one-element list is built on each call; no match gives null.
      DFlatList list = new DFlatList();
      list.append((DNode)v);
      return list;
    }
  }

  Element getElementById(String id) {
    if (root.doc.changeCount != version)
      refresh();
    return (Element)ids.get(id);
  }

}
