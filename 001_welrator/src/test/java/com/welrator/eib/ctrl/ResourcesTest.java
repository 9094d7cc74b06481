/*
 * Checks that the texts of every logic block from CtrlFactory, and of a fixed list of UI component
 * classes from InternalFactory, are filled in; a text with a leading brace counts as not filled
 * in. Both tests use checkTexts, which walks a device's IO definitions, rejects brace-prefixed
 * strings and requires at least one IO, with ids unique within the device. A last test drives one
 * up/down switch component through a press, a release and a click and reads its producers.
 */
package com.welrator.eib.ctrl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.ui.*;
import com.welrator.eib.ui.spi.InternalFactory;

/** The texts and IO ids of every logic block and UI component come from the shipped bundles. */
class ResourcesTest {

    static void checkTexts(String what, EibVirtualDevice dev) {
        // The type name may not hold a brace anywhere, while the IO texts below are checked only
        // at their start.
        assertFalse(dev.getDevTypeName().contains("{"), what + ": " + dev.getDevTypeName());
        Set<String> ids = new HashSet<String>();
        for (Iterator it = dev.getIODefsIterator(); it.hasNext(); ) {
            EibVirtualDevice.IODef def = (EibVirtualDevice.IODef) it.next();
            // Null texts pass; only texts that are present must not start with a brace.
            for (String s : new String[] { def.getId(), def.getName(), def.getShortName(), def.getDescr() })
                assertFalse(s != null && s.startsWith("{"), what + ": " + s);
            // Set.add returns false on a repeat, so a duplicate id within one device fails here.
            assertTrue(ids.add(def.getId()), what + ": IO id " + def.getId() + " twice");
        }
        // A device with no IO definitions at all fails.
        assertFalse(ids.isEmpty(), what);
    }

    @Test
    void everyBlockOfCtrlFactory() {
        int n = 0;
        for (Iterator groups = CtrlFactory.getDeviceGroupNames(); groups.hasNext(); ) {
            String group = (String) groups.next();
            // n counts every description across all groups; the inner loop's update step
            // increments it.
            for (Iterator it = CtrlFactory.getDeviceDescriptions(group); it.hasNext(); n++) {
                CtrlFactory.DeviceDescr descr = (CtrlFactory.DeviceDescr) it.next();
                assertFalse(descr.getDisplayName().startsWith("{"), descr.getDisplayName());
                assertFalse(descr.getDesc().startsWith("{"), descr.getDesc());
                // Blocks without parameters return null here and are skipped.
                if (descr.getParams() != null)
                    for (CtrlFactory.DeviceParam p : descr.getParams())
                        assertFalse(p.getDisplayName().startsWith("{") || p.getDesc().startsWith("{"), p.getDisplayName());
                // Each block is also instantiated by group and name, so its IO texts get checked
                // too.
                checkTexts(descr.getName(), CtrlFactory.newVDevice(group, descr.getName()));
            }
        }
        // Guards against an empty or truncated listing that would let the loops pass with nothing
        // checked.
        assertTrue(n > 50, "blocks: " + n);
    }

    @Test
    void everyUIComponentOfInternalFactory() {
        Class[] classes = { ButPressRelease.class, ButToggle.class, ButUpDownPressRelease.class,
            ButUpDownSwitchPressRelease.class, ButUpDownToggle.class, ButPageFlip.class, TextArea.class,
            ButLine.class, ButRectangle.class, ButOval.class, ButAnalog.class, ButAnalogPressRelease.class,
            But3State.class, But4State.class, But5State.class, ButMacro.class, ButDate.class, ButTime.class,
            ButOnOff.class, ButOnOffEx.class, ButDimmer.class, ButShatter.class, ButShortLong.class,
            ButDimmerBar.class, ButDimmerBarIncDec.class, ButBar.class, ButBarIncDec.class, ButMultiState.class,
            ButAnalogAlphanumeric.class, ButAnalogAlphanumericIncDec.class, ButVideoStream.class, ButColor.class };
        // Each component class is built through InternalFactory and checked the same way as the
        // blocks.
        for (Class c : classes)
            checkTexts(c.getSimpleName(), InternalFactory.newUIComponent(c));
    }

    @Test
    void upDownSwitchStateFollowsTheClicksOnly() throws Exception {
        ButUpDownSwitchPressRelease sw = (ButUpDownSwitchPressRelease) InternalFactory.newUIComponent(ButUpDownSwitchPressRelease.class);
        EibVirtualDevice dev = (EibVirtualDevice) sw;
        // Press and release on the up side drive only the push/release output; State stays false
        // and Out stays unset.
        sw.onUpPress(null);
        sw.onUpRelease(null);
        assertEquals(Boolean.FALSE, dev.getProducer("State").getData(), "an up release leaves the state down");
        assertEquals(Boolean.FALSE, dev.getProducer("PushReleaseOut").getData());
        assertNull(dev.getProducer("Out").getData());
        // Only a click changes State and Out, both to true.
        sw.onUpClick(null);
        assertEquals(Boolean.TRUE, dev.getProducer("State").getData());
        assertEquals(Boolean.TRUE, dev.getProducer("Out").getData());
    }
}
