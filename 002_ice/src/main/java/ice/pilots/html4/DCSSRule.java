/*
 * One class stands for every kind of CSS rule: the short type given to the constructor decides
 * which fields are in use, and setType clears them all and then creates the media list and child
 * rule list that import and media rules need. Style rules get their selector and declaration later
 * through setSelectorAndStyle. getCssText rebuilds text for style, import and media rules, and
 * notifyChanged passes a change up to the owning sheet.
 */
package ice.pilots.html4;

import org.w3c.dom.css.CSSCharsetRule;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;

public class DCSSRule implements CSSRule, CSSStyleRule, CSSCharsetRule,
	CSSImportRule, CSSMediaRule, CSSFontFaceRule, CSSPageRule {
    private short type;
    DCSSRule sibling;
    DStyleSheet parentSheet;
    /**
     * Enclosing rule, such as a media rule holding this one; notifyChanged climbs through it when
     * parentSheet is null.
     */
    DCSSRule parentRule;
    /**
     * Child rules; setType creates them only for media rules, so for every other type this stays
     * null.
     */
    DRuleList cssRules;
    DMediaList media;

    Selector selector;
    DStyleDeclaration style;
    String encoding;
    DStyleSheet styleSheet;
    String href;

    DCSSRule (short type, DStyleSheet parent, DCSSRule incl) {
	this.parentSheet = parent;
	this.parentRule = incl;
	setType (type);
    }

    private void setType (short which) {
	// Clear all type-specific members, then create the ones the new type needs
	media = null;
	cssRules = null;
	selector = null;
	style = null;
	encoding = null;
	href = null;
	styleSheet = null;
	this.type = which;
	// Import rules get only a media list, media rules a media list and child rules; every other
	// type keeps all type-specific fields null.
	switch (type) {
	    case CSSRule.IMPORT_RULE:
		media = new DMediaList ();
		break;
	    case CSSRule.MEDIA_RULE:
		media = new DMediaList ();
		cssRules = new DRuleList ();
		break;
	}
    }

    // Common interface
    public short getType () {
	return type;
    }

    public String getCssText () {
	switch (type) {
	    case CSSRule.STYLE_RULE:
		return selector.toString ()+" {"+style.getCssText ()+"} ";
	    case CSSRule.IMPORT_RULE:
		return "@import \""+href+"\" "+media.getCssText ()+";";
	    case CSSRule.MEDIA_RULE:
		return "@media "+media.getCssText ()+" {"+
				cssRules.getCssText ()+"} ";
	}
	// Charset, font-face and page rules, and any other type, yield null.
	return null;
    }
    public void setCssText (String css) {
	// Not supported
    }
    public CSSStyleSheet getParentStyleSheet () {
	return parentSheet;
    }
    public CSSRule getParentRule () {
	return parentRule;
    }

    // CSSStyleRule
    public String getSelectorText () {
	return selector.toString ();
    }
    public void setSelectorText (String selectorText) {
	// Not supported
    }
    public CSSStyleDeclaration getStyle () {
	return style;
    }
    void setSelectorAndStyle (Selector selector, DStyleDeclaration style) {
	this.selector = selector;
	this.style = style;
    }

    // CSSMediaRule
    public MediaList getMedia () {
	return media;
    }
    public CSSRuleList getCssRules () {
	return cssRules;
    }
    public int insertRule (String text, int index) {
	return cssRules.insertRule (text, index);
    }
    public void deleteRule (int index) {
	cssRules.deleteRule (index);
    }

    // CSSImportRule
    public String getHref () {
	return href;
    }
    public CSSStyleSheet getStyleSheet () {
	return styleSheet;
    }

    // CSSCharsetRule
    public String getEncoding () {
	return encoding;
    }
    public void setEncoding (String encoding) {
	this.encoding = encoding;
    }

    public String toString () {
	return "CssStyleRule";
    }

    /**
     * A rule owned directly by a sheet notifies it; a nested rule defers to its parent rule, which
     * repeats the same test until some rule in the chain has a sheet.
     */
    final void notifyChanged () {
	if (parentSheet != null)
	    parentSheet.notifyChanged();
	else if (parentRule != null)
	    parentRule.notifyChanged ();
    }
}
