/*
 * Rectangular button that reuses TextAreaImpl unchanged and adds only its own type names and
 * ButRectangle as its component class.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.ui.ButRectangle;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButRectangleImpl extends TextAreaImpl implements ButRectangle {
    protected final static Logger log = Logger.getLogger(ButRectangleImpl.class);
    
    public ButRectangleImpl() {
        this(null);
    }
    
    public ButRectangleImpl(Properties initProperties) {
        super(initProperties);
    }
    
    public String getDevTypeName() {
        // The full and short names are looked up with str keys that carry the rectangle prefix.
        return str("rectangle.name");
    }
    
    public String getDevTypeShortName() {
        return str("rectangle.sname");
    }
    
    // defines component class
    public Class getComponentClass() {
        // Returns the interface type rather than this implementation class.
        return ButRectangle.class;
    }
    
}
