package com.welrator.eib;

import java.text.ParseException;

/**
 * Definition of loads in the system, like lamp switches and so on.
 */
public interface LoadDefIface {

    /** On/Off: 0 or 1.
     * <pre>
     * Off = 0, On = 1, parsing text "on" or "off"
     * </pre>
     */
    int T_OnOff = 1;

    /** Up/Down: 1 up, 0 down.
     * <pre>
     * Up = 1, Down = 0, parsing text "up" or "down"
     * </pre>
     */
    int T_UpDown = 2;

    /** Percent (0-100).
     * <pre>
     * Text: append or strip '%', parsed as number only
     * </pre>
     */
    int T_Percent = 3;

    /** Temperature: number.
     * <pre>
     * Text: append or strip '°C', parsed as number only
     * </pre>
     */
    int T_Temperature = 4;

    /** Start/Stop: 0 stop, 1 start.
     * <pre>
     * Start = 1, Stop = 0, parsing text "start" or "stop"
     * </pre>
     */
    int T_StartStop = 5;

    /** Open/Close: 1 open, 0 close. 
     * <pre>
     * Open = 1, Close = 0, parsing text "open" or "close"
     * </pre>
     */
    int T_OpenClose = 6;

    /** Enable/Disable: 1 enable, 0 disable. 
     * <pre>
     * enable = 1, disable = 0, parsing text "enable" or "disable"
     * </pre>
     */
    int T_EnableDisable = 7;

    /** Percent (0-100), 8 bit.
     * <pre>
     * Text: append or strip '%', parsed as number only
     * </pre>
     */
    int T_Percent8Bit = 8;

    /** Close/Open: 1 close, 0 open.
     * <pre>
     * Open = 0, Close = 1, parsing text "open" or "close"
     * </pre>
     */
    int T_CloseOpen = 9;

    /** Stop/Start: 1 stop, 0 start.
     * <pre>
     * Start = 0, Stop = 1, parsing text "start" or "stop"
     * </pre>
     */
    int T_StopStart = 10;

    /** Disable/Enable: 1 disable, 0 enable. 
     * <pre>
     * enable = 0, disable = 1, parsing text "disable" or "enable"
     * </pre>
     */
    int T_DisableEnable = 11;

    /** Down/Up: 1 down, 0 up. 
     * <pre>
     * Up = 0, Down = 1, parsing text "down" or "up"
     * </pre>
     */
    int T_DownUp = 12;

    /** Off/On: 1 off, 0 on. 
     * <pre>
     * On = 0, Off = 1, parsing text "off" or "on"
     * </pre>
     */
    int T_OffOn = 13;

    /** Value: Any numeric value you wish.
     * <pre>
     * Text containing '.' is parsed as double, otherwise as int
     * </pre>
     */
    int T_Value = 100;

    /** Trigger: parsing any text gives 1. */
    int T_Trigger = 101;

    /**
     * Value as String. It cannot be parsed to a Number.
     */
    int T_String = 102;

    /**
     * Color RGB, shown as 6-digit HEX-String: #rrggbb. 
     * <pre>
     * Text-parsing = number from hex when it starts with '#', else decimal number
     * </pre>
     */
    int T_ColorRGB = 103;

    /**
     * Color RGBW, shown as 8-digit HEX-String: #rrggbbww. 
     * <pre>
     * Text-parsing = number from hex when it starts with '#', else decimal number
     * </pre>
     */
    int T_ColorRGBW = 104;

    /** Flags: "Initialized". */
    int F_Initialized = 1;

    /** Flags: Use this load in macros */
    int F_UseInMacro = 2;

    /** Flags: Use this switch in scheduler */
    int F_UseInScheduler = 4;

    /** Flags: Use this switch in graphs */
    int F_UseInGraph = 8;

    /** Flags: Poll this value once on startup */
    int F_PollOnStartup = 16;

    /** Flags: Use last frame data - not polling */
    int F_UseLastData = 32;

