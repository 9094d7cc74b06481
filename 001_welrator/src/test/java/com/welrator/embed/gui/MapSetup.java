package com.welrator.embed.gui;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** A SetupIface over a plain map, as Setup keeps its values, with a fixed clock and zone. */
class MapSetup extends SetupHelper {
    /**
     * Values as Setup keeps them, as text per key.
     */
    final Map<String, String> map = new HashMap<>();
    long now;
    TimeZone zone = TimeZone.getTimeZone("GMT");
    Date clockSet;

    /**
     * Key and value alternate; an odd count throws ArrayIndexOutOfBoundsException.
     */
    MapSetup(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2)
            map.put(keyValues[i], keyValues[i + 1]);
    }

    public String getString(String key) { return map.get(key); }

    /**
     * The change flag returned is Setup's own rule applied to the map.
     */
    public boolean setString(String key, String value) { return Setup.setString(map, key, value); }

    public long getCurrentTimeMillis() { return now; }

    public TimeZone getTimeZoneLOC() { return zone; }

    /**
     * The clock is not set; the GMT time is kept for the test to read, and the call always
     * succeeds.
     */
    public boolean ctrlSetDateTime(Date gmt) { clockSet = gmt; return true; }
}
