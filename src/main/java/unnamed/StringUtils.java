/*
 * Small string helpers that fill in placeholders and strip text down to letters and digits.
 */
package unnamed;

public class StringUtils {

    /**
     * Puts the values, in order, into the occurrences of placeholder. Occurrences beyond the
     * values stay as they are, and values beyond the occurrences are dropped.
     */
    public static String replacePlaceholders(String text, String placeholder, String... values) {
        StringBuilder result = new StringBuilder();
        int from = 0;
        // "a ? b ?" with "?" and the values 1, 2, 3 gives "a 1 b 2"; the third value finds no
        // occurrence and ends the loop.
        for (String value : values) {
            int at = text.indexOf(placeholder, from);
            if (at < 0) {
                break;
            }
            result.append(text, from, at).append(value);
            from = at + placeholder.length();
        }
        return result.append(text.substring(from)).toString();
    }

    /**
     * Keeps only the letters and digits of s; null gives "".
     */
    public static String sanitize(String s) {
        // The Unicode letter and number classes keep every script: "A-1 b!" gives "A1b".
        return s == null ? "" : s.replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
