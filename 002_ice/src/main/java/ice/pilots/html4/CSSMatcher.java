package ice.pilots.html4;

import java.awt.Color;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Matches an element against the style rules of the enabled sheets for one medium and builds its
 * CSS box. Rules are kept in per-tag chains sorted by ascending specificity, with slot 0 holding
 * the rules whose selector ends in the universal tag.
 */
class CSSMatcher {
  
  //======================================================= instance data

  private CSSManager manager;
  private String media;

  /**
   * Indexed by tag number; each entry heads a chain linked through sibling in ascending specificity order, so
   * later entries in a chain win when declarations are applied.
   */
  private DCSSRule[] rulesByTag;

  /**
   * Declarations of the element last matched, in specificity order; only the first declCount
   * entries are valid and they are overwritten by each collectMatches call.
   */
  private CSSDecl[] decls = new CSSDecl[50];
  /**
   * Pseudo flags of the rule each entry of decls came from; 0 means the declaration applies
   * to the plain state.
   */
  private byte[]    flags = new byte[50];
  private int       declCount;

  private DCSSRule rootRule;
  
  //======================================================= initialization

  CSSMatcher(CSSManager manager, String media) {
    this.manager = manager;
    this.media   = media;

    // a universal rule with specificity 20000 whose single declaration
    // (id 1000) applies the element's HTML presentation attributes
    rootRule = new DCSSRule(CSSRule.STYLE_RULE, null, null);

    rootRule.selector = new Selector();
    rootRule.selector.specificity = 20000;
    rootRule.selector.add(new SimpleSelector(0));
    DCSSRule rule = rootRule;
    if (DOM.sharedDOM == null)
      DOM.sharedDOM = new DOM();
    rule.style = DOM.sharedDOM.createDStyleDeclaration(rootRule, null);
    rootRule.style.firstDecl = new CSSDecl(1000, 0, null);

    build();
  }

  /**
   * Rebuilds every chain from scratch, so it can be called again after sheets change. Precedence
   * offsets keep the groups ordered: browser default adds 0, user default 10000, document sheets
   * 20000.
   */
  final void build() {
    // The root rule is relinked below, so its old link and any declarations chained after its
    // single declaration are dropped first.
    rootRule.sibling = null;
    rootRule.style.firstDecl.next = null;

    // A fresh array drops all old chains; rules that stay in their sheets are relinked by
    // addRules.
    rulesByTag = new DCSSRule[Names.instance.getNumTags()];

    DStyleSheet sheet;
    
    // browser default
    sheet = CSSManager.getUaSheet();
    if (sheet != null && !sheet.getDisabled() && sheet.media.matches(media))
      addRules(sheet.getCssRules(), 0);

    // user default
    sheet = CSSManager.getEmptySheet();
    if (sheet != null && !sheet.getDisabled() && sheet.media.matches(media))
      addRules(sheet.getCssRules(), 10000);

    // link the universal rule into the chain after the default sheets
    insertRootRule();

    // everything else
    StyleSheetList list = manager.doc.getStyleSheets();
    for (int i = 0; i < list.getLength(); i++) {
      sheet = (DStyleSheet)list.item(i);
      if (!sheet.getDisabled() && sheet.media.matches(media))
        addRules(sheet.getCssRules(), 20000);
    }
  }

  /**
   * Same ordered insertion as in addRules, for the universal chain only. Equal specificity goes
   * after existing rules, so a later rule wins a tie.
   */
  private final void insertRootRule() {
    DCSSRule rule = rootRule;
    Selector sel = rootRule.selector;

    DCSSRule list = rulesByTag[0];
    if (list != null && sel.specificity >= list.selector.specificity) {
      while (list.sibling != null && list.sibling.selector.specificity <= sel.specificity) list = list.sibling;
      rule.sibling = list.sibling;
      list.sibling = rule;
    }
    else {
      rulesByTag[0] = rule;
      rule.sibling = list;
    }
  }

  private final void addSheet(DStyleSheet sheet, int precedence) {
    if (sheet.getDisabled())
      return;
    
    if (!sheet.media.matches(media)) 
      return;
    
    addRules(sheet.getCssRules(), precedence);
  }

