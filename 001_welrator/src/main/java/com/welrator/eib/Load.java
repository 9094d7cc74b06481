package com.welrator.eib;

import com.welrator.tp.comp.Logger;

import java.io.Serializable;
import java.text.ParseException;

/**
 * A load item, like a lamp switch, that references its definition ({@link LoadDef}).
 * @see ObjWithLoads
 * @see LoadDef
 */
public class Load implements Serializable {

    //~ Static - Details -------------------------------------------------------

    /** Logger. */
    protected static final Logger log = Logger.getLogger(Load.class);

    //~ Fields -----------------------------------------------------------------

    /** ID of the object that owns this Load. */
    protected ObjId ownerId;

    /** Key of this load, used when there is no owner. */
    protected String key;

    /** Actual state of on/off (enabled/disabled). */
    protected boolean enabled = false;

    /** Delay time in seconds: 0=immediately; 3.5=after 3.5 seconds; 180=after 3 minutes. */
    protected double delay = 0.0;

    /** Value to control the load switch, like switch position or dimmer value, etc. */
    protected Number value = null;

    /** Value to control the load switch as a character string, used when it is not a number. */
    protected String valueStr = null;

    /** ID of the corresponding LoadDef. */
    protected ObjId loadDefId = null;

    //~ transient -- variables ---------------------------

    /** The corresponding LoadDef, may be null. */
    private transient LoadDef loadDef = null;

    //~ Constructors -----------------------------------------------------------

    /**
     * Constructor for loads with owner ID.
     */
    public Load( ObjId ownerId) {
        // An owned load has no key; a load is identified either by its owner or by its key, never
        // both.
        this.ownerId = ownerId;
        this.key = null;
    }

    /**
     * Constructor for loads identified by a key instead of an owner.
     */
    public Load( String key) {
        // A keyed load has no owner, so getOwnerId() returns null for it.
        this.ownerId = null;
        this.key = key;
    }

    /**
     * Gets the Load-Definition-Object-Id.
     * 
     * @return id or null
     */
    public ObjId getLoadDefId() {
        return loadDefId;
    }

    /**
     * Gets the Load-Definition, if it has been set.
     * 
     * @return Load-Definition or null
     */
    public LoadDef getLoadDef() {
        return loadDef;
    }

    /**
     * Sets the reference to the {@link LoadDef} and its ID.
     * 
     * @param loadDef
     */
    protected void setLoadDef(LoadDef loadDef) {
        // loadDef must not be null, because its ID is read right away. The ID is kept in a
        // serialized field, but the reference is transient, so after deserialization getLoadDef()
        // returns null until this is called again.
        this.loadDef = loadDef;
        this.loadDefId = loadDef.getId();
    }

    /**
     * Gets the {@link ObjId} that is owns this load.
     * @return
     * @see #ownerId
     */
    public ObjId getOwnerId() {
        return ownerId;
    }

    /**
     * Gets the key of this load.
     * @return
     * @see #key
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets true, if the load is enabled.
     * @return
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * For JSON: Gets true, if the load is enabled.
     * @return
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Sets the enabled-value of this load, will cause the update of the {@link LoadDef} that is referenced.
     * @param enabled
     * @see #enabled
     */
    public void setEnabled( boolean enabled) {
        // The field is set before the definition is notified, so onLoadModify sees the new state.
        this.enabled = enabled;
        if (loadDef != null) {
            loadDef.onLoadModify(this);
        }
    }

    /**
     * Gets the delay time in seconds.
     * @return
     */
    public double getDelay() {
        return delay;
    }

    /**
     * Sets the delay time in seconds, after that the load will be sent.
     * @param delay
     */
    public void setDelay( double delay) {
        this.delay = delay;

        if (loadDef != null) {
            loadDef.onLoadModify(this);
        }
    }

    /**
     * Gets the value of the load, if it is a number.
     * @return null or the value
     */
    public Number getValue() {
        return value;
    }

    /**
     * Sets the value of the load, if it is a number. Also sets setValueStr-Member to null.
     * @param newValue
     */
    public void setValue( Number newValue) {
        // value and valueStr are kept mutually exclusive: setting one clears the other, so
        // isValueStr() tells which one holds the value.
        this.value = newValue;
        this.valueStr = null;
        if (loadDef != null) {
            loadDef.onLoadModify(this);
        }
    }

