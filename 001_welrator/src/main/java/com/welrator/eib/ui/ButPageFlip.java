/*
 * Declares nothing beyond TextArea; it exists only as a separate type.
 */
package com.welrator.eib.ui;

public interface ButPageFlip extends TextArea
{
}