  /**
   * Links each style rule into the chain of its selector's last tag, following imports and
   * matching media rules recursively with the same precedence.
   */
  private final void addRules(CSSRuleList rules, int precedence) {
    for (int i = 0; i < rules.getLength(); i++) {
      DCSSRule orig = (DCSSRule)rules.item(i);
                
      switch (orig.getType()) {
      case CSSRule.STYLE_RULE:
        // rules of the browser default sheet are linked in as copies,
        // leaving the sheet's own rules unchained
        DCSSRule rule = orig;
        if (precedence == 0) {
          rule = new DCSSRule(CSSRule.STYLE_RULE, null, null);
          rule.selector = orig.selector;
          rule.style = orig.style;
        }

        Selector sel = rule.selector;
        // A specificity already at 10000 or more is taken as raised and left alone, so a rebuild
        // does not add the offset twice. For example, 12 from a document sheet becomes 20012 and
        // stays 20012.
        if (sel.specificity < 10000 && precedence > 0)
          sel.specificity += precedence;

        int tag = ((SimpleSelector)sel.simpleSelectors.lastElement()).tag;
        // Rules whose tag falls outside the table are left out and never match.
        if (tag < 0 || tag >= rulesByTag.length) continue;

        DCSSRule list = rulesByTag[tag];
        // A rule below the head's specificity becomes the new head; otherwise it goes after the
        // last rule of equal or lower specificity.
        if (list != null && sel.specificity >= list.selector.specificity) {
          while (list.sibling != null && list.sibling.selector.specificity <= sel.specificity) list = list.sibling;
          rule.sibling = list.sibling;
          list.sibling = rule;
        }
        else {
          rulesByTag[tag] = rule;
          rule.sibling = list;
        }
        break;
        
      case CSSRule.IMPORT_RULE:
        if (orig.styleSheet != null)
          addSheet(orig.styleSheet, precedence);
        break;
        
      case CSSRule.MEDIA_RULE:
        if (orig.media.matches(media))
          addRules(orig.cssRules, precedence);
        break;
      }
    }
  }
  
  //======================================================= runtime

