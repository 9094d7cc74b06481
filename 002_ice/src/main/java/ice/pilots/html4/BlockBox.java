/*
 * Lays out and paints a CSS block box, which holds either only block-level children stacked
 * vertically or a run of inline content broken into lines. addChild picks the mode: the first
 * block child wraps any earlier inline children into a new BlockBox, and later inline children are
 * grouped into lazily created anonymous BlockBoxes. layout reads minWidth and maxWidth, which
 * computeWidths fills in, so computeWidths runs first (as layoutFloat does). layout also fills the
 * lines table, which findAbsolutePosition, locateRange, getBoxAt and paint read to map run
 * positions to coordinates. The FloatManager passed to layout is shared with the children and is
 * kept in a field only while layout runs.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Boxes of this class report type 1 from getType, which addChild uses to tell block children from
 * FloatBoxes (type 2) and inline boxes.
 */
class BlockBox  extends InlineBox {
  /**
   * Set when the first block child arrives, and nothing here resets it; from then on the direct
   * children are blocks, FloatBoxes, or anonymous blocks holding inline content.
   */
  protected boolean isPureBlock = false;

  /**
   * Anonymous block currently collecting consecutive inline children; cleared whenever a block or
   * float is appended directly, so the next inline child starts a new one.
   */
  private BlockBox anonymousBlock;

  /**
   * One triple per line (start position in the inline run, x offset, height packed as two 16-bit
   * halves whose sum is the line height), followed by one entry holding the run's end, so
   * lines[i+3] is the end of line i.
   */
  protected int lines[] = new int[24];
  /**
   * Number of ints in use in lines, a multiple of three; the end entry sits at lines[sizeLines].
   */
  protected int sizeLines;

  /**
   * Laid out at its own maxWidth and placed at a negative x, so it sits left of this box's origin.
   */
  CSSBox marker;

  /**
   * Set only while layout runs so addLine and layoutFloat can reach the caller's FloatManager;
   * null otherwise, in which case layoutFloat does not register the float.
   */
  private FloatManager floatManager;

  BlockBox(DElement element, CSSAttribs attribs, CSSLayout layout, byte layoutFlags) {
    super(element, attribs, layout, layoutFlags);
  }

  void dispose() {
    marker = null;
    super.dispose();
  }

  int getType() { 
    return 1;
  }

  /**
   * Returns this in every branch; the child may end up inside an anonymous block rather than
   * directly under this box.
   */
  CSSBox addChild(CSSBox child) {
    DNode node;

    if (child.getType() == 1) {
      if (!isPureBlock) {
        if (first != null) {
          // we have become a block container
          CSSAttribs newAttribs = new CSSAttribs(attribs);
          newAttribs.display = 41;
          // The existing children move wholesale into the wrapper with display 41, are reparented,
          // and the list is cleared before the wrapper is appended as the only child.
          InlineBox box = new BlockBox(element, newAttribs,
                                       cssLayout, (byte)0);
          box.first = first;
          box.last = last;
          for (CSSBox c = first; c != null; c = c.next) {
            c.setParent(box);
          }
          last = null;
          first = null;
          super.addChild(box);
        }
        isPureBlock = true;
      }
    } else if (child.getType() != 2) {
      // inline or replaced box or element
      // ignore whitespace when we are block container or first content
      if ((isPureBlock && anonymousBlock == null) || first == null) {
        // A text node (nameId 92) holding a single space is dropped when it would start new
        // content: at the head of an empty box, or where a fresh anonymous block would otherwise
        // be created just for it.
        node = child.getDomNode();
        if (node != null && node.nameId == 92) {
	  DTextNode n = (DTextNode)node;
          if (n.chars.length == 1 && n.chars[0] == ' ')
            return this;
	}
      }
      if (isPureBlock) {
        // Created on the first non-whitespace inline child after a block or float, with display
        // 41, and appended as an ordinary child.
        if (anonymousBlock == null) {
          CSSAttribs newAttribs = new CSSAttribs(attribs);
          newAttribs.display = 41;
          anonymousBlock = new BlockBox(element, newAttribs,
                                        cssLayout, (byte)0);
          super.addChild(anonymousBlock);
        }
        anonymousBlock.addChild(child);
        return this;
      }
    }
    // Reached for block children, floats, and inline children of a box that is still inline;
    // clearing anonymousBlock here makes a block or float split inline content into separate
    // anonymous blocks.
    anonymousBlock = null;
    super.addChild(child);
    return this;
  }