    /** Flags: BACnet IO flag - lowest bit */
    int F_BACnetIO0 = 1 << 6;

    /** Flags: BACnet IO flag - highest bit */
    int F_BACnetIO1 = 1 << 7;

    /** Flags: BACnet IO flag - mask */
    int M_BACnetIO = F_BACnetIO0 | F_BACnetIO1;

    /** BACnet IO flag value: Disabled=0 */
    int C_BACnetDisabled = 0 << 6;

    /** BACnet IO flag value: Input=1 */
    int C_BACnetInput = 1 << 6;

    /** BACnet IO flag value: Output=2 */
    int C_BACnetOutput = 2 << 6;

    /** BACnet IO flag value: Value=3 */
    int C_BACnetValue = 3 << 6;

    /** Flags: Use this LoadDef in AV systems */
    int F_UseInAV = 1 << 8;

    //~ Methods ----------------------------------------------------------------

    /**
     * ID of the Load-Definition.
     * @return
     */
    public ObjId getId();

    /**
     * Name of the load definition.
     * @return
     */
    public String getName();

    /**
     * ID of the virtual server consumer.
     * @return
     */
    public ObjId getConsumerId();

    /**
     * Username of the server, used to send data to/from.
     * @return
     */
    public String getConsumerName();

    /**
     * The type of the Load. ({@link #T_OnOff}, {@link #T_Percent}, {@link #T_Temperature}, {@link #T_Value}, {@link #T_Trigger}, ...)
     * @return
     */
    public int getType();

    /**
     * The minimum value for that load, like 0. Lowest numeric value.
     * @return
     */
    public Number getMin();

    /**
     * The maximum value for that load, like 100. Highest numeric value.
     * @return
     */
    public Number getMax();

    /**
     * The step for the next value, used to calculate a new value by up or down.
     * @return
     */
    public Number getStep();

    /**
     * Flags for using the switch or displaying differently (F_*).
     * @return
     */
    public int getFlags();

    /**
     * The unit for this LoadDef, like °C, KWh, m2, m3, l, ...
     * @return
     */
    public String getUnit();

    /**
     * The interval for polling the status of this load.
     * @return Polling interval in seconds, 0=disabled (no polling), 3600=every hour
     */
    public int getPollInterval();

    /**
     * Object-Number of the corresponding BACnet object.
     * @return
     */
    public int getBacNetObjectNumber();

    /**
     * Object-Type of the corresponding BACnet object.
     * @return
     */
    public int getBacNetObjectType();

    //~ -----------------------------------------------------------------------

    /**
     * Static Helper.
     */
    public static class Helper {

        /** All Load Type-IDs, for displaying the types in UI, etc. */
        private static final int[] IDS = { T_Value, T_OnOff, T_OffOn, T_UpDown, T_DownUp, T_StartStop, T_StopStart, T_OpenClose,
            T_CloseOpen, T_EnableDisable, T_DisableEnable, T_Percent, T_Percent8Bit, T_Temperature, T_Trigger, T_String,
            T_ColorRGB, T_ColorRGBW };

        /**
         * Gets the list of all Load-Type-Ids ({@link #IDS}).
         */
        public static final int[] getTypeIds() {
            // The internal array is returned, so callers must not modify it. Its order is the
            // display order and also the search order of getTypeByName.
            return IDS;
        }

        /**
         * Gets the name of the type of the given definition.
         * @param loadDef
         * @return
         * @see #getTypeName(int)
         */
        public static final String getTypeName( LoadDefIface loadDef) {
            return getTypeName(loadDef.getType());
        }

