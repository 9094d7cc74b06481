package ice.storm;

/**
 * Visits each viewport of a tree, see Viewport.iterate.
 */
public interface ViewportVisitor {

	void visit(Viewport viewport);
}
