/*
 * Turns maps, collections, arrays and scalar values into text, walking nested containers
 * recursively. All output goes into one shared Ctx builder. Entries are separated by ';', and map
 * keys are written with String.valueOf, without quotes. When format is true, each container passes
 * a prefix one space longer to its children. After a separator, a line break plus the container's
 * prefix is inserted once the current line has reached MAX_LINE_LEN characters.
 */
package com.welrator.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class JSON {
    private JSON() {
    }

    /**
     * Carries the output builder and the index in it where the current line starts. Together these
     * give curLineLen, the number of characters written since the last newline.
     */
    private static class Ctx {

        boolean format;
        StringBuilder result;
        int curLineBegin;

        Ctx(boolean format) {
            this.format = format;
            this.result = new StringBuilder();
            this.curLineBegin = 0;
        }

        int curLineLen() {
            return result.length() - curLineBegin;
        }

        /**
         * curLineBegin is set after the '\n' is appended, so the newline itself never counts
         * toward the next line's length.
         */
        void newLine() {
            result.append('\n');
            curLineBegin = result.length();
        }
    }
    /**
     * The limit is only checked after a separator, so a line can run past 80 characters by the
     * length of the value that crossed the limit.
     */
    private static final int MAX_LINE_LEN = 80;

    /**
     * A null prefix turns off wrapping at every depth, because each nested call copies null from
     * its parent. An empty prefix turns wrapping on, with top-level entries unindented.
     */
    public static String toJSON(Object data, boolean format) {
        Ctx ctx = new Ctx(format);
        if (format) {
            toJSONValue(data, "", ctx);
        } else {
            toJSONValue(data, null, ctx);
        }
        return ctx.result.toString();
    }

    /**
     * Same as toJSON(data, false): no line breaks are ever inserted.
     */
    public static String toJSON(Object data) {
        return toJSON(data, false);
    }

    @SuppressWarnings("unchecked")
    private static void toJSONValue(Object value, String prefix, Ctx ctx) {
        if (value == null) {
            ctx.result.append("null");
        } else if (value instanceof String) {
            ctx.result.append(escapeString((String) value));
        } else if (value instanceof Boolean) {
            ctx.result.append(((Boolean) value).toString());
        } else if (value instanceof Number) {
            ctx.result.append(((Number) value).toString());

        } else if (value instanceof Map) {
            Map<Object, Object> data = (Map<Object, Object>) value;
            ctx.result.append('{');
            boolean first = true;
            for (Map.Entry entry : data.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    ctx.result.append(';');
                    // The break is placed after the ';', so a wrapped line ends with its separator
                    // and the next line starts with the container's prefix.
                    if (prefix != null && ctx.curLineLen() >= MAX_LINE_LEN) {
                        ctx.newLine();
                        ctx.result.append(prefix);
                    }
                }
                // Keys are not quoted or escaped, and a null key is written as null.
                ctx.result.append(String.valueOf(entry.getKey()));
                ctx.result.append(':');
                toJSONValue(entry.getValue(), (prefix != null) ? (prefix + " ") : (null), ctx);
            }
            ctx.result.append('}');
        } else if (value instanceof Collection) {
            Collection<Object> data = (Collection<Object>) value;
            ctx.result.append('[');
            boolean first = true;
            for (Object v : data) {
                if (first) {
                    first = false;
                } else {
                    ctx.result.append(';');
                    if (prefix != null && ctx.curLineLen() >= MAX_LINE_LEN) {
                        ctx.newLine();
                        ctx.result.append(prefix);
                    }
                }
                toJSONValue(v, (prefix != null) ? (prefix + " ") : (null), ctx);
            }
            ctx.result.append(']');
        } else if (value.getClass().isArray()) {
            ctx.result.append('[');
            boolean first = true;
            // Array.get boxes primitive elements, so for example an int[] element goes through the
            // Number branch.
            for (int i = 0; i < Array.getLength(value); i++) {
                Object v = Array.get(value, i);
                if (first) {
                    first = false;
                } else {
                    ctx.result.append(';');
                    if (prefix != null && ctx.curLineLen() >= MAX_LINE_LEN) {
                        ctx.newLine();
                        ctx.result.append(prefix);
                    }
                }
                toJSONValue(v, (prefix != null) ? (prefix + " ") : (null), ctx);
            }
            ctx.result.append(']');
        } else {
            // An object of any other type is written as a quoted, escaped string of its
            // toString().
            ctx.result.append(escapeString(String.valueOf(value))); // any other object as its toString() text
        }
    }

    /**
     * Returns null for null input. Otherwise it returns the text wrapped in double quotes, with
     * the listed control characters, the quote and the backslash written as backslash escapes.
     */
    private static String escapeString(String str) {
        StringBuilder sb = new StringBuilder("\"");
        if (str == null) {
            return null;
        }
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                default:
                    // Only printable ASCII from 0x20 to 0x7e is copied as-is. Every other char
                    // becomes a backslash-u escape with four lowercase hex digits, taken high
                    // nibble first by shifting left four bits each round. For 0xE9 the nibbles are
                    // 0, 0, e and 9, which gives 00e9. A surrogate pair becomes two such escapes.
                    if (ch >= 0x20 && ch <= 0x7e) {
                        sb.append(ch);
                    } else {
                        sb.append("\\u");
                        int ich = (int) ch;
                        for (int j = 0; j < 4; j++) {
                            int hd = (ich >> 12) & 0xf;
                            sb.append((char) ((hd < 10) ? ('0' + hd) : ('a' + hd - 10)));
                            ich = ich << 4;
                        }
                    }
                    break;
            }
        }
        sb.append('"');
        return sb.toString();
    }
}
