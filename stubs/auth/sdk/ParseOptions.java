/*
 *  Stand-in for the session host's SDK: a getopt-style parse of a module's option string,
 *  e.g. "-a card,pseudo -s kiosk -p". A spec letter followed by ':' takes a value, the rest of
 *  its word or else the next word; an option that lacks its value comes back as '?'. A letter
 *  that the spec lacks still comes back, for the module to report. Parsing stops at the first
 *  word that is no option.
 */
package auth.sdk;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ParseOptions {
    /** the value of a bare flag */
    private static final Object FLAG = Boolean.TRUE;

    private final Map<Character, Object> values = new LinkedHashMap<Character, Object>();

    public ParseOptions(String options, String spec) {
        StringTokenizer words = new StringTokenizer(options == null ? "" : options);
        while (words.hasMoreTokens()) {
            String word = words.nextToken();
            if (!word.startsWith("-") || word.equals("-"))
                break;
            for (int i = 1; i < word.length(); i++) {
                char key = word.charAt(i);
                int at = spec.indexOf(key);
                if (at < 0 || at + 1 == spec.length() || spec.charAt(at + 1) != ':') {
                    values.put(key, FLAG);
                } else if (i + 1 < word.length()) {
                    values.put(key, word.substring(i + 1));
                    break;
                } else if (words.hasMoreTokens()) {
                    values.put(key, words.nextToken());
                } else {
                    values.put('?', FLAG);
                }
            }
        }
    }

    /** the option letters, as Character, in the order they stand */
    public Enumeration keys() {
        return Collections.enumeration(values.keySet());
    }

    public Object getValue(Character key) {
        return values.get(key);
    }
}
