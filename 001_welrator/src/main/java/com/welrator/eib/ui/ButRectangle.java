package com.welrator.eib.ui;

/**
 * Adds no members to TextArea, so it only marks a distinct type.
 */
public interface ButRectangle extends TextArea
{
}
