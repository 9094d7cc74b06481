/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** Names a property of a BACnet object. */
public class PropertyIdentifier extends Enumerated {
	/**
	 * Only fifteen properties are defined here, each with its standard BACnet number; BACnet4J's
	 * PropertyIdentifier has a constant for every standard property.
	 */
	public static final PropertyIdentifier activeText = new PropertyIdentifier(4);
	public static final PropertyIdentifier description = new PropertyIdentifier(28);
	public static final PropertyIdentifier eventState = new PropertyIdentifier(36);
	public static final PropertyIdentifier highLimit = new PropertyIdentifier(45);
	public static final PropertyIdentifier inactiveText = new PropertyIdentifier(46);
	public static final PropertyIdentifier lowLimit = new PropertyIdentifier(59);
	public static final PropertyIdentifier modelName = new PropertyIdentifier(70);
	public static final PropertyIdentifier objectName = new PropertyIdentifier(77);
	public static final PropertyIdentifier outOfService = new PropertyIdentifier(81);
	public static final PropertyIdentifier polarity = new PropertyIdentifier(84);
	public static final PropertyIdentifier presentValue = new PropertyIdentifier(85);
	public static final PropertyIdentifier reliability = new PropertyIdentifier(103);
	public static final PropertyIdentifier statusFlags = new PropertyIdentifier(111);
	public static final PropertyIdentifier units = new PropertyIdentifier(117);
	public static final PropertyIdentifier vendorName = new PropertyIdentifier(121);

	public PropertyIdentifier(int value) {
		super(value);
	}
}
