/*
 * Provides a line component that takes all its behaviour from TextAreaImpl. It only supplies its
 * own localized type names and reports ButLine as its component interface.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.ui.ButLine;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButLineImpl extends TextAreaImpl implements ButLine {
    protected final static Logger log = Logger.getLogger(ButLineImpl.class);

    public ButLineImpl() {
        this(null);
    }

    public ButLineImpl(Properties initProperties) {
        super(initProperties);
    }

    public String getDevTypeName() {
        return str("line.name");
    }

    public String getDevTypeShortName() {
        return str("line.sname");
    }

    public Class getComponentClass() {
        return ButLine.class;
    };
}