  /**
   * Results are cached: a positive minWidth means the widths were already computed. On return both
   * widths include horizontal border and padding.
   */
  void computeWidths() {
    if (minWidth > 0)
      return;

    if (marker != null)
      marker.computeWidths();

    // Both start at 1, so the guard above skips any later call.
    maxWidth = 1;
    minWidth = 1;
    // Border plus padding is added only at the end, so the comparisons with the specified width
    // below work on content widths.
    int p = attribs.borderLeftWidth + attribs.paddingLeft +
            attribs.borderRightWidth + attribs.paddingRight;
    int specifiedWidth;
    // A percentage width (flag 0x100000) cannot be resolved without the containing width, so it
    // counts as no width here.
    if (attribs.specifiedWidth == -123456 ||
        (attribs.percentFlags & 0x100000) != 0)
      specifiedWidth = 0;
    else
      specifiedWidth = attribs.specifiedWidth;

    // Each width is the largest child width plus that child's fixed margins; percentage margins
    // (flags 0x80, 0x100) and -123456 are left out. Example: a child minWidth of 120 with margins
    // 10 and 20 gives at least 150.
    if (isPureBlock) {
      for (CSSBox c = first; c != null; c = c.next) {
        CSSBox b = c;
        // Floats are measured through their content box.
        if (b.getType() == 2)
          b = ((FloatBox)b).getContent();

        b.computeWidths();
        int ms = 0;
        if (b.attribs.marginLeft != -123456 && 
	    (b.attribs.percentFlags & 0x80) == 0)
          ms += b.attribs.marginLeft;
        if (b.attribs.marginRight != -123456 && 
	    (b.attribs.percentFlags & 0x100) == 0)
          ms += b.attribs.marginRight;
 
        if (b.minWidth+ms > minWidth)
          minWidth = b.minWidth+ms;
        if (b.maxWidth+ms > maxWidth)
          maxWidth = b.maxWidth+ms;
      }

      // A table cell uses its width only as maxWidth, never below minWidth; other blocks take it
      // as minWidth and, if larger, maxWidth, and a width narrower than the content is replaced in
      // attribs by minWidth.
      if (specifiedWidth > 0) {
        if (this instanceof TableCellBox) {
          if (specifiedWidth >= minWidth) {
            maxWidth = specifiedWidth;
          } else
            maxWidth = minWidth;
        } else if (specifiedWidth >= minWidth) {
          minWidth = specifiedWidth;
          if (specifiedWidth > maxWidth)
            maxWidth = specifiedWidth;
        } else
          attribs.specifiedWidth = minWidth;
      }

      // strange, but it may happen
      if (minWidth > maxWidth)
        maxWidth = minWidth;

      minWidth += p;
      maxWidth += p;
      if ((attribs.percentFlags & 4) != 0)
        minWidth = maxWidth;

      return;
    }

    // Inline content: lay out the contents, then collect break positions into the shared
    // cssLayout.buffer, which is enlarged when it cannot hold lineCount entries.
    layoutContents();

    if (lineCount >= cssLayout.buffer.length) {
      cssLayout.buffer = new int[lineCount+10];
    }
    int sizes[] = cssLayout.buffer;
    assignPositions(sizes, 0);

    // The widest run between forced breaks gives maxWidth, and the widest run between any two
    // breaks gives minWidth. Example: sizes {30,-50,80} with extent 100 gives maxWidth 50
    // and minWidth 30.
    if (lineCount > 0) {
      int s = 0;
      for (int i = 0; i < lineCount; i++) {
        if (sizes[i] < 0) {
          int w = (-sizes[i])-s;
          if (w > maxWidth)
            maxWidth = w;
          s = -sizes[i];
        }
      }
      int w = extent-s;
      if (w > maxWidth)
        maxWidth = w;

      int begin = sizes[0];
      if (begin < 0)
        begin = -begin;
      minWidth = begin;
      for (int i = 1; i < lineCount; i++) {
        int end = sizes[i];
        if (end < 0)
          end = -end;
        if (end-begin > minWidth)
          minWidth = end-begin;
        begin = end;
      }
      if (extent - begin > minWidth)
        minWidth = extent - begin;

      if (maxWidth != extent) {
        minWidth--;
      }
    } else if (extent > minWidth) {
      // Without any break points the whole run of width extent is unbreakable, so it sets both
      // widths.
      minWidth = maxWidth = extent;
    }

    // calculate floater widths
    CSSBox box = first;
    // Depth-first walk over all descendants: descend into an InlineBox's first child, else take
    // the next sibling, else climb until an ancestor has a next sibling, stopping on reaching this
    // box. Each float found raises minWidth to its content's minWidth.
    while (box != null) {
      if (box.getType() == 2) {
        CSSBox b = ((FloatBox)box).getContent();
        b.computeWidths();
        if (b.minWidth > minWidth)
          minWidth = b.minWidth;
      }
 
      if (box instanceof InlineBox && ((InlineBox)box).first != null) {
        box = ((InlineBox)box).first;
        continue;
      }

      if (box.next != null) {
        box = box.next;
        continue;
      }
      CSSBox parent = box.parentBox;
      while (parent != this && parent.next == null)
        parent = parent.parentBox;
      if (parent == this)
        break;

      box = parent.next;
    }

    // Same handling as in the block case, except that an unusable specified width is reset to
    // -123456 in attribs, which sends layout into its shrink-to-fit branch.
    if (specifiedWidth > 0) {
      if (this instanceof TableCellBox) {
        if (specifiedWidth >= minWidth) {
          maxWidth = specifiedWidth;
        } else
          maxWidth = minWidth;
      } else if (specifiedWidth >= minWidth) {
        minWidth = specifiedWidth;
        if (specifiedWidth > maxWidth)
          maxWidth = specifiedWidth;
      } else
        attribs.specifiedWidth = -123456;
    }

    // strange, but it may happen
    if (minWidth > maxWidth)
      maxWidth = minWidth;

    minWidth += p;
    maxWidth += p;
    if ((attribs.percentFlags & 4) != 0)
      minWidth = maxWidth;
  }