        /**
         * Gets the name for the given type-ID ({@link #IDS}), or a "BUG!" text with the ID if it is not found.
         * @param type
         * @return
         */
        public static final String getTypeName( int type) {
            // These names double as the lookup keys for getTypeByName, so renaming one changes
            // which text maps back to the type.
            switch( type) {
                case LoadDefIface.T_OnOff:
                    return "On/Off";
                case LoadDefIface.T_OffOn:
                    return "Off/On (Off=1,On=0)";
                case LoadDefIface.T_UpDown:
                    return "Up/Down";
                case LoadDefIface.T_DownUp:
                    return "Down/Up (Down=1,Up=0)";
                case LoadDefIface.T_StartStop:
                    return "Start/Stop";
                case LoadDefIface.T_StopStart:
                    return "Stop/Start (Stop=1,Start=0)";
                case LoadDefIface.T_OpenClose:
                    return "Open/Close";
                case LoadDefIface.T_CloseOpen:
                    return "Close/Open (Close=1,Open=0)";
                case LoadDefIface.T_EnableDisable:
                    return "Enable/Disable";
                case LoadDefIface.T_DisableEnable:
                    return "Disable/Enable (Disable=1,Enable=0)";
                case LoadDefIface.T_Percent:
                    return "%";
                case LoadDefIface.T_Percent8Bit:
                    return "% (8Bit)";
                case LoadDefIface.T_Temperature:
                    return "\u00B0C";
                case LoadDefIface.T_Value:
                    return "Value";
                case LoadDefIface.T_Trigger:
                    return "Trigger (Const)";
                case LoadDefIface.T_String:
                    return "String";
                case LoadDefIface.T_ColorRGB:
                    return "Color RGB";
                case LoadDefIface.T_ColorRGBW:
                    return "Color RGBW";
            }
            // The fallback text is never returned for an ID in IDS, so getTypeByName cannot match
            // it.
            return "BUG! (type=" + type + ")";
        }

        /**
         * Gets the ID (one of {@link #IDS}) for the given type name, or -1 if not found.
         * @param typeName
         * @see #IDS
         * @see #getTypeName(int)
         * @return -1 or the ID.
         */
        public static final int getTypeByName( String typeName) {
            if( typeName==null) { return -1; }
            // Matching trims and ignores case. For example, " on/off" gives T_OnOff, "%" gives
            // T_Percent, and "°C" gives T_Temperature. Null, blank or unknown text gives -1.
            typeName = typeName.trim();
            if( typeName.length()==0) { return -1; }
            for( int i = 0; i<IDS.length; i++) {
                if( typeName.equalsIgnoreCase(getTypeName(IDS[i]))) {
                    return IDS[i];
                }
            }
            return -1;
        }

        /**
         * Gets the default min-value for the given type.
         * @param type
         * @return 0, 1 for T_Trigger or Integer.MIN_VALUE for T_String and colors
         */
        public static final Number getDefaultMinForType( int type) {
            switch( type) {
                case LoadDefIface.T_Value:
                    return Integer.valueOf(0);
                case LoadDefIface.T_Percent:
                    return Integer.valueOf(0);
                case LoadDefIface.T_Percent8Bit:
                    return Integer.valueOf(0);
                case LoadDefIface.T_Temperature:
                    return Integer.valueOf(0);
                case LoadDefIface.T_OnOff:
                case LoadDefIface.T_OffOn:
                case LoadDefIface.T_UpDown:
                case LoadDefIface.T_DownUp:
                case LoadDefIface.T_StartStop:
                case LoadDefIface.T_StopStart:
                case LoadDefIface.T_OpenClose:
                case LoadDefIface.T_CloseOpen:
                case LoadDefIface.T_EnableDisable:
                case LoadDefIface.T_DisableEnable:
                    return Integer.valueOf(0);
                case LoadDefIface.T_Trigger:
                    return Integer.valueOf(1);
                case LoadDefIface.T_String:
                case LoadDefIface.T_ColorRGB:
                case LoadDefIface.T_ColorRGBW:
                    // String and color types get the full int range, so no value is limited by
                    // them.
                    return Integer.valueOf(Integer.MIN_VALUE);
            }
            // Unknown types default to 0..100 with step 1, matching T_Value.
            return Integer.valueOf(0);
        }

