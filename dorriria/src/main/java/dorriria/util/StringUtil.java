/*
 * String helpers for space padding, joining values with a separator, and converting between dashed
 * and camel-case names.
 */
package dorriria.util;

import java.util.Arrays;

public class StringUtil {

    /**
     * For n of zero or less the loop never runs and the result is "", so padding never shortens a
     * string.
     */
    private static String spaces(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Pads s with spaces on the right up to the given width.
     */
    public static String rpad(int width, String s) {
        // rpad(5, "ab") gives "ab   "; for a string longer than width, s comes back unchanged.
        return s + spaces(width - s.length());
    }

    /**
     * Pads s with spaces on the left up to the given width.
     */
    public static String lpad(int width, String s) {
        return spaces(width - s.length()) + s;
    }

    public static String join(String separator, Object[] values) {
        return join(separator, Arrays.asList(values));
    }

    /**
     * The separator goes only between values, so no values give "" and one value gives just that
     * value; a null value appends as "null".
     */
    public static String join(String separator, Iterable<?> values) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object v : values) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(v);
            first = false;
        }
        return sb.toString();
    }

    public static boolean isEmptyString(Object o) {
        return o == null || o.toString().length() == 0;
    }

    /**
     * "out-dir" gives "outDir".
     */
    public static String camelCaseFromDashed(String s) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        // Each dash only marks the next character for upper case, so "a--b" gives "aB" and a
        // trailing dash is dropped.
        for (char c : s.toCharArray()) {
            if (c == '-') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * "outputLibrary" gives "output-library".
     */
    public static String camelCaseToDashed(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Every upper-case letter gets a dash, including a first one, so "Foo" gives "-foo".
            if (Character.isUpperCase(c)) {
                sb.append('-').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
