/*
 * Exposes an anchor element to Java DOM callers and to script. Typed accessors read and write
 * element attributes, with href resolved against the document, while visited is a plain field.
 * Script access goes through attrCode, which turns a member name into a code that combines one
 * kind flag with a member number. The string-keyed execDynamicMethod, getDynamicValue and
 * setDynamicValue route on that flag to private int-keyed switches that call the typed accessors,
 * and they pass any name that gets code 0 on to DElement.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.net.URL;

import org.w3c.dom.html.HTMLAnchorElement;

public class DAnchorElement extends DElement implements HTMLAnchorElement {

  /**
   * Kept only in memory: getVisited and setVisited read and write this field, not an element
   * attribute, so every new anchor starts unvisited.
   */
  private boolean visited = false;

  protected DAnchorElement(DDocument doc, int elementCode)
    { super(doc, elementCode); }

/*********
 *	Implementation
 *********/

  public Object javaReflectionTarget() { return null; }

  public String getHash() {
    String href = getHref();
    if (href != null) {
      int i = href.indexOf("#");
      if (i >= 0) {
	return href.substring(i);
      }
    }
    return "";
  }

  public boolean getVisited()
    { return visited; }

  public void setVisited(boolean value)
    { this.visited = value; }


/*********
 *	HTMLAnchorElement method definitions.
 *********/

  public String getAccessKey()
    { return getAttribute(4); }

  public void setAccessKey(String value)
    { setAttribute(4, value); }

  public String getCharset()
    { return null; }		// *** NYI

  public void setCharset(String value) {	// *** NYI
  }

  public String getCoords()
    { return null; }		// *** NYI

  public void setCoords(String value) {	// *** NYI
  }

  /**
   * Reads the raw attribute and resolves it against the document; if resolveURL returns null the
   * raw string is returned as is, and a null attribute stays null.
   */
  public String getHref() {
    String href = getAttribute(46);
    if (href != null) {
      URL url = doc.resolveURL(href);
      if (url != null)
	href = url.toString();
    }
    return href;
  }

  public void setHref(String value)
    { setAttribute(46, value); }

  public String getHreflang()
    { return null; }		// *** NYI

  public void setHreflang(String value) {	// *** NYI
  }

  public String getName()
    { return getAttribute("name"); }

  public void setName(String value)
    { setAttribute("name", value); }

  public String getRel()
    { return null; }		// *** NYI

  public void setRel(String value) {	// *** NYI
  }

  public String getRev()
    { return null; }		// *** NYI

  public void setRev(String value) {	// *** NYI
  }

  public String getShape()
    { return null; }		// *** NYI

  public void setShape(String value) {	// *** NYI
  }

  public int getTabIndex()
    { return 0; }		// *** NYI

  public void setTabIndex(int value) {	// *** NYI
  }

  public String getTarget()
    { return getAttribute(108); }

  public void setTarget(String value)
    { setAttribute(108, value); }

  public String getType()
    { return null; }		// *** NYI

  public void setType(String value) {	// *** NYI
  }

  public void blur() {
    // The default view is cast to TheView; blur clears focus by passing null, while focus below
    // passes this element.
    TheView view = (TheView)doc.getDefaultView();
    if (view != null)
      view.giveFocus(null);
  }

  public void focus() {
    TheView view = (TheView)doc.getDefaultView();
    if (view != null)
      view.giveFocus(this);
  }

  // Issue simulated user click event.
  public void click() {
    // Builds a UI click event aimed at this anchor and hands it to the document for dispatch.
    DOMEvent evt = new DOMUIEvent(DOMEvent.CLICK);
    evt.target = this;
    doc.dispatchEvent(evt);
  }


/*********
 *	Derived methods.
 *********/

  public String toString() {
    // getHref has already resolved the string, so this resolves it a second time; a null URL
    // yields the empty string rather than null.
    URL url = doc.resolveURL(getHref());
    return
      (url != null)
	? url.toString()
	: "";
  }


