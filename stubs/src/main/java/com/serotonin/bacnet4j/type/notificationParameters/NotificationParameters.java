/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.notificationParameters;

import com.serotonin.bacnet4j.type.Encodable;

/** Only named in listener callbacks that the stand-in never makes. */
public class NotificationParameters extends Encodable {
}
