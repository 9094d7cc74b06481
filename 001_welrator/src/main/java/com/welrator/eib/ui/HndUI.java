package com.welrator.eib.ui;

import com.welrator.rmi.Remote;

/** The handler of a {@link UIComponent}. */
public interface HndUI extends Remote
{
}
