package com.welrator.globalcache;

/**
 * Event handler called for complete incoming IR frame.
 */
public interface CompleteIrHandler {
    /**
     * Receive complete incoming IR frame
     * @param code IR frame code
     * @return true if event handled
     */
    public boolean onCompleteIr(int code);

}