    /**
     * Gets true, when the value member is not a number, but a String.
     * @return
     */
    public boolean isValueStr() {
        return valueStr != null;
    }

    /**
     * Gets the valueStr-member, if it exists, else the String of the value-member ({@link LoadDefIface.Helper#toString(Number, int)}).
     * @return
     * @see #valueStr
     * @see #value
     */
    public String getValueStr() {
        if (valueStr != null) {
            return valueStr;
        } else if (loadDef != null) {
            // With a definition, the number is formatted by its type; for example, 1 on T_OnOff
            // gives "On". Without one it is plain text, and a null value gives "null".
            return LoadDefIface.Helper.toString(value, loadDef.getType());
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Sets the value of the load, if it is a String. Also tries to use it as a number and sets if it is a number.
     * @param newValue
     */
    public void setValueStr( String newValue) {
        // With no definition the type is unknown, so the text is stored as it is and nobody is
        // notified.
        if (loadDef != null) {
            if (loadDef.getType() == LoadDefIface.T_String) {
                this.valueStr = newValue;
                this.value = null;
            }
            else {
                // A ParseException (null, empty or unusable text) keeps the text as a string value
                // instead of a number.
                try {
                    this.value = LoadDefIface.Helper.parseValue(newValue, loadDef.getType());
                    this.valueStr = null;
                }
                catch( ParseException pe) {
                    this.valueStr = newValue;
                    this.value = null;
                }
            }
            // Notified once, whichever representation was stored.
            loadDef.onLoadModify(this);
        }
        else {
            this.valueStr = newValue;
            this.value = null;
        }
    }

    /**
     * Copies the values in here from the given load, if both refer to the same load definition.
     * @param load
     * @return true on success
     */
    public boolean set( Load load) {
        // Copying onto itself changes nothing and sends no notification.
        if (load == this) {
            return true;
        }
        else if ((this.loadDefId != null) && this.loadDefId.equals(load.getLoadDefId())) {
            this.enabled = load.getEnabled();
            this.delay = load.getDelay();
            if (load.isValueStr()) {
                // isValueStr() guarantees this returns the raw string, not a formatted number.
                this.valueStr = load.getValueStr();
                this.value = null;
            }
            else {
                this.value = load.getValue();
                this.valueStr = null;
            }
            // The definition may not be resolved yet, for example after deserialization; then the
            // copy is silent.
            if (this.loadDef != null) {
                this.loadDef.onLoadModify(this);
            }
            return true;
        }
        return false;
    }

    /**
     * Sends this load.
     * @return
     */
    public boolean send() {
        if (loadDef != null) {
            // When Consumer is connected, send real Load
            EibVirtualConsumer consumer = loadDef.getVirtualConsumer();
            if (consumer != null) {
                // For T_String the string form is preferred; for all other types the number is
                // preferred, and the other form is the fallback.
                if (loadDef.getType() == LoadDefIface.T_String) {
                    if (valueStr != null) {
                        return loadDef.sendTestLoad(valueStr);
                    }
                    else if (value != null) {
                        return loadDef.sendTestLoad(value);
                    }
                }
                else {
                    if (value != null) {
                        return loadDef.sendTestLoad(value);
                    }
                    else if (valueStr != null) {
                        return loadDef.sendTestLoad(valueStr);
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug("Cannot send anything, because sendValue is NULL! " + toString());
                }
            }
            else {
                log.warn("Cannot get consumer from loadDef! " + toString());
            }
        }
        // False when there is no definition, no consumer, or neither value form is set.
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Load[");
        sb.append(" ownerId=").append(ownerId);
        sb.append(" key=").append(key);
        sb.append(" enabled=").append(enabled);
        sb.append(" delay=").append(delay);
        // Only the value form that is set is printed.
        if (value != null) {
            sb.append(" value=").append(value);
        }
        if (valueStr != null) {
            sb.append(" valueStr='").append(valueStr).append('\'');
        }
        sb.append(" loadDef=").append(String.valueOf(loadDef));
        sb.append(" ]");
        return sb.toString();
    }

}
