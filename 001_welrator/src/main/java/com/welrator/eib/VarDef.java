/*
 * VarDef describes a value type: a kind code (T_*), an optional EIB type and subtype, a numeric
 * range and step, and labels for enums. convert turns any value into the kind's Java value, using
 * NativeTypeConverter or, for EIB, EibDataFactory, and enum values are range-checked. EIB type
 * objects are built lazily by synchronized getters and cached in transient fields, so they are
 * rebuilt after deserialization. Display strings show the kind and its range.
 */
package com.welrator.eib;

import com.welrator.eibbus.data.EibDataFactory;
import com.welrator.eibbus.data.EibDataRaw;
import com.welrator.eibbus.data.EibType;
import com.welrator.eibbus.data.EibTypeDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;

import java.io.Serializable;
import java.util.Calendar;

/**
 * class VarDef
 * represent element of VarDef describing value range    
 */
@SuppressWarnings("serial")
public class VarDef
    implements Serializable
{

    public static final int                 T_ANY = 0;
    public static final int                 T_BOOL = 1;
    public static final int                 T_INT = 2;
    public static final int                 T_FLOAT = 3;
    public static final int                 T_STRING = 4;
    public static final int                 T_TIME = 5;
    public static final int                 T_DATE = 6;
    public static final int                 T_EIB = 7;
    public static final int                 T_ENUM = 8;

    protected int                           type;
    protected int                           eibType = -1;
    protected int                           eibSubType = -1;

    // For Integer and Float
    protected Number rangeMin = null;
    protected Number rangeMax = null;
    protected Number rangeStep = null;

    // For ENUM type
    protected String                        enums[] = null;

    // Cached EibType instances
    private transient EibType eibTypeInstance = null;
    /**
     * Both caches are filled on first use and stay null for non-EIB kinds; being transient, they
     * are empty again after deserialization.
     */
    private transient EibTypeDef eibTypeDefInstance = null;


    // Singleton instances
    public static final VarDef              ANY = new VarDef(T_ANY);
    public static final VarDef              BOOL = new VarDef(T_BOOL);
    public static final VarDef              INT = new VarDef(T_INT);
    public static final VarDef              FLOAT = new VarDef(T_FLOAT);
    public static final VarDef              STRING = new VarDef(T_STRING);
    public static final VarDef              TIME = new VarDef(T_TIME);
    public static final VarDef              DATE = new VarDef(T_DATE);
    public static final VarDef              EIB = new VarDef(T_EIB);

    /**
     * Leaves the range empty and eibType and eibSubType at -1, which is what the shared constants
     * below use.
     */
    public VarDef(int _type)
    {
        type = _type;
    }

    /**
     * The range is copied from the EIB type definition only when _type is T_EIB, because
     * getEibTypeDef returns null for other kinds. For example, new VarDef(T_INT, 5) keeps eibType
     * 5 but has no range. This call also fills the caches.
     */
    public VarDef(int _type, int _eibType)
    {
        type = _type;
        eibType = _eibType;
        final EibTypeDef etd = getEibTypeDef();
        if (etd != null)
        {
            rangeMin = etd.getMinimum();
            rangeMax = etd.getMaximum();
        }
    } 

    /**
     * Like the two-argument EIB constructor, but the subtype is passed on to
     * EibType.Helper.makeEibType as well.
     */
    public VarDef(int _type, int _eibType, int _eibSubType)
    {
        type = _type;
        eibType = _eibType;
        eibSubType = _eibSubType;

        final EibTypeDef etd = getEibTypeDef();
        if (etd != null)
        {
            rangeMin = etd.getMinimum();
            rangeMax = etd.getMaximum();
        }
    } 

    /**
     * Create a basic integer or float type with defined range.
     * NOTE: Check passed parameters VERY CAREFULLY
     */
    public VarDef(int _type, Number _min, Number _max)
    {
        // No check is made that min is at most max, or that the Number class matches the kind.
        type = _type;
        rangeMin = _min;
        rangeMax = _max;
    }

    /**
     * Create ENUM type from array of Enums.
     * Enum represents integer in range 0..enums.length-1.
     * This array means that integer value 0 corresponds to enums[0].
     * And integer value enums.length-1 corresponds to enums[enums.lenth-1]
     */
    public VarDef(String _enums[])
    {
        // The range is 0..length-1; for example, three labels give 0..2. An empty array gives max
        // -1, so convert then rejects every value. A null array fails at length.
        type = T_ENUM;
        rangeMin = new Integer(0);
        rangeMax = new Integer(_enums.length-1);
        enums = _enums;
    }

    /**
     * Copy constructor
     */
    public VarDef(VarDef v) 
    { 
        // The copy shares the range Numbers and the enums array with the source, and its caches
        // start empty and are rebuilt when first needed.
        type = v.type;
        eibType = v.eibType;
        eibSubType = v.eibSubType;
        rangeMin = v.rangeMin;
        rangeMax = v.rangeMax;
        rangeStep = v.rangeStep;
        enums = v.enums;
    }


    public boolean isBoolean()
    {
        return (type == T_BOOL);
    }

    public boolean isInteger()
    {
        return (type == T_INT);
    }

    public boolean isEnum()
    {
        return (type == T_ENUM);
    }

    public boolean isFloat()
    {
        return (type == T_FLOAT);
    }

    public boolean isString()
    {
        return (type == T_STRING);
    }

    public boolean isTime()
    {
        return (type == T_TIME);
    }

    public boolean isDate()
    {
        return (type == T_DATE);
    }

    public boolean isEib()
    {
        return (type == T_EIB);
    }

    public int getType()
    {
        return type;
    }

    public Number getMin()
    {
        return rangeMin;
    }

    public Number getMax()
    {
        return rangeMax;
    }

    public Number getStep()
    {
        return rangeStep;
    }

    public String[] getEnums()
    {
        return enums;
    }

    /**
     * If makeEibType returns null, that result is not kept, so the build is tried again on the
     * next call.
     */
    public synchronized EibType getEibType()
    {
        if (type == T_EIB)
        {
            if (eibTypeInstance == null)
            {
                eibTypeInstance = EibType.Helper.makeEibType(eibType, eibSubType);
            }
            return eibTypeInstance;
        }
        else
        {
            return null;
        }
    }

    /**
     * Goes through getEibType, so it builds that cache too; a null definition is likewise retried
     * on each call.
     */
    public synchronized EibTypeDef getEibTypeDef()
    {
        if (type == T_EIB)
        {
            if (eibTypeDefInstance == null)
            {
                final EibType eibt = getEibType();
                eibTypeDefInstance = (eibt != null) ? eibt.getEibTypeDef() : null;
            }
            return eibTypeDefInstance;
        }
        else
        {
            return null;
        }
    }

    /**
     * Matches getNativeJavaType except for T_EIB, which gives EibDataRaw here instead of the
     * definition's native type.
     */
    public Class getVarClass()
    {
    	switch (type)
        {
            case T_ANY: return null;
            case T_BOOL: return Boolean.class;

            case T_INT:
            case T_ENUM:
                return Integer.class;

            case T_FLOAT: return Double.class;
            case T_STRING: return String.class;
            case T_TIME: return Calendar.class;
            case T_DATE: return Calendar.class;
            case T_EIB: return EibDataRaw.class;
        }

        return null;
    }

    public Class getNativeJavaType()
    {
        switch (type)
        {
            case T_ANY: return null;
            case T_BOOL: return Boolean.class;

            case T_INT:
            case T_ENUM:
                return Integer.class;

            case T_FLOAT: return Double.class;
            case T_STRING: return String.class;
            case T_TIME: return Calendar.class;
            case T_DATE: return Calendar.class;
            // Returns null when the EIB type has no definition.
            case T_EIB:
                {
                    final EibTypeDef etd = getEibTypeDef();
                    return (etd != null) ? etd.getNativeJavaType() : null;
                }
        }

        return null;
    }

    /**
     * Enums show as Int. Each end of a range shows "*" when it is null or at its type's extreme.
     * For example, range 0..2 gives "Int[0:2]", and min null with max 10 gives "Int[*:10]".
     */
    public String getDisplayString()
    {
        final StringBuilder sb;

        switch (type)
        {
            case T_ANY:
                return "ANY";

            case T_BOOL:
                return "Bool";

            case T_INT:
            case T_ENUM:
                sb = new StringBuilder("Int");

                if (rangeMin != null || rangeMax != null)
                {
                    sb.append('[');

                    if (rangeMin != null && rangeMin.intValue() != Integer.MIN_VALUE)
                    {
                        sb.append(rangeMin.intValue());
                    }
                    else
                    {
                        sb.append("*");
                    }

                    sb.append(':');

                    if (rangeMax != null && rangeMax.intValue() != Integer.MAX_VALUE)
                    {
                        sb.append(rangeMax.intValue());
                    }
                    else
                    {
                        sb.append("*");
                    }

                    sb.append(']');
                }
                return sb.toString();

            case T_FLOAT:
                sb = new StringBuilder("Float");

                if (rangeMin != null || rangeMax != null)
                {
                    sb.append('[');

                    // For floats, "*" also stands for infinities and the Double constants checked
                    // here.
                    if (rangeMin != null && rangeMin.doubleValue() != Double.MIN_VALUE && rangeMin.doubleValue() != Double.NEGATIVE_INFINITY)
                    {
                        sb.append(rangeMin.doubleValue());
                    }
                    else
                    {
                        sb.append("*");
                    }

                    sb.append(':');

                    if (rangeMax != null && rangeMax.doubleValue() != Double.MAX_VALUE && rangeMax.doubleValue() != Double.POSITIVE_INFINITY)
                    {
                        sb.append(rangeMax.doubleValue());
                    }
                    else
                    {
                        sb.append("*");
                    }

                    sb.append(']');
                }
                return sb.toString();

            case T_STRING:
                return "String";

            case T_TIME:
                return "Time";

            case T_DATE:
                return "Date";

            case T_EIB:
                {
                    // Without a definition the raw ids are shown, with "*" for a negative value;
                    // for example, eibType 5 and subtype -1 give "EIB[5.*]".
                    EibTypeDef eibDef = getEibTypeDef();
                    return (eibDef != null) ?
                            eibDef.getDisplayName() :
                            "EIB[" + 
                                (eibType >= 0 ? Integer.toString(eibType) : "*") + "." + 
                                (eibSubType >= 0 ? Integer.toString(eibSubType) : "*") +
                                "]";
                }

        }

        return "Unknown";
    }

    @Override
    public String toString()
    {
        return "VarDef[ " + getDisplayString() + " ]";
    }

    /**
     * Converts passed Object into varClass.
     * @param value Object to convert
     * @return Converted value or null if value is NULL or if cannot convert.
     */
    public Object convert(Object value)
    {
        // Null in gives null for every kind, and T_ANY returns the value unchanged.
        if (value == null) return null;

        switch (type)
        {
            case T_ANY:
                return value;

            case T_BOOL:
                return NativeTypeConverter.makeBoolean(value);

            case T_INT:
                return NativeTypeConverter.makeInteger(value);

            case T_FLOAT:
                return NativeTypeConverter.makeDouble(value);

            case T_STRING:
                return NativeTypeConverter.makeString(value);

            case T_TIME:
                return NativeTypeConverter.makeCalendar(value);

            case T_DATE:
                return NativeTypeConverter.makeCalendar(value);

            case T_EIB:
                // Uses the cached EibType, which is null when the type and subtype cannot be
                // built.
                return EibDataFactory.makeData(getEibType(), value);

            case T_ENUM:
                // Only enum values inside rangeMin..rangeMax are accepted; with labels 0..2, a
                // value of 3 gives null.
                Integer i = NativeTypeConverter.makeInteger(value);
                if (i != null && i.intValue() >= rangeMin.intValue() && i.intValue() <= rangeMax.intValue())
                {
                    return i;
                }
                else
                {
                    return null;
                }
        }

        return null;
    }

    /**
     * Converts passed Object into VarDef native Java type
     * @param value Object to convert
     * @return Converted value.
     */
    public Object convertToNativeJavaType(Object value)
    {
        // Unlike convert, this does not range-check enums, and for EIB it yields the definition's
        // native Java type rather than EIB data.
        if (value == null) return null;

        Class nativeType = getNativeJavaType();
        Object result = NativeTypeConverter.make(
            nativeType,
            value);

        return result;
    }
}