  /**
   * fw and fh are the available width and height (fh is -1 when unknown, as layoutFloat and the
   * marker pass). Sets width, height and the children's ox and oy, and reports each vertical
   * advance to fm.placeFloats as a delta, so that floats follow the current y.
   */
  public void layout(int fw, int fh, FloatManager fm) {
    floatManager = fm;

    int wp = attribs.borderLeftWidth + attribs.paddingLeft + 
             attribs.borderRightWidth + attribs.paddingRight;
    int left = 0;
    int right = 0;
    // positioning 6 takes the full available width with no margins.
    if (attribs.positioning == 6) {
      width = fw;
    } else if (attribs.specifiedWidth == -123456 ||
               attribs.display == 54) {
      // shrink to fit
      if (attribs.marginLeft == -123456
          && attribs.marginRight == -123456) {
        width = fw;
      } else {
        if (attribs.marginLeft != -123456) {
          left = attribs.marginLeft;
          if ((attribs.percentFlags & 0x80) != 0)
            left = left*fw / 100;
        }
        if (attribs.marginRight != -123456) {
          right = attribs.marginRight;
          if ((attribs.percentFlags & 0x100) != 0)
            right = right*fw / 100;
        }
        width = fw-left-right;
      }
      // If overflow has a value other than visible and the width of the
      // box is larger than its maxWidth, then instead of growing the box it
      // overflows.
      if ((attribs.layoutFlags & 3) != 0) {
        // The surplus goes into right, which only feeds the float manager offset, so the box keeps
        // its left position.
        if (width > maxWidth) {
          right += width-maxWidth;
          width = maxWidth;
        }
      }
    } else { // explicit width
      if ((attribs.percentFlags & 0x100000) != 0) {
        // The percentage is of fw, with border and padding added on top: 50% of 600 with wp 20
        // gives 320.
        width = wp+(attribs.specifiedWidth*fw / 100);
        if (attribs.marginLeft == -123456
            && attribs.marginRight == -123456) {
          // With both margins unset the box is centred: fw 600 and width 320 give 140 on each
          // side.
          left = right = (fw-width) / 2;
        } else {
          if (attribs.marginLeft != -123456)
            left = attribs.marginLeft;
          if (attribs.marginRight != -123456)
            right = attribs.marginRight;
          // Margins are made to sum with width to fw, the right one absorbing the difference; if
          // width plus left overflows, left is cut to fw-width and right becomes 0, and a box
          // wider than fw gets no margins.
          if (width+left+right < fw) {
            right = fw-width-left;
          } else if (width+left+right > fw) {
            if (width >= fw) {
              right = left = 0;
            } else if (width+left >= fw) {
              right = 0;
              left = fw-width;
            } else
              right = fw-width-left;
          }
        }
        // Content wider than the percentage width wins, and the excess comes out of the right
        // margin.
        if (width < minWidth) {
          right -= minWidth-width;
          width = minWidth;
        }
      } else { // explicit fixed width
        // A fixed width is raised to minWidth before margins are resolved; the percentage case
        // adjusts afterwards instead.
        width = attribs.specifiedWidth+wp;
        if (width < minWidth)
          width = minWidth;

        if (attribs.marginLeft == -123456
            && attribs.marginRight == -123456) {
          left = right = (fw-width) / 2;
        } else {
          if (attribs.marginLeft != -123456)
            left = attribs.marginLeft;
          if (attribs.marginRight != -123456)
            right = attribs.marginRight;
          if (width+left+right < fw) {
            right = fw-width-left;
          } else if (width+left+right > fw) {
            if (width >= fw) {
              right = left = 0;
            } else if (width+left >= fw) {
              right = 0;
              left = fw-width;
            } else
              right = fw-width-left;
          }
        }
      }
    }

    // The float manager is narrowed by margin, border and padding on both sides while children lay
    // out; the opposite offset after layout undoes this, so the two offset calls must stay paired.
    ox += left;
    fm.offset(left+attribs.borderLeftWidth+attribs.paddingLeft, 
             -(right+attribs.borderRightWidth+attribs.paddingRight));

    int contentHeight = -1;
    // contentHeight stays -1 without a specified height; a percentage height needs a known fh and
    // is ignored for table cells.
    if (attribs.specifiedHeight != -123456) {
      if ((attribs.percentFlags & 8) != 0) {
        if (fh >= 0 && !(this instanceof TableCellBox))
          contentHeight = (attribs.specifiedHeight*fh / 100);
      } else
         contentHeight = attribs.specifiedHeight;
    }
    sizeLines = 0;
    // layout the marker box, if any
    if (marker != null) {
      // A throwaway FloatManager keeps this box's floats from affecting the marker.
      FloatManager tmp = FloatManager.obtain(0, marker.maxWidth);
      marker.layout(marker.maxWidth, -1, tmp);
      tmp.dispose();
      marker.ox = -marker.width;
      marker.oy = 0;
    }

    // Block children stack vertically inside the content area, starting below the top border and
    // padding.
    if (isPureBlock) {
      int width = this.width-attribs.borderLeftWidth-attribs.paddingLeft-
                             attribs.borderRightWidth-attribs.paddingRight;

      height = attribs.borderTopWidth+attribs.paddingTop;
      fm.placeFloats(height);
      int bpLeft = attribs.borderLeftWidth+attribs.paddingLeft;

      int margin = 0;
      // margin holds the previous child's bottom margin; the gap before each child is the larger
      // of it and the child's top margin, so 20 below and 10 above give 20, not 30.
      for (CSSBox c = first; c != null; c = c.next) {
        if (c.getType() == 2) {
          // Floats are laid out at content width and registered with fm before the following
          // blocks flow around them.
          layoutFloat(((FloatBox)c).getContent());
          fm.placeFloats(0);
        } else {

          if ((c.attribs.layoutFlags & 4) != 0) {
            height += fm.clearLeft();
          }
          if ((c.attribs.layoutFlags & 8) != 0) {
            height += fm.clearRight();
          }

          // tft is the width left beside floats, capped at the content width; it is only used to
          // push a narrower child right (textAlign 3) or centre it (textAlign 2, or a table child
          // with textAlign 2).
          int tft = width;
          if (fm.hasFloats())
            tft = fm.getAvailableWidth();
          if (tft > width)
            tft = width;

          if (margin < c.attribs.marginTop)
            margin = c.attribs.marginTop;

          height += margin;
          fm.placeFloats(margin);

          c.oy = height;
          c.ox = bpLeft;

          int h;
          if (contentHeight >= 0)
            h = contentHeight;
          else
            h = fh;

          // A BlockBox child advances the shared fm by its own height during this call, which is
          // why height += c.height below has no placeFloats call.
          c.layout(width, h-attribs.borderTopWidth-attribs.paddingTop
                       -attribs.borderBottomWidth-attribs.paddingBottom, fm);

          if (attribs.textAlign == 3 &&
              c.width < tft) {
            c.ox += tft-c.width;
          } else if ((attribs.textAlign == 2 ||
                     (c instanceof TableBox &&
                      c.attribs.textAlign == 2)) &&
                     c.width < tft) {
            c.ox += (tft-c.width)/2;
          }
          // A negative top margin pulls the child up over what precedes it; the collapse step
          // above never lowers margin below 0, so it is applied here.
          if (c.attribs.marginTop < 0 &&
              c.attribs.marginTop != -123456) {
            c.oy += c.attribs.marginTop;
            height += c.height+c.attribs.marginTop;
            fm.placeFloats(c.attribs.marginTop);
          } else
            height += c.height;

          // Negative bottom margins are dropped.
          if (c.attribs.marginBottom >= 0)
            margin = c.attribs.marginBottom;
          else
            margin = 0;
        }
      }
      // The last child's bottom margin stays inside this box.
      height += margin;
      fm.placeFloats(margin);

    } else { // inline content
      // height is set to the space inside border and padding, and width is narrowed by wp, only
      // for layoutContents; both are reset right after.
      int h = contentHeight;
      if (h < 0)
        h = fh;

      // layout needs full padding, we'll correct that later
      height = h - attribs.borderTopWidth - attribs.paddingTop
                 - attribs.borderBottomWidth - attribs.paddingBottom;

      // layout children
      width -= wp;
      layoutContents();

      width += wp;

      height = attribs.borderTopWidth+attribs.paddingTop;
      fm.placeFloats(height);

      // layout inline content
      int count = lineCount;
      // Break positions go into fm.scratch, grown when too small; negative entries are forced
      // breaks.
      if (count >= fm.scratch.length)
        fm.scratch = new int[count+10];

      int sizes[] = fm.scratch;
      assignPositions(sizes, 0);
      // Greedy line breaking: begin is where the current line starts and k the break under test.
      // With 100 available and breaks at 40, 90, 130, the run to 130 is too long, so a line ends
      // at 90 and 130 is retried from begin 90.
      int begin = 0;
      int k = 0;
      while (k < count) {
        int end = sizes[k];
        if (end < 0) {
          end = -end;
          // A forced break whose run does not fit (one unit of slack) first closes a line at the
          // previous break; k is decremented so the same forced break is tested again from the new
          // begin.
          if ((end - begin) > fm.getAvailableWidth()+1) {
            if (k > 0) {
              int e = sizes[k - 1];
              if (e < 0)
                e = -e;
              if (begin != e) {
                end = e;
                k--;
              }
            }
          }
          addLine(begin, end, true);
          begin = end;
          k++;
        } else if (end-begin > fm.getAvailableWidth()) {
          int next = k;
          if (next > 0) {
            int e = sizes[next - 1];
            if (e < 0)
              e = -e;
            if (begin != e) {
              end = e;
              next--;
            }
          }
          // With no earlier break to fall back on and floats present, fm.clear moves down past
          // floats and returns the distance, stored as an empty line entry with offset 0; k is not
          // advanced, so the run is retried lower down.
          if (next == k && fm.hasFloats()) { // may contain a float
            // calculate line height and size
            int w = fm.clear(end-begin);
            // put this in lines
            lines[sizeLines] = begin;
            lines[sizeLines+1] = 0;
            lines[sizeLines+2] = w;
            // advance y
            height += w;
            sizeLines+=3;
          } else {
            // Otherwise the line ends at the fallen-back break, or overflows when a single piece
            // is wider than the space.
            addLine(begin, end, false);
            begin = end;
            k = next + 1;
          }
        } else
          k++;
      }

      // A trailing forced break, or a last break needed because the rest up to extent does not
      // fit, closes a line before the remainder.
      if (count > 0) {
        int end = sizes[count - 1];
        if (end < 0 && (-end)-begin > 0) {
          if (end < 0)
            end = -end;
          addLine(begin, end, true);
          begin = end;
        } else if (extent - begin > fm.getAvailableWidth() && end-begin > 0) {
          addLine(begin, end, false);
          begin = end;
        }
      }

      // The rest up to extent becomes the last line; a box with no breaks still gets one line,
      // even an empty one.
      if (extent > begin || count == 0)
        addLine(begin, extent, false);

      // End entry read as lines[i+3] by the lookups and by paint.
      lines[sizeLines] = extent;

      // Halves the table when less than half is used, never below 24 ints; the copy keeps the end
      // entry.
      if (sizeLines+4 < lines.length/2 && lines.length > 24) {
        int[] tmp = new int[lines.length / 2];
        System.arraycopy(lines, 0, tmp, 0, sizeLines+1);
        lines = tmp;
      }
    }

    height += attribs.borderBottomWidth+attribs.paddingBottom;
    fm.placeFloats(attribs.borderBottomWidth+attribs.paddingBottom);

    // Extends to the specified height when content is shorter, except for a percentage height
    // inside a table cell; the extra space is reported to fm, and a table cell keeps its natural
    // height in contentHeight.
    if (contentHeight >= 0 && contentHeight > height 
        && (parentBox == null ||
            !(parentBox instanceof TableCellBox) ||
            (attribs.percentFlags & 8) == 0)) {
      fm.placeFloats(contentHeight-height);
      if (this instanceof TableCellBox) {
        ((TableCellBox)this).contentHeight = height;
      }
      height = contentHeight;
    }

    fm.offset(-left-attribs.borderLeftWidth-attribs.paddingLeft,
             right+attribs.borderRightWidth+attribs.paddingRight);

    // Cleared so layoutFloat calls outside layout do not register with a stale manager.
    floatManager = null;

    // For nameId 42 the whole box is aligned within fw: textAlign 3 adds all the spare width to
    // ox, textAlign 2 half of it.
    if (element.nameId == 42) {
      // center text
      if (attribs.textAlign == 3 &&
          width < fw) {
        ox += fw-width;
        return;
      }
      if (attribs.textAlign == 2 &&
          width < fw) {
        ox += (fw-width)/2;
      }
    } 
  }

