/*
 * Models an HTML image-map area: it exposes the area's attributes through the HTMLAreaElement
 * accessors, tests whether a point on the image lies inside the area, and serves the same
 * attributes to scripts by name. containsPoint first calls parseCoords, which splits the coords
 * attribute into coordValues according to the shape. It then runs a rectangle, circle or polygon
 * test, resolving percentage values against the image size. The dynamic-property methods map a
 * script name through propertyId to a small index tagged with a flag bit, strip the flag, and
 * switch on the index to call the matching getter or setter.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.util.StringTokenizer;

import org.w3c.dom.html.HTMLAreaElement;

/** Area Element
*
*/

public class DAreaElement extends DElement implements HTMLAreaElement {

    private String   lastCoords = null;
    /**
     * Parsed coordinates filled by parseCoords and read by containsPoint; percentage values are
     * held as negatives and plain values are never negative.
     */
    int[]            coordValues;

    protected DAreaElement(DDocument document, int i) {
	super(document, i);
    }

    public Object javaReflectionTarget() {
	return null;
    }
    
    public String getAccessKey() {
	return getAttribute(4);
    }

    public void setAccessKey(String accessKey) {
	setAttribute(4, accessKey);
    }

    public String getAlt() {
	return getAttribute(8);
    }
    
    public void setAlt(String alt) {
	setAttribute(8, alt);
    }
    
    public String getCoords() {
	return getAttribute(32);
    }

    public void setCoords(String coords) {
	setAttribute(32, coords);
    }

    public String getHref() {
	return getAttribute(46);
    }
    

    public void setHref(String href) {
	setAttribute(46, href);
    }
    
    public boolean getNoHref() {
	return false;
    }

    public void setNoHref(boolean aBoolean) {
    }
    
    public String getShape() {
	return getAttribute(99);
    }

    public void setShape(String shape) {
	setAttribute(99, shape);
    }

    public int getTabIndex() {
	return -1;
    }

    public void setTabIndex(int tabIndex)  {
    }

    public String getTarget() {
	return getAttribute(108);
    }

    public void setTarget(String target) {
	setAttribute(108, target);
    }




    /**
     * Does the point (x, y) fall inside this area's shape, for an
     * image of size wi x hi?
     */
    boolean containsPoint(int x, int y, int wi, int hi) {
	// Parsing must succeed before coordValues can be read; a missing or malformed coords attribute
	// means no point is inside.
	if( !parseCoords() )
	    return false;

	String shape = getShape();
	// A null shape or "rect" takes the rectangle branch below; any shape other than rect, circle,
	// poly or polygon ends at the final return false.
	if( shape != null && !shape.equalsIgnoreCase("rect") ) {
	    if( shape.equalsIgnoreCase("circle") ) {
		int cx = coordValues[0];
		// A negative value is a percentage of the image size, e.g. cx = -50 with wi = 200 gives 50
		// * 200 / 100 = 100.
		if( cx < 0 )
		    cx = (-cx * wi / 100);
		int cy = coordValues[1];
		if( cy < 0 )
		    cy = (-cy * hi / 100);
		int r = coordValues[2];
		// A percentage radius is taken of the smaller image side, e.g. r = -10, wi = 200, hi = 100
		// gives 10.
		if( r < 0 )  {
		    if( wi < hi)
			r = (-r * wi / 100);
		    else
			r = (-r * hi / 100);
		}
		x -= cx; y -= cy;
		// Strict comparison, so points exactly on the circle's edge are outside.
		if( x*x + y*y < r*r )
		    return true;
	    } else if( shape.equalsIgnoreCase("poly") || 
		       shape.equalsIgnoreCase("polygon") ) {
		// Even-odd rule: count how many polygon edges cross a ray cast from the test point in the
		// positive x direction.
		int numCrossings = 0;
		int index = 0;

		// Having the first point of the polygon
		// simply means making one pass around the loop
		// of points which starts and stops at the first
		// point. It makes the code easier to write and
		// cleaner to read.
		int x0 = coordValues[index++];
		if( x0 < 0 )
		    x0 = (-x0 * wi / 100);
		int y0 = coordValues[index++];
		if( y0 < 0 )
		    y0 = (-y0 * hi / 100);
		// Vertices are shifted so the test point sits at the origin, which is the frame crossesRay
		// expects.
		int px = x0 - x;
		int py = y0 - y;
		int qx = px, qy = py;
		
		// Reads x,y pairs; parseCoords leaves an even count of at least six values, so the second
		// read always has a value.
		while( index < coordValues.length) {
		    int xx = coordValues[index++];
		    if( xx < 0 )
			xx = (-xx * wi / 100);
		    int yy = coordValues[index++];
		    if( yy < 0 )
			yy = (-yy * hi / 100);
		    qx = xx-x; qy = yy-y;
		    if( crossesRay(px, py, qx, qy) )
			numCrossings++;
		    px = qx; py = qy;
		}
		// Closing edge from the last vertex back to the first.
		if( crossesRay(qx, qy, x0-x, y0-y) )
		    numCrossings++;

		if( (numCrossings & 1) > 0 ) // count is odd?
		    return true;
		return false;
	    }
	} else {
	    int l = coordValues[0];
	    if( l < 0 )
		l = (-l * wi / 100);
	    int t = coordValues[1];
	    if( t < 0 )
		t = (-t * hi / 100);
	    int r = coordValues[2];
	    if( r < 0 )
		r = (-r * wi / 100);
	    int b = coordValues[3];
	    if( b < 0 )
		b = (-b * hi / 100);
	    // Left and top are inclusive, right and bottom exclusive, e.g. with l = 10 and r = 20, x =
	    // 20 is outside.
	    if( x >= l && x < r && y >= t && y < b )
		return true;
	}
	return false;
    }

