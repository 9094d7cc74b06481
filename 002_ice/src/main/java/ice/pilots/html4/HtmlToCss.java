/*
 * Turns presentational HTML attributes into values on a CSSAttribs record. applyStyle switches on
 * the element's numeric name id and either sets fields directly or calls the private helpers. Each
 * helper reads one or two attributes and writes only when a value is present and parses. Lengths
 * go through parseLength, which scales pixel counts by pixel/256 and marks percentages and absence
 * with negative results, so callers tell the cases apart by sign. Table cells also read the
 * attributes and box of the table three levels up.
 */
package ice.pilots.html4;

import java.awt.Color;

/**
* This converts presentational attributes of html elements
* as though they were CSS properties.
* This only parses the subset of properties that can be expressed in html.
*/
final class HtmlToCss {

	/**
	 * Sentinel for a missing or unparsable length; it is negative, so callers that test n >= 0
	 * skip it, and applySize compares against it to tell it apart from a percentage.
	 */
	private static int NO_VALUE = -12345;

	/**
	* Apply attributes of this element to this attr holder.
	*/
	static void applyStyle(DElement elem, CSSAttribs attr, CSSBox parentBox, int pixel) {
		Color c;
		int n;
		// pixel is a fixed-point scale where 256 means one to one; parentBox must be non-null for
		// FONT elements with a size attribute and for TD and TH, which climb its parents.
		switch( elem.nameId ) {
		case 1: // A
			String link = elem.getAttribute(46); // href
			if(link != null) {
				String clrStr;
				// The cast assumes name id 1 is always a DAnchorElement; visited links take the
				// document's vlink color, others the link color, and an unset or unparsable color
				// leaves textColor unchanged.
				if(((DAnchorElement)elem).getVisited()) {
					clrStr = elem.doc.getVlinkColor();
				} else {
					clrStr = elem.doc.getLinkColor();
				}
				if(clrStr != null) {
					char chars[] = clrStr.toCharArray();
					c = CSSUtil.parseColor(chars,0,chars.length);
					if(c != null) {
						attr.textColor = c;
						break;
					}
				}
			}
			break;

		case 5: // APPLET
			applySize(elem, attr, pixel);
			applyMargins(elem, attr, pixel);
			applyAlignFlags(elem, attr);
			break;

		case 13: // BODY
			applyBgColor(elem, attr);
			applyColor(elem, attr, 109); // text
			String bgImg = elem.getAttribute(11); // background
			// Fills the background image only if none is set yet, whereas TABLE and TD overwrite
			// it.
			if(bgImg != null && attr.backgroundImage == null) {
				attr.backgroundImage = bgImg;
			}
			// Order matters: marginwidth and marginheight set both sides first, then the
			// single-side attributes below override them; e.g. marginheight=10 with topmargin=0
			// gives top 0 and bottom 10, scaled. Zero is applied here because the test is n >= 0.
			n = parseLength(elem, 58, pixel); // marginwidth
			if(n >= 0) {
				attr.marginRight = n;
				attr.marginLeft = n;
			}
			n = parseLength(elem, 57, pixel); // marginheight
			if(n >= 0) {
				attr.marginBottom = n;
				attr.marginTop = n;
			}
			// These attribute ids are looked up by name on each call rather than being fixed
			// constants.
			n = parseLength(elem, Names.instance.getAttrId(2,"topmargin"), pixel);
			if(n >= 0) {
				attr.marginTop = n;
			}
			n = parseLength(elem, Names.instance.getAttrId(2,"bottommargin"), pixel);
			if(n >= 0) {
				attr.marginBottom = n;
			}
			n = parseLength(elem, Names.instance.getAttrId(2,"leftmargin"), pixel);
			if(n >= 0) {
				attr.marginLeft = n;
			}
			n = parseLength(elem, Names.instance.getAttrId(2,"rightmargin"), pixel);
			if(n >= 0) {
				attr.marginRight = n;
			}
			break;

		case 14: // BR
			String cls = elem.getAttribute(23); // clear
			// Matching ignores case; "all" acts like "both" and sets both bits, and any other
			// value sets none.
			if(cls != null) {
				if(cls.equalsIgnoreCase("left")) {
					attr.layoutFlags |= 4;
				} else if(cls.equalsIgnoreCase("right")) {
					attr.layoutFlags |= 8;
				} else if(cls.equalsIgnoreCase("both") || cls.equalsIgnoreCase("all")) {
					attr.layoutFlags |= 4 | 8;
				}
			}
			break;

		case 20: // COL
			applyHAlign(elem, attr);
			applyVAlign(elem, attr, 113); // valign
			applyBgColor(elem, attr);
			applySize(elem, attr, pixel);
			break;

		case 21: // COLGROUP
			applyHAlign(elem, attr);
			applyVAlign(elem, attr, 113); // valign
			applyBgColor(elem, attr);
			applySize(elem, attr, pixel);
			break;

		case 26: // DIV
			applyHAlign(elem, attr);
			applyBgColor(elem, attr);
			break;

		case 31: // FONT
			applyColor(elem, attr, 27); // color

			String face = elem.getAttribute(40); // face
			if(face != null) {
				attr.familyIndex = FontCache.getFontIndex(face);
			}

			// A leading + or - makes the size relative to the parent's font size, e.g. "+2" gives
			// relSize 2 and "-1" gives -1; other values are absolute sizes scaled by pixel. An
			// empty or non-numeric string throws inside the try and leaves fontSize unchanged.
			String ssizr = elem.getAttribute(100); // size
			if(ssizr != null) {
				try {
					char ch = ssizr.charAt(0);
					int parentFontSize = parentBox.attribs.fontSize;
					if(ch == '+' || ch == '-') {
						int relSize = Integer.parseInt(ssizr.substring(1));
						if(ch == '-') {
							relSize = -relSize;
						}
						attr.fontSize = FontCache.getRelativeFontSize(relSize,parentFontSize);
					} else {
						int absSize = Integer.parseInt(ssizr);
						attr.fontSize = FontCache.getFontSize(absSize, pixel);
					}
				} catch(Exception e) {
				}
			}

			// Read after size, so a valid point-size wins. Example: point-size 12 with pixel 256
			// gives 12*120/72 = 20, then (20*256)>>8 = 20; anything below FontCache.minFontSize is
			// raised to it.
			String psize = elem.getAttribute("point-size");
			if(psize != null) {
				try {
					int p = Integer.parseInt(psize);
					//1 point is 1/72 inch.
					//120 is the standard "browser" pixels per inch.
					p = p*120/72;
					//Convert to fixed point pixels
					p = (p*pixel)>>8;
					if(p < FontCache.minFontSize) {
						p = FontCache.minFontSize;
					}
					attr.fontSize = p;
				} catch(Exception e) {
//@todo apply auto font size instead of just ignoring garbage point size?
				}
			}
			break;

		case 35: // H1
		case 36: // H2
		case 37: // H3
		case 38: // H4
		case 39: // H5
		case 40: // H6
			applyHAlign(elem, attr);
			break;

		case 42: // HR
			applyHAlign(elem, attr);
			applySize(elem, attr, pixel);
			break;

		case 45: // IFRAME
		case 60: // OBJECT
			applySize(elem, attr, pixel);
			applyMargins(elem, attr, pixel);
			applyAlignFlags(elem, attr);
			break;

		case 46: // IMG
			applySize(elem, attr, pixel);
			applyMargins(elem, attr, pixel);
			applyAlignFlags(elem, attr);
			applyVAlign(elem, attr, 6); // align
			applyVAlign(elem, attr, 113); // valign
			break;

		case 47: // INPUT
			applyHAlign(elem, attr);
			applySize(elem, attr, pixel);
			break;

		case 64: // P
			applyHAlign(elem, attr);
			break;

		case 79: // TABLE
			String tableImg = elem.getAttribute(11); // background
			if(tableImg != null) {
				attr.backgroundImage = tableImg;
			}
			applySize(elem, attr, pixel);
			applyAlignFlags(elem, attr);
			applyBgColor(elem, attr);
			// A cellspacing that fails to parse leaves spacing untouched; only an absent attribute
			// on a non-synthetic table gets the default of 3.
			if(elem.getAttribute(15) != null) { // cellspacing
				n = parseLength(elem, 15, pixel);
				if(n >= 0) {
					attr.borderSpacingH = n;
					attr.borderSpacingV = n;
				}
			} else if(!elem.getSynthetic()) {
				attr.borderSpacingH = 3;
				attr.borderSpacingV = 3;
			}
			// a border attribute without a number means a border of 1
			int tableBorder = 0;
			// An absent attribute gives 0, and the style and width fields below are written in
			// every case, so a borderless table still gets zero widths.
			String tableBorderStr = elem.getAttribute(13); // border
			if(tableBorderStr != null) {
				tableBorder = 1;
				try {
					tableBorder = Integer.parseInt(tableBorderStr);
				} catch(Exception e) {
				}
			}
			attr.borderTopStyle = 155;
			attr.borderBottomStyle = 155;
			attr.borderLeftStyle = 155;
			attr.borderRightStyle = 155;
			attr.borderTopWidth = tableBorder;
			attr.borderBottomWidth = tableBorder;
			attr.borderLeftWidth = tableBorder;
			attr.borderRightWidth = tableBorder;
			break;

		case 80: // TBODY
		case 83: // TFOOT
		case 85: // THEAD
			applyHAlign(elem, attr);
			applyVAlign(elem, attr, 113); // valign
			break;

		case 81: // TD
		case 84: // TH
			String cellImg = elem.getAttribute(11); // background
			if(cellImg != null) {
				attr.backgroundImage = cellImg;
			}
			applyHAlign(elem, attr);
			applyVAlign(elem, attr, 113); // valign
			applySize(elem, attr, pixel);
			applyBgColor(elem, attr);
			// cell -> row -> row group -> table
			DElement table = (DElement)elem.getParentDNode().getParentDNode().getParentDNode();
			String cellBorderStr = table.getAttribute(13); // border
			int cellBorder = 0;
			if(cellBorderStr != null) {
				cellBorder = 1;
				try {
					cellBorder = Integer.parseInt(cellBorderStr);
				} catch(Exception e) {
				}
			}
			// Any positive table border gives cells a width of 1, not the table's number; e.g.
			// border=5 still yields 1-pixel cell borders, colored with the table box's background
			// when it has one.
			if(cellBorder > 0) {
				attr.borderTopStyle = 154;
				attr.borderBottomStyle = 154;
				attr.borderLeftStyle = 154;
				attr.borderRightStyle = 154;
				attr.borderTopWidth = 1;
				attr.borderBottomWidth = 1;
				attr.borderLeftWidth = 1;
				attr.borderRightWidth = 1;
				// These three box steps mirror the three DOM steps above, so the box tree must
				// nest the same way as the DOM.
				c = parentBox.parentBox.parentBox.attribs.backgroundColor;
				if(c != null) {
					attr.borderTopColor = c;
					attr.borderBottomColor = c;
					attr.borderLeftColor = c;
					attr.borderRightColor = c;
				}
			}
			// The table's cellpadding goes into the cell's margin fields, scaled by pixel;
			// percentages and missing values are negative and are skipped.
			n = parseLength(table, 14, pixel); // cellpadding
			if(n >= 0) {
				attr.marginTop = n;
				attr.marginBottom = n;
				attr.marginLeft = n;
				attr.marginRight = n;
			}
			break;

		case 87: // TR
			applyHAlign(elem, attr);
			applyVAlign(elem, attr, 113); // valign
			applyBgColor(elem, attr);
			break;
		}
	}

