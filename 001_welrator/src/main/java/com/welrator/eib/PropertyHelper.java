/*
 * Exposes one bean property through PropertyIface using reflection. Construction finds a public
 * get or is method and a matching set method; with no setter the property is read-only. Optional
 * parallel tags and values arrays map chosen values to display words in both directions. Any other
 * value goes through NativeTypeConverter to and from text.
 */
package com.welrator.eib;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PropertyHelper implements PropertyIface {

    protected Object bean;
    protected Class type = null;
    protected Method getter = null;
    protected Method setter = null;
    protected String name;
    protected String hint;
    protected String descr;
    protected String[] tags = null;
    protected Object[] values = null;

    public PropertyHelper(Object bean, String prop, String name, String hint, String descr) throws IllegalArgumentException {
        this.bean  = bean;
        this.name  = name;
        this.hint  = hint;
        this.descr = descr;
        init(prop);
    }

    public PropertyHelper(Object bean, String prop, String[] tags, Object[] values, String name, String hint, String descr) throws IllegalArgumentException {
        this.bean   = bean;
        this.tags   = tags;
        this.values = values;
        this.name   = name;
        this.hint   = hint;
        this.descr  = descr;
        init(prop);
    }

    /**
     * prop must not be empty. Only its first letter is capitalized, so enabled is looked up as
     * getEnabled, then isEnabled. A missing getter raises IllegalArgumentException. The setter
     * must take exactly the getter's return type, and having none is allowed.
     */
    private void init(String prop)  throws IllegalArgumentException {
        prop = Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
        try {
            this.getter = bean.getClass().getMethod("get"+prop);
        } catch (SecurityException ex) {
            throw new IllegalArgumentException("There are no public getter for property 'get"+prop+"' in class "+bean.getClass().getCanonicalName());
        } catch (NoSuchMethodException ex) {
        }
        if (this.getter == null) {
            try {
                this.getter = bean.getClass().getMethod("is"+prop);
            } catch (SecurityException ex) {
                throw new IllegalArgumentException("There are no public getter for property 'is"+prop+"' in class "+bean.getClass().getCanonicalName());
            } catch (NoSuchMethodException ex) {
                throw new IllegalArgumentException("There are no getter for property 'is/get"+prop+"' in class "+bean.getClass().getCanonicalName());
            }
        }
        this.type = this.getter.getReturnType();
        try {
            this.setter = bean.getClass().getMethod("set"+prop, type);
        } catch (SecurityException ex) {
        } catch (NoSuchMethodException ex) {
        }
    }

    public String getName() {
        return this.name;
    }

    public String getHint() {
        return this.hint;
    }

    public String getDescription() {
        return this.descr;
    }

    public Class getValueType() {
        return this.type;
    }

    public String[] getTags() {
        return this.tags;
    }

    /**
     * Failures are printed and give null, so null does not tell a failed read apart from a null
     * value.
     */
    public Object getValue() {
        try {
            return this.getter.invoke(bean);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Null-safe equality; two nulls match through the identity test.
     */
    private boolean isEqual(Object val1, Object val2) {
        if (val1 == val2)
            return true;
        if (val1 != null)
            return val1.equals(val2);
        else
            return false;
        };

    /**
     * With tags {Off, On} and values {false, true}, a true value gives On. A null that matches no
     * value gives <null>, and anything else is converted to String.
     */
    public String getValueAsText() {
        Object value = getValue();
        if (values != null) {
            for (int i=0; i<this.values.length; ++i)
                if (isEqual(value, this.values[i]))
                    return this.tags[i];
        }

        if (value == null)
            return "<null>";

        return (String)NativeTypeConverter.make(String.class, value);
    }

    public boolean isReadOnly() {
        return this.setter == null;
    }

    /**
     * Writes to a read-only property are ignored without notice. An IllegalArgumentException
     * thrown by the setter is unwrapped and rethrown, so callers see the validation error; other
     * failures are only printed.
     */
    public void setValue(Object value) throws IllegalArgumentException {
        if (this.setter == null)
            return;
        try {
            this.setter.invoke(bean, value);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof IllegalArgumentException)
                throw (IllegalArgumentException)ex.getCause();
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tag matching ignores case, so on picks true in the example above; values must be at least as
     * long as tags. String properties take the text as is. Other types need a non-null conversion,
     * or IllegalArgumentException is thrown.
     */
    public void setValueAsText(String value) throws IllegalArgumentException {
        if (this.tags != null) {
            for (int i=0; i<this.tags.length; ++i)
                if (this.tags[i].equalsIgnoreCase(value)) {
                    setValue(this.values[i]);
                    return;
                }
        }
        if (String.class.equals(this.type)) {
            setValue(value);
            return;
        }
        Object ovalue = NativeTypeConverter.make(this.type, value);
        if (ovalue != null) {
            setValue(ovalue);
            return;
        }
        throw new IllegalArgumentException("String '"+value+"' cannot be converted to "+this.type.getCanonicalName());
    }

}
