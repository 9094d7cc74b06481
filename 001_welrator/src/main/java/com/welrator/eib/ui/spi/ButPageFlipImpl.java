/*
 * Page-flip button that inherits all of its behaviour from TextAreaImpl and only adds its own type
 * names and ButPageFlip as its component class.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.ui.ButPageFlip;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButPageFlipImpl extends TextAreaImpl implements ButPageFlip {
    protected final static Logger log = Logger.getLogger(ButPageFlipImpl.class);
    
    public ButPageFlipImpl() {
        this(null);
    }
    
    public ButPageFlipImpl(Properties initProperties) {
        super(initProperties);
    }
    
    public String getDevTypeName() {
        // The full and short names come from str keys with the pageflip prefix.
        return str("pageflip.name");
    }
    
    public String getDevTypeShortName() {
        return str("pageflip.sname");
    }
    
    // defines component class
    public Class getComponentClass() {
        // Returns the interface rather than this implementation class.
        return ButPageFlip.class;
    }
    
}
