/*
 * Sizes, positions, hit-tests and paints an HTML table made of row groups, column boxes and an
 * optional caption. addChild builds singly linked sibling chains of row groups and columns and
 * routes stray boxes into an anonymous row group. computeWidths must run before layout: it sizes
 * the package-visible per-column arrays to the largest row-group column count, clears them, runs
 * every row's measureCells pass and then every row's distributeSpanWidths pass, and turns the sums
 * into the table's minWidth and maxWidth. layout reads those arrays to choose column widths and x
 * positions, then stacks the caption and row groups vertically.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
  * A table box
  */
class TableBox extends CSSBox {
	/** The DElement for this box */
	private DElement element;

	/** The caption if any */
	private BlockBox caption;

	/** First row-group "child" (may be the anonymous group) */
	private CSSBox firstRowGroup;
	/** Last row-group "child" */
	private CSSBox lastRowGroup;
	/** First column */
	private CSSBox firstCol;
	/** Last column */
	private CSSBox lastCol;

	/** Anonymous row-group */
	private TableRowGroupBox anonRowGroup;

	/**
	 * Per-column arrays of length columnCount, reallocated by updateColumnCount only when the
	 * count changes, so computeWidths must clear them itself when they are reused.
	 */
	int[] minColWidths;
	int[] maxColWidths;
	int[] colWidths;
	/**
	 * Left x of each column in table coordinates, filled by layout and including the left border,
	 * padding and one spacing gap per column.
	 */
	int[] colX;

	/**
	 * When set, layout keeps a column at its max width instead of enlarging it; computeWidths
	 * clears every entry for a percentage-width table.
	 */
	boolean[] fixedCols;
	/**
	 * Column percentages, capped in computeWidths so their running total never exceeds 100;
	 * totalPercent holds that total.
	 */
	int[] percentCols;
	int totalPercent;
	int columnCount;

	TableBox(DElement element, CSSAttribs attribs, CSSLayout cssLayout) {
		super(attribs, cssLayout);
		this.element = element;
	}

	/**
	 * Each chain is walked by reading next before disposing the current box. The anonymous row
	 * group sits in the row-group chain, so it is disposed there and only its reference is dropped
	 * here.
	 */
	void dispose() {
		if (caption != null) {
			caption.dispose();
		}
		caption = null;

		CSSBox p = firstRowGroup;
		while (p != null) {
			CSSBox n = p.next;
			p.dispose();
			p = n;
		}
		lastRowGroup = firstRowGroup = null;
		anonRowGroup = null;

		p = firstCol;
		while (p != null) {
			CSSBox n = p.next;
			p.dispose();
			p = n;
		}
		lastCol = firstCol = null;

		super.dispose();
		element = null;
	}

	int getType() {
		return 1;
	}

	CSSBox getFirstChild() {
		return firstRowGroup;
	}

	/**
	 * x outside the range from the left border plus padding up to width minus both sides' border
	 * and padding hits the table itself. The caption is tried first, and a null from it falls
	 * through to the row groups. A row group whose y range holds the point decides the result,
	 * even when that result is null. Children receive y relative to their own oy, with x
	 * unchanged.
	 */
	CSSBox getBoxAt(int x, int y, Point offset) {
		int startX = attribs.borderLeftWidth + attribs.paddingLeft;
		int endX = width - attribs.borderLeftWidth - attribs.borderRightWidth - attribs.paddingLeft - attribs.paddingRight;
		if (x < startX || x >= endX) {
			offset.x = x;
			offset.y = y;
			return this;
		}
		if (caption != null) {
			if (y >= caption.oy && y < caption.oy + caption.height) {
				CSSBox box = caption.getBoxAt(x, y - caption.oy, offset);
				if (box != null) {
					return box;
				}
			}
		}
		CSSBox p = firstRowGroup;
		while (p != null) {
			if (y >= p.oy && y < p.oy + p.height) {
				return p.getBoxAt(x, y - p.oy, offset);
			}
			p = p.next;
		}
		offset.x = x;
		offset.y = y;
		return this;
	}