  /**
   * Grows lines by doubling when fewer than four slots remain (three for the line, one for the end
   * entry). The x offset is the float manager's left edge plus any alignment share: left 10,
   * available 200, line length 120, centred gives 50. measureRange returns the packed height,
   * whose halves summed advance both height and fm.
   */
  private final void addLine(int begin, int end, boolean exact) {
    if (sizeLines+4 > lines.length) {
      int[] tmp = new int[lines.length * 2];
      System.arraycopy(lines, 0, tmp, 0, lines.length);
      lines = tmp;
    }

    int lLeft = floatManager.getLeftOffset();
    int fWidth = floatManager.getAvailableWidth();

    lines[sizeLines] = begin;

    begin = end-begin;

    if (attribs.textAlign == 3 && begin < fWidth) {
      lines[sizeLines+1] = lLeft+fWidth-begin;
    } else if (attribs.textAlign == 2 && begin < fWidth) {
      lines[sizeLines+1] = lLeft+(fWidth-begin)/2;
    } else
      lines[sizeLines+1] = lLeft;

    int h = measureRange(lines[sizeLines], begin);
    lines[sizeLines+2] = h;
    // advance y
    h = (h >> 16)+(h & 0xffff);
    floatManager.placeFloats(h);
    height += h;
    sizeLines+=3;
  }

