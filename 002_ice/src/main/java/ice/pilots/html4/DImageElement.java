/*
 * Exposes an image element's attributes as Java getters and setters over numeric attribute slots
 * of DElement, and to scripts through the dynamic-object protocol. dynamicCode turns a script name
 * into a code. The high bits of that code tell a plain property (0x8000) from a getter method
 * (0x2000) or a setter method (0x1000). The low bits, 1 to 13, select the attribute in the private
 * getDynamicValue and setDynamicValue switches. The public execDynamicMethod, getDynamicValue and
 * setDynamicValue try that code first and pass any unknown name, code 0, on to DElement, so script
 * property access and Java callers go through the same getters and setters.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.html.HTMLImageElement;

public class DImageElement extends DElement
                              implements HTMLImageElement {

  protected DImageElement(DDocument doc, int type) {
    super(doc, type);
  }

  public Object javaReflectionTarget() {
    return null;
  }

  public String getLowSrc() {
    return null;
  }
 
  public void setLowSrc(String lowSrc) {}

  public String getName() {
    return getAttribute(63);
  }

  public void setName(String name) {
    setAttribute(63, name);
  }

  public String getAlt() {
    return getAttribute(8);
  }

  public void setAlt(String alt) {
    setAttribute(8, alt);
  }

  public String getHeight() {
    return getAttribute(45);
  }

  public void setHeight(String height) {
    setAttribute(45, height);
  }

  /**
   * Only presence is tested: any stored value, including an empty string, reads as true.
   */
  public boolean getIsMap() {
    String attr = getAttribute(51);
    if (attr == null) return false;
    return true;
  }

  public void setIsMap(boolean isMap) {
    // Stores the token "ismap" for true so that getIsMap, which only checks for a non-null value,
    // reads it back as true.
    setAttribute(51, (isMap ? "ismap" : null));
  }

  public String getLongDesc() {
    return getAttribute(56);
  }

  public void setLongDesc(String longDesc) {
    setAttribute(56, longDesc);
  }

  public String getSrc() {
    return getAttribute(102);
  }

  public void setSrc(String src) {
    setAttribute(102, src);
  }

  public String getUseMap() {
    return getAttribute(112);
  }

  public void setUseMap(String useMap) {
    setAttribute(112, useMap);
  }

  public String getWidth() {
    return getAttribute(119);
  }

  public void setWidth(String width) {
    setAttribute(119, width);
  }

  public String getAlign() {
    return getAttribute(6);
  }

  public void setAlign(String align) {
    setAttribute(6, align);
  }

  public String getBorder() {
    return getAttribute(13);
  }

  public void setBorder(String border) {
    setAttribute(13, border);
  }

  public String getHspace() {
    return getAttribute(48);
  }

  public void setHspace(String hspace) {
    setAttribute(48, hspace);
  }

  public String getVspace() {
    return getAttribute(118);
  }

  public void setVspace(String vspace) {
    setAttribute(118, vspace);
  }

  /**
   * Runs a script call such as getSrc() or setAlt("x"). For "getSrc", dynamicCode yields 0x200A;
   * clearing 0x2000 leaves 10, which the private switch maps to getSrc(). A setter call reads only
   * args[0], so it needs at least one argument, and converts it the same way a property assignment
   * does.
   */
  public Object execDynamicMethod(String name, Object args[], DynEnv env) {
    int code = dynamicCode(name);
    if ((code & 0x4000) != 0) {
      return DynamicObject.VOID_MARK;
    }
    if ((code & 0x2000) != 0) {
      return getDynamicValue(code & ~0x2000);
    }
    if ((code & 0x1000) != 0) {
      setDynamicValue(code & ~0x1000, args[0], env);
      return DynamicObject.VOID_MARK;
    }
    return super.execDynamicMethod(name, args, env);
  }

  /**
   * A method name such as "getAlt" (any of bits 0x7000) reads as METHOD_MARK, so the script sees
   * something callable rather than a value. This test cannot match a property code, because 0x8001
   * to 0x800D leave those bits clear. A property such as "alt" (0x8002) has its flag cleared to 2
   * and is read through getAlt().
   */
  public Object getDynamicValue(String name) {
    int code = dynamicCode(name);
    if ((code & 0x7000) != 0) {
      return DynamicObject.METHOD_MARK;
    }
    if ((code & 0x8000) != 0) {
      return getDynamicValue(code & ~0x8000);
    }
    return super.getDynamicValue(name);
  }

  /**
   * Assigning to a method name is refused with 2, the same result the private switch gives for an
   * unknown slot; a matched property returns 1. Example: "width" gives 0x800D, which is cleared to
   * 13, so setWidth(env.toStr(value)) runs.
   */
  public int setDynamicValue(String name, Object value, DynEnv env) {
    int code = dynamicCode(name);
    if ((code & 0x7000) != 0) {
      return 2;
    }
    if ((code & 0x8000) != 0) {
      return setDynamicValue(code & ~0x8000, value, env);
    }
    return super.setDynamicValue(name, value, env);
  }

  /**
   * Maps slot numbers 1 to 13 to their getters; isMap is boxed as a Boolean rather than a string,
   * and any other number gives null.
   */
  private Object getDynamicValue(int code) {
    switch (code) {
      case 1:
        return getAlign();
      case 2:
        return getAlt();
      case 3:
        return getBorder();
      case 4:
        return getHeight();
      case 5:
        return getHspace();
      case 6:
        if (getIsMap()) return Boolean.TRUE;
        return Boolean.FALSE;
      case 7:
        return getLongDesc();
      case 8:
        return getLowSrc();
      case 9:
        return getName();
      case 10:
        return getSrc();
      case 11:
        return getUseMap();
      case 12:
        return getVspace();
      case 13:
        return getWidth();
    }
    return null;
  }

  /**
   * Converts the script value with env.toStr, or with env.toBoolean for isMap, before calling the
   * setter; returns 1 when a slot matched and 2 otherwise.
   */
  private int setDynamicValue(int code, Object value, DynEnv env) {
    switch (code) {
      case 1:
        setAlign(env.toStr(value));
        return 1;
      case 2:
        setAlt(env.toStr(value));
        return 1;
      case 3:
        setBorder(env.toStr(value));
        return 1;
      case 4:
        setHeight(env.toStr(value));
        return 1;
      case 5:
        setHspace(env.toStr(value));
        return 1;
      case 6:
        setIsMap(env.toBoolean(value));
        return 1;
      case 7:
        setLongDesc(env.toStr(value));
        return 1;
      case 8:
        setLowSrc(env.toStr(value));
        return 1;
      case 9:
        setName(env.toStr(value));
        return 1;
      case 10:
        setSrc(env.toStr(value));
        return 1;
      case 11:
        setUseMap(env.toStr(value));
        return 1;
      case 12:
        setVspace(env.toStr(value));
        return 1;
      case 13:
        setWidth(env.toStr(value));
        return 1;
    }
    return 2;
  }

  private Object execDynamicMethod(int code, Object args[], DynEnv env) {
    return DynamicObject.VOID_MARK;
  }

  /**
   * Property codes are 0x8000 plus the slot number that the getter and setter switches share; for
   * example, src is slot 10 in every family.
   */
  private static final int align = 0x8001;
  private static final int alt = 0x8002;
  private static final int border = 0x8003;
  private static final int height = 0x8004;
  private static final int hspace = 0x8005;
  private static final int ismap = 0x8006;
  private static final int longdesc = 0x8007;
  private static final int lowsrc = 0x8008;
  private static final int name = 0x8009;
  private static final int src = 0x800A;
  private static final int usemap = 0x800B;
  private static final int vspace = 0x800C;
  private static final int width = 0x800D;
  /**
   * Getter-method codes are 0x2000 plus the same slot number, so getSrc (0x200A) and src (0x800A)
   * reach the same switch case.
   */
  private static final int getAlign = 0x2001;
  private static final int getAlt = 0x2002;
  private static final int getBorder = 0x2003;
  private static final int getHeight = 0x2004;
  private static final int getHspace = 0x2005;
  private static final int getIsMap = 0x2006;
  private static final int getLongDesc = 0x2007;
  private static final int getLowSrc = 0x2008;
  private static final int getName = 0x2009;
  private static final int getSrc = 0x200A;
  private static final int getUseMap = 0x200B;
  private static final int getVspace = 0x200C;
  private static final int getWidth = 0x200D;
  /**
   * Setter-method codes are 0x1000 plus the slot number; execDynamicMethod clears the flag and
   * passes args[0] to the setter switch.
   */
  private static final int setAlign = 0x1001;
  private static final int setAlt = 0x1002;
  private static final int setBorder = 0x1003;
  private static final int setHeight = 0x1004;
  private static final int setHspace = 0x1005;
  private static final int setIsMap = 0x1006;
  private static final int setLongDesc = 0x1007;
  private static final int setLowSrc = 0x1008;
  private static final int setName = 0x1009;
  private static final int setSrc = 0x100A;
  private static final int setUseMap = 0x100B;
  private static final int setVspace = 0x100C;
  private static final int setWidth = 0x100D;

  // Maps a property or accessor name to its dispatch code, 0 if unknown.
  private static int dynamicCode(String name) {
    // Picks at most one candidate from the length and a few distinguishing characters, then
    // accepts it only if it equals name exactly, so lookups are case-sensitive and a near miss
    // returns 0. Example: "hspace" has length 6, 'h' at index 0 and 's' at index 1, giving
    // candidate "hspace" and code 0x8005; "hspacE" reaches the same candidate but fails the equals
    // test.
    int code = 0;
    String s = null;
    // Lengths with no case here, such as 0 or 10, leave s null, so the final test returns 0. Each
    // charAt index used lies within the length of its case.
    switch (name.length()) {
      case 3:
        switch (name.charAt(0)) {
          case 'a': s = "alt"; code = alt; break;
          case 's': s = "src"; code = src; break;
        }
        break;
      case 4:
        // Every 4-character name gets the candidate "name". The qualified constant is needed
        // because the parameter, also called name, hides the field.
        s = "name"; code = DImageElement.name;
        break;
      case 5:
        switch (name.charAt(0)) {
          case 'a': s = "align"; code = align; break;
          case 'i': s = "isMap"; code = ismap;  break;
          case 'w': s = "width"; code = width; break;
        }
        break;
      case 6:
        switch (name.charAt(0)) {
          case 'b': s = "border"; code = border; break;
          case 'g':
            // getAlt and getSrc first differ at index 3, the letter after the get prefix.
            switch (name.charAt(3)) {
              case 'A': s = "getAlt"; code = getAlt; break;
              case 'S': s = "getSrc"; code = getSrc;
            }
            break;
          case 'h':
            switch (name.charAt(1)) {
              case 'e': s = "height"; code = height; break;
              case 's': s = "hspace"; code = hspace;
            }
            break;
          case 'l': s = "lowSrc"; code = lowsrc; break;
          case 's':
            switch (name.charAt(3)) {
              case 'A': s = "setAlt"; code = setAlt; break;
              case 'S': s = "setSrc"; code = setSrc;
            }
            break;
          case 'u': s = "useMap"; code = usemap; break;
          case 'v': s = "vspace"; code = vspace;
        }
        break;
      case 7:
        switch (name.charAt(0)) {
          case 'g': s = "getName"; code = getName; break;
          case 's': s = "setName"; code = setName;
        }
        break;
      case 8:
        // Index 3 separates the 8-character accessor pairs by the initial of their property;
        // "longDesc" is the only 8-character property and has 'g' at that index.
        switch (name.charAt(3)) {
          case 'A':
            switch (name.charAt(0)) {
              case 'g': s = "getAlign"; code = getAlign; break;
              case 's': s = "setAlign"; code = setAlign;
            }
            break;
          case 'I':
            switch (name.charAt(0)) {
              case 'g': s = "getIsMap"; code = getIsMap; break;
              case 's': s = "setIsMap"; code = setIsMap;
            }
            break;
          case 'W':
            switch (name.charAt(0)) {
              case 'g': s = "getWidth"; code = getWidth; break;
              case 's': s = "setWidth"; code = setWidth;
            }
            break;
          case 'g':
            s = "longDesc"; code = longdesc;
            break;
        }
        break;
      case 9:
        switch (name.charAt(3)) {
          case 'B':
            switch (name.charAt(0)) {
              case 'g': s = "getBorder"; code = getBorder; break;
              case 's': s = "setBorder"; code = setBorder;
            }
            break;
          case 'H':
            switch (name.charAt(0)) {
              case 'g':
                // getHeight and getHspace both have 'H' at index 3, so index 4 ('e' or 's')
                // decides.
                switch (name.charAt(4)) {
                  case 'e': s = "getHeight"; code = getHeight; break;
                  case 's': s = "getHspace"; code = getHspace;
                }
                break;
              case 's':
                switch (name.charAt(4)) {
                  case 'e': s = "setHeight"; code = setHeight; break;
                  case 's': s = "setHspace"; code = setHspace;
                }
                break;
            }
            break;
          case 'L':
            switch (name.charAt(0)) {
              case 'g': s = "getLowSrc"; code = getLowSrc; break;
              case 's': s = "setLowSrc"; code = setLowSrc;
            }
            break;
          case 'U':
            switch (name.charAt(0)) {
              case 'g': s = "getUseMap"; code = getUseMap; break;
              case 's': s = "setUseMap"; code = setUseMap;
            }
            break;
          case 'V':
            switch (name.charAt(0)) {
              case 'g': s = "getVspace"; code = getVspace; break;
              case 's': s = "setVspace"; code = setVspace;
            }
            break;
        }
        break;
      case 11:
        switch (name.charAt(0)) {
          case 'g': s = "getLongDesc"; code = getLongDesc; break;
          case 's': s = "setLongDesc"; code = setLongDesc;
        }
        break;
    }
    // The exact match rejects names that merely share the tested characters; for example, "sXXAlt"
    // reaches the candidate "setAlt" but fails here.
    if (s != null && s.equals(name)) return code;
    return 0;
  }
}
