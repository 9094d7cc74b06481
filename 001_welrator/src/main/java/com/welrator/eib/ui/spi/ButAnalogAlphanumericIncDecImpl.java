/*
 * Behaves exactly as the alphanumeric analog device it extends, overriding only the two type
 * names, read from the analogalphaincdec string keys, and the interface class that
 * getComponentClass reports.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.ui.ButAnalogAlphanumericIncDec;

import java.util.Properties;

/**
 * The <code>ButAnalogAlphanumericIncDecImpl</code> is alphanumeric analog virtual device with 'increase and decrease' logic.
*/
public class ButAnalogAlphanumericIncDecImpl extends ButAnalogAlphanumericImpl implements ButAnalogAlphanumericIncDec {

    public ButAnalogAlphanumericIncDecImpl() {
        this(null);
    }

    public ButAnalogAlphanumericIncDecImpl(Properties initProperties) {
        super(initProperties);
    }

    public String getDevTypeName() {
        return str("analogalphaincdec.name");
    }

    public String getDevTypeShortName() {
        return str("analogalphaincdec.sname");
    }

    /**
     * Reports ButAnalogAlphanumericIncDec as the component interface for this device.
     */
    public Class getComponentClass() {
        return ButAnalogAlphanumericIncDec.class;
    }

}
