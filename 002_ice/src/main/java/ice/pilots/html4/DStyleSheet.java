/*
 * Represents one CSS style sheet with its owner links, metadata, media list and rule list. Rule
 * insertion and deletion are handed to DRuleList. notifyChanged reports a change by bumping the
 * owner node's document changeCount. Without an owner node it climbs to the parent sheet, or else
 * to the owner rule.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * scIndex is the index given at construction. Each sheet gets its own new media list and rule
 * list.
 */
public class DStyleSheet
    implements StyleSheet, CSSStyleSheet
{
    int			scIndex;

    private DNode ownerNode;

    private DStyleSheet parentSheet;

    private DCSSRule ownerRule;

    private boolean disabled = false;

    private String href;

    private String title;

    DMediaList	media;

    private DRuleList rules;

    protected DStyleSheet(int scIndex,
			  DNode ownerNode,
			  DStyleSheet parentSheet,
			  DCSSRule ownerRule)
    {
	this.scIndex = scIndex;
	this.ownerNode = ownerNode;
	this.parentSheet = parentSheet;
	this.ownerRule = ownerRule;

	this.media = new DMediaList();

	this.rules = new DRuleList();
    }

    /* W3C Interface Methods */

    public String getType()
    {
	return "text/css";
    }

    public boolean getDisabled()
    {
	return disabled;
    }

    public void setDisabled(boolean disabled)
    {
	this.disabled = disabled;
	// Toggling the flag counts as a change, so the owning document or parent sees it.
	notifyChanged();
    }

    public Node getOwnerNode()
    {
	return ownerNode;
    }

    public StyleSheet getParentStyleSheet()
    {
	return parentSheet;
    }

    public String getHref()
    {
	return href;
    }

    void setHref(String href)
    {
	this.href = href;
    }

    public String getTitle()
    {
	return title;
    }

    void setTitle(String title)
    {
	this.title = title;
    }

    public MediaList getMedia()
    {
	return media;
    }

    public CSSRule getOwnerRule()
    {
	return ownerRule;
    }

    public final CSSRuleList getCssRules()
    {
	return rules;
    }

    protected DRuleList getDCssRules()
    {
	return rules;
    }

    public int insertRule(String rule, 
			  int index)
    {
	// The return value is whatever DRuleList.insertRule returns.
	return rules.insertRule(rule, index);
    }
    
    public void deleteRule(int index)
    {
	rules.deleteRule(index);
    }

    public CSSRuleList getRules()
    {
	// Returns the same list object as getCssRules.
	return rules;
    }
    
    final void notifyChanged()
    {
	// Only the first non-null link is used: owner node first, then parent sheet, then owner rule.
	// With none set, nothing happens.
	if (ownerNode != null)
	    ownerNode.getOwnerDDocument().changeCount++;
	else if (parentSheet != null)
	    parentSheet.notifyChanged();
	else if (ownerRule != null)
	    ownerRule.notifyChanged();
    }
}
