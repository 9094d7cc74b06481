package com.welrator.eib;

import java.io.Serializable;

/**
 * Serializable copy of the values of a {@link LoadDefIface}.
 */
public class LoadDefWrapper implements LoadDefIface, Serializable, Comparable {

    /** Serial-version-UID for serialization. */
    private static final long serialVersionUID = 3970445568235732657L;

    //~ Fields -----------------------------------------------------------------

    protected ObjId loadDefId;

    protected String name;

    protected ObjId consumerId;

    protected String consumerName;

    protected int type;

    protected Number min;

    protected Number max;

    protected Number step;

    protected int flags;

    protected String unit;

    protected int pollInterval;

    protected int bacNetObjectNumber;

    protected int bacNetObjectType;

    //~ Constructors -----------------------------------------------------------

    /**
     * Constructor. Loads all values from the given Load-Definition-Interface ({@link LoadDefIface}).
     * @param ldi Load-Definition-Interface: {@link LoadDefIface}
     */
    public LoadDefWrapper( LoadDefIface ldi) {
        // Every value is copied once here, so later changes in ldi are not reflected in this
        // wrapper.
        this.loadDefId = ldi.getId();
        this.name = ldi.getName();
        this.consumerId = ldi.getConsumerId();
        this.consumerName = ldi.getConsumerName();
        this.type = ldi.getType();
        this.min = ldi.getMin();
        this.max = ldi.getMax();
        this.step = ldi.getStep();
        this.flags = ldi.getFlags();
        this.unit = ldi.getUnit();
        this.pollInterval = ldi.getPollInterval();
        this.bacNetObjectNumber = ldi.getBacNetObjectNumber();
        this.bacNetObjectType = ldi.getBacNetObjectType();
    }

    //~ Methods ----------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public ObjId getId() {
        return loadDefId;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return name;
    }

    /** {@inheritDoc} */
    @Override
    public ObjId getConsumerId() {
        return consumerId;
    }

    /** {@inheritDoc} */
    @Override
    public String getConsumerName() {
        return consumerName;
    }

    /** {@inheritDoc} */
    @Override
    public int getType() {
        return type;
    }

    /** {@inheritDoc} */
    @Override
    public Number getMin() {
        return min;
    }

    /** {@inheritDoc} */
    @Override
    public Number getMax() {
        return max;
    }

    /** {@inheritDoc} */
    @Override
    public Number getStep() {
        return step;
    }

    /** {@inheritDoc} */
    @Override
    public int getFlags() {
        return flags;
    }

    /** {@inheritDoc} */
    @Override
    public String getUnit() {
        return unit;
    }

    /** {@inheritDoc} */
    @Override
    public int getPollInterval() {
        return pollInterval;
    }

    /** {@inheritDoc} */
    @Override
    public int getBacNetObjectNumber() {
        return bacNetObjectNumber;
    }

    /** {@inheritDoc} */
    @Override
    public int getBacNetObjectType() {
        return bacNetObjectType;
    }

    /**
     * Compares this object with the specified object for order. Returns a negative integer, zero, or a positive integer as this object 
     * is less than, equal to, or greater than the specified object.
     * @param o
     * @return
     */
    @Override
    public int compareTo( Object o) {
        // Null sorts first, because this object is greater than it.
        if( o == null) { return 1; }
        if( this == o) { return 0; }
        // Load definitions are ordered by ID only, so two wrappers with equal IDs compare as 0
        // even if other fields differ. Objects that are not LoadDefIface sort after this one.
        if( o instanceof LoadDefIface) {
            return loadDefId.compareTo(((LoadDefIface)o).getId());
        }
        // other objects sort after load definitions
        return -1;
    }

} // LoadDefWrapper-end
