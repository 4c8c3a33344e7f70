package app.update2;

import builders.MapBuilder;
import checks.KotlinChecks;
import collections.EmptyMap;
import collections.Maps;
import iterators.SequenceIterator;
import sequences.ItemSequence;
import text.GroupValues;
import text.IntParsing;
import text.Strings;
import text.TextMatch;
import text.TextPattern;

import java.util.Map;

public abstract class JsonParser {
    /**
     * The value group accepts backslash escapes, including an escaped quote. Key names cannot
     * contain quotes or escapes.
     */
    public static final TextPattern STRING_FIELD = new TextPattern("\"([^\"]+)\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");
    /**
     * Matches unsigned integer digits only; signs, decimals and exponents do not match.
     */
    public static final TextPattern NUMBER_FIELD = new TextPattern("\"([^\"]+)\"\\s*:\\s*(\\d+)");

    /**
     * Returns an empty map when the key, its colon or its opening brace is absent, or when the
     * braces never balance. The first occurrence of the quoted key anywhere in the text is used.
     */
    public static Map extractObject(String json, String key) {
        int keyIndex = Strings.indexOfString(6, json, "\"" + key + "\"", false);
        Map map = EmptyMap.INSTANCE;
        if (keyIndex < 0) {
            return map;
        }
        // Moves past the key and both quotes. For example, with key "notes" found at index 1, the
        // colon search starts at 1 + 5 + 2 = 8.
        int length = key.length() + keyIndex + 2;
        int colonIndex = Strings.indexOfChar(json, ':', length, 4);
        if (colonIndex < 0) {
            return map;
        }
        // The first '{' after the colon is taken as the object's start.
        int openIndex = Strings.indexOfChar(json, '{', colonIndex, 4);
        if (openIndex < 0) {
            return map;
        }
        int length2 = json.length();
        int end = openIndex;
        boolean inString = false;
        boolean escaped = false;
        int depth = 0;
        // Finds the brace closing the object, ignoring braces inside strings.
        while (true) {
            if (end >= length2) {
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
        // Also covers end == -1, the unbalanced case.
        if (end <= openIndex) {
            return map;
        }
        // The braces themselves are excluded. Every string-valued pair inside is collected,
        // including pairs from nested objects. Numeric and other values are skipped.
        String substring = json.substring(openIndex + 1, end);
        KotlinChecks.expressionNotNull(substring, "substring(...)");
        MapBuilder builder = new MapBuilder(8);
        ItemSequence matches = TextPattern.findAll(STRING_FIELD, substring);
        SequenceIterator iterator = new SequenceIterator(matches);
        while (iterator.hasNext()) {
            TextMatch match = (TextMatch) iterator.next();
            builder.put(((GroupValues) match.groupValues()).get(1), unescape((String) ((GroupValues) match.groupValues()).get(2)));
        }
        return Maps.build(builder);
    }

    public static String unescape(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        int index = 0;
        while (index < str.length()) {
            char charAt = str.charAt(index);
            // A lone trailing backslash is copied through as-is.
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
                    String substring = str.substring(index + 2, index + 6);
                    KotlinChecks.expressionNotNull(substring, "substring(...)");
                    Integer codePoint = IntParsing.parseIntOrNull(substring, 16);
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
        String result = sb.toString();
        KotlinChecks.expressionNotNull(result, "toString(...)");
        return result;
    }
}
