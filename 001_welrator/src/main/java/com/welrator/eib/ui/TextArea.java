/*
 * UIComponent subtype with no members that the line, oval, page flip and rectangle buttons extend.
 */
package com.welrator.eib.ui;

public interface TextArea extends UIComponent
{
}
