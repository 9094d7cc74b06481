/*
 * Round-trips maps through JSON.toJSON, compact and formatted, and the character-at-a-time
 * JSONParser. The result must rebuild the same strings, boolean, list and nested map. A second
 * check covers non-ASCII text and the escaped slash.
 */
package com.welrator.json;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONTest {

    static Object parse(String json) throws Exception {
        JSONParser parser = new JSONParser();
        Object res = null;
        // Runs one step past the end, feeding '\n' so the parser can finish a value that ends at
        // the last character. Complete values are drained after each character, and the last one
        // is returned.
        for (int i = 0; i <= json.length(); i++) {
            parser.parseChar(i < json.length() ? json.charAt(i) : '\n');
            while (parser.hasData()) res = parser.nextData();
        }
        return res;
    }

    @Test
    void roundTrip() throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        data.put("text", "a \"quoted\" line\n");
        data.put("flag", true);
        data.put("list", new Object[] {"x", "y"});
        data.put("inner", new HashMap<>(Map.of("k", "v")));
        for (boolean format : new boolean[] {false, true}) {
            Map res = (Map)parse(JSON.toJSON(data, format));
            assertEquals("a \"quoted\" line\n", res.get("text"));
            assertEquals(Boolean.TRUE, res.get("flag"));
            Object list = res.get("list");
            // A list may come back as Object[] or as a List; both are compared as a List.
            assertEquals(List.of("x", "y"), list instanceof Object[] ? List.of((Object[])list) : list);
            assertEquals("v", ((Map)res.get("inner")).get("k"));
        }
    }

    @Test
    void nonAsciiTextAndEscapedSlash() throws Exception {
        // The JSON text holds the two-character escape \/, which must decode to a plain slash.
        assertEquals("Gr\u00fc\u00dfe a/b", ((Map)parse("{\"t\":\"Gr\u00fc\u00dfe a\\/b\"}")).get("t"));
    }
}