        /**
         * Gets the default max-value for the given type.
         * @param type
         * @return 100, 40, 1 or Integer.MAX_VALUE for T_String and colors
         */
        public static final Number getDefaultMaxForType( int type) {
            switch( type) {
                case LoadDefIface.T_Value:
                    return Integer.valueOf(100);
                case LoadDefIface.T_Percent:
                    return Integer.valueOf(100);
                case LoadDefIface.T_Percent8Bit:
                    return Integer.valueOf(100);
                case LoadDefIface.T_Temperature:
                    return Integer.valueOf(40);
                case LoadDefIface.T_OnOff:
                case LoadDefIface.T_OffOn:
                case LoadDefIface.T_UpDown:
                case LoadDefIface.T_DownUp:
                case LoadDefIface.T_StartStop:
                case LoadDefIface.T_StopStart:
                case LoadDefIface.T_OpenClose:
                case LoadDefIface.T_CloseOpen:
                case LoadDefIface.T_EnableDisable:
                case LoadDefIface.T_DisableEnable:
                    return Integer.valueOf(1);
                case LoadDefIface.T_Trigger:
                    return Integer.valueOf(1);
                case LoadDefIface.T_String:
                case LoadDefIface.T_ColorRGB:
                case LoadDefIface.T_ColorRGBW:
                    return Integer.valueOf(Integer.MAX_VALUE);
            }
            return Integer.valueOf(100);
        }

        /**
         * Gets the default step-value for the given type.
         * @param type
         * @return 1, or 0 for T_Trigger, T_String and colors
         */
        public static final Number getDefaultStepForType( int type) {
            switch( type) {
                case LoadDefIface.T_Value:
                    return Integer.valueOf(1);
                case LoadDefIface.T_Percent:
                    return Integer.valueOf(1);
                case LoadDefIface.T_Percent8Bit:
                    return Integer.valueOf(1);
                case LoadDefIface.T_Temperature:
                    return Integer.valueOf(1);
                case LoadDefIface.T_OnOff:
                case LoadDefIface.T_OffOn:
                case LoadDefIface.T_UpDown:
                case LoadDefIface.T_DownUp:
                case LoadDefIface.T_StartStop:
                case LoadDefIface.T_StopStart:
                case LoadDefIface.T_OpenClose:
                case LoadDefIface.T_CloseOpen:
                case LoadDefIface.T_EnableDisable:
                case LoadDefIface.T_DisableEnable:
                    return Integer.valueOf(1);
                case LoadDefIface.T_Trigger:
                    return Integer.valueOf(0);
                case LoadDefIface.T_String:
                case LoadDefIface.T_ColorRGB:
                case LoadDefIface.T_ColorRGBW:
                    return Integer.valueOf(0);
            }
            return Integer.valueOf(1);
        }

        /**
         * Gets true, if Min/Max may be modified
         * @param type
         * @return false, if it is not changeable!
         */
        public static final boolean isMinMaxEditableForType( int type) {
            // Switch types are fixed at 0..1, and the percent types are fixed at 0..100 by their
            // defaults.
            switch( type) {
                case LoadDefIface.T_OnOff:
                case LoadDefIface.T_OffOn:
                case LoadDefIface.T_UpDown:
                case LoadDefIface.T_DownUp:
                case LoadDefIface.T_StartStop:
                case LoadDefIface.T_StopStart:
                case LoadDefIface.T_OpenClose:
                case LoadDefIface.T_CloseOpen:
                case LoadDefIface.T_EnableDisable:
                case LoadDefIface.T_DisableEnable:
                    return false;
                case LoadDefIface.T_Value:
                    return true;
                case LoadDefIface.T_Trigger:
                    return true;

                case LoadDefIface.T_Percent:
                case LoadDefIface.T_Percent8Bit:
                    return false;
                case LoadDefIface.T_Temperature:
                    return true;
                case LoadDefIface.T_String:
                case LoadDefIface.T_ColorRGB:
                case LoadDefIface.T_ColorRGBW:
                    return false;
            }
            return false;
        }

