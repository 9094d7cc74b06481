package com.welrator.eib.ui.spi;

import java.util.Properties;

/**
 * The <code>ButBarIncDecImpl</code> is bar device with increase and decrease logic.
*/
public class ButBarIncDecImpl extends ButBarImpl {
// initializer
    public ButBarIncDecImpl() {
        this(null);
    }

    public ButBarIncDecImpl(Properties initProperties) {
        super(initProperties);
    }

// helper methods
    public String getDevTypeName() {
        return str("barincdec.name");     // NON-NLS
    }

    public String getDevTypeShortName() {
        return str("barincdec.sname");      // NON-NLS
    }
}