  /**
   * The float is sized against this box's content width in its own FloatManager with unknown
   * height (-1); a positive top margin moves it down.
   */
  final void layoutFloat(CSSBox box) {
    int l = attribs.borderLeftWidth+attribs.paddingLeft;
    int r = attribs.borderRightWidth+attribs.paddingRight;
    int fw = width - l-r;
    box.ox = 0;
    box.oy = 0;
    if (box.attribs.marginTop > 0)
      box.oy += box.attribs.marginTop;
    box.computeWidths();
    FloatManager tmp = FloatManager.obtain(0, fw);
    box.layout(fw, -1, tmp);
    tmp.dispose();
    if (floatManager != null)
      floatManager.add(box);
  }

  /**
   * Converts p to the coordinates of the nearest ancestor with positioning 126 or 6, or of the
   * root. For inline content p.x enters as a run position: the line holding it is found, p.x
   * becomes its offset in that line plus the line's x offset, and p.y gains the heights of the
   * lines above. A box without a parent adds nothing.
   */
  void findAbsolutePosition(Point p) {
    if (parentBox == null)
      return;
    if (!isPureBlock) {
      int y = 0;
      for (int i = 0; i < sizeLines; i += 3) {
        if (p.x >= lines[i] && p.x < lines[i + 3]) {
          p.x -= lines[i];
          p.x += lines[i+1];
          p.y += y;
          break;
        }
        y += (lines[i + 2] >> 16) + (lines[i + 2] & 0xffff);
      }
      p.x += attribs.paddingLeft+attribs.borderLeftWidth;
      p.y += attribs.paddingTop+attribs.borderTopWidth;
    }
    p.x += ox;
    p.y += oy;
    if (attribs.positioning != 126 &&
        attribs.positioning != 6 &&
        parentBox != null) {
      parentBox.findAbsolutePosition(p); 
    }
  }