	/** Gets the element this box represents */
	DNode getDomNode() {
		return element;
	}

	/**
	 * Row groups can report different column counts, so the table uses the largest. The return
	 * value reports whether the arrays were reallocated. The casts hold because addChild puts only
	 * TableRowGroupBox instances into this chain.
	 */
	private boolean updateColumnCount() {
		int cc = 0;
		TableRowGroupBox rg = (TableRowGroupBox)firstRowGroup;
		while (rg != null) {
			if (rg.columnCount > cc) {
				cc = rg.columnCount;
			}
			rg = (TableRowGroupBox)rg.next;
		}
		if (cc != columnCount) {
			columnCount = cc;

			/* recreate the arrays */
			minColWidths = new int[cc];
			maxColWidths = new int[cc];
			colWidths = new int[cc];
			colX = new int[cc];

			fixedCols = new boolean[cc];
			percentCols = new int[cc];
			return true;
		}
		return false;
	}

	CSSBox firstChild() {
		return firstRowGroup;
	}

	void computeWidths() {
		int cs;
		updateColumnCount();

		maxWidth = 0;
		minWidth = 0;

		/* update the caption */
		if (caption != null) {
			caption.computeWidths();
		}

		/* clear the widths, and percent columns */
		for (int xx = 0; xx < columnCount; xx++) {
			// Required because the arrays survive between calls whenever the column count is
			// unchanged.
			minColWidths[xx] = maxColWidths[xx] = percentCols[xx] = 0;
		}

		TableRowGroupBox rg;

		/* find the column widths */
		for (rg = (TableRowGroupBox)firstRowGroup; rg != null; rg = (TableRowGroupBox)rg.next) {
			TableRowBox r = (TableRowBox)rg.firstRow;
			while (r != null) {
				r.measureCells();
				r = (TableRowBox)r.next;
			}
		}

		for (rg = (TableRowGroupBox)firstRowGroup;
				rg != null; rg = (TableRowGroupBox)rg.next) {
			TableRowBox r = (TableRowBox)rg.firstRow;
			while (r != null) {
				r.distributeSpanWidths();
				r = (TableRowBox)r.next;
			}
		}

		boolean allPercent = true;
		totalPercent = 0;
		for (int cPos = 0; cPos < columnCount; cPos++) {
			minWidth += minColWidths[cPos];
			maxWidth += maxColWidths[cPos];

			if (percentCols[cPos] > 0) {
				/* do the percents add up to > 100? */
				if (percentCols[cPos] + totalPercent > 100) {
					percentCols[cPos] = totalPercent == 0 ? 100 : 0;
				}
				totalPercent += percentCols[cPos];
			}
			if (percentCols[cPos] == 0) {
				allPercent = false;
			}
		}

		// n columns have n + 1 spacing gaps; 3 columns with spacing 2 reserve 8.
		int borderSpace = (columnCount + 1) * attribs.borderSpacingH;
		maxWidth += borderSpace;
		minWidth += borderSpace;

		/* find the width (if defined); -123456 marks an undefined value */
		int specWidth = 0;
		if (attribs.specifiedWidth != -123456 && (attribs.percentFlags & 0x100000) == 0) {
			specWidth = attribs.specifiedWidth;
		}

		/* if every column has a percentage but the total is below 100%,
		 * scale the percentages up to 100%
		 */
		if (allPercent && totalPercent < 100 && columnCount > 0) {
			cs = 0;
			for (int pc = 0; pc < columnCount; pc++) {
				if (percentCols[pc] > 0) {
					percentCols[pc] = percentCols[pc] * 100 / totalPercent;
					cs += percentCols[pc];
				}
			}
			/* if the total is not 100 due to rounding problems, adjust it */
			if (cs != 100) {
				for (int pc = 0; pc < columnCount; pc++) {
					if (percentCols[pc] > 0) {
						percentCols[pc] += 100 - cs;
						cs += 100 - cs;
						break;
					}
				}
			}
			totalPercent = cs;
		}

		// A fixed width larger than the minimum takes over. Columns are redistributed into it, and
		// minWidth and maxWidth both become specWidth afterwards.
		if (specWidth > minWidth) {
			/* if there are percentage columns, then we have to make compensation */
			if (totalPercent > 0) {
				int cols = specWidth - borderSpace;
				int[] useCols = new int[columnCount];
				int others = 0;
				int compResp = 0;
				int respCols = 0;
				int tooSmall = 0;
				int otherCols = 0;

				/* find out the space needed */
				for (int pc = 0; pc < columnCount; pc++) {
					/* do not take this into account */
					useCols[pc] = 0;

					if (percentCols[pc] > 0) {
						/* size specified => siphon off space */
						cs = cols * percentCols[pc] / 100;
						/* if it fits ok, then just use that */
						if (cs >= minColWidths[pc]) {
							respCols += minColWidths[pc];
							compResp += cs;
							useCols[pc] = cs;
						} else {
							/* can't hold the min width => leave for auto size cols */
							tooSmall += minColWidths[pc];
						}
					} else {
						/* no size specified */
						others += minColWidths[pc];
						otherCols++;
					}
				}

				// The amount by which percent shares plus the minimums of every other column
				// overrun the available column space.
				int excess = compResp + tooSmall + others - cols;

				/* reduce the percentage columns account for the excess */
				if (excess > 0 && cols - (respCols + others + tooSmall) >= excess) {
					int rem = 0;
					while (excess > 0) {
						if (percentCols[rem] > 0 && useCols[rem] > 0) {
							useCols[rem]--;
							compResp--;
							excess--;
						}
						rem++;
						if (rem >= columnCount) {
							rem = 0;
						}
					}
				}

				/* if there is no excess, then we need to compensate for the percent */
				if (excess <= 0) {
					// Space left for the columns without a percentage. It is split in proportion
					// to their minimums. If those minimums are all zero, it is split equally.
					int rem = cols - compResp - tooSmall;

					// Percent columns that did not fit fall back to their minimum. Setting min and
					// max equal pins each column. Example: rem 300 with two auto columns of
					// minimum 50 and 100 gives 100 and 200.
					for (int pc = 0; pc < columnCount; pc++) {
						if (percentCols[pc] > 0) {
							if (useCols[pc] == 0) {
								useCols[pc] = minColWidths[pc];
							}
						} else {
							useCols[pc] = others > 0 ? rem * minColWidths[pc] / others : rem / otherCols;
						}
						maxColWidths[pc] = minColWidths[pc] = useCols[pc];
					}
				} else /* excess > 0 */ {
					// With the overrun left, every column is scaled by its minimum only if the
					// minimums fit. Example: cols 300 and minimums 100 and 50 give 200 and 100.
					// Otherwise the widths are left as measured.
					cs = 0;
					for (int pc = 0; pc < columnCount; pc++) {
						cs += minColWidths[pc];
					}

					/* drastic constraint -- minWidths dominates */
					if (cs <= cols) {
						for (int pc = 0; pc < columnCount; pc++) {
							useCols[pc] = minColWidths[pc] * cols / cs;
							maxColWidths[pc] = minColWidths[pc] = useCols[pc];
						}
					}
				} /* excess > 0 */
			} else if (specWidth >= maxWidth) {
				/* use excess space, compensate cols with no width */
				int cols = specWidth - borderSpace;
				int maxCs = maxWidth - borderSpace;

				for (int pc = 0; pc < columnCount; pc++) {
					int old = maxColWidths[pc];
					if (maxCs > 0) {
						maxColWidths[pc] = old * cols / maxCs;
						minColWidths[pc] = maxColWidths[pc];
					}

					cols -= maxColWidths[pc];
					maxCs -= old;
				}
			} else {
				/* scale by width ranges */
				int ltWidths = specWidth - minWidth;
				int rtWidths = maxWidth - minWidth;
				for (int tPos = 0; tPos < columnCount; tPos++) {
					int oldMin = minColWidths[tPos];
					int oldMax = maxColWidths[tPos];

					if (rtWidths > 0) {
						minColWidths[tPos] += (oldMax - oldMin) * ltWidths / rtWidths;
						maxColWidths[tPos] = minColWidths[tPos];
					}

					rtWidths += -oldMax + oldMin;
					ltWidths += -maxColWidths[tPos] + oldMin;
				}
			}

			maxWidth = specWidth;
			minWidth = specWidth;
		} else {
			// A fixed width at or below the minimum cannot shrink the table, so the maxima
			// collapse onto the minima.
			if (specWidth != 0) {
				maxWidth = minWidth;
				for (int x = 0; x < columnCount; x++) {
					maxColWidths[x] = minColWidths[x];
				}
			} else {
				/* percentage table width: no column is fixed */
				if (attribs.specifiedWidth != -123456 && (attribs.percentFlags & 0x100000) != 0) {
					for (int x = 0; x < columnCount; x++) {
						fixedCols[x] = false;
					}
				}
			}
		}

		// Border and padding are added last so that all the column arithmetic above works on
		// content widths.
		minWidth += attribs.borderLeftWidth + attribs.paddingLeft + attribs.borderRightWidth + attribs.paddingRight;
		maxWidth += attribs.borderLeftWidth + attribs.paddingLeft + attribs.borderRightWidth + attribs.paddingRight;
	}