  CSSBox createBox(DElement elem, CSSBox parent, CSSLayout layout) {
    // lookup declarations mapping to attributes
    // type is a combination of dynamic props. set
    byte type = collectMatches(elem);
    byte propTypes = (byte)(type & 0x7);

    CSSBox box;
    CSSAttribs attribs;
    CSSAttribs parentAttribs = null;
    Vector counterResets = null;
    Vector counterIncs = null;
    
    if (parent != null) {
      parentAttribs = parent.attribs;
      attribs = new CSSAttribs(parentAttribs);

      // A child with no dynamic rules of its own takes on its parent's dynamic states, so those
      // states still have computed attribs for it.
      if (parent.dynamic > 0 && propTypes == 0) {
        propTypes = parent.dynamic;
        type |= propTypes;
      }
    }
    else
      attribs = new CSSAttribs(layout.zoom);

    // first resolve the font size declaration, if any, so
    // that other attribs can be specified in ems
    int fontSize = attribs.fontSize;
    for (int i = 0; i < declCount; i++) {
      if (flags[i] != 0) continue;

      CSSDecl decl = decls[i];
      while (decl != null) {
        if (decl.id == 46)
          fontSize = CSSLookup.fontSize(decl, attribs, layout.zoom);
        decl = decl.next;
      }
    }
    attribs.fontSize = fontSize;

    // apply applicable declarations
    for (int i = 0; i < declCount; i++) {
      if (flags[i] != 0) continue;
      
      CSSDecl decl = decls[i];
      while (decl != null) {
        if (decl.id == 36) {
          if (decl.type == -13)
            counterResets = (Vector)decl.value;
        }
        else if (decl.id == 35) {
          if (decl.type == -13)
            counterIncs = (Vector)decl.value;
        }
        else if (decl.id == 1000) {
          // HTML presentation attributes
          HtmlToCss.applyStyle(elem, attribs, parent, layout.zoom);
        }
        else
          CSSLookup.applyDecl(attribs, decl, layout.zoom, parentAttribs);

        decl = decl.next;
      }
    }

    // update the layout counters
    if (counterResets != null) {
      layout.setPendingCounters(counterResets);
      counterResets = null;
    }
    if (counterIncs != null) {
      layout.addCounterNodes(counterIncs);
      counterIncs = null;
    }

    // a side whose style is 8 gets no width
    if (attribs.borderTopWidth > 0 && attribs.borderTopStyle == 8)
      attribs.borderTopWidth = 0;
    if (attribs.borderLeftWidth > 0 && attribs.borderLeftStyle == 8)
      attribs.borderLeftWidth = 0;
    if (attribs.borderRightWidth > 0 && attribs.borderRightStyle == 8)
      attribs.borderRightWidth = 0;
    if (attribs.borderBottomWidth > 0 && attribs.borderBottomStyle == 8)
      attribs.borderBottomWidth = 0;

    // when backgrounds are not printed, white is replaced by black
    if ((attribs.textColor != Color.black) &&
        !layout.getPrintBack() &&
        Color.white.equals(attribs.textColor))
      attribs.textColor = Color.black;
    
    // the document element is always a block or a table
    if ((attribs.display != 41) &&
        (attribs.display != 46) &&
        (elem == elem.doc.getDocumentElement()))
      attribs.display = 41;

    // keep the layout's maximum up to date
    if ((attribs.outlineWidth > 0) && (attribs.outlineWidth > layout.outlineWidth))
      layout.outlineWidth = attribs.outlineWidth;
    
    // determine box type
    boolean addedAnon = false;
    switch (attribs.display) {
    case 41:
      if ((attribs.positioning == 126) || (attribs.positioning == 6))
        box = new PositionedBox(elem, attribs, layout, propTypes);
      else
        box = new BlockBox(elem, attribs, layout, propTypes);
      break;
      
    case 46:
    case 47:
      box = new TableBox(elem, attribs, layout);
      break;
      
    case 48:
    case 49:
    case 50:
      box = new TableRowGroupBox(elem, attribs, layout);
      // Table parts set addedAnon so they can be wrapped in an anonymous table when their parent
      // is a plain block.
      addedAnon = true;
      break;
      
    case 51:
      box =  new TableRowBox(elem, attribs, layout);
      addedAnon = true;
      break;
      
    case 52:
      box = new TableColBox(elem, attribs, layout, true);
      addedAnon = true;
      break;
      
    case 53:
      box = new TableColBox(elem, attribs, layout, false);
      addedAnon = true;
      break;
      
    case 54:
      box = new TableCellBox(elem, attribs, layout);
      addedAnon = true;
      break;
      
    case 55:
      box = new TableCellBox(elem, attribs, layout);
      addedAnon = true;
      break;
      
    // Display 8 produces no box, so before and after content and dynamic states are skipped for
    // this element.
    case 8:
      return null;
      
    default:
      if ((attribs.positioning == 126) || (attribs.positioning == 6))
        box = new PositionedBox(elem, attribs, layout, propTypes);
      else if ((attribs.layoutFlags & 3) != 0)
        box = new BlockBox(elem, attribs, layout, propTypes);
      else if (elem.nameId == 15)
        box = new ButtonBox(elem, attribs, layout, propTypes);
      else
        box = new InlineBox(elem, attribs, layout, propTypes);
      break;
    }

    // wrap in a FloatBox?
    if ((attribs.layoutFlags & 3) != 0) {
      FloatBox floatBox = new FloatBox(elem, box);

      if (parent != null)
        parent = parent.addChild(floatBox);
    }
    // positions 124 and 125 go into the parent, 6 and 126 are handed to the layout
    else if ((attribs.positioning == 124) || (attribs.positioning == 125)) {
      if (parent != null) {
        // A table part under a BlockBox gets an anonymous TableBox; the box is added into that
        // table and the parent becomes the table's result.
        if (addedAnon && (parent instanceof BlockBox)) {
          // anonymous table wrap
          CSSAttribs tableAttribs = new CSSAttribs(attribs);
          tableAttribs.display = 46;
          TableBox table = new TableBox(null, tableAttribs, layout);
          parent.addChild(table);
          parent = table.addChild(box);
        }
        else
          parent = parent.addChild(box);
      }
    }
    else if (attribs.positioning == 6)
      layout.addFixedBox(box);
    else if (attribs.positioning == 126) {
      // The parent is recorded before the layout takes over, since the box is not added to it.
      box.parentBox = parent;
      layout.addAbsoluteBox(box);
    }

    // evaluate the 'content' expression before the element, if any
    if ((type & 8) != 0) {
      int style = 0;
      String content = null;

      // first visit all content properties to allow them
      // to operate off the master set
      CSSAttribs valueAttribs = new CSSAttribs(attribs);
      // Only before-flagged declarations are read, applied to a copy so the element's own attribs
      // stay unchanged.
      for (int i = 0; i < declCount; i++) {
        if ((flags[i] & 8) == 0) continue;
        
        CSSDecl decl = decls[i];
        while (decl != null) {
          if (decl.id == 36) {
            if (decl.type == -13)
              counterResets = (Vector)decl.value;
          }
          else if (decl.id == 35) {
            if (decl.type == -13)
              counterIncs = (Vector)decl.value;
          }
          else if (decl.id == 34) {
            if (decl.type == -1)
              content = (String)decl.value;
          }
          else
            CSSLookup.applyDecl(valueAttribs, decl, layout.zoom, parentAttribs);
          
          decl = decl.next;
        }
      }

      // update the counters
      if (counterResets != null) {
        layout.setPendingCounters(counterResets);
        counterResets = null;
      }
      if (counterIncs != null) {
        layout.addCounterNodes(counterIncs);
        counterIncs = null;
      }

      // if the content is set, create a text box
      if (content != null) {
        if (content.startsWith("attr(") && content.endsWith(")")) {
          int ndx = content.indexOf('(');
          String name = content.substring(ndx + 1, content.length() - 1).trim();
          String value = elem.getAttribute(name);
          if (value != null)
            content = value;
        }
        else if (content.startsWith("counter(") && content.endsWith(")")) {        
          String id = null;

          int ndx = content.indexOf(',');
          // 8 is the length of "counter(", so a comma after it means a list style is given;
          // without one, style 100 is used.
          if (ndx > 8) {
            id   = content.substring(8, ndx).trim();
            style = CSSLookup.getListStyle(content.substring(ndx + 1, content.length() -1).trim());
          }
          else {
            id   = content.substring(8, content.length() -1).trim();
            style = 100;
          }
          
          // Styles 97, 98 and 99 produce no text; the style is still set, so a BulletBox is made
          // below instead. For example, "counter(item)" becomes the counter value followed by ".".
          if ((style != 97) &&
              (style != 98) &&
              (style != 99))
            content = new StringBuffer().append(layout.getCounterValue(id, false, null, style)).append(".").toString();
          else
            content = null;
        }
        else if (content.startsWith("counters(") && content.endsWith(")")) {
          String id = null;
          String separator = "disc";
          
          int ndx = content.indexOf(',');
          // 9 is the length of "counters(". The separator and list type are read but not used: the
          // value is always joined with "." in style 100, and without a comma id stays null and
          // the text is kept as written.
          if (ndx > 9) {
            id = content.substring(9, ndx).trim();
            
            int ndx2 = content.indexOf(',', ndx + 1);
            if (ndx2 > 0) {
              separator = content.substring(ndx + 1, ndx2).trim();
              String listType = content.substring(ndx2 + 1, content.length() - 1).trim();
            }
            else {
              String listType = content.substring(ndx + 1, content.length() - 1).trim();
            }
          }
          if (id != null) 
            content = layout.getCounterValue(id, true, ".", 100);
        }
        else if (content.equals("\\A")) {
          content = null;
          layout.pendingWrapper = new BreakBox(elem, valueAttribs, layout);
        }
        
        // Empty text creates nothing unless a list style was found.
        if ((content != null) && (content.length() == 0))
          content = null;
        
        if ((content != null) || (style != 0)) {
          CSSBox bullet = null;

          // text content, or a bullet of the list style
          if (content != null) {
            DTextNode node = elem.getOwnerDDocument().createDTextNode(content, false);
            TextBox text = new TextBox(node, layout);
            bullet = text;
          }
          else 
            bullet = new BulletBox(elem, valueAttribs, style, layout);
          
          CSSBox before;  
          if ((valueAttribs.display == 41) ||
              (valueAttribs.display == 45))
            before = new BlockBox(elem, valueAttribs, layout, (byte)0);
          else
            before = new InlineBox(elem, valueAttribs, layout, (byte)0);
          // With display 45 and a box that is not a BlockBox, the holder is built but not attached
          // anywhere.
          CSSBox holder = before.addChild(bullet);
          
          // display 45 attaches the box to a block box, otherwise it goes to the layout
          if (valueAttribs.display == 45) {
            if (box instanceof BlockBox) {
              ((BlockBox)box).marker = holder;
              holder.setParent(box);
            }
          }
          else
            layout.pendingWrapper = holder;
        }
      }
    }

    // evaluate the 'content' expression after the element, if any
    if ((type & 0x10) != 0) {
      String content = null;

      // first visit all content properties to allow them
      // to operate off the master set
      CSSAttribs valueAttribs = new CSSAttribs(attribs);
      for (int i = 0; i < declCount; i++) {
        if ((flags[i] & 0x10) == 0) continue;
        
        CSSDecl decl = decls[i];
        while (decl != null) {
          if (decl.id == 34) {
            if (decl.type == -1)
              content = (String)decl.value;
          }
          else
            CSSLookup.applyDecl(valueAttribs, decl, layout.zoom, parentAttribs);
          
          decl = decl.next;
        }
      }

      // if the content is set, create a text box
      if (content != null) {
        if (content.startsWith("attr(") && content.endsWith(")")) {
          int ndx = content.indexOf('(');
          String name = content.substring(ndx + 1, content.length() - 1);
          String value = elem.getAttribute(name);
          if (value != null)
            content = value;
        }
        
        // After content treats "\A" as a newline character in the text rather than as a break box.
        if (content.equals("\\A"))
          content = "\n";

        char[] chars = content.toCharArray();
        DTextNode node = elem.getOwnerDDocument().createDTextNode(chars, 0, chars.length, false);
        TextBox text = new TextBox(node, layout);
        layout.pendingSuffix = new InlineBox(elem, valueAttribs, layout, (byte)0).addChild(text);
      }
    }
    
    // set the dynamic attribs
    if (propTypes > 0) {
      // set the box type flags
      box.dynamic = propTypes;
      
      // store the 0th pseudo state
      CSSAttribs[] list = new CSSAttribs[4];
      list[0] = attribs;
      layout.attribsByNode.put(elem, list);

      // compute the 1st state
      if ((type & 1) != 0) {
        // use prior 1st state to inherit from
        CSSAttribs inheritAttribs = attribs;
        if (parent != null) {
          inheritAttribs = layout.getAttribs(parent, 1);
          if (inheritAttribs == null)
            inheritAttribs = attribs;
        }

        CSSAttribs local = new CSSAttribs(inheritAttribs);

        // first resolve the font size declaration, if any, so
        // that other attribs can be specified in ems
        int size = local.fontSize;
        for (int i = 0; i < declCount; i++) {
          byte flag = flags[i];
          // Font size is taken only from plain declarations and those flagged with exactly this
          // state; combined flags are skipped here but used in the pass below.
          if (flag != 0 && flag != 1) continue;

          CSSDecl decl = decls[i];
          while (decl != null) {
            if (decl.id == 46)
              size = CSSLookup.fontSize(decl, local, layout.zoom);
            decl = decl.next;
          }
        }
        local.fontSize = size;
    
        // apply applicable declarations
        for (int i = 0; i < declCount; i++) {
          if (flags[i] != 0) continue;
      
          CSSDecl decl = decls[i];
          while (decl != null) {
            if (decl.id == 1000) {
              // HTML presentation attributes
              HtmlToCss.applyStyle(elem, local, parent, layout.zoom);
            }
            else
              CSSLookup.applyDecl(local, decl, layout.zoom, inheritAttribs);

            decl = decl.next;
          }
        }
    
        // apply applicable declarations
        for (int i = 0; i < declCount; i++) {
          // The state's own declarations are applied last so they override the plain ones.
          if ((flags[i] & 1) == 0) continue;
      
          CSSDecl decl = decls[i];
          while (decl != null) {
            CSSLookup.applyDecl(local, decl, layout.zoom, inheritAttribs);
            decl = decl.next;
          }
        }

        list[1] = local;

        if ((local.outlineWidth > 0) && (local.outlineWidth > layout.outlineWidth))
          layout.outlineWidth = local.outlineWidth;
      }

      // compute the 2nd state
      if ((type & 2) != 0) {
        // use prior 2nd state to inherit from
        CSSAttribs inheritAttribs = attribs;
        if (parent != null) {
          inheritAttribs = layout.getAttribs(parent, 2);
          if (inheritAttribs == null)
            inheritAttribs = attribs;
        }

        CSSAttribs local = new CSSAttribs(inheritAttribs);

        // first resolve the font size declaration, if any, so
        // that other attribs can be specified in ems
        int size = local.fontSize;
        for (int i = 0; i < declCount; i++) {
          byte flag = flags[i];
          if (flag != 0 && flag != 2) continue;

          CSSDecl decl = decls[i];
          while (decl != null) {
            if (decl.id == 46)
              size = CSSLookup.fontSize(decl, local, layout.zoom);
            decl = decl.next;
          }
        }
        local.fontSize = size;
    
        // apply applicable declarations
        for (int i = 0; i < declCount; i++) {
          if (flags[i] != 0) continue;
      
          CSSDecl decl = decls[i];
          while (decl != null) {
            if (decl.id == 1000) {
              // HTML presentation attributes
              HtmlToCss.applyStyle(elem, local, parent, layout.zoom);
            }
            else
              CSSLookup.applyDecl(local, decl, layout.zoom, inheritAttribs);

            decl = decl.next;
          }
        }
    
        // apply applicable declarations
        for (int i = 0; i < declCount; i++) {
          // The mask 3 also takes bit-1 declarations into the second state, unlike the other two
          // states, which test only their own bit.
          if ((flags[i] & 3) == 0) continue;
      
          CSSDecl decl = decls[i];
          while (decl != null) {
            CSSLookup.applyDecl(local, decl, layout.zoom, inheritAttribs);
            decl = decl.next;
          }
        }

        list[2] = local;

        if ((local.outlineWidth > 0) && (local.outlineWidth > layout.outlineWidth))
          layout.outlineWidth = local.outlineWidth;
      }

      // compute the 3rd state
      if ((type & 4) != 0) {
        // use prior 3rd state to inherit from
        CSSAttribs inheritAttribs = attribs;
        if (parent != null) {
          inheritAttribs = layout.getAttribs(parent, 3);
          if (inheritAttribs == null)
            inheritAttribs = attribs;
        }

        CSSAttribs local = new CSSAttribs(inheritAttribs);

        // first resolve the font size declaration, if any, so
        // that other attribs can be specified in ems
        int size = local.fontSize;
        for (int i = 0; i < declCount; i++) {
          byte flag = flags[i];
          if (flag != 0 && flag != 4) continue;

          CSSDecl decl = decls[i];
          while (decl != null) {
            if (decl.id == 46)
              size = CSSLookup.fontSize(decl, local, layout.zoom);
            decl = decl.next;
          }
        }
        local.fontSize = size;
    
        // apply applicable declarations
        for (int i = 0; i < declCount; i++) {
          if (flags[i] != 0) continue;
      
          CSSDecl decl = decls[i];
          while (decl != null) {
            if (decl.id == 1000) {
              // HTML presentation attributes
              HtmlToCss.applyStyle(elem, local, parent, layout.zoom);
            }
            else
              CSSLookup.applyDecl(local, decl, layout.zoom, inheritAttribs);

            decl = decl.next;
          }
        }
    
        // apply applicable declarations
        for (int i = 0; i < declCount; i++) {
          if ((flags[i] & 4) == 0) continue;
      
          CSSDecl decl = decls[i];
          while (decl != null) {
            CSSLookup.applyDecl(local, decl, layout.zoom, inheritAttribs);
            decl = decl.next;
          }
        }

        list[3] = local;

        if ((local.outlineWidth > 0) && (local.outlineWidth > layout.outlineWidth))
          layout.outlineWidth = local.outlineWidth;
      }
    }
    
    // when backgrounds are not printed, a set background becomes white
    if (!layout.getPrintBack() && (attribs.backgroundColor != null))
      attribs.backgroundColor = Color.white;
    
    return box;
  }
  
