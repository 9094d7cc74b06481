package com.welrator.fontconfig;

/**
 * The final instance that binds name and value. 
 *
 */
public class FcParam
{
    private FcParamDef definition;
    private Object    value;

    protected FcParam( FcParamDef definition, Object value )
    {
        this.definition = definition;
        this.value = value;
    }

    /**
     * Get the parameter name, eg. FAMILY.
     */
    public String getName()
    {
        return definition.getName();
    }

    /**
     * Get the paramater type, eg. String.class or a subclass.
     */
    public Class  getType()
    {
        return definition.getType();
    }

    /**
     * Get the value, eg. a String object.
     */
    public Object getValue()
    {
        return value;
    }

    public String toString()
    {
        // definition is not checked for null, so a null definition throws here just as in
        // getName().
        return "FcParam[ "+definition.paramName+", "+value+" ]";
    }
}
