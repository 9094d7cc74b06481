/*
 * Holds a frameset's column and row size specs and its child viewports or nested framesets, placed
 * in row-major order. layout turns the specs into pixel sizes and recursively lays out each child
 * in its cell. canAddChild caps children at columns times rows, and dispose recursively clears
 * parent links and child lists.
 */
package ice.storm;

import java.util.Vector;

// simplified frameset info for browser

class FramesetInfo
{
	// size types: 1 - percent, 2 - relative share, other - pixels
	protected int[]  colValues = { 100 };
	/**
	 * Each type code pairs with the colValues entry of the same index.
	 */
	protected int[]  colTypes = { 1 };
	protected int[] rowValues = { 100 };
	protected int[] rowTypes = { 1 };
	protected FramesetInfo parent;
	protected Vector children = new Vector();

	/**
	 * The arrays are stored as given. layout reads both arrays of a dimension with the same index,
	 * so each types array must be at least as long as its values array.
	 */
	FramesetInfo(int[] colValues, int[] colTypes, int[] rowValues, int[] rowTypes) {
		this.colValues = colValues;
		this.colTypes = colTypes;
		this.rowValues = rowValues;
		this.rowTypes = rowTypes;
	}
	/**
	 * After this call children is null, so the object must not be laid out or given children
	 * again.
	 */
	void dispose() {
		parent = null;
		int nc = children.size();
		for (int iChild = 0; iChild < nc; ++iChild) {
			Object child = children.elementAt(iChild);
			if (child instanceof FramesetInfo) {
                ((FramesetInfo)child).dispose();
            }
		}
		children.removeAllElements();
		children = null;
	}
	boolean canAddChild() {
		if (this.children.size() >= colValues.length * rowValues.length) {
			return false;
		}
		return true;
	}
	FramesetInfo getParent()
	{
		return this.parent;
	}
	void addChild(Viewport child) {
		this.children.addElement(child);
	}
	void addChild(FramesetInfo child) {
		child.parent = this;
		this.children.addElement(child);
	}

	/**
	 * Pixel columns are taken first, then percentages, then relative shares of what remains.
	 * Example: width 500 with {100px, 50%, 1*} gives rest 400; 50% gives 250, leaving 150; the
	 * share column gets 150.
	 */
	void layout(int x, int y, int width, int height)
	{
		int i;
		int[] cx_arr = new int[colValues.length];
		int[] cy_arr = new int[rowValues.length];
		int cx_rest = width;
		int cx_share_total_pixels = 0;
		int cx_rel_total = 0;
		for (i = 0; i < colValues.length; ++i) {
			if (colTypes[i] == 1) {
				cx_rel_total += colValues[i];
				cx_arr[i] = 0;
				continue;
			}
			if (colTypes[i] == 2) {
				cx_share_total_pixels += colValues[i];
				cx_arr[i] = 0;
				continue;
			}
			cx_rest -= colValues[i];
			cx_arr[i] = colValues[i];
		}

		if (cx_rest > 0 && cx_rel_total > 0) {
			// When the percentages ask for more than is left, they split the remainder in
			// proportion. Example: width 300 with {200px, 60%, 60%} gives rest 100; 360 > 100, so
			// each gets 100*60/120 = 50.
			if (cx_rel_total * width / 100 > cx_rest) {
				int cx_avail = cx_rest;
				for (i = 0; i < colValues.length; ++i) {
					if (colTypes[i] == 1) {
						cx_arr[i] = cx_avail * colValues[i] / cx_rel_total;
						cx_rest -= cx_arr[i];
					}
				}
			}
			else {
				for (i = 0; i < colValues.length; ++i) {
					if (colTypes[i] == 1) {
						cx_arr[i] = width * colValues[i] / 100;
						cx_rest -= cx_arr[i];
					}
				}
			}
		}
		// Share columns get space only when some is left over. Integer division can leave a few
		// pixels unassigned.
		if (cx_rest > 0 && cx_share_total_pixels > 0) {
			for (i = 0; i < colValues.length; ++i) {
				if (colTypes[i] == 2) {
					cx_arr[i] = cx_rest * colValues[i] / cx_share_total_pixels;
				}
			}
		}
		else if (cx_rest != 0 && cx_rest != width) {
			// sharing rest area
			for (i = 0; i < colValues.length; ++i) {
				// With no share columns, any surplus or deficit is spread in proportion to the
				// widths already assigned. Example: width 400 with a single 50% column gives 200 +
				// 200*200/200 = 400. The cx_rest != width guard prevents division by zero.
				cx_arr[i] += cx_rest * cx_arr[i] / (width - cx_rest);
			}
		}

		// Rows use the same three-stage allocation as columns, applied to height.
		int cy_rest = height;
		int cy_share_total_pixels = 0;
		int cy_rel_total = 0;
		for (i = 0; i < rowValues.length; ++i) {
			if (rowTypes[i] == 1) {
				cy_rel_total += rowValues[i];
				cy_arr[i] = 0;
				continue;
			}
			if (rowTypes[i] == 2) {
				cy_share_total_pixels += rowValues[i];
				cy_arr[i] = 0;
				continue;
			}
			cy_rest -= rowValues[i];
			cy_arr[i] = rowValues[i];
		}
		
		if (cy_rest > 0 && cy_rel_total > 0) {
			if (cy_rel_total * height / 100 > cy_rest) {
				int cy_avail = cy_rest;
				for (i = 0; i < rowValues.length; ++i) {
					if (rowTypes[i] == 1) {
						cy_arr[i] = cy_avail * rowValues[i] / cy_rel_total;
						cy_rest -= cy_arr[i];
					}
				}
			}
			else {
				for (i = 0; i < rowValues.length; ++i) {
					if (rowTypes[i] == 1) {
						cy_arr[i] = height * rowValues[i] / 100;
						cy_rest -= cy_arr[i];
					}
				}
			}
		}
		if (cy_rest > 0 && cy_share_total_pixels > 0) {
			for (i = 0; i < rowValues.length; ++i) {
				if (rowTypes[i] == 2) {
					cy_arr[i] = cy_rest * rowValues[i] / cy_share_total_pixels;
				}
			}
		}
		else if (cy_rest != 0 && cy_rest != height) {
			// sharing rest area
			for (i = 0; i < rowValues.length; ++i) {
				cy_arr[i] += cy_rest * cy_arr[i] / (height - cy_rest);
			}
		}
		int col = 0;
		int row = 0;

		int nc = this.children.size();
		// Because canAddChild bounds the child count, row stays within the grid. Any exception
		// ends the loop and leaves the remaining children unplaced.
		try {
			int xi = x;
			int yi = y;
			for (i = 0; i < nc; ++i) {
				Object o = children.elementAt(i);
				if (o instanceof Viewport) {
					Viewport viewport = (Viewport) o;
					viewport.viewportLayout(xi, yi, cx_arr[col], cy_arr[row]);
				}
				else if (o instanceof FramesetInfo) {
					FramesetInfo frameset = (FramesetInfo) o;
					frameset.layout(xi, yi, cx_arr[col], cy_arr[row]);
				}
				// Children fill left to right. After the last column, x resets and y advances by
				// the height of the finished row.
				xi += cx_arr[col];
				col++;
				if (col >= cx_arr.length) {
					col = 0;
					xi = x;
					yi += cy_arr[row];
					row++;
				}
			}
		}
		catch (Exception e) {
			// layout errors are ignored
		}
	}
}