	/**
	 * Any align value other than right, center or middle, including left, gives textAlign 1.
	 */
	private static void applyHAlign(DElement elem, CSSAttribs attr) {
		String align = elem.getAttribute(6); // align
		if(align == null) {
			return;
		}
		if(align.equalsIgnoreCase("right")) {
			attr.textAlign = 3;
		} else if(align.equalsIgnoreCase("center") || align.equalsIgnoreCase("middle")) {
			attr.textAlign = 2;
		} else {
			attr.textAlign = 1;
		}
	}

	/**
	 * Shared by align and valign; unknown values leave verticalAlign as it was. For IMG, valign is
	 * applied after align, so it wins when both are recognized.
	 */
	private static void applyVAlign(DElement elem, CSSAttribs attr, int attrId) {
		String align = elem.getAttribute(attrId);
		if(align == null) {
			return;
		}
		if(align.equalsIgnoreCase("top")) {
			attr.verticalAlign = 16;
		} else if(align.equalsIgnoreCase("bottom")) {
			attr.verticalAlign = 17;
		} else if(align.equalsIgnoreCase("middle")) {
			attr.verticalAlign = 144;
		} else if(align.equalsIgnoreCase("baseline")) {
			attr.verticalAlign = 140;
		}
	}

	/**
	 * right and left set layout bits 2 and 1, while center changes textAlign instead; other values
	 * do nothing.
	 */
	private static void applyAlignFlags(DElement elem, CSSAttribs attr) {
		String align = elem.getAttribute(6); // align
		if(align == null) {
			return;
		}
		if(align.equalsIgnoreCase("right")) {
			attr.layoutFlags |= 2;
		} else if(align.equalsIgnoreCase("left")) {
			attr.layoutFlags |= 1;
		} else if(align.equalsIgnoreCase("center")) {
			attr.textAlign = 2;
		}
	}

