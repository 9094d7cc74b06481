// Stand-in for the IDE host's org.openide API (WizardDescriptor): only the members the parts call.
package org.openide;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeListener;

import org.openide.util.HelpCtx;

public class WizardDescriptor {

    private final Map<String, Object> properties = new HashMap<>();

    public void putProperty(String name, Object value) {
        // Only stores the value; NetBeans also fires a property change.
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /** One page of a wizard; settings is the wizard's descriptor. */
    public interface Panel {
        Component getComponent();

        HelpCtx getHelp();

        void readSettings(Object settings);

        void storeSettings(Object settings);

        boolean isValid();

        void addChangeListener(ChangeListener l);

        void removeChangeListener(ChangeListener l);
    }

    /** A page from which the wizard may finish. */
    public interface FinishPanel extends Panel {
    }
}