	/**
	 * A minHeight of -1 means no specified minimum height. The commanded width is never allowed
	 * below minWidth.
	 */
	void layout(int cmdWidth, int availHeight, FloatManager floatMgr) {
		int minHeight = -1;

		if (cmdWidth < minWidth) {
			cmdWidth = minWidth;
		}

		int leftEdge = attribs.borderLeftWidth + attribs.paddingLeft;
		int rightEdge = attribs.borderRightWidth + attribs.paddingRight;

		/* flag 8: the height is a percentage */
		if ((attribs.percentFlags & 8) != 0) {
			availHeight = availHeight * attribs.specifiedHeight / 100;
		} else if (attribs.specifiedHeight > 0) {
			// An absolute height both bounds the rows and acts as a minimum height for the table.
			availHeight = attribs.specifiedHeight;
			minHeight = attribs.specifiedHeight;
		}

		int lMarg;
		int rMarg;

		// An auto width fills the commanded width less its margins, clamped between minWidth and
		// maxWidth.
		if (attribs.specifiedWidth == -123456) {
			lMarg = (attribs.marginLeft != -123456) ? attribs.marginLeft : 0;
			rMarg = (attribs.marginRight != -123456) ? attribs.marginRight : 0;
			width = cmdWidth - lMarg - rMarg;
			if (width < minWidth) {
				width = minWidth;
			}

			if (width > maxWidth) {
				width = maxWidth;
			}
		} else if ((attribs.percentFlags & 0x100000) != 0) {
			// Example: 50% of cmdWidth 600 with edges of 10 and 10 gives 20 + 290 = 310; without
			// both margins it is centred, with 145 on each side.
			width = leftEdge + rightEdge + attribs.specifiedWidth * (cmdWidth - leftEdge - rightEdge) / 100;
			if (width < minWidth) {
				width = minWidth;
			}

			if (attribs.marginLeft != -123456 && attribs.marginRight != -123456) {
				lMarg = attribs.marginLeft;
				rMarg = attribs.marginRight;
			} else {
				lMarg = rMarg = (cmdWidth - width) / 2;
			}
		} else {
			width = attribs.specifiedWidth + leftEdge + rightEdge;
			if (width < minWidth) {
				width = minWidth;
			}

			if (attribs.marginLeft != -123456 && attribs.marginRight != -123456) {
				lMarg = attribs.marginLeft;
				rMarg = attribs.marginRight;
			} else if (width < cmdWidth) {
				lMarg = rMarg = (cmdWidth - width) / 2;
			} else {
				lMarg = rMarg = 0;
			}
		}

		// Only the left margin moves the origin; the right margin matters only for the centring
		// computed above.
		ox += lMarg;

		int topBdr = attribs.borderTopWidth + attribs.paddingTop;
		int bottomBdr = attribs.borderBottomWidth + attribs.paddingBottom;
		int availHeightAfterScale = availHeight - topBdr - bottomBdr;
		int currentMinHeight = minHeight;

		// Floats shift the table right by the left offset and, when present, may narrow it to the
		// float-free right edge, but never below minWidth.
		int _leftEdge = floatMgr.getLeftOffset();
		int _rightEdge = floatMgr.getLeftOffset() + floatMgr.getAvailableWidth();

		if (_leftEdge > 0) {
			ox += _leftEdge;
		}

		/* modify the width so that the table is more likely to not be obscured
		 * by the float
		 */
		if (floatMgr.hasFloats() && _rightEdge > 0 && _rightEdge < width) {
			width = _rightEdge;
			if (width < minWidth) {
				width = minWidth;
			}
		}

		int cmdWidthAfterScale = width;

		// The horizontal space that columns cannot use: edges plus every spacing gap.
		int spaceWidth = leftEdge + rightEdge + (columnCount + 1) * attribs.borderSpacingH;

		if (cmdWidthAfterScale >= maxWidth && totalPercent == 0) {
			// For an auto width, width was clamped to maxWidth, so reaching this test means an
			// exact fit and the max widths are used.
			if (attribs.specifiedWidth == 0 || cmdWidthAfterScale == maxWidth) {
				/* fit to maximum size */
				for (int p = 0; p < columnCount; p++) {
					colWidths[p] = maxColWidths[p];
				}
			} else {
				/* enlarge appropriately */
				int cs = cmdWidthAfterScale - spaceWidth;
				int mw = maxWidth - spaceWidth;

				for (int cp = 0; cp < columnCount; cp++) {
					if (mw > 0 && !fixedCols[cp]) {
						colWidths[cp] = cs * maxColWidths[cp] / mw;
					} else {
						colWidths[cp] = maxColWidths[cp];
					}
					cs -= colWidths[cp];
					mw -= maxColWidths[cp];
				}
			}
		} else if (cmdWidthAfterScale <= minWidth) {
			/* fit to minimum size */
			for (int p = 0; p < columnCount; p++) {
				colWidths[p] = minColWidths[p];
			}
		} else if (totalPercent != 0) {
			/* need to take care of percentages more sensitively */
			int tw = spaceWidth;
			for (int cPos = 0; cPos < columnCount; cPos++) {
				if (percentCols[cPos] > 0) {
					int ww = percentCols[cPos] * (cmdWidthAfterScale - spaceWidth) / 100;
					if (ww < minColWidths[cPos]) {
						ww = minColWidths[cPos];
					}
					tw += ww;
				} else {
					tw += maxColWidths[cPos];
				}
			}

			if (cmdWidthAfterScale >= tw) {
				/* enlarge appropriately */
				int cs = cmdWidthAfterScale - spaceWidth;
				int mw = maxWidth - spaceWidth;

				for (int cp = 0; cp < columnCount; cp++) {
					int cl = maxColWidths[cp];
					if (mw > 0 && !fixedCols[cp]) {
						if (percentCols[cp] > 0) {
							int ww = percentCols[cp] * (cmdWidthAfterScale - spaceWidth) / 100;
							if (ww < minColWidths[cp]) {
								ww = minColWidths[cp];
							}
							colWidths[cp] = ww;
						} else {
							colWidths[cp] = cs * cl / mw;
						}
					} else {
						colWidths[cp] = cl;
					}
					cs -= colWidths[cp];
					mw -= cl;
				}
			} else {
				/* need to fit, but carefully */
				int cs = cmdWidthAfterScale - minWidth;
				int mw = tw - minWidth;

				for (int cp = 0; cp < columnCount; cp++) {
					int cl = minColWidths[cp];
					int mwx = maxColWidths[cp];
					if (percentCols[cp] > 0) {
						mwx = percentCols[cp] * (cmdWidthAfterScale - spaceWidth) / 100;
						if (mwx < cl) {
							mwx = cl;
						}
					}

					if (mw > 0) {
						colWidths[cp] = cl + (mwx - cl) * cs / mw;
					} else {
						colWidths[cp] = minColWidths[cp];
					}

					mw += -mwx + cl;
					cs += -colWidths[cp] + cl;
				}
			}
		} else {
			/* need to fit, but carefully */
			int cs = cmdWidthAfterScale - minWidth;
			int mw = maxWidth - minWidth;

			for (int cp = 0; cp < columnCount; cp++) {
				int cl = minColWidths[cp];
				int mwx = maxColWidths[cp];

				if (mw > 0) {
					colWidths[cp] = cl + (mwx - cl) * cs / mw;
				} else {
					colWidths[cp] = minColWidths[cp];
				}
				mw += -mwx + cl;
				cs += -colWidths[cp] + cl;
			}
		}

		/* create the column x positions */
		int pos = leftEdge + attribs.borderSpacingH;
		for (int cPos = 0; cPos < columnCount; cPos++) {
			colX[cPos] = pos;
			pos += colWidths[cPos] + attribs.borderSpacingH;
		}

		// The width implied by the columns; it is used only to size the caption.
		int tableWidth = pos + rightEdge;

		height = topBdr + attribs.borderSpacingV;

		/* reposition caption */
		if (caption != null) {
			caption.oy = 0;
			caption.ox = leftEdge;
			((TableCellBox)caption).layout(tableWidth - leftEdge - rightEdge, -1);
			height += caption.height;
		}

		/* layout each row group */
		TableRowGroupBox rg = (TableRowGroupBox)firstRowGroup;
		while (rg != null) {
			// Row groups are inset by the edge plus one spacing gap on each side.
			rg.ox = leftEdge + attribs.borderSpacingH;
			rg.width = width - leftEdge - rightEdge - 2 * attribs.borderSpacingH;
			rg.oy = height;
			rg.layout(availHeightAfterScale);
			height += rg.height;
			rg = (TableRowGroupBox)rg.next;
		}

		if (currentMinHeight > height) {
			height = currentMinHeight;
		}

		// Stretching runs before the bottom border and spacing are added, so the row group extends
		// only to the content bottom.
		stretchRows();

		/* done */
		height += bottomBdr + attribs.borderSpacingV;
		floatMgr.placeFloats(height);
	}