	/**
	 * A negative result other than NO_VALUE is a percentage, stored as a positive number with a
	 * flag bit; e.g. width="50%" gives specifiedWidth 50 and percentFlags |= 0x100000.
	 */
	private static void applySize(DElement elem, CSSAttribs attr, int pixel) {
		int n = parseLength(elem, 119, pixel); // width
		if(n >= 0) {
			attr.specifiedWidth = n;
		} else if(n != NO_VALUE) {
			attr.specifiedWidth = -n;
			attr.percentFlags |= 0x100000;
		}
		n = parseLength(elem, 45, pixel); // height
		if(n >= 0) {
			attr.specifiedHeight = n;
		} else if(n != NO_VALUE) {
			attr.specifiedHeight = -n;
			attr.percentFlags |= 8;
		}
	}

	private static void applyMargins(DElement elem,  CSSAttribs attr, int pixel) {
		int n = parseLength(elem, 48, pixel); // hspace
		// Uses n > 0, so hspace="0" keeps the existing margins, unlike BODY, where zero is
		// applied.
		if(n > 0) {
			attr.marginRight = n;
			attr.marginLeft = n;
		}
		n = parseLength(elem, 118, pixel); // vspace
		if(n > 0) {
			attr.marginBottom = n;
			attr.marginTop = n;
		}
	}

