// Tiny JSON reader and writer for the stand-in server (StandInServer, LoginStandIn): not part of the app.
package com.brivitra.patientengagement.stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into maps (in member order), lists, strings, doubles, booleans and null, and writes
 * such values back, leaving out object members that are null. Malformed text throws
 * IllegalArgumentException.
 */
final class Json {

    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /** The JSON object in text; blank text gives an empty one. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        Json reader = new Json(text == null || text.isBlank() ? "{}" : text);
        Object value = reader.value();
        reader.skipSpace();
        if (!(value instanceof Map) || reader.pos != reader.text.length()) {
            throw reader.error("not one JSON object");
        }
        return (Map<String, Object>) value;
    }

    /** An object of the given name, value pairs, in order. */
    static Map<String, Object> object(Object... namesAndValues) {
        Map<String, Object> members = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            members.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return members;
    }

    private Object value() {
        char first = peek();
        if (first == '{' || first == '[') {
            boolean isObject = first == '{';
            Map<String, Object> members = new LinkedHashMap<>();
            List<Object> items = new ArrayList<>();
            pos++;
            if (!consume(isObject ? '}' : ']')) {
                do {
                    if (!isObject) {
                        items.add(value());
                        continue;
                    }
                    if (peek() != '"') {
                        throw error("expected a member name");
                    }
                    String name = string();
                    expect(':');
                    members.put(name, value());
                } while (consume(','));
                expect(isObject ? '}' : ']');
            }
            return isObject ? members : items;
        }
        if (first == '"') {
            return string();
        }
        for (Boolean literal : new Boolean[] {true, false, null}) {
            String word = String.valueOf(literal);
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return literal;
            }
        }
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        return Double.valueOf(text.substring(start, pos));
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        pos++;
        for (char c = next(); c != '"'; c = next()) {
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char escaped = next();
            if (escaped == 'u' && pos + 4 <= text.length()) {
                out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                pos += 4;
            } else if ("\"\\/bfnrt".indexOf(escaped) >= 0) {
                out.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(escaped)));
            } else {
                throw error("bad escape");
            }
        }
        return out.toString();
    }

    private char next() {
        if (pos >= text.length()) {
            throw error("unexpected end");
        }
        return text.charAt(pos++);
    }

    private char peek() {
        skipSpace();
        char c = next();
        pos--;
        return c;
    }

    private boolean consume(char c) {
        boolean found = peek() == c;
        pos += found ? 1 : 0;
        return found;
    }

    private void expect(char c) {
        if (!consume(c)) {
            throw error("expected '" + c + "'");
        }
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at offset " + pos);
    }

    /** JSON text for maps, collections, strings, numbers, booleans and null. */
    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            out.append('"');
        } else if (value instanceof Map) {
            String separator = "{";
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                if (member.getValue() != null) {
                    out.append(separator);
                    write(String.valueOf(member.getKey()), out);
                    out.append(':');
                    write(member.getValue(), out);
                    separator = ",";
                }
            }
            out.append(separator.equals("{") ? "{}" : "}");
        } else if (value instanceof Collection) {
            String separator = "[";
            for (Object item : (Collection<?>) value) {
                out.append(separator);
                write(item, out);
                separator = ",";
            }
            out.append(separator.equals("[") ? "[]" : "]");
        } else {
            out.append(value);
        }
    }
}
