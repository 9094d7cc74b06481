/*
 * Moves a DocumentView's scroll position for keyboard-style action codes, or so that a given point
 * comes into view. Each request first reads the current position and the viewport size from the
 * view through out-parameters, then sets an absolute new position.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Limitation: dispose() does nothing.
 */
public class DefaultScrollHandler implements ScrollHandler {
	DocumentView view;

	public DefaultScrollHandler(DocumentView view) {
		this.view = view;
	}

	public void dispose() {
	}

	/**
	 * Both edges count as inside. Example: at position (0,100) with a 400x300 viewport, y=400 is
	 * visible and y=401 is not.
	 */
	private boolean isVisible(int thex, int they) {
		Point viewPos = new Point();
		view.getScrollPosition(viewPos);
		Dimension viewDim = new Dimension();
		view.getViewDimension(viewDim);

		if (thex < viewPos.x || thex > viewPos.x + viewDim.width)
			return false;
		else if (they < viewPos.y || they > viewPos.y + viewDim.height)
			return false;
		else
			return true;

	}

	public void scrollRequest(int action) {
		Point viewPos = new Point();
		view.getScrollPosition(viewPos);
		Dimension viewDim = new Dimension();
		view.getViewDimension(viewDim);

		// Arrow actions move 20 pixels and page actions move one viewport height; codes outside 1
		// to 8 do nothing.
		switch (action) {
		case 1: // arrow up
			view.setScrollPosition(viewPos.x, viewPos.y - 20);
			break;
		case 2: // arrow down
			view.setScrollPosition(viewPos.x, viewPos.y + 20);
			break;
		case 3: // arrow left
			view.setScrollPosition(viewPos.x - 20, viewPos.y);
			break;
		case 4: // arrow right
			view.setScrollPosition(viewPos.x + 20, viewPos.y);
			break;
		case 5: // page up
			view.setScrollPosition(viewPos.x, viewPos.y - viewDim.height);
			break;
		case 6: // page down
			view.setScrollPosition(viewPos.x, viewPos.y + viewDim.height);
			break;
		case 7: // top of the document
			view.setScrollPosition(0, 0);
			break;
		case 8: { // bottom of the document
			// viewDim is reused to receive the document size, and the view is scrolled to the
			// document's full width and height.
			view.getDocumentDimension(viewDim);
			view.setScrollPosition(viewDim.width, viewDim.height);
		}
		}
	}

	public void scrollRequest(int thex, int they) {
		Point viewPos = new Point();
		view.getScrollPosition(viewPos);
		Dimension viewDim = new Dimension();
		view.getViewDimension(viewDim);

		// A point outside the view ends up 10 pixels inside the top-left corner. Example: (50,900)
		// scrolls to (40,890).
		if (!isVisible(thex, they))
			view.setScrollPosition(thex - 10, they - 10);
	}
}
