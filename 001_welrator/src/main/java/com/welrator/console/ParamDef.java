/*
 * Describes one command parameter by name, description, expected type and optional default value,
 * and converts a raw text token into a value of that type. Shell.Prompt reads a command's
 * paramDefs: it uses defValue when a value is missing and parseParam for text tokens and for JSON
 * values of the wrong class. String, Integer, Boolean, Double, Long and InetAddress are converted;
 * any other type throws NullPointerException. A failed conversion throws IllegalArgumentException
 * with the parameter name, which the prompt catches and prints.
 */
package com.welrator.console;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * <p>Title: ParamDef</p>
 * <p>Description: Parameter definition structure</p>
 */
public class ParamDef
{
  protected String name;
  protected String descr;
  protected Class type;
  /**
   * Null means the parameter is required: a missing value is reported as an error.
   */
  protected Object defValue;

  /**
   *
   * @param name String
   * @param descr String
   * @param type Class
   * @param defValue Object
   */
  public ParamDef(String name, String descr, Class type, Object defValue)
  {
    this.name = name;
    this.descr = descr;
    this.type = type;
    this.defValue = defValue;
  }

  /**
   *
   * @param name String
   * @param descr String
   * @param type Class
   */
  public ParamDef(String name, String descr, Class type)
  {
    this.name = name;
    this.descr = descr;
    this.type = type;
    this.defValue = null;
  }

  /**
   *
   * @param param String
   * @return Object
   */
  protected Object parseParam(String param)
  {
    // A null token falls back to the default and fails only when there is none.
    if (param == null)
    {
      if (defValue != null)
        return defValue;

      throw new IllegalArgumentException("Parameter '"+name+"' cannot be NULL!");
    }

    if (String.class.isAssignableFrom(type))
    {
      return param;
    }
    else
    if (Integer.class.isAssignableFrom(type))
    {
      try {
        return new Integer(param);
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException("Parameter '"+name+"' is not Integer!");
      }
    }
    else
    if (Boolean.class.isAssignableFrom(type))
    {
    // Case-insensitive word match: TRUE, YES, ON, 1, Y and OPEN give true; FALSE, NO, OFF, 0, N
    // and CLOSE give false; so "on" is true, while "2" or " yes" with a leading space throws.
    if ("TRUE".equalsIgnoreCase(param))
      return Boolean.TRUE;
    else
    if ("YES".equalsIgnoreCase(param))
      return Boolean.TRUE;
    else
    if ("ON".equalsIgnoreCase(param))
      return Boolean.TRUE;
    else
    if ("1".equalsIgnoreCase(param))
      return Boolean.TRUE;
    else
    if ("Y".equalsIgnoreCase(param))
      return Boolean.TRUE;
    else
    if ("OPEN".equalsIgnoreCase(param))
      return Boolean.TRUE;
    else
    if ("FALSE".equalsIgnoreCase(param))
      return Boolean.FALSE;
    else
    if ("NO".equalsIgnoreCase(param))
      return Boolean.FALSE;
    else
    if ("OFF".equalsIgnoreCase(param))
      return Boolean.FALSE;
    else
    if ("0".equalsIgnoreCase(param))
      return Boolean.FALSE;
    else
    if ("N".equalsIgnoreCase(param))
      return Boolean.FALSE;
    else
    if ("CLOSE".equalsIgnoreCase(param))
      return Boolean.FALSE;
    else
      throw new IllegalArgumentException("Parameter '"+name+"' is not Boolean!");
      
    }
    else
    if (Double.class.isAssignableFrom(type))
    {
      try {
        return new Double(param);
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException("Parameter '"+name+"' is not Double!");
      }
    }
    else
    if (Long.class.isAssignableFrom(type))
    {
      try {
        return new Long(param);
      } catch (NumberFormatException nfe) {
        throw new IllegalArgumentException("Parameter '"+name+"' is not Long!");
      }
    }
    else
    if (InetAddress.class.isAssignableFrom(type))
    {
      try {
        return InetAddress.getByName(param);
      } catch (UnknownHostException ex) {
        throw new IllegalArgumentException("Parameter '"+name+"' is invalid host address!");
      }
    }
    else
      throw new NullPointerException("BUG: Unsupported parameter type: "+type.getName());
  }

  /**
   *
   * @return String
   */
  public String toString()
  {
    // Used in prompt error messages, e.g. "ParamDef[ port, type=java.lang.Integer def=7000 ]"; the
    // def part appears only when a default exists.
    StringBuilder sb = new StringBuilder();

    sb.append("ParamDef[ ");
    sb.append(name).append(", type=").append(type.getName());
    if (defValue != null)
      sb.append(" def=").append(defValue);

    sb.append(" ]");

    return sb.toString();
  }

}
