/*
 * CSSLex drives this builder through the CSSLexCallback events, and it turns them into DCSSRule
 * objects appended to the current rule list, which is either the sheet's own list or, inside an
 * @media block, that rule's list. Selectors are built one simple selector at a time and collected
 * into a comma group. When the declaration block ends, the pending declarations become one style
 * rule per selector. Blocks it does not understand are counted in skipDepth so that everything
 * inside them is dropped. Each @import builds its sheet at once with a new builder that carries
 * the chain of importing addresses, which stops an import cycle.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;

/**
 * Builds the rules of a DStyleSheet from CSS text: style rules, @import (loaded at once), @media
 * and @charset. Selectors that cannot match here (unknown tags or attributes, :visited,
 * :first-line ...) drop their rule; other at-rules are skipped.
 */
class CSSBuilder implements CSSLexCallback {
    private DStyleSheet sheet;
    private URL base;
    private DRuleList rules;
    private DCSSRule mediaRule;
    private boolean mediaPending;
    /**
     * Nesting depth of the blocks being ignored; while it is above 0, at-rules and style rules are
     * dropped.
     */
    private int skipDepth;

    /**
     * Selectors of the current comma group, waiting for their declaration block.
     */
    private final Vector group = new Vector();
    private Selector selector;
    private SimpleSelector simple;
    private char combinator;
    /**
     * Set when some part of the selector can never match here; endSelector then drops the
     * selector.
     */
    private boolean unmatchable;
    private final CSSInlineBuilder declarations = new CSSInlineBuilder();
    /** Addresses of the sheets whose @import led to this one. */
    private Vector importing = new Vector();

    /**
     * The fields must be set before parse, because the callbacks run during parse and read sheet,
     * base and rules.
     */
    void build(DStyleSheet sheet, Reader reader, URL base) throws IOException {
        this.sheet = sheet;
        this.base = base;
        rules = sheet.getDCssRules();
        CSSLex lex = new CSSLex();
        lex.setLexCallback(this);
        lex.setReader(reader);
        lex.parse();
    }

    void build(DStyleSheet sheet, URL url) throws IOException {
        // The imported sheet's own address becomes its base, so its relative @import urls resolve
        // against it.
        build(sheet, new InputStreamReader(url.openStream(), "ISO-8859-1"), url);
    }

    public void startStylesheet() {}

    public void endStylesheet() {}

    public void atRule(char[] ca, int ofs, int len) {
        String text = new String(ca, ofs, len).trim();
        int sp = text.indexOf(' ');
        String name = Names.normalize(sp < 0 ? text : text.substring(0, sp));
        String rest = sp < 0 ? "" : text.substring(sp + 1).trim();
        // At-rules inside an ignored block are dropped, after their name has been cut out.
        if (skipDepth > 0) {
            return;
        }
        if (name.equals("media")) {
            mediaRule = new DCSSRule(CSSRule.MEDIA_RULE, sheet, null);
            mediaRule.media.setMediaText(rest);
            rules.addRule(mediaRule);
            // The media rule's list becomes the target only when its block opens in startBlock.
            mediaPending = true;
        }
        else if (name.equals("import") && rest.length() > 0) {
            // Example: "url(b.css) print" ends after ')' at 10, which leaves "print" as the media
            // text; a quoted url ends after the matching quote. With no closing mark, indexOf
            // gives -1, so end is 0 and the next line takes the whole text.
            int end = rest.startsWith("url(") ? rest.indexOf(')') + 1 : rest.indexOf(rest.charAt(0), 1) + 1;
            end = end <= 0 ? rest.length() : end;
            DCSSRule rule = new DCSSRule(CSSRule.IMPORT_RULE, sheet, mediaRule);
            rule.media.setMediaText(rest.substring(end));
            try {
                URL url = new URL(base, CSSUtil.parseURL(rest.toCharArray(), 0, end));
                rule.href = url.toExternalForm();
                rule.styleSheet = new DStyleSheet(sheet.scIndex, null, sheet, rule);
                // The chain is this sheet's importers plus this sheet. If a.css imports b.css and
                // b.css imports a.css, b's builder has a.css in its chain, so it does not load
                // a.css again.
                Vector chain = (Vector) importing.clone();
                chain.addElement(String.valueOf(base));
                if (!chain.contains(rule.href)) {
                    CSSBuilder builder = new CSSBuilder();
                    builder.importing = chain;
                    builder.build(rule.styleSheet, url);
                }
            }
            catch (IOException e) {
                // a sheet that cannot be read adds no rules
            }
            // The rule is added even when the url was bad or could not be read; its sheet is then
            // empty or missing.
            rules.addRule(rule);
        }
        else if (name.equals("charset")) {
            DCSSRule rule = new DCSSRule(CSSRule.CHARSET_RULE, sheet, null);
            // Quotes are blanked and the result trimmed, so "\"UTF-8\"" gives UTF-8.
            rule.setEncoding(rest.replace('"', ' ').replace('\'', ' ').trim());
            rules.addRule(rule);
        }
    }

    public void startBlock() {
        if (mediaPending && skipDepth == 0) {
            rules = mediaRule.cssRules;
        }
        else {
            skipDepth++;
        }
        mediaPending = false;
    }