  // collect the declarations of all matching rules in specificity order;
  // returns the combined pseudo flags of those rules
  private final byte collectMatches(DElement elem) {
    declCount = 0;
    byte flags = 0;

    DCSSRule rule;
    DCSSRule rule1 = rulesByTag[0];
    DCSSRule rule2 = null;

    // Tag numbers past the table have no chain, and only universal rules are tried.
    if (elem.nameId < rulesByTag.length)
      rule2 = rulesByTag[elem.nameId];

    // merge the universal chain with the chain of the element's tag
    while ((rule1 != null) && (rule2 != null)) {
      // take universal rules up to the specificity of the next tag rule
      while ((rule1 != null) && (rule2 != null) && 
             (rule1.selector.specificity <= rule2.selector.specificity)) {
        rule = rule1;
        rule1 = rule1.sibling;

        if (rule.selector.match(elem)) {
          addDecl(rule.style.firstDecl);
          this.flags[declCount - 1] = rule.selector.pseudoFlags;
          flags |= rule.selector.pseudoFlags;
        }
      }

      // take tag rules below the specificity of the next universal rule
      while ((rule1 != null) && (rule2 != null) && 
             (rule1.selector.specificity > rule2.selector.specificity)) {
        rule = rule2;
        rule2 = rule2.sibling;

        if (rule.selector.match(elem)) {
          addDecl(rule.style.firstDecl);
          this.flags[declCount - 1] = rule.selector.pseudoFlags;
          flags |= rule.selector.pseudoFlags;
        }
      }
    }

    while (rule1 != null) {
      rule = rule1;
      rule1 = rule1.sibling;
      
      if (rule.selector.match(elem)) {
        addDecl(rule.style.firstDecl);
        this.flags[declCount - 1] = rule.selector.pseudoFlags;
        flags |= rule.selector.pseudoFlags;
      }
    }

    while (rule2 != null) {
      rule = rule2;
      rule2 = rule2.sibling;
      
      if (rule.selector.match(elem)) {
        addDecl(rule.style.firstDecl);
        this.flags[declCount - 1] = rule.selector.pseudoFlags;
        flags |= rule.selector.pseudoFlags;
      }
    }

    // finally add style attribute
    DStyleDeclaration style = elem.styleDecl;
    if (style != null) {
      CSSDecl decl = style.firstDecl;
      if (decl != null) {
        addDecl(decl);
        this.flags[declCount - 1] = 0;
      }
    }

    return flags;
  }

  private final void addDecl(CSSDecl d) {
    // Grows both arrays together by doubling, from 50 to 100 and so on, so decls and flags stay
    // the same length.
    if (declCount >= decls.length) {
      CSSDecl[] newDecls = new CSSDecl[2 * decls.length];
      System.arraycopy(decls, 0, newDecls, 0, decls.length);
      decls = newDecls;

      byte[] newFlags = new byte[2 * flags.length];
      System.arraycopy(flags, 0, newFlags, 0, flags.length);
      flags = newFlags;
    }
    decls[declCount++] = d;
  }
}