        /**
         * Gets true, if Min/Max are valid - because the load type is a numeric one!
         * @param type
         * @return false for non-numeric or unknown types
         */
        public static final boolean isMinMaxValidForType( int type) {
            switch( type) {
                case LoadDefIface.T_OnOff:
                case LoadDefIface.T_OffOn:
                case LoadDefIface.T_UpDown:
                case LoadDefIface.T_DownUp:
                case LoadDefIface.T_StartStop:
                case LoadDefIface.T_StopStart:
                case LoadDefIface.T_OpenClose:
                case LoadDefIface.T_CloseOpen:
                case LoadDefIface.T_EnableDisable:
                case LoadDefIface.T_DisableEnable:
                    return true;
                case LoadDefIface.T_Value:
                    return true;
                case LoadDefIface.T_Trigger:
                    return true;

                case LoadDefIface.T_Percent:
                case LoadDefIface.T_Percent8Bit:
                    return true;
                case LoadDefIface.T_Temperature:
                    return true;
                case LoadDefIface.T_String:
                case LoadDefIface.T_ColorRGB:
                case LoadDefIface.T_ColorRGBW:
                    return false;
            }
            return false;
        }

        /**
         * Gets true, if Step may be modified.
         * @param type
         * @return
         */
        public static final boolean isStepEditableForType( int type) {
            switch( type) {
                case LoadDefIface.T_OnOff:
                case LoadDefIface.T_OffOn:
                case LoadDefIface.T_UpDown:
                case LoadDefIface.T_DownUp:
                case LoadDefIface.T_StartStop:
                case LoadDefIface.T_StopStart:
                case LoadDefIface.T_OpenClose:
                case LoadDefIface.T_CloseOpen:
                case LoadDefIface.T_EnableDisable:
                case LoadDefIface.T_DisableEnable:
                    return false;
                case LoadDefIface.T_Value:
                    return true;
                case LoadDefIface.T_Trigger:
                    return false;

                case LoadDefIface.T_Percent:
                case LoadDefIface.T_Percent8Bit:
                    return true;
                case LoadDefIface.T_Temperature:
                    return true;
                case LoadDefIface.T_String:
                case LoadDefIface.T_ColorRGB:
                case LoadDefIface.T_ColorRGBW:
                    return false;
            }
            return false;
        }

        /**
         * Gets the next higher value for this switch, oldVal+step limited to min/max, max for switch types, min for trigger,
         * the unchanged value for string and colors; unknown types will throw RuntimeException!!!
         * @param value
         * @param ld
         * @return
         */
        public static final Number valueUp( Number value, LoadDefIface ld) {
            if( ld==null) {
                return null;
            }
            // A missing value starts from the definition's minimum before the step is applied.
            if( value==null) {
                value = ld.getMin();
            }

            switch( ld.getType()) {
                default:
                    throw new RuntimeException("BUG! Not all types are implemented!");

                case LoadDefIface.T_OnOff:
                case LoadDefIface.T_OffOn:
                case LoadDefIface.T_UpDown:
                case LoadDefIface.T_DownUp:
                case LoadDefIface.T_StartStop:
                case LoadDefIface.T_StopStart:
                case LoadDefIface.T_OpenClose:
                case LoadDefIface.T_CloseOpen:
                case LoadDefIface.T_EnableDisable:
                case LoadDefIface.T_DisableEnable:
                    // Switch types jump straight to max instead of stepping.
                    return ld.getMax();

                case LoadDefIface.T_Percent:
                case LoadDefIface.T_Temperature:
                case LoadDefIface.T_Percent8Bit:
                case LoadDefIface.T_Value:
                    // add the step:
                    if( value instanceof Integer && (ld.getStep() instanceof Integer)) {
                        int val = value.intValue();
                        int step = ld.getStep().intValue();
                        val += step;
                        // The result is clamped, and the definition's own min or max object is
                        // returned, so its Number subtype can differ from the computed one. For
                        // example, max 100, value 99 and step 5 give 100.
                        if( val >= ld.getMax().intValue()) {
                            return ld.getMax();
                        }
                        if( val <= ld.getMin().intValue()) {
                            return ld.getMin();
                        }
                        return Integer.valueOf(val);
                    }
                    else { // double
                        double val = value.doubleValue();
                        double step = ld.getStep().doubleValue();
                        val += step;
                        if( val >= ld.getMax().doubleValue()) {
                            return ld.getMax();
                        }
                        if( val <= ld.getMin().doubleValue()) {
                            return ld.getMin();
                        }
                        return Double.valueOf(val);
                    }

                // A trigger always yields its minimum (default 1), whichever direction is pressed.
                case LoadDefIface.T_Trigger:
                    // Switch the load on:
                    return ld.getMin();
                case LoadDefIface.T_ColorRGB:
                case LoadDefIface.T_ColorRGBW:
                case LoadDefIface.T_String:
                    // String and color values pass through unchanged.
                    return value;
            }
        }

