/*
 * Pulls the string fields of one named JSON object out of raw text without a full parser.
 * extractObject finds the quoted key, the next colon and the next opening brace, then scans to the
 * matching closing brace. It runs STRING_FIELD over the text between the braces and passes each
 * value through unescape. Any step that finds nothing yields an empty map rather than an error.
 */
package app.update2;

import kotlin.collections.MapsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.Map;

import kotlin.collections.builders.MapBuilder;
import kotlin.sequences.Sequence;
import kotlin.text.MatchResult;

public abstract class JsonParser {
    /**
     * Group 1 is the field name and group 2 the raw value between quotes, which may contain
     * backslash escapes such as \" without ending the match.
     */
    public static final Regex STRING_FIELD = new Regex("\"([^\"]+)\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");
    public static final Regex NUMBER_FIELD = new Regex("\"([^\"]+)\"\\s*:\\s*(\\d+)");

    public static Map extractObject(String json, String key) {
        // The first occurrence of the quoted key text anywhere in the input is used, whatever its
        // nesting.
        int keyIndex = StringsKt.indexOf(json, "\"" + key + "\"", 0, false);
        Map map = MapsKt.emptyMap();
        if (keyIndex < 0) {
            return map;
        }
        // Skips past the key and its two quotes; for key data found at index 1, the colon search
        // starts at 1 + 4 + 2 = 7.
        int colonSearchStart = key.length() + keyIndex + 2;
        int colonIndex = StringsKt.indexOf(json, ':', colonSearchStart, false);
        if (colonIndex < 0) {
            return map;
        }
        int openIndex = StringsKt.indexOf(json, '{', colonIndex, false);
        if (openIndex < 0) {
            return map;
        }
        int jsonLength = json.length();
        int end = openIndex;
        boolean inString = false;
        boolean escaped = false;
        int depth = 0;
        // Finds the brace closing the object, ignoring braces inside strings.
        while (true) {
            // Running off the end before depth returns to zero marks the object unbalanced with
            // -1, which the check after the loop turns into an empty map.
            if (end >= jsonLength) {
                end = -1;
                break;
            }
            char charAt = json.charAt(end);
            if (escaped) {
                escaped = false;
            } else if (inString) {
                if (charAt == '\\') {
                    escaped = true;
                } else if (charAt == '\"') {
                    inString = false;
                }
            } else if (charAt == '\"') {
                inString = true;
            } else if (charAt == '{') {
                depth++;
            } else if (charAt == '}') {
                depth--;
                if (depth == 0) {
                    break;
                }
            }
            end++;
        }
        if (end <= openIndex) {
            return map;
        }
        // Tracing {"data":{"a":"x"}} with key data, the brace at 8 opens and the one at 16 closes,
        // so the body is "a":"x" and the result maps a to x.
        String objectBody = json.substring(openIndex + 1, end);
        MapBuilder builder = new MapBuilder(8);
        Sequence matches = STRING_FIELD.findAll(objectBody, 0);
        Iterator iterator = matches.iterator();
        // Only string-valued fields are collected, and string fields inside nested objects in the
        // body match too; a repeated name keeps the value put last.
        while (iterator.hasNext()) {
            MatchResult match = (MatchResult) iterator.next();
            builder.put(match.getGroupValues().get(1), unescape((String) match.getGroupValues().get(2)));
        }
        return MapsKt.build(builder);
    }

    /**
     * Decodes JSON escapes in one pass; an unknown escape keeps only the character after the
     * backslash, and a backslash at the very end is copied unchanged.
     */
    public static String unescape(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        int index = 0;
        while (index < str.length()) {
            char charAt = str.charAt(index);
            if (charAt != '\\' || index + 1 >= str.length()) {
                sb.append(charAt);
                index++;
            } else {
                char next = str.charAt(index + 1);
                if (next == '\"') {
                    sb.append('\"');
                } else if (next == '\\') {
                    sb.append('\\');
                } else if (next == '/') {
                    sb.append('/');
                } else if (next == 'n') {
                    sb.append('\n');
                } else if (next == 'r') {
                    sb.append('\r');
                } else if (next == 't') {
                    sb.append('\t');
                } else if (next != 'u' || index + 5 >= str.length()) {
                    sb.append(next);
                } else {
                    String hexDigits = str.substring(index + 2, index + 6);
                    Integer codePoint = StringsKt.toIntOrNull(hexDigits, 16);
                    if (codePoint != null) {
                        sb.append((char) codePoint.intValue());
                        index += 4;
                    } else {
                        sb.append(next);
                    }
                }
                index += 2;
            }
        }
        return sb.toString();
    }
}
