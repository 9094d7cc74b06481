/*
 * Represents a DOM event that Java code reads through the org.w3c.dom.events.Event interface and
 * scripts read through the dynamic-property hooks of DynamicObject. Each event type is held as a
 * small integer id that indexes a table of type names. A script access first goes through
 * lookupId, which turns a name into an id tagged with a kind bit (field, method, getter or
 * setter). The public dynamic hooks then strip that bit and pass the rest to private switches,
 * which read or write the same fields that the Java accessors use. Overrides set through
 * setOverrides change only what the script properties fromElement and toElement report.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

public class DOMEvent extends DynamicObject implements Event{
  // Event types
  public static final int CLICK       = 1;
  public static final int DBLCLICK    = 2;
  public static final int MOUSEDOWN   = 3;
  public static final int MOUSEUP     = 4;
  public static final int MOUSEOVER   = 5;
  public static final int MOUSEMOVE   = 6;
  public static final int MOUSEOUT    = 7;
  public static final int KEYPRESS    = 8;
  public static final int KEYDOWN     = 9;
  public static final int KEYUP       = 10;
  public static final int RESIZE      = 11;
  public static final int SCROLL      = 12;
  public static final int LOAD        = 13;
  public static final int UNLOAD      = 14;
  public static final int ABORT       = 15;
  public static final int ERROR       = 16;
  public static final int SELECT      = 17;
  public static final int CHANGE      = 18;
  public static final int SUBMIT      = 19;
  public static final int RESET       = 20;
  public static final int FOCUS       = 21;
  public static final int BLUR        = 22;
  
  public static final int ATTR_MODIFIED        = 23;
  public static final int HELP        = 24;
  public static final int CONTEXTMENU = 25;
  /**
   * Equals the length of EVENT_NAMES (26 entries, with index 0 unused), so valid type ids run from
   * 1 to 25.
   */
  public static final int NUM_EVENTS = 26;

  /**
   * Index 0 holds an empty string so that the numbering lines up with the type constants; typeIdOf
   * never returns it.
   */
  private static final String[] EVENT_NAMES = {
      "",
      "click",
      "dblclick",
      "mousedown",
      "mouseup",
      "mouseover",
      "mousemove",
      "mouseout",
      "keypress",
      "keydown",
      "keyup",
      "resize",
      "scroll",
      "load",
      "unload",
      "abort",
      "error",
      "select",
      "change",
      "submit",
      "reset",
      "focus",
      "blur",
      "attrModified",
      "help",
      "contextmenu"
  };

  /**
   * Finds the id by a case-sensitive linear search that starts at 1. For example, "keyup" returns
   * 10, while "" or "Click" returns -1; a null argument throws NullPointerException.
   */
  static int typeIdOf(String typeStr){
    for(int i = 1; i < EVENT_NAMES.length; i++){
      if(typeStr.equals(EVENT_NAMES[i]))
        return i;
    }
    return -1;
  }
  
  /**
   * May be -1 when the type string was not recognised; getType turns that into an empty string.
   */
  int typeId;
  DNode target;
  DNode currentNode;
  DNode relatedNode;
  short eventPhase;
  boolean propagationStopped=false;
  /**
   * Set by preventDefault and reported by isDefaultCancelled; nothing shown here clears it again
   * except copyFrom.
   */
  protected boolean cancelDefault=false;

  protected boolean canBubble=false;
  protected boolean cancelable=false;
  
  int detail;
  // position of a mouse event in the document
  int x, y;
  int flags;

  /**
   * When non-null, these replace target for the script properties fromElement and toElement only;
   * the Java getTarget ignores them.
   */
  private DNode targetOverride;
  private DNode currentOverride;

  /**
   * Unknown type names leave typeId at -1 instead of failing.
   */
  protected DOMEvent(String typeStr) {
    this(typeIdOf(typeStr));
  }

  protected DOMEvent(int typeId0){
    typeId=typeId0;
  }
  
  protected DOMEvent(int typeId0, DNode target0){
    this(typeId0);
    target=target0;
  }

  public Object javaReflectionTarget() {
    return null;
  }
  
  /**
   * Copies every field, including both overrides and the propagation and default-cancel flags, so
   * the copy reports the same script-visible state as the source.
   */
  protected void copyFrom(DOMEvent another){
    this.typeId=another.typeId;
    this.target=another.target;
    this.currentNode=another.currentNode;
    this.relatedNode=another.relatedNode;
    this.eventPhase=another.eventPhase;
    this.propagationStopped=another.propagationStopped;
    this.cancelDefault=another.cancelDefault;
    this.canBubble=another.canBubble;
    this.cancelable=another.cancelable;
    this.detail=another.detail;
    this.x=another.x;
    this.y=another.y;
    this.flags=another.flags;
    
    this.currentOverride=another.currentOverride;
    this.targetOverride=another.targetOverride;
  }
  
  /**
   * Drops only the node references, so a kept event does not hold on to the document tree; the
   * type, flags, coordinates and phase stay as they were.
   */
  protected void clearReferences(){
    this.target=null;
    this.currentNode=null;
    this.relatedNode=null;
    this.targetOverride=null;
    this.currentOverride=null;
  }
  
  public int getTypeId() {
    return typeId;
  }
  public String getType() {
    if(typeId < 0)
      return "";
    // Only negative ids are caught, so typeId must otherwise lie between 1 and 25.
    return EVENT_NAMES[typeId];
  }
  public EventTarget getTarget() {
    return target;
  }
  public Node getCurrentNode() {
    return currentNode;
  }
  public short getEventPhase() {
    return eventPhase;
  }
  public boolean getBubbles() {
    return canBubble;
  }
  public boolean getCancelable() {
    return cancelable;
  }
  public void stopPropagation() {
    propagationStopped = true;
  }
  public void preventDefault() {
    cancelDefault = true;
  }
  
  /**
   * A type string that is not in the table sets typeId to -1, and getType then returns "".
   */
  public void initEvent(String type, boolean bubbles, boolean cancelable) {
    this.typeId = typeIdOf(type);
    this.canBubble = bubbles;
    this.cancelable = cancelable;
  }

  void setTarget(DNode target){
    this.target=target;
  }
  /**
   * Accepts a plain Node but casts it, so anything that is not a DNode throws ClassCastException.
   */
  void setCurrentNode(Node currentNode0){
    currentNode=(DNode)currentNode0;
  }
  
  void setEventPhase(short phase){
    eventPhase = phase;
  }

  public boolean isDefaultCancelled(){
    return cancelDefault;
  }
  
  public long getTimeStamp() {
    // Reads the clock on every call rather than at creation, so two reads of timeStamp on the same
    // event can differ.
    return System.currentTimeMillis();
  }
  
  public String toString(){
    // Produces, for example, "[event click]", or "[event ]" for an unrecognised type.
    return new StringBuffer("[event ").append(getType()).append("]").toString();
  }
  
  // nearest element at or above the target
  private DNode findElement(){
    // Climbs parents from target until it reaches a DElement; it returns target itself if target
    // is one, and null if target is null or no ancestor is an element.
    DNode node=target;
    while((node!=null) && !(node instanceof DElement))
      node=node.getParentDNode();
    
    return node;
  }
  
  /**
   * Backs the toElement property: it gives currentOverride when one is set, and target otherwise.
   */
  private DNode getSourceNode(){
    DNode node=target;
    if(currentOverride!=null)
      node=currentOverride;
    return node;
  }

  /**
   * Backs the fromElement property: it gives targetOverride when one is set, and target otherwise.
   */
  private DNode getTargetNode(){
    DNode node=target;
    if(targetOverride!=null)
      node=targetOverride;
    return node;
  }

  /**
   * Passing nulls removes both overrides, so fromElement and toElement fall back to target.
   */
  void setOverrides(DNode target, DNode currentNode){
    targetOverride = target;
    currentOverride = currentNode;
  }
  
  private void setPropagationStopped(boolean cancelBubble){
    this.propagationStopped=cancelBubble;
  }

  private boolean isPropagationStopped(){
    return this.propagationStopped;
  }

  /**
   * Handles a script call by name. A method id runs the action, a getter id returns the property,
   * and a setter id writes args[0] and returns VOID_MARK. For example, "getType" maps to 11 plus
   * the getter bit, so masking gives PROP_type and the call returns getType(). Plain field ids and
   * unknown names (id 0) go to the superclass.
   */
  public Object execDynamicMethod(String name, Object args[], DynEnv mgr) {
    int id = lookupId(name);
        
    if((id & TYPE_METHOD)!=0)
      return execDynamicMethod(id & ~TYPE_METHOD, args, mgr);
    else if((id & TYPE_GETTER)!=0)
      return getDynamicValue(id & ~TYPE_GETTER);
    else if((id & TYPE_SETTER)!=0){
      // Assumes at least one argument; a setter called with none throws
      // ArrayIndexOutOfBoundsException.
      setDynamicValue(id & ~TYPE_SETTER, args[0], mgr);
      return VOID_MARK;
    }
    
    return super.execDynamicMethod(name, args, mgr);
  }

  /**
   * When a method, getter or setter name is read as a property, METHOD_MARK is returned in place
   * of a value, so the script sees something it can call. Field names read the property itself,
   * for example "bubbles", which maps to 0x8001, masks to PROP_bubbles, and returns canBubble.
   */
  public Object getDynamicValue(String name){
    int id =lookupId(name);
    if((id & TYPE_CALLABLE)!=0)
      return METHOD_MARK;
    
    else if((id & TYPE_FIELD)!=0)
      return getDynamicValue(id & ~TYPE_FIELD);
    
    return super.getDynamicValue(name);
  }
  
  /**
   * Writing to a callable name returns 2, the same code the private setter gives for an unhandled
   * id, so the assignment is refused.
   */
  public int setDynamicValue(String name, Object value, DynEnv mgr){
    int id = lookupId(name);
    if((id & TYPE_CALLABLE)!=0)
      return 2;
    else if((id & TYPE_FIELD)!=0)
      return setDynamicValue(id & ~TYPE_FIELD, value, mgr);
    
    return super.setDynamicValue(name, value, mgr);
  }
  
  private Object getDynamicValue(int id){
    switch(id){
    case PROP_bubbles:
      // Returns the shared Boolean constants instead of new objects; eventPhase and timeStamp are
      // wrapped through DynEnv.
      return getBubbles() ? Boolean.TRUE : Boolean.FALSE;
    case PROP_cancelable:
      return getCancelable() ? Boolean.TRUE : Boolean.FALSE;
    case PROP_cancelBubble:
      // cancelBubble reflects propagationStopped, so stopPropagation() and setting cancelBubble to
      // true have the same effect.
      return propagationStopped ? Boolean.TRUE : Boolean.FALSE;
    case PROP_currentNode:
      return getCurrentNode();
    case PROP_eventPhase:
      return DynEnv.wrapInt(getEventPhase());
    case PROP_fromElement:
      return getTargetNode();
    case PROP_srcElement:
      // srcElement is the nearest element at or above target, found with findElement, and it
      // ignores both overrides.
      return findElement();
    case PROP_target:
      return getTarget();
    case PROP_timeStamp:
      return DynEnv.wrapLong(getTimeStamp());
    case PROP_toElement:
      return getSourceNode();
    case PROP_type:
      return getType();
    }
    // Reached only for ids outside 1 to 11, which the lookup table never produces for fields.
    return null;
  }

  // known properties report 1 even when they cannot be written
  private int setDynamicValue(int id , Object value, DynEnv mgr){
    switch(id){
    case PROP_bubbles:
      return 1;
    case PROP_cancelable:
      return 1;
    case PROP_cancelBubble:
      // The only writable flag; bubbles and cancelable change only through initEvent.
      propagationStopped = mgr.toBoolean(value);
      return 1;
    case PROP_currentNode:
      // The script value is unwrapped through DynEnv and cast, so a value that is not a DNode
      // throws ClassCastException.
      setCurrentNode((DNode)mgr.toNative(value));
      return 1;
    case PROP_eventPhase:
      setEventPhase(mgr.toShort(value));
      return 1;
    case PROP_fromElement:
      return 1;
    case PROP_srcElement:
      return 1;
    case PROP_target:
      setTarget((DNode)mgr.toNative(value));
      return 1;
    case PROP_timeStamp:
      return 1;
    case PROP_toElement:
      return 1;
    case PROP_type:
      return 1;
    }
    return 2;
  }
  
  /**
   * Argument counts are not checked: initEvent reads values[0] to values[2] and throws if fewer
   * are passed. Every case except isDefaultCancelled returns VOID_MARK, as does any unknown id.
   */
  private Object execDynamicMethod(int id, Object[] values, DynEnv mgr){
    switch(id){
    case MTH_initEvent:
      initEvent(mgr.toStr(values[0]), mgr.toBoolean(values[1]), mgr.toBoolean(values[2]));
      break;
    case MTH_isDefaultCancelled:
      return isDefaultCancelled() ? Boolean.TRUE : Boolean.FALSE;
    case MTH_preventDefault:
      preventDefault();
      break;
    case MTH_stopPropagation:
      stopPropagation();
      break;
    }
    return VOID_MARK;
  }
  
  /**
   * The kind bits sit above bit 11, while method and property numbers stay at 11 or below, so
   * masking a kind off with & ~TYPE_X always leaves the plain number.
   */
  private final static int TYPE_FIELD=0x8000;
  private final static int TYPE_METHOD=0x4000;
  private final static int TYPE_GETTER=0x2000;
  private final static int TYPE_SETTER=0x1000;
  /**
   * Any of these three bits marks a name that scripts call rather than read as a value.
   */
  private final static int TYPE_CALLABLE=TYPE_METHOD | TYPE_GETTER | TYPE_SETTER;

  private final static int MTH_initEvent          =   1;
  private final static int MTH_isDefaultCancelled =   2;
  private final static int MTH_preventDefault     =   3;
  private final static int MTH_stopPropagation    =   4;

  private final static int PROP_bubbles      =   1;
  private final static int PROP_cancelable   =   2;
  private final static int PROP_cancelBubble =   3;
  private final static int PROP_currentNode  =   4;
  private final static int PROP_eventPhase   =   5;
  private final static int PROP_fromElement  =   6;
  private final static int PROP_srcElement   =   7;
  private final static int PROP_target       =   8;
  private final static int PROP_timeStamp    =   9;
  private final static int PROP_toElement    =  10;
  private final static int PROP_type         =  11;

  /**
   * The method numbers reuse 1 to 4, which are also property numbers, so the TYPE_METHOD bit is
   * what keeps initEvent apart from bubbles.
   */
  private final static int EVT_method_initEvent         =   MTH_initEvent | TYPE_METHOD;
  private final static int EVT_method_isDefaultCancelled=   MTH_isDefaultCancelled | TYPE_METHOD;
  private final static int EVT_method_preventDefault    =   MTH_preventDefault | TYPE_METHOD;
  private final static int EVT_method_stopPropagation   =   MTH_stopPropagation | TYPE_METHOD;

  private final static int EVT_field_bubbles       =   PROP_bubbles | TYPE_FIELD;
  private final static int EVT_field_cancelable        =   PROP_cancelable | TYPE_FIELD;
  private final static int EVT_field_cancelBubble  =   PROP_cancelBubble | TYPE_FIELD;
  private final static int EVT_field_currentNode   =   PROP_currentNode | TYPE_FIELD;
  private final static int EVT_field_eventPhase        =   PROP_eventPhase | TYPE_FIELD;
  private final static int EVT_field_fromElement   =   PROP_fromElement | TYPE_FIELD;
  private final static int EVT_field_srcElement        =   PROP_srcElement | TYPE_FIELD;
  private final static int EVT_field_target        =   PROP_target | TYPE_FIELD;
  private final static int EVT_field_timeStamp    =   PROP_timeStamp | TYPE_FIELD;
  private final static int EVT_field_toElement        =  PROP_toElement | TYPE_FIELD;
  private final static int EVT_field_type          =  PROP_type | TYPE_FIELD;
  
  /**
   * These give scripts Java-style getX and setX calls for each property, and they go through the
   * same switches as the plain field access.
   */
  private final static int EVT_getBubbles         =   PROP_bubbles | TYPE_GETTER;
  private final static int EVT_getCancelable      =   PROP_cancelable | TYPE_GETTER;
  private final static int EVT_getCancelBubble    =   PROP_cancelBubble | TYPE_GETTER;
  private final static int EVT_getCurrentNode     =   PROP_currentNode | TYPE_GETTER;
  private final static int EVT_getEventPhase        =   PROP_eventPhase | TYPE_GETTER;
  private final static int EVT_getFromElement     =   PROP_fromElement | TYPE_GETTER;
  private final static int EVT_getSrcElement        =   PROP_srcElement | TYPE_GETTER;
  private final static int EVT_getTarget          =   PROP_target | TYPE_GETTER;
  private final static int EVT_getTimeStamp       =   PROP_timeStamp | TYPE_GETTER;
  private final static int EVT_getToElement       =  PROP_toElement | TYPE_GETTER;
  private final static int EVT_getType        =  PROP_type | TYPE_GETTER;

  private final static int EVT_setBubbles         =   PROP_bubbles | TYPE_SETTER;
  private final static int EVT_setCancelable      =   PROP_cancelable | TYPE_SETTER;
  private final static int EVT_setCancelBubble    =   PROP_cancelBubble | TYPE_SETTER;
  private final static int EVT_setCurrentNode     =   PROP_currentNode | TYPE_SETTER;
  private final static int EVT_setEventPhase        =   PROP_eventPhase | TYPE_SETTER;
  private final static int EVT_setFromElement     =   PROP_fromElement | TYPE_SETTER;
  private final static int EVT_setSrcElement        =   PROP_srcElement | TYPE_SETTER;
  private final static int EVT_setTarget          =   PROP_target | TYPE_SETTER;
  private final static int EVT_setTimeStamp       =   PROP_timeStamp | TYPE_SETTER;
  private final static int EVT_setToElement       =  PROP_toElement | TYPE_SETTER;
  private final static int EVT_setType        =  PROP_type | TYPE_SETTER;

  // maps a script-visible name to its id, 0 if unknown
  private static int lookupId(String name){
    int id=0;
    String fid=null;
    
    // For example, "toElement" has length 9 and starts with 't' and then 'o', so it is chosen and
    // the equals check passes. "tXElement" leaves fid null and gives 0, and "tomElement" of the
    // same length picks toElement, fails equals, and also gives 0.
    switch(name.length()){
    case 4:
      fid="type"; id=EVT_field_type;
      break;
    case 6:
      fid="target"; id=EVT_field_target;
      break;
    case 7:
      switch(name.charAt(0)){
      case 'b':
        fid="bubbles"; id=EVT_field_bubbles;
        break;
      case 'g':
        fid="getType"; id=EVT_getType;
        break;
      case 's':
        fid="setType"; id=EVT_setType;
        break;
      }
      break;
    case 9:
      switch(name.charAt(0)){
      case 't':
        switch(name.charAt(1)){
        case 'i':
          fid="timeStamp"; id=EVT_field_timeStamp;
          break;
        case 'o':
          fid="toElement"; id=EVT_field_toElement;
          break;
        }
        break;
      case 's':
        fid="setTarget"; id=EVT_setTarget;
        break;
      case 'g':
        fid="getTarget"; id=EVT_getTarget;
        break;
      case 'i':
        fid="initEvent"; id=EVT_method_initEvent;
        break;
      }
      break;
    case 10:
      switch(name.charAt(0)){
      case 'e':
        fid="eventPhase"; id=EVT_field_eventPhase;
        break;
      case 's':
        switch(name.charAt(1)){
        case 'r':
          fid="srcElement"; id=EVT_field_srcElement;
          break;
        case 'e':
          fid="setBubbles"; id=EVT_setBubbles;
          break;
        }
        break;
      case 'g':
        fid="getBubbles"; id=EVT_getBubbles;
        break;
      case 'c':
        fid="cancelable"; id=EVT_field_cancelable;
        break;
      }
      break;
    case 11:
      switch(name.charAt(0)){
      case 'c':
        fid="currentNode"; id=EVT_field_currentNode;
        break;
      case 'f':
        fid="fromElement"; id=EVT_field_fromElement;
        break;
      }
      break;
    case 12:
      switch(name.charAt(0)){
      case 'c':
        fid="cancelBubble"; id=EVT_field_cancelBubble;
        break;
      case 'g':
        // Index 4 is the first letter that differs between getTimeStamp and getToElement, since
        // both begin with "getT".
        switch(name.charAt(4)){
        case 'i':
          fid="getTimeStamp"; id=EVT_getTimeStamp;
          break;
        case 'o':
          fid="getToElement"; id=EVT_getToElement;
          break;
        }
        break;
      case 's':
        switch(name.charAt(4)){
        case 'i':
          fid="setTimeStamp"; id=EVT_setTimeStamp;
          break;
        case 'o':
          fid="setToElement"; id=EVT_setToElement;
          break;
        }
        break;
      }
      break;
    case 13:
      // The fourth letter, just after "get" or "set", tells the three pairs of 13-letter names
      // apart; the first letter then picks get or set.
      switch(name.charAt(3)){
      case 'E':
        switch(name.charAt(0)){
        case 's':
          fid="setEventPhase"; id=EVT_setEventPhase;
          break;
        case 'g':
          fid="getEventPhase"; id=EVT_getEventPhase;
          break;
        }
        break;
      case 'C':
        switch(name.charAt(0)){
        case 's':
          fid="setCancelable"; id=EVT_setCancelable;
          break;
        case 'g':
          fid="getCancelable"; id=EVT_getCancelable;
          break;
        }
        break;
      case 'S':
        switch(name.charAt(0)){
        case 's':
          fid="setSrcElement"; id=EVT_setSrcElement;
          break;
        case 'g':
          fid="getSrcElement"; id=EVT_getSrcElement;
          break;
        }
        break;
      }
      break;
    case 14:
      switch(name.charAt(0)){
      case 'g':
        switch(name.charAt(3)){
        case 'F':
          fid="getFromElement"; id=EVT_getFromElement;
          break;
        case 'C':
          fid="getCurrentNode"; id=EVT_getCurrentNode;
          break;
        }
        break;
      case 'p':
        fid="preventDefault"; id=EVT_method_preventDefault;
        break;
      case 's':
        switch(name.charAt(3)){
        case 'F':
          fid="setFromElement"; id=EVT_setFromElement;
          break;
        case 'C':
          fid="setCurrentNode"; id=EVT_setCurrentNode;
          break;
        }
        break;
      }
      break;
    case 15:
      switch(name.charAt(0)){
      case 'g':
        fid="getCancelBubble"; id=EVT_getCancelBubble;
        break;
      case 's':
        // "setCancelBubble" and "stopPropagation" share both length and first letter, so the
        // second letter decides between them.
        switch(name.charAt(1)){
        case 'e':
          fid="setCancelBubble"; id=EVT_setCancelBubble;
          break;
        case 't':
          fid="stopPropagation"; id=EVT_method_stopPropagation;
          break;
        }
        break;
      }
      break;
    case 18:
      fid="isDefaultCancelled"; id=EVT_method_isDefaultCancelled;
      break;
    }
    // Any name that none of the branches caught leaves fid null, so the result is 0, which sets no
    // kind bit and sends callers to the superclass.
    if((fid!=null) && fid.equals(name))
      return id;
    else
      return 0;
  }

  /**
   * Returns the same field as getCurrentNode; setting currentNode from a script changes both.
   */
  public EventTarget getCurrentTarget() {
    return currentNode;
  }
}