/*********
 *	Dynamic.
 *********/

  public Object execDynamicMethod(String _attr, Object[] args, DynEnv dynEnv) {
    // Only names flagged as method, getter or setter are handled here, and the flag is masked off
    // before the int-keyed switches run. Setter calls read args[0], so they need at least one
    // argument, and like methods they return VOID_MARK.
    int attr = attrCode(_attr);
    if ((attr & IS_METHOD) != 0)
      return execDynamicMethod(attr & ~IS_METHOD, args, dynEnv);
    else if ((attr & IS_GETTER) != 0)
      return getDynamicValue(attr & ~IS_GETTER);
    else if ((attr & IS_SETTER) != 0) {
      setDynamicValue(attr & ~IS_SETTER, args[0], dynEnv);
      return DynamicObject.VOID_MARK;
    }
    else
      return super.execDynamicMethod(_attr, args, dynEnv);
  }

  public Object getDynamicValue(String _attr) {
    // Callable names report METHOD_MARK so the caller invokes them instead of reading them;
    // property names read through the int switch, and a name with code 0 goes to DElement.
    int attr = attrCode(_attr);
    if ((attr & (IS_METHOD | IS_GETTER | IS_SETTER)) != 0)
      return DynamicObject.METHOD_MARK;
    else if ((attr & IS_PROPERTY) != 0)
      return getDynamicValue(attr & ~IS_PROPERTY);
    else
      return super.getDynamicValue(_attr);
  }

  public int setDynamicValue(String _attr, Object value, DynEnv dynEnv) {
    // Assigning to a callable name returns UNHANDLED instead of reaching DElement; property names
    // go to the int switch, whose default also gives UNHANDLED, as for hash, which has no setter
    // case.
    int attr = attrCode(_attr);
    if ((attr & (IS_METHOD | IS_GETTER | IS_SETTER)) != 0)
      return UNHANDLED;
    else if ((attr & IS_PROPERTY) != 0)
      return setDynamicValue(attr & ~IS_PROPERTY, value, dynEnv);
    else
      return super.setDynamicValue(_attr, value, dynEnv);
  }

  /**
   * Example: "hash" maps to IS_PROPERTY|HASH, 0x8005; masking leaves 0x0005, which selects
   * getHash. Boolean and int results are boxed, the int through DynEnv.wrapInt.
   */
  private Object getDynamicValue(int attr) {
    switch (attr) {
    default:
      return null;
    case ACCESSKEY:
      return getAccessKey();
    case CHARSET:
      return getCharset();
    case COORDS:
      return getCoords();
    case VISITED:
      return getVisited() ? Boolean.TRUE : Boolean.FALSE;
    case HASH:
      return getHash();
    case HREF:
      return getHref();
    case HREFLANG:
      return getHreflang();
    case NAME:
      return getName();
    case REL:
      return getRel();
    case REV:
      return getRev();
    case SHAPE:
      return getShape();
    case TABINDEX:
      return DynEnv.wrapInt(getTabIndex());
    case TARGET:
      return getTarget();
    case TYPE:
      return getType();
    }
  }

  /**
   * Each value is converted with the DynEnv helper that matches the accessor's parameter type;
   * HANDLED tells the caller the assignment was consumed.
   */
  private int setDynamicValue(int attr, Object value, DynEnv dynEnv) {
    switch (attr) {
    default:
      return UNHANDLED;
    case ACCESSKEY:
      setAccessKey(dynEnv.toStr(value));
      return HANDLED;
    case CHARSET:
      setCharset(dynEnv.toStr(value));
      return HANDLED;
    case COORDS:
      setCoords(dynEnv.toStr(value));
      return HANDLED;
    case VISITED:
      setVisited(dynEnv.toBoolean(value));
      return HANDLED;
    case HREF:
      setHref(dynEnv.toStr(value));
      return HANDLED;
    case HREFLANG:
      setHreflang(dynEnv.toStr(value));
      return HANDLED;
    case NAME:
      setName(dynEnv.toStr(value));
      return HANDLED;
    case REL:
      setRel(dynEnv.toStr(value));
      return HANDLED;
    case REV:
      setRev(dynEnv.toStr(value));
      return HANDLED;
    case SHAPE:
      setShape(dynEnv.toStr(value));
      return HANDLED;
    case TABINDEX:
      setTabIndex(dynEnv.toInt(value));
      return HANDLED;
    case TARGET:
      setTarget(dynEnv.toStr(value));
      return HANDLED;
    case TYPE:
      setType(dynEnv.toStr(value));
      return HANDLED;
    }
  }

  /**
   * Every code, known or not, returns VOID_MARK; an unknown code runs nothing.
   */
  private Object execDynamicMethod(int attr, Object[] args, DynEnv dynEnv) {
    switch (attr) {
    default:
      break;
    case BLUR:
      blur();
      break;
    case CLICK:
      click();
      break;
    case FOCUS:
      focus();
      break;
    }
    return DynamicObject.VOID_MARK;
  }

  // Results of setDynamicValue.
  private final static int HANDLED   = 1;
  private final static int UNHANDLED = 2;

  // Kind flags combined with the codes below.
  private final static int IS_SETTER   = 0x1000;
  private final static int IS_GETTER   = 0x2000;
  private final static int IS_METHOD   = 0x4000;
  private final static int IS_PROPERTY = 0x8000;

  /**
   * Member numbers fit below the kind flags, so attrCode can OR in one flag and callers can mask
   * it off again.
   */
  private final static int ACCESSKEY = 0x0001;
  private final static int CHARSET   = 0x0002;
  private final static int COORDS    = 0x0003;
  private final static int VISITED   = 0x0004;
  private final static int HASH      = 0x0005;
  private final static int HREF      = 0x0006;
  private final static int HREFLANG  = 0x0007;
  private final static int NAME      = 0x0008;
  private final static int REL       = 0x0009;
  private final static int REV       = 0x000a;
  private final static int SHAPE     = 0x000b;
  private final static int TABINDEX  = 0x000c;
  private final static int TARGET    = 0x000d;
  private final static int TYPE      = 0x000e;
  /**
   * Method numbers reuse 1 to 3 without clashing with ACCESSKEY, CHARSET or COORDS, because they
   * are read only after IS_METHOD has been checked.
   */
  private final static int BLUR      = 0x0001;
  private final static int CLICK     = 0x0002;
  private final static int FOCUS     = 0x0003;


  /**
   * Picks one candidate by length and one or two probe characters, then confirms it with a full
   * equals. "hush" has length 4 and 's' at index 2, so the candidate is "hash", the comparison
   * fails and the result is 0. An empty name hits default and also gives 0.
   */
  private static int attrCode(String name) {
    int code = 0;
    String sym = null;
    switch (name.length()) {
    default:
      break;
    case 3:
      switch (name.charAt(2)) {
      case 'l':
        sym = "rel";
        code = IS_PROPERTY | REL;
        break;
      case 'v':
        sym = "rev";
        code = IS_PROPERTY | REV;
        break;
      } break;
    case 4:
      switch (name.charAt(2)) {
      case 'e':
        sym = "href";
        code = IS_PROPERTY | HREF;
        break;
      case 'm':
        sym = "name";
        code = IS_PROPERTY | NAME;
        break;
      case 'p':
        sym = "type";
        code = IS_PROPERTY | TYPE;
        break;
      case 's':
        sym = "hash";
        code = IS_PROPERTY | HASH;
        break;
      case 'u':
        sym = "blur";
        code = IS_METHOD | BLUR;
        break;
      } break;
    case 5:
      switch (name.charAt(0)) {
      case 'c':
        sym = "click";
        code = IS_METHOD | CLICK;
        break;
      case 'f':
        sym = "focus";
        code = IS_METHOD | FOCUS;
        break;
      case 's':
        sym = "shape";
        code = IS_PROPERTY | SHAPE;
        break;
      } break;
    // Index 5 splits getRel from getRev and setRel from setRev, which differ only in their last
    // letter.
    case 6:
      switch(name.charAt(0)) {
      case 'c':
        sym = "coords";
        code = IS_PROPERTY | COORDS;
        break;
      case 'g':
        switch (name.charAt(5)) {
        case 'l':
	  sym = "getRel";
	  code = IS_GETTER | REL;
	  break;
	case 'v':
	  sym = "getRev";
	  code = IS_GETTER | REV;
	  break;
        } break;
      case 's':
        switch (name.charAt(5)) {
        case 'l':
	  sym = "setRel";
	  code = IS_SETTER | REL;
	  break;
	case 'v':
	  sym = "setRev";
	  code = IS_SETTER | REV;
	  break;
        } break;
      case 't':
        sym = "target";
        code = IS_PROPERTY | TARGET;
        break;
      } break;
    // Seven-letter names split on index 3: a capital marks a get or set prefix, while 'i' and 'r'
    // pick visited and charset.
    case 7:
      switch (name.charAt(3)) {
      case 'H':
	switch (name.charAt(0)) {
	case 'g':
	  sym = "getHref";
	  code = IS_GETTER | HREF;
	  break;
	case 's':
	  sym = "setHref";
	  code = IS_SETTER | HREF;
	  break;
	} break;
      case 'N':
	switch (name.charAt(0)) {
	case 'g':
	  sym = "getName";
	  code = IS_GETTER | NAME;
	  break;
	case 's':
	  sym = "setName";
	  code = IS_SETTER | NAME;
	  break;
	} break;
      case 'T':
	switch(name.charAt(0)) {
	case 'g':
	  sym = "getType";
	  code = IS_GETTER | TYPE;
	  break;
	case 's':
	  sym = "setType";
	  code = IS_SETTER | TYPE;
	  break;
	} break;
      case 'i':
        sym = "visited";
	code = IS_PROPERTY | VISITED;
	break;
      case 'r':
	sym = "charset";
	code = IS_PROPERTY | CHARSET;
	break;
      } break;
    case 8:
      switch (name.charAt(0)) {
      case 'g':
	sym = "getShape";
	code = IS_GETTER | SHAPE;
        break;
      case 'h':
	sym = "hreflang";
	code = IS_PROPERTY | HREFLANG;
        break;
      case 's':
	sym = "setShape";
	code = IS_SETTER | SHAPE;
        break;
      case 't':
	sym = "tabIndex";
	code = IS_PROPERTY | TABINDEX;
	break;
      } break;
    case 9:
      switch (name.charAt(0)) {
      case 'a':
	sym = "accessKey";
	code = IS_PROPERTY | ACCESSKEY;
	break;
      case 'g':
	switch (name.charAt(3)) {
	case 'C':
	  sym = "getCoords";
	  code = IS_GETTER | COORDS;
	  break;
	case 'T':
	  sym = "getTarget";
	  code = IS_GETTER | TARGET;
	  break;
	} break;
      case 's':
	switch (name.charAt(3)) {
	case 'C':
	  sym = "setCoords";
	  code = IS_SETTER | COORDS;
	  break;
	case 'T':
	  sym = "setTarget";
	  code = IS_SETTER | TARGET;
	  break;
	} break;
      } break;
    case 10:
      switch (name.charAt(0)) {
      case 'g':
	switch (name.charAt(3)) {
	case 'C':
	  sym = "getCharset";
	  code = IS_GETTER | CHARSET;
	  break;
	case 'V':
	  sym = "getVisited";
	  code = IS_GETTER | VISITED;
	  break;
	} break;
      case 's':
	switch (name.charAt(3)) {
	case 'C':
	  sym = "setCharset";
	  code = IS_SETTER | CHARSET;
	  break;
	case 'V':
	  sym = "setVisited";
	  code = IS_SETTER | VISITED;
	  break;
	} break;
      } break;
    case 11:
      switch (name.charAt(0)) {
      case 'g':
	switch (name.charAt(3)) {
	case 'H':
	  sym = "getHreflang";
	  code = IS_GETTER | HREFLANG;
	  break;
	case 'T':
	  sym = "getTabIndex";
	  code = IS_GETTER | TABINDEX;
	  break;
	} break;
      case 's':
	switch (name.charAt(3)) {
	case 'H':
	  sym = "setHreflang";
	  code = IS_SETTER | HREFLANG;
	  break;
	case 'T':
	  sym = "setTabIndex";
	  code = IS_SETTER | TABINDEX;
	  break;
	} break;
      } break;
    case 12:
      switch (name.charAt(0)) {
      case 'g':
	sym = "getAccessKey";
	code = IS_GETTER | ACCESSKEY;
	break;
      case 's':
	sym = "setAccessKey";
	code = IS_SETTER | ACCESSKEY;
	break;
      } break;
    }
    // Without this check, any string sharing the length and probe characters would alias a member.
    return (sym != null && sym.equals(name))
      ? code
      : 0;
  }


}