	private static void applyBgColor(DElement elem, CSSAttribs attr) {
		String clrStr = elem.getAttribute(12); // bgcolor
		if(clrStr != null) {
			char chars[] = clrStr.toCharArray();
			Color c = CSSUtil.parseColor(chars,0,chars.length);
			if(c != null) {
				attr.backgroundColor = c;
			}
		}
	}

	private static void applyColor(DElement elem, CSSAttribs attr, int attrId) {
		// Used for FONT color and BODY text; an absent or unparsable value leaves textColor as it
		// was.
		String clrStr = elem.getAttribute(attrId);
		if(clrStr != null) {
			char chars[] = clrStr.toCharArray();
			Color c = CSSUtil.parseColor(chars,0,chars.length);
			if(c != null) {
				attr.textColor = c;
			}
		}
	}

	/**
	* If value is in pixels, then this will return it scaled by pixel/256 (pixel is a fixed point factor)
	* If value is a percent, then this will return -percent
	* If there is no value, then this will return NO_VALUE
	*/
	private static int parseLength(DElement e, int attrId, int pixel) {
		// Example: "100" with pixel 384 gives (100*384)>>8 = 150, and "25%" gives -25; values with
		// surrounding spaces fail Integer.parseInt and fall to the catch.
		int ret = NO_VALUE;
		String str = e.getAttribute(attrId);
		if(str != null) {
			try {
				if(str.endsWith("%")) {
					ret = -Integer.parseInt(str.substring(0,str.length()-1));
				} else {
					ret = (Integer.parseInt(str)*pixel)>>8;
				}
			} catch(Exception ex) {
// Unparsable values starting with "60" are taken as 60.
				if(str.startsWith("60")) {
					ret = 60;
				}
			}
		}
		return ret;
	}
}
