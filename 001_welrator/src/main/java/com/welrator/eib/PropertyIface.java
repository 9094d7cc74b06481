/*
 * Describes one editable property: its labels, value type and optional display tags, and reading
 * or writing its value as an object or as text.
 */
package com.welrator.eib;

public interface PropertyIface {

   String getName();
   String getHint();
   String getDescription();
   Class  getValueType();
   String[] getTags();

   Object getValue();
   String getValueAsText();


   boolean isReadOnly();

   void setValue(Object value) throws IllegalArgumentException;
   void setValueAsText(String value) throws IllegalArgumentException;
}