    /**
     * Tells whether the edge from (x0,y0) to (x1,y1), in coordinates centred on the test point,
     * crosses the positive x axis.
     */
    final private boolean crossesRay(int x0, int y0, int x1, int y1) {
	// One end must be at or below zero and the other above it; this half-open test counts a vertex
	// lying on the ray only once.
	if( (y0 <= 0 && y1 > 0) || (y0 > 0 && y1 <= 0) ) {
	    if( x0 >= 0 && x1 >= 0 )
		return true;
	    // Otherwise the x-intercept is computed with integer division, e.g. (-2,-1) to (4,1) gives
	    // -2 + 6 * 1 / 2 = 1 > 0, a crossing.
	    if( (x0 > 0 || x1 > 0) && 
		x0 + (x1 - x0) * -y0 / (y1-y0) > 0 ) {
		return true;
	    }
	}
	return false;
    }

    /**
     * The string format is
	<PRE>
 	   coords="left, top, right, bottom" 
	</PRE>
     * Coordinates can be absolute or relative values. Relative values are 
     * specified by appending a percent sign to the value and are stored
     * as negative numbers.
     *
     * return true if the coordinates could be parsed into coordValues,
     * false otherwise
     *
     * For a circle, the coordinates are "x,y,radius".
     *
     * For a polygon, the coordinates must be x,y pairs. 
     */
    boolean parseCoords() {
	String coords = getCoords();
	if( coords == null )
	    return false;

	if( !coords.equals(lastCoords) ) {
	    String shape = getShape();
	    // Turning commas into spaces lets "1, 2,3" and "1 2 3" both tokenize to three values.
	    coords = coords.replace(',', ' ');

	    StringTokenizer st = new StringTokenizer(coords);
	    int count = st.countTokens();

	    if( shape != null && !shape.equalsIgnoreCase("rect") ) {
		if( shape.equalsIgnoreCase("circle") ) {
		    if( count < 3 )
			return false;
		    // Tokens beyond the third are ignored for a circle.
		    count = 3;
		} else if( shape.equalsIgnoreCase("poly") || 
			   shape.equalsIgnoreCase("polygon") ) {
		    // An odd token count drops the last token, e.g. 7 becomes 6; fewer than three points
		    // fails.
		    if( (count & 1) > 0 )
			count ^= 1;
		    if( count < 6 )
			return false;
		}
	    } else {
		// A null shape or "rect" needs four values; extras are ignored.
		if( count < 4 )
		    return false;
		count = 4;
	    }

	    coordValues = new int[count];
	    int idx = 0;
	    while( st.hasMoreTokens() && idx < count ) {
		try {
		    String value = st.nextToken();
		    // A percent sign marks a relative value, stored negated, e.g. "25%" becomes -25.
		    if( value.endsWith("%") ) {
			coordValues[idx++] = 
			    -Integer.parseInt(value.substring(0,value.length()-1));
		    } else {
			int iValue = Integer.parseInt(value);
			// Negative absolute values are clamped to zero so they are never read as percentages.
			if( iValue < 0 )
			    iValue = 0;
			coordValues[idx++] = iValue;
		    }
		} catch(Exception ignore) {
		    // A token that is not an integer fails the whole parse.
		    return false;
		}
	    }
	}   
	return true;
    }

