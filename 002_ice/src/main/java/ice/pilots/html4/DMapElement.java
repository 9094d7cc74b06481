/*
 * Implements an image map element that is also its own HTMLCollection of the area and anchor
 * elements beneath it. item, getLength and namedItem each compare doc.changeCount with the stored
 * count and, when they differ, rebuild the list and the id table before answering. The cache is
 * therefore refreshed lazily on the first access after a document change. Script access goes
 * through getSlot, which tries an id, then an index, before falling back to DElement.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

public class DMapElement extends DElement
		         implements HTMLMapElement,
				    HTMLCollection {

  /**
   * Cache of area and anchor descendants, rebuilt whenever doc.changeCount no longer matches
   * cachedModCount.
   */
  private Vector areas = new Vector();
  private Hashtable areaIds = new Hashtable();
  private int cachedModCount;

  protected DMapElement(DDocument doc, int type) {
    super(doc, type);
  }

  public HTMLCollection getAreas() {
    return this;
  }

  private final void refresh() {
    cachedModCount = doc.changeCount;
    areas.removeAllElements();
    areaIds.clear();
    collectAreas(this);
  }

  /**
   * Walks depth-first in child order, starting with this element. A later element with the same id
   * replaces the earlier one in areaIds, and elements without an id are skipped because Hashtable
   * rejects null keys.
   */
  private final void collectAreas(DNode node) {
    int type = node.nameId;
    if (type == 6 ||
        type == 1) {
      DElement element = (DElement)node;
      areas.addElement(element);
      String id = element.getId();
      if (id != null) areaIds.put(id, element);
    }
    DNode child = node.getFirstDChild();
    while (child != null) {
      collectAreas(child);
      child = child.next;
    }
  }

  public Node item(int index) {
    if (doc.changeCount != cachedModCount) {
      refresh();
    }
    if (index >= 0 && index < areas.size()) {
      return (Node)areas.elementAt(index);
    }
    return null;
  }

  public int getLength() {
    if (doc.changeCount != cachedModCount) {
      refresh();
    }
    return areas.size();
  }

  public Object getDynamicValue(String name) {
    // length is answered here from the current count, which triggers a refresh if the document has
    // changed.
    if ("length".equals(name)) return DynEnv.wrapInt(getLength());
    return super.getDynamicValue(name);
  }

  public Object getSlot(String name) {
    Node node = namedItem(name);
    if (node != null) return node;
    return super.getSlot(name);
  }

  public Object getSlot(int index) {
    Node node = item(index);
    if (node != null) return node;
    return super.getSlot(index);
  }

  public Node namedItem(String name) {
    if (doc.changeCount != cachedModCount) {
      refresh();
    }
    return (Node)areaIds.get(name);
  }

  public String getName() {
    return getAttribute("name");
  }

  public void setName(String name) {
    setAttribute("name", name);
  }
}