  /**
   * Maps origin (0,0), so for inline content the box starts at the line holding run position 0.
   */
  void findBoundingBox(Rectangle r) { 
    Point p = new Point();
    findAbsolutePosition(p);
    r.x = p.x;
    r.y = p.y;
    r.width = width;
    r.height = height;
  }

  /**
   * Finds the rectangle covering run positions begin to begin+len. A range inside one line gives
   * an exact rectangle; one running into a later line gives a full-width rectangle from the start
   * line's top to the end line's bottom. The +1 lets a range end one position past a line's end
   * and still belong to it.
   */
  void locateRange(Rectangle r, int begin, int len) {
    int y = 0;
    int begin_y = -1;
    for (int i = 0; i < sizeLines; i += 3) {
      if (begin_y >= 0) {
        if (lines[i+3]+1 >= begin+len) {
          r.x = 0;
          r.width = width;
          r.y = begin_y;
          r.height = y+(lines[i + 2] >> 16)+(lines[i + 2] & 0xffff)-begin_y;
          break;
        }
      } else if (begin >= lines[i] && begin < lines[i+3]) {
        if (begin+len <= lines[i + 3]+1) {
          r.x = lines[i+1]+begin-lines[i];
          r.width = len;
          r.y = y;
          r.height = (lines[i + 2] >> 16)+(lines[i + 2] & 0xffff);
          break;
        } else
          begin_y = y;
      }
      y += (lines[i + 2] >> 16)+(lines[i + 2] & 0xffff);
    }
    // If r arrives with width 0, a range found on no line leaves it unchanged and untranslated.
    if (r.width > 0) {
      r.x += ox+attribs.borderLeftWidth+attribs.paddingLeft;
      r.y += oy+attribs.paddingTop+attribs.borderTopWidth;
    }
  }

