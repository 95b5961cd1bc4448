/*
 * Converts between JSON text and plain Java values in both directions. parse gives the text to a
 * one-use Parser that moves a single cursor forward. Its value() peeks at the next non-space
 * character and hands off to object, array, string, word or number, and the container readers call
 * value() again for nested items. write walks maps, collections and scalars recursively into one
 * StringBuilder, with quote escaping every string and key. The lenient readers obj, arr, str, num
 * and dbl pull typed values out of a parsed tree without casts, giving an empty container, null or
 * the fallback when the type does not match.
 */
package net.beltaza.discordlink.discord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text to plain Java values and back: objects are maps, arrays lists, numbers Long or Double.
 * The helpers read a value leniently, with a fallback where it has the wrong type.
 */
public final class Json {

    private Json() {}

    /** A mutable map from key, value pairs. */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments alternate key, value. A trailing key with no value is dropped, because the
        // loop needs i + 1 in range, so map("a", 1, "b") gives {a=1}. Keys pass through
        // String.valueOf, so a null key becomes "null".
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put(String.valueOf(pairs[i]), pairs[i + 1]);
        return map;
    }

    /** The value as an object, or an empty map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Object value) {
        // The cast is unchecked, so a map with non-String keys comes back as it is. On a mismatch
        // a new empty map is returned, and writes to it reach nothing else.
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    /** The value as an array, or an empty list. */
    @SuppressWarnings("unchecked")
    public static List<Object> arr(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    /** Text, numbers and booleans as text; null otherwise. */
    public static String str(Object value) {
        if (value instanceof String s) return s;
        // Maps, lists, null and every other type give null rather than their toString.
        return value instanceof Number || value instanceof Boolean ? String.valueOf(value) : null;
    }

    /** A number, or a text holding one, as a long; the fallback otherwise. */
    public static long num(Object value, long fallback) {
        if (value instanceof Number n) return n.longValue();
        if (value instanceof String s) {
            try {
                // Parsing as a double first lets texts like "12.7" or "1e3" count. The cast then
                // truncates toward zero, so "12.7" gives 12 and "-12.7" gives -12; values beyond
                // the long range clamp to Long.MAX_VALUE or MIN_VALUE.
                return (long) Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    /** A number, or a text holding one, as a double; the fallback otherwise. */
    public static double dbl(Object value, double fallback) {
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof String s) {
            try {
                // "NaN" and "Infinity" parse here and are returned as they are, not replaced by
                // the fallback.
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    // ---- writing --------------------------------------------------------

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    /**
     * The order of the checks matters. Double and Float come before the general Number case so
     * non-finite values become null, and any other type falls through to its quoted toString, so a
     * UUID is written as a JSON string.
     */
    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String s) {
            quote(out, s);
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // JSON has no NaN or infinity.
            out.append(Double.isFinite(d) ? String.valueOf(d) : "null");
        } else if (value instanceof Number || value instanceof Boolean) {
            // Integers, longs, other Number types and booleans go through toString unquoted.
            out.append(value);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys are always written as strings, so an Integer key 5 becomes "5".
                quote(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection<?> list) {
            out.append('[');
            boolean first = true;
            for (Object item : list) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            quote(out, String.valueOf(value));
        }
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        out.append('"');
    }

    // ---- parsing --------------------------------------------------------

    /** Parses JSON text; anything that is not JSON throws IllegalArgumentException. */
    public static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("no JSON text");
        Parser parser = new Parser(text);
        Object value = parser.value();
        // Trailing whitespace is allowed; anything else left over fails, so "1 2" throws at
        // position 2.
        parser.space();
        if (parser.at < text.length()) throw parser.error("text after the value");
        return value;
    }

    /**
     * Holds the text and the cursor at, which every method moves forward. Each parse call builds
     * its own Parser.
     */
    private static final class Parser {
        final String text;
        int at;

        Parser(String text) {
            this.text = text;
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("not JSON: " + what + " at " + at);
        }

        void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        /**
         * Skips whitespace and peeks without consuming; callers advance at themselves once they
         * accept the character.
         */
        char next() {
            space();
            if (at >= text.length()) throw error("unexpected end");
            return text.charAt(at);
        }

        void expect(char c) {
            if (next() != c) throw error("'" + c + "' expected");
            at++;
        }

        Object value() {
            char c = next();
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return word("true", Boolean.TRUE);
                case 'f': return word("false", Boolean.FALSE);
                case 'n': return word("null", null);
                default:
                    // Only '-' or a digit starts a number, so a leading '+' or '.' is rejected
                    // here.
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("unexpected '" + c + "'");
            }
        }

        Object word(String word, Object value) {
            // Only the prefix is checked. In "[truex]" the word matches, and the leftover x then
            // fails with "',' or ']' expected".
            if (!text.startsWith(word, at)) throw error("unknown word");
            at += word.length();
            return value;
        }

        Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            expect('{');
            // The empty object is handled before the loop so "{}" does not demand a key; "{,}"
            // fails with "key expected".
            if (next() == '}') {at++; return map;}
            while (true) {
                if (next() != '"') throw error("key expected");
                String key = string();
                expect(':');
                // A duplicate key overwrites the earlier value but keeps the first key's place in
                // the LinkedHashMap order.
                map.put(key, value());
                char c = next();
                // The separator is consumed before it is checked. A trailing comma, as in
                // {"a":1,}, then fails on the next pass with "key expected".
                at++;
                if (c == '}') return map;
                if (c != ',') throw error("',' or '}' expected");
            }
        }

        List<Object> array() {
            List<Object> list = new ArrayList<>();
            expect('[');
            if (next() == ']') {at++; return list;}
            while (true) {
                list.add(value());
                char c = next();
                at++;
                // After a trailing comma, as in [1,], value() meets ']' and throws "unexpected
                // ']'".
                if (c == ']') return list;
                if (c != ',') throw error("',' or ']' expected");
            }
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (at >= text.length()) throw error("unterminated text");
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                // Raw characters, newlines and other control characters included, are accepted
                // without an escape.
                if (c != '\\') {out.append(c); continue;}
                if (at >= text.length()) throw error("unterminated escape");
                char e = text.charAt(at++);
                switch (e) {
                    case '"', '\\', '/' -> out.append(e);
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        if (at + 4 > text.length()) throw error("short \\u escape");
                        try {
                            out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        } catch (NumberFormatException bad) {
                            throw error("bad \\u escape");
                        }
                        at += 4;
                    }
                    default -> throw error("unknown escape");
                }
            }
        }

        Object number() {
            int start = at;
            // number() is only reached when the current character is '-' or a digit, so this
            // charAt stays in range.
            if (text.charAt(at) == '-') at++;
            boolean decimal = false;
            // The scan is loose: it gathers digits and any of . e E + - in any order and leaves
            // the syntax to the parse calls below. "1-2" is scanned whole and then fails as a bad
            // number.
            while (at < text.length()) {
                char c = text.charAt(at);
                if (c >= '0' && c <= '9') at++;
                else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {decimal = true; at++;}
                else break;
            }
            String number = text.substring(start, at);
            try {
                // Plain integers give Long. Ones beyond the long range, such as
                // 9223372036854775808, fall back to Double. Anything with a point, exponent or
                // inner sign is a Double, so "1e2" gives 100.0. A lone "-" fails both parses and
                // reaches the outer catch.
                if (!decimal) {
                    try {
                        return Long.parseLong(number);
                    } catch (NumberFormatException tooLong) {
                        return Double.parseDouble(number);
                    }
                }
                return Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw error("bad number");
            }
        }
    }
}
