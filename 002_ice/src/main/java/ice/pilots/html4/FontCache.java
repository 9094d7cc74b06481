package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Hashtable;

/**
 * A cache for FontMetrics objects. A font is uniquely identified
 * by a family index, a style (plain, italic, bold) and a point
 * size, packed into an integer.
 */
class FontCache {
	
	private static int baseSize = 10; // The default pixel base font size

	static int minFontSize = 4;
	static int defaultFamily; // Index of default font
	static float screenResolution = 120; // Dpi of screen output

	// Scale factors (in 1/256) for the font size indexes 0..6.
	private static final int[] scaleFactors = {
		0x100, 0x133, 0x171, 0x1ba, 0x213, 0x27d, 0x2fc
	};
	
	private static Hashtable metricsCache = new Hashtable(); // boxed font id -> FontMetrics
	
	/** Aliases for supported font families */
	private static final String[] fontAliases = {
		// Order is important, these are checked one at a time
		"monospace","Monospaced",
		"sansserif","SansSerif",
		"sans-serif","SansSerif",
		"helvetica","SansSerif",
		"arial",	"SansSerif"
	};
	
	/** List of supported font families in this implementation */
	private static String[] fontNames;
	
	static boolean initialized;
	
	static void init() {
		if (initialized) return;
		screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
		fontNames = Toolkit.getDefaultToolkit().getFontList();
		initialized = true;
		defaultFamily = getFontIndex("SansSerif");
	}
	
	static float getScreenResolution() {
		if (!initialized) init();
		return screenResolution;
	}
	
	/**
	 * Return the index of a font family name.
	 * The returned value is used as a part of the font id.
	 */
	static int getFontIndex(String name) {
		if (!initialized) init();
		
		name = name.toLowerCase();
		String alias = null;
		for (int i = 0; i < fontAliases.length; i += 2) {
			if (name.indexOf(fontAliases[i]) >= 0) {
				alias = fontAliases[i + 1];
				break;
			}
		}
						
		if (alias == null) {
			// Fall back to Serif
			alias = "Serif";
		}
		
		for (int i = 0; i < fontNames.length; i++) {
			if (fontNames[i].equals(alias)) {
				return i;
			}
		}
		
		// This falls back to index 0 when the alias is not in the toolkit list.
		return 0;  // Default family
	}
	
	/**
	 * Get a FontMetrics object, cached by the CSSAttribs.
	 */
	static FontMetrics getFontMetrics(CSSAttribs style) {
		if (!initialized) init();
		
		// The layout is family from bit 18, style in bits 16 to 17, and size in the low 16 bits. A
		// size of 65536 or more would overlap the style bits.
		Integer id = new Integer((style.familyIndex << 18) + (style.fontStyle << 16) + style.fontSize);
		FontMetrics fm = (FontMetrics)metricsCache.get(id);
		if (fm != null)	return fm;

		Font font = new Font(fontNames[style.familyIndex], style.fontStyle, style.fontSize);
			
		fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
		
		metricsCache.put(id, fm);
		return fm;
	}
	
	/**
	 * Clear the font metrics cache.
	 */
	static void clear() {
		metricsCache.clear();
	}
	
	static void setBaseSize(int baseSize) {
		FontCache.baseSize = baseSize;
	}

	/**
	 * Translate font size index to fontsize in pixels.
	 */
	static int getFontSize(int index, int scale) {
		if (!initialized) init();
		
		if (index < 0) {
			index = 0; 
		} else if (index > 6) {
			index = 6;
		}
			
		int size = (baseSize * scaleFactors[index]) >> 8;

		// A scale of 0x100 means unscaled. Only scaled sizes are raised to minFontSize.
		if (scale != 0x100) {			
			size = (size * scale) >> 8;
			if (size < minFontSize) size = minFontSize;
		}

		return size;
	}
	
	/**
	 * Translate relative font size index to fontsize in pixels.
	 * @param index relative size steps
	 * @param parent font size of parent, in pixels.
	 */
	static int getRelativeFontSize(int index, int parent) {
		if (!initialized) init();

		if (index == 0) return parent;

		if (index < 0) {
			for (; index < 0; index++) {
				// Each negative step divides by 1.2 and each positive step multiplies by 1.2, with
				// truncation. Example: parent 12 at +1 gives 14, and at -1 gives 10.
				parent = (parent * 0x100) / 0x133;
			}
		} else if (index > 0) {
			for (; index > 0; index--) {
				parent = (parent * 0x133) >> 8;
			}
		}

		if (parent < minFontSize) parent = minFontSize;
		return parent;
	}
}