  /**
   * Returns the deepest box at (x, y), given in this box's coordinates, and stores the point
   * relative to that box in p; this method itself falls back to returning this, never null.
   */
  CSSBox getBoxAt(int x, int y, Point p) {
    if (isPureBlock) {
      for (CSSBox c = first; c != null; c = c.next) {
        // Children are in vertical order: those ending above y are skipped and the loop stops at
        // the first one starting below y. If a child finds no box but the point lies inside its
        // rectangle (or its clip rectangle), the search stops and this box is returned.
        if (c.oy+c.height >= y) {
          if (c.oy > y)
            break;

          CSSBox b = c.getBoxAt(x-c.ox, y-c.oy, p);
          if (b != null)
            return b;

          if (c.attribs.clipRect != null) {
            if (x >= c.ox+c.attribs.clipRect.left && x < c.ox+c.attribs.clipRect.right &&
                y >= c.oy+c.attribs.clipRect.top && y < c.oy+c.attribs.clipRect.bottom)
              break;
          } else if (x >= c.ox && x < c.ox+c.width &&
                     y >= c.oy && y < c.oy+c.height)
            break;
        }
      }
    } else {
      int bpLeft = attribs.borderLeftWidth+attribs.paddingLeft;
      int ly = attribs.borderTopWidth+attribs.paddingTop;
      int lcount = 0;
      // Finds the line whose rectangle holds the point and hands the superclass the run position
      // x-t+x1 and the y within that line.
      for (int i = 0; i < sizeLines; i += 3) {
        int t = attribs.borderLeftWidth+attribs.paddingLeft+lines[i+1];
        int x1 = lines[i];
        int w = lines[i + 3]-x1;
        int h = lines[i + 2];
        int b = h >> 16;
        h = h & 0xffff;
        if (x >= t && x < t+w && y >= ly && y < ly+b+h) {
          return super.getBoxAt(x-t+x1, y-ly, p);
        }
        ly += b+h;
      }
    }
    p.x = x;
    p.y = y;
    return this;
  }

