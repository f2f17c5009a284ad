/*
 * Cleans up rack codes typed by hand or read from a barcode, extracts the rack part of a barcode
 * and checks that the two agree. It also maps a view index 0..3 to a title, a hint and a grid
 * slot.
 */
package uz.daymarket.rackcapture;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Flow {
    /**
     * A rack code is M followed by three dot-separated digit groups of 1-3, 1-6 and 1-6 digits.
     */
    private static final String RACK = "M[0-9]{1,3}\\.[0-9]{1,6}\\.[0-9]{1,6}";
    /**
     * A barcode may add two more numeric groups, and group 1 keeps only the rack part:
     * M12.345.6.7.8 gives M12.345.6.
     */
    private static final Pattern BARCODE = Pattern.compile("(" + RACK + ")"
            + "(?:\\.[0-9]{1,5}\\.[0-9]{1,5})?");

    static String normalize(String value) {
        if (value == null) return "";
        StringBuilder result = new StringBuilder();
        value.codePoints().forEach(code -> {
            // isSpaceChar also catches Unicode spaces that isWhitespace misses, such as the
            // no-break space, so every such space is dropped, not only those at the ends.
            if (!Character.isWhitespace(code) && !Character.isSpaceChar(code)) result.appendCodePoint(code);
        });
        // Cyrillic М/м is mapped to Latin M.
        return result.toString()
                .trim()
                .replace("\u041c", "M")
                .replace("\u043c", "M")
                .toUpperCase(Locale.ROOT);
    }

    static String rackFromBarcode(String value) {
        // matches requires the whole normalized value to fit the pattern; otherwise the result is
        // empty.
        Matcher matcher = BARCODE.matcher(normalize(value));
        return matcher.matches() ? matcher.group(1) : "";
    }

    static boolean matches(String scanned, String entered) {
        String expected = rackFromBarcode(scanned);
        String actual = normalize(entered);
        // The entered text must be a bare rack code, so typing the full barcode with its extra
        // groups does not match.
        return !expected.isEmpty() && actual.matches(RACK) && expected.equals(actual);
    }

    static String title(int view) {
        // Out-of-range views are clamped to 0..3, here and in hint.
        return new String[]{"Верх слева", "Верх справа", "Низ справа · с полом",
                "Низ слева · с полом"}[Math.max(0, Math.min(3, view))];
    }

    static String hint(int view) {
        return new String[]{
                "Захватите левую стойку и верх стеллажа",
                "Захватите правую стойку и верх стеллажа; оставьте общие ячейки с первым кадром",
                "Захватите правую стойку, основание и пол",
                "Захватите левую стойку, основание и пол"}[Math.max(0, Math.min(3, view))];
    }

    static int gridPosition(int view) {
        // Not clamped: a view outside 0..3 throws ArrayIndexOutOfBoundsException. Views 2 and 3
        // swap places.
        return new int[]{0, 1, 3, 2}[view];
    }
}
