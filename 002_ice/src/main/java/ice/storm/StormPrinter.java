package ice.storm;

import java.awt.Graphics;

/**
 * Prints a pilot's content page by page.
 */
public interface StormPrinter {

	void setPageSize(int width, int height);

	/** Lays out the next page; false when there is none. */
	boolean layoutNextPage();

	void printPage(Graphics g);

	void dispose();
}