  /**
   * When a clip rectangle is set, painting goes through a clipped child Graphics, which is
   * disposed at the end.
   */
  public void paint(Graphics g) {
    if ((attribs.displayFlags & 1) == 0)
      return;

    Graphics dg = g;
    if (attribs.clipRect != null) {
      dg = g.create(0, 0, width, height);
      dg.clipRect(attribs.clipRect.left, attribs.clipRect.top,
                  attribs.clipRect.right-attribs.clipRect.left,
                  attribs.clipRect.bottom-attribs.clipRect.top);
    }

    Rectangle r = dg.getClipBounds();

    if (parentBox != null) // must not paint background of viewport
      paintBackground(dg, r, 0, 0, width, height, 0);

    // Each border side is drawn only when its width is positive and its style is not 8.
    paintBorders(dg, r, 0, 0, width, height,
                 attribs.borderTopWidth > 0 && attribs.borderTopStyle != 8,
                 attribs.borderBottomWidth > 0 && attribs.borderBottomStyle != 8,
                 attribs.borderLeftWidth > 0 && attribs.borderLeftStyle != 8,
                 attribs.borderRightWidth > 0 && attribs.borderRightStyle != 8);

    OutlinePainter outpaint = cssLayout.outlinePainter;

    if (isPureBlock) {
      // Children outside the clip's vertical span are skipped; the Graphics origin and the outline
      // painter's origin shift together and are restored after each child.
      for (CSSBox c = first; c != null; c = c.next) {
        if (c.oy+c.height >= r.y) {
          if (c.oy > r.y+r.height)
            break;

          dg.translate(c.ox, c.oy);
          outpaint.shiftOrigin(c.ox, c.oy);
          c.paint(dg);
          dg.translate(-c.ox, -c.oy);
          outpaint.shiftOrigin(-c.ox, -c.oy);
        }
      }
    } else {
      int bpLeft = attribs.borderLeftWidth+attribs.paddingLeft;
      int y = attribs.borderTopWidth+attribs.paddingTop;
      // Lines above the clip only advance y, and a line below it ends the loop; a line whose start
      // equals the next start is empty, such as a float-clearing entry, and also only advances y.
      for (int i = 0; i < sizeLines; i += 3) {
        int x1 = lines[i];
	int h = lines[i+2];
        int b = h >> 16;
        h = h & 0xffff;
        if (y+h+b < r.y) {
          y += b+h;
        } else if (y > r.y+r.height) {
	  break;
        } else {
          if (lines[i+3] == x1) { // empty line
            y += b+h;
          } else {
             // Translate so run position x1 lands at the line's x offset inside border and
             // padding; paintChildren then draws that slice of the run using the two packed height
             // halves.
             dg.translate(bpLeft-x1+lines[i+1], y);
             outpaint.shiftOrigin(bpLeft-x1+lines[i+1], y);
             paintChildren(dg, x1, lines[i+3]-x1, b, h);
             dg.translate(-bpLeft+x1-lines[i+1], -y);
             outpaint.shiftOrigin(-bpLeft+x1-lines[i+1], -y);
             y += b+h;
          }
        }
      }
    }
    // The marker is painted last, at its negative x offset.
    if (marker != null) {
      dg.translate(marker.ox, marker.oy);
      outpaint.shiftOrigin(marker.ox, marker.oy);
      marker.paint(dg);
      dg.translate(-marker.ox, -marker.oy);
      outpaint.shiftOrigin(-marker.ox, -marker.oy);
    }

    if (g != dg)
      dg.dispose();
  }
}
