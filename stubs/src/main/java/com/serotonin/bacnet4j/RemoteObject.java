/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j;

/** An object of a remote device; the stand-in never sees one. */
public class RemoteObject {
}
