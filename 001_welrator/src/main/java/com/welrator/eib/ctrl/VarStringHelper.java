/*
 * Base for string variables: onData converts any incoming value to a String and passes it to the
 * subclass's String overload, while getValue and setValue read and write the stored value. Every
 * constructor uses the STRING definition.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

public abstract class VarStringHelper extends VarHelper {

protected static final Logger log = Logger.getLogger(VarStringHelper.class);

public VarStringHelper(EibVirtualDevice _vdev) {
    super(VarDef.STRING, _vdev, "");
}

public VarStringHelper(EibVirtualDevice _vdev, String _value) {
    super(VarDef.STRING, _vdev, _value);
}

public VarStringHelper(EibVirtualDevice _vdev, String _value, boolean _dropEqualData) {
    super(VarDef.STRING, _vdev, _value, _dropEqualData);
}

public VarStringHelper(EibVirtualDevice _vdev, String _value, boolean _dropEqualData, 
    long _sendDelay) 
{
    super(VarDef.STRING, _vdev, _value, _dropEqualData, _sendDelay);
}

protected void onData(long hint, Object data) {
    // Data that converts to null is dropped, so the String overload never receives null from this
    // path.
    String str = NativeTypeConverter.makeString(data);
    if (str != null) onData(hint, str);
}

protected abstract void onData(long hint, String str);
public String getValue() { return (String)get(); }
protected void setValue(long hint, String v) { set(hint, v); }
public void setValue(String v) { set(v); }

}
