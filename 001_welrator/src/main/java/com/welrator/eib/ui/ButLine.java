/*
 * Adds no members to TextArea, so it only marks a distinct type.
 */
package com.welrator.eib.ui;

public interface ButLine extends TextArea
{
}
