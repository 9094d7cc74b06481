/*
 * Oval button that takes all of its behaviour from TextAreaImpl and only supplies its own type
 * names and ButOval as its component class.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.ui.ButOval;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButOvalImpl extends TextAreaImpl implements ButOval {
    protected final static Logger log = Logger.getLogger(ButOvalImpl.class);
    
    public ButOvalImpl() {
        this(null);
    }
    
    public ButOvalImpl(Properties initProperties) {
        super(initProperties);
    }
    
    public String getDevTypeName() {
        // Full and short names use str keys with the oval prefix.
        return str("oval.name");
    }
    
    public String getDevTypeShortName() {
        return str("oval.sname");
    }
    
    // defines component class
    public Class getComponentClass() {
        // Reports the interface, not this implementation class.
        return ButOval.class;
    }
    
}
