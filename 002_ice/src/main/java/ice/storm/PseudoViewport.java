package ice.storm;

import java.awt.Point;
import java.util.Vector;

/**
 * A Viewport-like tree node class used for the construction
 * of a navigational history structure.
 */
class PseudoViewport {
	/**
	 * ID of the viewport this pseudoviewport simulates.
	 */
	int id;
	/**
	 * URL loaded into the viewport being simulated.
	 */
	String url;
	/**
	 * A viewport snapshot associated with this pseudo-viewport.
	 */
	Object snapshot;
	/**
	 * The post data sent along with the URL loaded into the viewport,
	 * if any.
	 */
	byte [] postData;
	/**
	 * The scroll position at which this viewport was when the history
	 * event was generated.
	 */
	Point scrollPosition;
	/**
	 * Contains other children viewports if the viewport loaded nested 
	 * framesets or nested scrolling viewports. 
	 */
	Vector children;
	
	/**
	 * Snapshot, POST data, scroll position and children start unset.
	 */
	PseudoViewport(int id, String url) {
		this.url = url;
		this.id = id;
	}
}