        /**
         * Gets the next lower value for this switch, oldVal-step limited to min/max, min for switch types and trigger,
         * the unchanged value for string and colors; unknown types will throw RuntimeException!!!
         * @param value
         * @param ld
         * @return
         */
        public static final Number valueDown( Number value, LoadDefIface ld) {
            if( ld==null) {
                return null;
            }
            if( value==null) {
                value = ld.getMin();
            }

            // Unknown types throw, so any new type ID must be added to both valueUp and valueDown.
            switch( ld.getType()) {
                default:
                    throw new RuntimeException("BUG! Not all types are implemented!");

                case LoadDefIface.T_OnOff:
                case LoadDefIface.T_OffOn:
                case LoadDefIface.T_UpDown:
                case LoadDefIface.T_DownUp:
                case LoadDefIface.T_StartStop:
                case LoadDefIface.T_StopStart:
                case LoadDefIface.T_OpenClose:
                case LoadDefIface.T_CloseOpen:
                case LoadDefIface.T_EnableDisable:
                case LoadDefIface.T_DisableEnable:
                    return ld.getMin();

                case LoadDefIface.T_Percent:
                case LoadDefIface.T_Temperature:
                case LoadDefIface.T_Percent8Bit:
                case LoadDefIface.T_Value:
                    // Substract the step: 
                    if( value instanceof Integer && (ld.getStep() instanceof Integer)) {
                        // int mode:
                        int val = value.intValue();
                        int step = ld.getStep().intValue();
                        // The same clamping as in valueUp applies. For example, min 0, value 3 and
                        // step 5 give min, not -2.
                        val -= step;
                        if( val >= ld.getMax().intValue()) {
                            return ld.getMax();
                        }
                        if( val <= ld.getMin().intValue()) {
                            return ld.getMin();
                        }
                        return Integer.valueOf(val);
                    }
                    else {
                        // float/double mode:
                        double val = value.doubleValue();
                        double step = ld.getStep().doubleValue();
                        val -= step;
                        if( val >= ld.getMax().doubleValue()) {
                            return ld.getMax();
                        }
                        if( val <= ld.getMin().doubleValue()) {
                            return ld.getMin();
                        }
                        return Double.valueOf(val);
                    }

                case LoadDefIface.T_Trigger:
                    // Switch the load on:
                    return ld.getMin();
                case LoadDefIface.T_ColorRGB:
                case LoadDefIface.T_ColorRGBW:
                case LoadDefIface.T_String:
                    return value;
            }
        }

