/*
 * Adds no members to TextArea and serves only as its own type.
 */
package com.welrator.eib.ui;

public interface ButOval extends TextArea
{
}