    public Object execDynamicMethod(String propertyName, Object args[],  
				    DynEnv env) {
	// A getter name such as "getAlt" returns the property value, and a setter name such as
	// "setAlt" stores args[0], so it needs at least one argument; other names go to the
	// superclass.
	int pid = propertyId(propertyName);
	if((pid & NOT_EXIST_P_MARK) != 0) { 
	    return DynamicObject.VOID_MARK; 
	}
	if((pid & IS_METHOD_P_MARK) != 0) {
	    return getDynamicValue((pid & ~IS_METHOD_P_MARK));
	}
	if((pid & IS_PUT_P_MARK) != 0) {
	    setDynamicValue((pid & ~IS_PUT_P_MARK), args[0], env);
	    return DynamicObject.VOID_MARK; 
	}
	return super.execDynamicMethod(propertyName,args, env);
    }


    public Object getDynamicValue(String propertyName) {
	int pid = propertyId(propertyName);

	// Accessor method names read as properties yield METHOD_MARK, marking them as callable rather
	// than as values.
	if( (pid & (NOT_EXIST_P_MARK|IS_METHOD_P_MARK|IS_PUT_P_MARK)) != 0) {
	    return DynamicObject.METHOD_MARK;
	}
	if((pid & EXIST_P_MARK) != 0) {
	    return getDynamicValue((pid & ~EXIST_P_MARK));
	}
	return super.getDynamicValue(propertyName);
    }

    public int setDynamicValue(String propertyName, Object value, 
			       DynEnv env) {
	int pid = propertyId(propertyName);
	if( (pid & (NOT_EXIST_P_MARK|IS_METHOD_P_MARK|IS_PUT_P_MARK)) != 0) {
	    // Accessor method names cannot be assigned; 2 matches the code the index switch returns
	    // for an unmatched index, while 1 means the value was stored.
	    return 2;
	}
	if((pid & EXIST_P_MARK) != 0) {
	    return setDynamicValue((pid & ~EXIST_P_MARK), value, env);
	}
	return super.setDynamicValue(propertyName, value, env);
    }

    /**
     * Indexes 1 to 8 are the ones propertyId produces, shared with setDynamicValue.
     */
    private Object getDynamicValue(int i) {
	switch(i) {
	case 1: return getAccessKey();
	case 2: return getAlt();
	case 3: return getCoords();
	case 4: return getHref();
	case 5: if( getNoHref() ) return Boolean.TRUE; return Boolean.FALSE;
	case 6: return getShape();
	// The int is boxed through DynEnv.wrapInt for the script side.
	case 7: return DynEnv.wrapInt(getTabIndex());
	case 8: return getTarget();
	}
	return null;
    }

    /**
     * Each value is first converted with the DynEnv helper that fits the setter's parameter type.
     */
    private int setDynamicValue(int i, Object value,  DynEnv env) {
	switch(i) {
	case 1: setAccessKey(env.toStr(value));  return 1;
	case 2: setAlt(env.toStr(value)); return 1;
	case 3: setCoords(env.toStr(value)); return 1;
	case 4: setHref(env.toStr(value)); return 1;
	case 5: setNoHref(env.toBoolean(value)); return 1;
	case 6: setShape(env.toStr(value)); return 1;
	case 7: setTabIndex(env.toInt(value)); return 1;
	case 8: setTarget(env.toStr(value)); return 1;
	}
	return 2;
    }

    private Object execDynamicMethod(int i, Object[] args, DynEnv env) {
	return DynamicObject.VOID_MARK;
    }