	/**
	 * Only a table with exactly one row group stretches: that group takes all height below its top
	 * and fits its last row into it. With several groups nothing stretches.
	 */
	private void stretchRows() {
		TableRowGroupBox rg = (TableRowGroupBox)firstRowGroup;
		if (rg != null && rg.next == null) {
			rg.height = height - rg.oy;
			rg.fitLastRow();
		}
	}

	void paint(Graphics g) {
		// Display flag bit 1 clear means the table is not painted.
		if ((attribs.displayFlags & 1) == 0) {
			return;
		}

		Rectangle bg = g.getClipBounds();

		int startY = 0;
		if (caption != null) {
			startY = caption.height;
		}
		// Background and borders begin below the caption, so the caption lies outside the table's
		// border.
		paintBackground(g, bg, 0, startY, width, height - startY, 0);

		/* border style 8 is not painted */
		boolean topLeftInside = attribs.borderTopWidth > 0 && attribs.borderTopStyle != 8;
		boolean bottomRightInside = attribs.borderBottomWidth > 0 && attribs.borderBottomStyle != 8;
		boolean topLeftOutside = attribs.borderLeftWidth > 0 && attribs.borderLeftStyle != 8;
		boolean bottomRightOutside = attribs.borderRightWidth > 0 && attribs.borderRightStyle != 8;

		paintBorders(g, bg, 0, startY, width, height - startY, topLeftInside, bottomRightInside, topLeftOutside, bottomRightOutside);

		TableRowGroupBox rg = (TableRowGroupBox)firstRowGroup;
		while (rg != null) {
			rg.paint(g);
			rg = (TableRowGroupBox)rg.next;
		}

		if (caption != null) {
			// The graphics and the outline painter are both translated into caption coordinates
			// and both restored afterwards.
			g.translate(caption.ox, caption.oy);
			cssLayout.outlinePainter.shiftOrigin(caption.ox, caption.oy);
			caption.paint(g);
			g.translate(-caption.ox, -caption.oy);
			cssLayout.outlinePainter.shiftOrigin(-caption.ox, -caption.oy);
		}
	}

