/*
 * Pairs a DOM node with its tree label; toString makes JTree display the label.
 */
package ice.pilots.domviewer;

public class MyNodeInfo {
	public Object node;
	String label;
	public MyNodeInfo(Object node,String label) {
		this.node = node;
		this.label = label;
	}
	public String toString() {
		return label;
	}
}