        /**
         * Gets the value as string to display or by {@link #parseValue(String, int)}-parsing again later.
         * @param value e.g. 0 or 1
         * @param type e.g. LoadDefWrapper.T_OnOff
         * @return e.g. 'Off' or 'On'
         */
        public static final String toString( Number value, int type) {
            if( value==null) {
                return "<null>";
            }
            switch( type) {
                case LoadDefIface.T_OnOff:
                    // Any nonzero value counts as the "1" word. For example, 2 on T_OnOff gives
                    // "On", and 0 on T_OffOn gives "On".
                    return (value.intValue()==0) ? "Off" : "On";
                case LoadDefIface.T_UpDown:
                    return (value.intValue()==0) ? "Down" : "Up";
                case LoadDefIface.T_StartStop:
                    return (value.intValue()==0) ? "Stop" : "Start";
                case LoadDefIface.T_OpenClose:
                    return (value.intValue()==0) ? "Close" : "Open";
                case LoadDefIface.T_EnableDisable:
                    return (value.intValue()==0) ? "Disable" : "Enable";
                case LoadDefIface.T_CloseOpen:
                    return (value.intValue()==0) ? "Open" : "Close";
                case LoadDefIface.T_StopStart:
                    return (value.intValue()==0) ? "Start" : "Stop";
                case LoadDefIface.T_DisableEnable:
                    return (value.intValue()==0) ? "Enable" : "Disable";
                case LoadDefIface.T_DownUp:
                    return (value.intValue()==0) ? "Up" : "Down";
                case LoadDefIface.T_OffOn:
                    return (value.intValue()==0) ? "On" : "Off";

                case LoadDefIface.T_Percent:
                case LoadDefIface.T_Percent8Bit:
                    // The number's own text is used, so Double 50.0 gives "50.0%" and Integer 50
                    // gives "50%". parseValue strips the '%' again.
                    return String.valueOf(value) + "%";
                case LoadDefIface.T_Temperature:
                    return String.valueOf(value) + "\u00B0C";
                case LoadDefIface.T_Value:
                    return String.valueOf(value);

                case LoadDefIface.T_Trigger:
                    return "Trigger(" + value + ")";

                case LoadDefIface.T_ColorRGB:
                    // Only the int part is formatted. For example, 0xFF8000 gives "#FF8000". The
                    // width is a minimum, so wider or negative ints print more digits: -1 gives
                    // "#FFFFFFFF".
                    return "#" + String.format("%06X", Integer.valueOf(value.intValue()));
                case LoadDefIface.T_ColorRGBW:
                    return "#" + String.format("%08X", Integer.valueOf(value.intValue()));

                case LoadDefIface.T_String:
                    return String.valueOf(value);
            }
            return String.valueOf(value);
        }

