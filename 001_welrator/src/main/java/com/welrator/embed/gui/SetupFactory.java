/*
 * Declares a single method that supplies a SetupIface instance.
 */
package com.welrator.embed.gui;

public interface SetupFactory {
	SetupIface getSetupInstance();
}
