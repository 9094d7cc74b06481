package com.welrator.embed.gui;

/**
 * A text editor whose value is an Integer, or a Double when the text contains a decimal point,
 * with an optional range.
 */
public class FieldEditorNumber extends FieldEditorText {

    protected Number minValue = null;
    protected Number maxValue = null;



    public FieldEditorNumber() {

        super();
        // The pattern needs at least one digit after any point, so "5." does not match.
        setValidator("[-+]?[0-9]*\\.?[0-9]+"); // Accept sign and decimal point
    }

    public FieldEditorNumber(Number number) {

        super(number != null ? number.toString() : "");
        setValidator("[-+]?[0-9]*\\.?[0-9]+"); // Accept sign and decimal point
    }


    /**
     * Either bound may be null for no limit; the text colour is refreshed because validity may
     * change.
     */
    public void setRange(Number minValue,Number maxValue) {

        this.minValue = minValue;
        this.maxValue = maxValue;

        updateForeground();
    }

    public Number getMinValue() { return minValue; }
    public Number getMaxValue() { return maxValue; }


    /**
     * Returns null for blank or unparsable text, e.g. an integer too large for int.
     */
    private Number getNumberValue() {

        try {

            String txt = getText();
            if((txt == null) || (txt.trim().length() == 0))
                return null;

            if(txt.contains("."))
                return Double.parseDouble(txt);
            else
                return Integer.parseInt(txt);

        } catch (NumberFormatException nfe) {

            return null;
        }
    }


    /**
     * Get the current value as object of this editor.
     * @return The current value, null for a invalid value
     */
    public Object getValue() {

        if(!isValueValid())
            return null;

        return getNumberValue();
    }

    /**
     * Get the class type of the object returned by getValue().
     * @return The class type of the object returned by getValue()
     */
    public Class getValueClass() {

        return Number.class;
    }

    /**
     * Set the current value within this editor
     * @param value The new value
     */
    public void setValue(Object value) {

        // Null is written as visible text that fails validation, so getValue then returns null.
        if(value != null)
            setText(value.toString());
        else
            setText("<null>");
    }


    /**
     * Is the current value valid?
     * @return True or false whether the current value is valid
     */
    public boolean isValueValid() {

        if(super.isValueValid()) {

            Number val = getNumberValue();
            if(val == null) {

                // Empty text is valid only when empty values are allowed.
                if(isValueEmptyValid())
                    return true;

                return false;
            }

            if(minValue != null) {

                // Bounds are compared as doubles whatever the Number types are.
                if(minValue.doubleValue() > val.doubleValue())
                    return false;
            }

            if(maxValue != null) {

                if(maxValue.doubleValue() < val.doubleValue())
                    return false;
            }

            return true;
        }

        return false;
    }
}