        /**
         * Parses the string to a Number-object.
         * @param str e.g. 'off'
         * @param type e.g. LoadDefWrapper.T_OnOff
         * @return e.g. 0
         * @throws ParseException when parsing fails: null or "" or T_String
         * @throws NumberFormatException when String cannot be parsed to Number
         */
        public static Number parseValue( String str, int type) throws ParseException {
            if( str==null) {
                throw new ParseException("String is null", 0);
            }
            // Surrounding whitespace is ignored for every type.
            str = str.trim();
            if( str.isEmpty()) {
                throw new ParseException("String is empty", 0);
            }

            switch( type) {
                case LoadDefIface.T_OnOff:
                    // Words are matched ignoring case. Any other text must be a plain int, or
                    // Integer.parseInt throws NumberFormatException, which is not a
                    // ParseException.
                    if( "on".equalsIgnoreCase(str)) { return 1; }
                    if( "off".equalsIgnoreCase(str)) { return 0; }
                    return Integer.parseInt(str);
                case LoadDefIface.T_UpDown:
                    if( "up".equalsIgnoreCase(str)) { return 1; }
                    if( "down".equalsIgnoreCase(str)) { return 0; }
                    return Integer.parseInt(str);
                case LoadDefIface.T_StartStop:
                    if( "start".equalsIgnoreCase(str)) { return 1; }
                    if( "stop".equalsIgnoreCase(str)) { return 0; }
                    return Integer.parseInt(str);
                case LoadDefIface.T_OpenClose:
                    if( "open".equalsIgnoreCase(str)) { return 1; }
                    if( "close".equalsIgnoreCase(str)) { return 0; }
                    return Integer.parseInt(str);
                case LoadDefIface.T_EnableDisable:
                    if( "enable".equalsIgnoreCase(str)) { return 1; }
                    if( "disable".equalsIgnoreCase(str)) { return 0; }
                    return Integer.parseInt(str);

                case LoadDefIface.T_CloseOpen:
                    // Inverted types map the same words to the opposite numbers: "open" gives 0
                    // here but 1 for T_OpenClose.
                    if( "open".equalsIgnoreCase(str)) { return 0; }
                    if( "close".equalsIgnoreCase(str)) { return 1; }
                    return Integer.parseInt(str);
                case LoadDefIface.T_StopStart:
                    if( "start".equalsIgnoreCase(str)) { return 0; }
                    if( "stop".equalsIgnoreCase(str)) { return 1; }
                    return Integer.parseInt(str);
                case LoadDefIface.T_DisableEnable:
                    if( "enable".equalsIgnoreCase(str)) { return 0; }
                    if( "disable".equalsIgnoreCase(str)) { return 1; }
                    return Integer.parseInt(str);
                case LoadDefIface.T_DownUp:
                    if( "up".equalsIgnoreCase(str)) { return 0; }
                    if( "down".equalsIgnoreCase(str)) { return 1; }
                    return Integer.parseInt(str);
                case LoadDefIface.T_OffOn:
                    if( "on".equalsIgnoreCase(str)) { return 0; }
                    if( "off".equalsIgnoreCase(str)) { return 1; }
                    return Integer.parseInt(str);

                case LoadDefIface.T_Percent:
                case LoadDefIface.T_Percent8Bit:
                    if( str.endsWith("%")) {
                        str = str.substring(0, str.length()-1);
                    }
                    // Percent always yields a Double. For example, "50%" gives 50.0, even though
                    // the 8-bit type holds whole percents.
                    return Double.parseDouble(str);
                case LoadDefIface.T_Temperature:
                    // The unit is stripped only when it directly ends the trimmed text.
                    // Double.parseDouble ignores the blank left over from "21.5 °C".
                    if( str.endsWith("\u00B0C")) {
                        str = str.substring(0, str.length()-"\u00B0C".length());
                    }
                    return Double.parseDouble(str);
                case LoadDefIface.T_Value:
                    // Only a '.' selects double, so "1e3" goes to Integer.valueOf and throws
                    // NumberFormatException.
                    if( str.contains(".")) {
                        // double
                        return Double.valueOf(str);
                    }
                    // int
                    return Integer.valueOf(str);

                case LoadDefIface.T_Trigger:
                    // The text is not inspected: any non-blank input gives 1.
                    return 1; // When only PARSED, it is ok AS 1

                case LoadDefIface.T_ColorRGB:
                case LoadDefIface.T_ColorRGBW:
                    // "#" means hex: for example, "#FF8000" gives 16744448. Without '#' the text
                    // is read as a decimal int.
                    if( str.startsWith("#")) {
                        str = str.substring(1);
                        return (int)Long.parseLong(str, 16); // 16 = Hex
                    }
                    return Integer.parseInt(str);

                case LoadDefIface.T_String:
                    // Callers such as Load.setValueStr rely on this ParseException to keep the
                    // text as a string.
                    throw new ParseException("String type cannot be parsed to Number!", 0);
            }
            // Must be a Number - double or int
            return Double.valueOf(str);
        } // parseValue-end

        /**
         * Parses the string to a Number-object.
         * @param str e.g. 'off'
         * @param loadDef e.g. loadDef
         * @return e.g. 0
         * @throws ParseException when parsing fails: null or "" or T_String
         * @throws NumberFormatException when String cannot be parsed to Number
         * @see #parseValue(String, int)
         */
        public static Number parseValue( String str, LoadDefIface loadDef) throws ParseException {
            // loadDef must not be null; only its type is used.
            return parseValue(str, loadDef.getType());
        }

    } // Helper-end

} // LoadDefIface-end