    /**
     * Flag bits sit well above the indexes 1 to 8, so OR-ing a flag in and masking it out leave
     * the index intact.
     */
    final static private int EXIST_P_MARK = 0x08000;
    final static private int NOT_EXIST_P_MARK = 0x04000;
    final static private int IS_METHOD_P_MARK = 0x02000;
    final static private int IS_PUT_P_MARK = 0x01000;

    /** the functions returns constants based on the propertyName
     *  passed in. return zero if the String is not a member */
    private final static int propertyId(String str) {
	String match;
	int i = 0;

	// Name length and a few characters choose one candidate, and the equals check at the end
	// confirms it, e.g. "hrefx" picks "shape" by length but fails the match and yields 0.
	switch(str.length()) {
	case 3: match ="alt"; i = 2|EXIST_P_MARK; break;
	case 4: match ="href"; i = 4|EXIST_P_MARK; break;
	case 5: match ="shape"; i = 6|EXIST_P_MARK; break;
	case 6: 
	    switch(str.charAt(0)) {
	    case 'c': match="coords"; i = 3|EXIST_P_MARK; break;
	    case 'g': match="getAlt"; i = 2|IS_METHOD_P_MARK; break;
	    case 'n': match="noHref"; i = 5|EXIST_P_MARK; break;
	    case 's': match="setAlt"; i = 2|IS_PUT_P_MARK; break;
	    case 't': match= "target"; i = 8|EXIST_P_MARK; break;
	    default: match = null; break;
	    }
	    break;
	case 7: 
	    switch(str.charAt(0)) {
	    case 'g': match="getHref"; i = 4|IS_METHOD_P_MARK; break;
	    case 's': match="setHref"; i = 4|IS_PUT_P_MARK; break;
	    default: match = null; break;
	    }
	    break;
	case 8: 
	    switch(str.charAt(0)) {
	    case 'g': match="getShape"; i = 6|IS_METHOD_P_MARK; break;
	    case 's': match= "setShape"; i = 6|IS_PUT_P_MARK; break;
	    case 't': match= "tabIndex"; i = 7|EXIST_P_MARK; break;
	    default: match = null; break;
	    }
	    break;
	case 9:
	    // Among nine-letter names the fourth character separates the groups; "accessKey" is the
	    // only one with 'e' there.
	    switch(str.charAt(3)) {
	    case 'C':
		switch(str.charAt(0)) {
		case 'g': match="getCoords"; i = 3|IS_METHOD_P_MARK; break;
		case 's': match="setCoords"; i = 3|IS_PUT_P_MARK; break;
		default: match = null; break;
		}
		break;
	    case 'N':
		switch(str.charAt(0)) {
		case 'g': match="getNoHref"; i = 5|IS_METHOD_P_MARK; break;
		case 's': match="setNoHref"; i = 5|IS_PUT_P_MARK; break;
		default: match = null; break;
		}
		break;
	    case 'T':
		switch(str.charAt(0)) {
		case 'g': match="getTarget"; i = 8|IS_METHOD_P_MARK; break;
		case 's': match="setTarget"; i = 8|IS_PUT_P_MARK; break;
		default: match = null; break;
		}
		break;

	       
	    case 'e': match="accessKey"; i = 1|EXIST_P_MARK; break;
	    default: match=null; break;
	    }
	    break;
	case 11: 
	    switch(str.charAt(0)) {
	    case 'g': match="getTabIndex"; i = 7|IS_METHOD_P_MARK; break;
	    case 's': match= "setTabIndex"; i = 7|IS_PUT_P_MARK; break;
	    default: match = null; break;
	    }
	    break;
	case 12: 
	    switch(str.charAt(0)) {
	    case 'g': match="getAccessKey"; i = 1|IS_METHOD_P_MARK; break;
	    case 's': match="setAccessKey"; i = 1|IS_PUT_P_MARK; break;
	    default: match = null; break;
	    }
	    break;
	default: match = null; break;
	}
	// Any name that does not exactly equal its candidate gives 0, which the callers hand on to the
	// superclass.
	return (match != null && match.equals(str)) ? i : 0;
    }
}