	CSSBox addChild(CSSBox box) {
		if (box instanceof TableRowGroupBox) {
			if (firstRowGroup == null) {
				lastRowGroup = firstRowGroup = box;
				box.next = null;
			} else {
				/* groups with display 50 stay after all other groups */
				if (lastRowGroup.attribs.display == 50 && box.attribs.display != 50) {
					if (firstRowGroup != lastRowGroup) {
						CSSBox b = firstRowGroup;
						while (b.next != null && b.next.attribs.display != 50) {
							b = b.next;
						}
						box.next = b.next;
						b.next = box;
					} else {
						firstRowGroup = box;
						box.next = lastRowGroup;
					}
				} else {
					/* always add to the end */
					lastRowGroup.next = box;
					box.next = null;
					lastRowGroup = box;
				}
			}
			box.setParent(this);
			anonRowGroup = null;
		} else if (box instanceof TableColBox) {
			/* always add to the end */
			if (firstCol == null) {
				lastCol = firstCol = box;
				box.next = null;
			} else {
				lastCol.next = box;
				box.next = null;
				lastCol = box;
			}
		} else if (box instanceof BlockBox && box.attribs.display == 55) {
			caption = (BlockBox)box;
			box.setParent(this);
		} else {
			// Whitespace-only text is dropped instead of creating an anonymous row group.
			if (box instanceof TextBox && ((TextBox)box).isWhitespace()) {
				return this;
			}
			/* any other box must be added to an anon row-group */
			TableRowGroupBox rg = anonRowGroup;
			if (rg == null) {
				// The anonymous group copies the table's attributes with display 48 and has no DOM
				// element.
				CSSAttribs ca = new CSSAttribs(attribs);
				ca.display = 48;
				rg = new TableRowGroupBox(null, ca, cssLayout);
				addChild(rg);
				anonRowGroup = rg;
			}
			rg.addChild(box);
		}
		return this;
	}

	/**
	 * Walks columns by span, with position zero-based. A matching column with children is searched
	 * again from its first child with the remaining position. Example: spans 2 and 3 with position
	 * 3 give the second column at offset 1. Past the total span the result is null.
	 */
	TableColBox colAt(int position) {
		CSSBox c = firstCol;
		while (c != null) {
			TableColBox cb = (TableColBox)c;

			if (cb.span > position) {
				if (cb.firstChild == null) {
					return cb;
				} else {
					c = cb.firstChild;
					continue;
				}
			}
			position -= cb.span;
			c = cb.next;
		}
		return null;
	}

	public String toString() {
		return "table" + super.toString();
	}

	/**
	 * The absolute origin is found from (0, 0) and combined with the box's own size.
	 */
	void findBoundingBox(Rectangle r) {
		Point pos = new Point();
		pos.y = pos.x = 0;
		findAbsolutePosition(pos);
		r.x = pos.x;
		r.y = pos.y;
		r.width = width;
		r.height = height;
	}

}
