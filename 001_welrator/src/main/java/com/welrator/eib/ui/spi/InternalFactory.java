/*
 * Maps a UI component interface class to a new instance of its matching implementation, handing on
 * optional init properties. Each branch tests exact class equality, so only the interface class
 * itself matches; a subtype or implementing class falls through to the error at the end. The
 * branch order has no effect on the result, because at most one test can be true. Each call builds
 * a fresh, separate component, and nothing is cached or shared between calls.
 * ButVideoStream.class, for example, yields a new ButVideoStreamImpl built with the given
 * properties, and TextArea.class yields a TextAreaImpl.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.ui.But3State;
import com.welrator.eib.ui.But4State;
import com.welrator.eib.ui.But5State;
import com.welrator.eib.ui.ButAnalog;
import com.welrator.eib.ui.ButAnalogAlphanumeric;
import com.welrator.eib.ui.ButAnalogAlphanumericIncDec;
import com.welrator.eib.ui.ButAnalogPressRelease;
import com.welrator.eib.ui.ButBar;
import com.welrator.eib.ui.ButBarIncDec;
import com.welrator.eib.ui.ButColor;
import com.welrator.eib.ui.ButDate;
import com.welrator.eib.ui.ButDimmer;
import com.welrator.eib.ui.ButDimmerBar;
import com.welrator.eib.ui.ButDimmerBarIncDec;
import com.welrator.eib.ui.ButLine;
import com.welrator.eib.ui.ButMacro;
import com.welrator.eib.ui.ButMultiState;
import com.welrator.eib.ui.ButOnOff;
import com.welrator.eib.ui.ButOnOffEx;
import com.welrator.eib.ui.ButOval;
import com.welrator.eib.ui.ButPageFlip;
import com.welrator.eib.ui.ButPressRelease;
import com.welrator.eib.ui.ButRectangle;
import com.welrator.eib.ui.ButShatter;
import com.welrator.eib.ui.ButShortLong;
import com.welrator.eib.ui.ButTime;
import com.welrator.eib.ui.ButToggle;
import com.welrator.eib.ui.ButUpDownPressRelease;
import com.welrator.eib.ui.ButUpDownSwitchPressRelease;
import com.welrator.eib.ui.ButUpDownToggle;
import com.welrator.eib.ui.ButVideoStream;
import com.welrator.eib.ui.TextArea;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

/**
 * Static-only holder: nothing here keeps state between calls.
 */
public class InternalFactory {

    protected final static Logger log = Logger.getLogger(InternalFactory.class);

    /**
     * The private constructor stops instances of the factory itself from being made.
     */
    private InternalFactory() {
    }

    /**
     * Same as the two-argument form with null properties, which is also what the no-argument
     * constructors of the implementations pass on.
     */
    public static UIComponentImpl newUIComponent(Class componentClass) {
        return newUIComponent(componentClass, null);
    }

    /**
     * The properties object is passed through untouched to the chosen constructor, and null is
     * allowed here.
     */
    public static UIComponentImpl newUIComponent(Class componentClass, Properties initProperties) {
        // A null componentClass raises NullPointerException at this first equals call. A class
        // with no branch here raises NullPointerException naming that class, so a new component
        // type needs its own branch added to this chain.
        if (componentClass.equals(ButPressRelease.class))
            return new ButPressReleaseImpl(initProperties);
        else if (componentClass.equals(ButToggle.class))
            return new ButToggleImpl(initProperties);
        else if (componentClass.equals(ButUpDownPressRelease.class))
            return new ButUpDownPressReleaseImpl(initProperties);
        else if (componentClass.equals(ButUpDownSwitchPressRelease.class))
            return new ButUpDownSwitchPressReleaseImpl(initProperties);
        else if (componentClass.equals(ButUpDownToggle.class))
            return new ButUpDownToggleImpl(initProperties);
        else if (componentClass.equals(ButPageFlip.class))
            return new ButPageFlipImpl(initProperties);
        else if (componentClass.equals(TextArea.class))
            return new TextAreaImpl(initProperties);
        else if (componentClass.equals(ButLine.class))
            return new ButLineImpl(initProperties);
        else if (componentClass.equals(ButRectangle.class))
            return new ButRectangleImpl(initProperties);
        else if (componentClass.equals(ButOval.class))
            return new ButOvalImpl(initProperties);
        else if (componentClass.equals(ButAnalog.class))
            return new ButAnalogImpl(initProperties);
        else if (componentClass.equals(ButAnalogPressRelease.class))
            return new ButAnalogPressReleaseImpl(initProperties);
        else if (componentClass.equals(But3State.class))
            return new But3StateImpl(initProperties);
        else if (componentClass.equals(But4State.class))
            return new But4StateImpl(initProperties);
        else if (componentClass.equals(But5State.class))
            return new But5StateImpl(initProperties);
        else if (componentClass.equals(ButMacro.class))
            return new ButMacroImpl(initProperties);
        else if (componentClass.equals(ButDate.class))
            return new ButDateImpl(initProperties);
        else if (componentClass.equals(ButTime.class))
            return new ButTimeImpl(initProperties);
        else if (componentClass.equals(ButOnOff.class))
            return new ButOnOffImpl(initProperties);
        else if (componentClass.equals(ButOnOffEx.class))
            return new ButOnOffExImpl(initProperties);
        else if (componentClass.equals(ButDimmer.class))
            return new ButDimmerImpl(initProperties);
        else if (componentClass.equals(ButShatter.class))
            return new ButShatterImpl(initProperties);
        else if (componentClass.equals(ButShortLong.class))
            return new ButShortLongImpl(initProperties);
        else if (componentClass.equals(ButDimmerBar.class))
            return new ButDimmerBarImpl(initProperties);
        else if (componentClass.equals(ButDimmerBarIncDec.class))
            return new ButDimmerBarIncDecImpl(initProperties);
        else if (componentClass.equals(ButBar.class))
            return new ButBarImpl(initProperties);
        else if (componentClass.equals(ButBarIncDec.class))
            return new ButBarIncDecImpl(initProperties);
        else if (componentClass.equals(ButMultiState.class))
            return new ButMultiStateImpl(initProperties);
        else if (componentClass.equals(ButAnalogAlphanumeric.class))
            return new ButAnalogAlphanumericImpl(initProperties);
        else if (componentClass.equals(ButAnalogAlphanumericIncDec.class))
            return new ButAnalogAlphanumericIncDecImpl(initProperties);
        else if (componentClass.equals(ButVideoStream.class))
            return new ButVideoStreamImpl(initProperties);
        else if (componentClass.equals(ButColor.class))
            return new ButColorImpl(initProperties);
        else
            throw new NullPointerException("BUG! InternalFactory cannot create instance for class " + componentClass.getName());
    }

}
