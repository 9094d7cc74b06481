package com.welrator.embed.gui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

/**
 * Wraps a number editor between "-" and "+" buttons that step its value and clamp it to the range.
 */
public class FieldEditorIncDecNumber extends TPanel implements FieldEditorIface,ActionListener {

    protected TButton butInc = null;
    protected TButton butDec = null;

    protected FieldEditorNumber number;
    /**
     * Step used by both buttons; it is applied as an int for Integer values, so a fractional step
     * truncates there.
     */
    protected Number step = new Integer(1);

    /**
     * Shared by all instances; this is safe only because every field is reset before each add.
     */
    private static GridBagConstraints c = new GridBagConstraints();





    public FieldEditorIncDecNumber(FieldEditorNumber number) {

        super();
        setLayout(new GridBagLayout());

        butInc = new TButton("+");
        butDec = new TButton("-");

        this.number = number;


        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0.15;
        c.weighty = 0;
        c.insets = new Insets(2,0,2,2);
        add(butDec,c);

        c.fill = GridBagConstraints.BOTH;
        c.gridx = 1;
        c.gridy = 0;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0.70;
        c.weighty = 0;
        c.insets = new Insets(0,0,0,0);
        add(number,c);

        c.fill = GridBagConstraints.BOTH;
        c.gridx = 2;
        c.gridy = 0;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0.15;
        c.weighty = 0;
        c.insets = new Insets(2,2,2,0);
        add(butInc,c);




        butInc.addActionListener(this);
        butDec.addActionListener(this);
    }


    /**
     * Null is ignored and the previous step is kept.
     */
    public void setStep(Number step) {

        if(step != null)
            this.step = step;
    }



    /**
     * An invalid or empty value does nothing. Only Double and Integer values are stepped, so
     * another Number type leaves the value unchanged but still notifies.
     */
    public void actionPerformed(ActionEvent e) {

        if(e.getSource() == butInc) {

            Number value = (Number)getValue();
            if(value != null) {

                if(value instanceof Double) {

                    double newVal = value.doubleValue() + step.doubleValue();
                    // Only the upper bound is applied on increment, so a value already below the
                    // minimum stays below it.
                    if((number.getMaxValue() != null) && (number.getMaxValue().doubleValue() < newVal))
                        newVal = number.getMaxValue().doubleValue();

                    setValue(Double.valueOf(newVal));
                }
                else
                if(value instanceof Integer) {

                    int newVal = value.intValue() + step.intValue();
                    if((number.getMaxValue() != null) && (number.getMaxValue().intValue() < newVal))
                        newVal = number.getMaxValue().intValue();

                    setValue(Integer.valueOf(newVal));
                }

                // Update listeners manually
                number.notifyListeners();
            }
        }


        if(e.getSource() == butDec) {

            Number value = (Number)getValue();
            if(value != null) {

                if(value instanceof Double) {

                    double newVal = value.doubleValue() - step.doubleValue();
                    // Only the lower bound is applied on decrement.
                    if((number.getMinValue() != null) && (number.getMinValue().doubleValue() > newVal))
                        newVal = number.getMinValue().doubleValue();

                    setValue(Double.valueOf(newVal));
                }
                else
                if(value instanceof Integer) {

                    int newVal = value.intValue() - step.intValue();
                    if((number.getMinValue() != null) && (number.getMinValue().intValue() > newVal))
                        newVal = number.getMinValue().intValue();

                    setValue(Integer.valueOf(newVal));
                }

                // Update listeners manually
                number.notifyListeners();
            }
        }
    }




    /**
     * SetFont of this panel and any child within the panel.
     * @param font The new font for this panel and any child
     */
    public void setFont(Font font) {

        // Null checks are needed because setFont may run from the superclass constructor before
        // the fields are set.
        if(butInc != null)
            butInc.setFont(font);
        if(butDec != null)
            butDec.setFont(font);
        if(number != null)
            number.setFont(font);
    }


    /**
     * Get the current value as object of this editor.
     * @return The current value, null for a invalid value
     */
    public Object getValue() {

        return number.getValue();
    }

    /**
     * Get the class type of the object returned by getValue().
     * @return The class type of the object returned by getValue()
     */
    public Class getValueClass() {

        return number.getValueClass();
    }

    /**
     * Set the current value within this editor
     * @param value The new value
     */
    public void setValue(Object value) {

        number.setValue(value);
    }



    /**
     * Get the state whether an empty string is regarded as a valid value.
     * @return True or false whether empty strings are handled as valid strings
     */
    public boolean isValueEmptyValid() {

        return number.isValueEmptyValid();
    }

    /**
     * Sets the state whether a empty string is regarded as a valid value.
     * @param emptyValid True or false if an empty string is valid
     */
    public void setValueEmptyValid(boolean emptyValid) {

        number.setValueEmptyValid(emptyValid);
    }

    /**
     * Is the current value empty or null?
     * @return True or false if the current is null or an empty string
     */
    public boolean isValueEmpty() {

        return number.isValueEmpty();
    }


    /**
     * Is the current value valid?
     * @return True or false whether the current value is valid
     */
    public boolean isValueValid() {

        return number.isValueValid();
    }



    /**
     * Add a editor listener for this editor.
     * @param listener The listener to add.
     */
    public void addFieldEditorListener(FieldEditorListener listener) {

        number.addFieldEditorListener(listener);
    }

    /**
     * Remove a editor listener from this editor.
     * @param listener The listener to remove.
     */
    public void removeFieldEditorListener(FieldEditorListener listener) {

        number.removeFieldEditorListener(listener);
    }




    /**
     * Inject a key from any input device (e.g. on-screen-keyboard) into the inner keyboard
     * of this field editor. The editor should be focused or focusable, otherwise
     * the event might be ignored.
     *
     * @param event The key-event to simulate for the hardware keyboard
     */
    public void injectKeyEvent(KeyEvent event) {

        number.injectKeyEvent(event);
    }






}