    /**
     * Closing a skipped block only lowers the depth; closing the media block sends later rules
     * back to the sheet's own list.
     */
    public void endBlock() {
        if (skipDepth > 0) {
            skipDepth--;
        }
        else {
            rules = sheet.getDCssRules();
            mediaRule = null;
        }
    }

    public void startSelector() {
        selector = new Selector();
        simple = null;
        combinator = ' ';
        unmatchable = false;
    }

    /**
     * endSimple runs first so that the last simple selector is in the selector before the
     * emptiness check.
     */
    public void endSelector() {
        endSimple();
        if (!unmatchable && selector.simpleSelectors.size() > 0) {
            group.addElement(selector);
        }
    }

    public void selectorCombinator(char ch) {
        // The next simple selector takes this combinator.
        endSimple();
        combinator = ch;
    }

    private void endSimple() {
        if (simple != null) {
            selector.add(simple);
            simple = null;
        }
    }

    /**
     * Made lazily: the first part of a compound selector creates it with the pending combinator,
     * and later parts such as .class or #id add to the same one, ignoring their tag argument.
     */
    private SimpleSelector simple(int tag) {
        if (simple == null) {
            simple = new SimpleSelector(tag);
            simple.combinator = combinator;
        }
        return simple;
    }

    public void typeSelector(char[] ca, int ofs, int len, int prefixLength) {
        String name = new String(ca, ofs + prefixLength, len - prefixLength);
        // "*" gives tag 0, the same tag that class, id and pseudo parts use when no type name
        // comes first.
        simple(name.equals("*") ? 0 : Names.instance.getTagId(2, name));
    }

    public void classSelector(char[] ca, int ofs, int len) {
        // A class part counts 10 toward specificity and an id part counts 100.
        simple(0).addAttribute(new AttributeSelector(21, new String(ca, ofs, len), 0), 10);
    }

    public void idSelector(char[] ca, int ofs, int len) {
        simple(0).addAttribute(new AttributeSelector(50, new String(ca, ofs, len), 0), 100);
    }

    /** "name", "name=value", "name~=value" or "name|=value", the value maybe quoted. */
    public void attributeSelector(char[] ca, int ofs, int len) {
        String text = new String(ca, ofs, len);
        int eq = text.indexOf('=');
        // Example "lang|=en": '=' is at 5 and '|' comes before it, so operator is 2 and name is
        // "lang"; "~=" gives 1, and a plain "=" or no '=' gives 0, with value null for a bare
        // name.
        int operator = eq > 0 && text.charAt(eq - 1) == '~' ? 1 : eq > 0 && text.charAt(eq - 1) == '|' ? 2 : 0;
        String name = (eq < 0 ? text : text.substring(0, operator == 0 ? eq : eq - 1)).trim();
        String value = eq < 0 ? null : text.substring(eq + 1).trim();
        if (value != null && value.length() > 1 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
            value = value.substring(1, value.length() - 1);
        }
        int id = Names.instance.getAttrId(2, name);
        // An attribute name that Names does not know makes the whole selector unmatchable.
        unmatchable |= id < 0;
        simple(0).addAttribute(new AttributeSelector(id, value, operator), 10);
    }

    public void pseudoSelector(char[] ca, int ofs, int len) {
        String name = Names.normalize(new String(ca, ofs, len));
        // Made before the flag check so that a selector such as ":hover" alone still holds a
        // simple selector and passes endSelector's emptiness test.
        SimpleSelector s = simple(0);
        String[] flags = {"hover", "active", "focus", "before", "after"};
        for (int i = 0; i < flags.length; i++) {
            if (name.equals(flags[i])) {
                // Example ":focus" is index 2, so bit 4 is set and specificity grows by 10; before
                // and after add only 1.
                selector.pseudoFlags |= 1 << i;
                selector.specificity += i < 3 ? 10 : 1;
                return;
            }
        }
        if (name.equals("link")) {
            s.addPseudoClass(SimpleSelector.LINK);
        }
        else if (name.equals("first-child")) {
            s.addPseudoClass(SimpleSelector.FIRST_CHILD);
        }
        else {
            // Any other pseudo-class or pseudo-element drops the selector.
            unmatchable = true;
        }
    }

    public void startDeclBlock() {
        // Whatever is still pending is discarded, so each block starts empty.
        declarations.takePending();
    }

    /** Collected the way inline styles are, newest property first. */
    public void declaration(char[] ca, int propOfs, int propLen, int valOfs, int valLen) {
        declarations.declaration(ca, propOfs, propLen, valOfs, valLen);
    }

    /** One style rule for each selector of the group, all sharing the declarations. */
    public void endDeclBlock() {
        CSSDecl decls = declarations.takePending();
        // The skipDepth test drops the rules of skipped blocks, but the group is still cleared
        // below.
        for (int i = 0; i < group.size() && skipDepth == 0; i++) {
            DCSSRule rule = new DCSSRule(CSSRule.STYLE_RULE, sheet, mediaRule);
            if (DOM.sharedDOM == null)
                DOM.sharedDOM = new DOM();
            DStyleDeclaration style = DOM.sharedDOM.createDStyleDeclaration(rule, null);
            style.appendDecls(decls);
            rule.setSelectorAndStyle((Selector) group.elementAt(i), style);
            rules.addRule(rule);
        }
        // The group is cleared in every case so the next rule's selectors start fresh.
        group.removeAllElements();
    }
}
