package so.util.nshaper;

import java.awt.font.NumericShaper;
import java.util.Locale;

import so.util.StringUtil;

/**
 * Digit shaping. A pattern may start with "{script}", script being the name (any case) of a
 * java.awt.font.NumericShaper.Range with digits zero to nine, e.g. "{arabic}", "{devanagari}",
 * "{tamil}". Shaping writes every decimal digit, of whatever script, as the digit of the same
 * value in the target script. Tamil numerals traditionally have no zero, so when shaping to Tamil
 * a zero becomes the ASCII '0'.
 */
public final class NumericalManager {

    /** Told of each character that shaping changes. */
    public interface Visitor {
        void modify(int pos, char orig, char modified);
    }

    private static final char TAMIL_ZERO = '\u0BE6';

    private NumericalManager() {
    }

    public static boolean hasNumericalShapingFragment(String pattern) {
        // Any '}' after the first character counts, so "{}x" passes here and then fails in parse
        // as an unknown shape.
        return StringUtil.startsWith(pattern, '{') && pattern.indexOf('}') > 0;
    }

    /** Null when the pattern has no shaping prefix; IllegalArgumentException for an unknown script. */
    public static NumericalShapingFragment parse(String pattern) {
        if (!hasNumericalShapingFragment(pattern)) {
            return null;
        }
        int end = pattern.indexOf('}');
        String name = pattern.substring(1, end);
        // Shaping '0' and '1' through NumericShaper yields the target script's zero and one; the
        // range name is upper-cased under Locale.ROOT, so any case matches.
        char[] digits = { '0', '1' };
        try {
            NumericShaper.getShaper(NumericShaper.Range.valueOf(name.toUpperCase(Locale.ROOT))).shape(digits, 0, 2);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown numerical shape \"" + name + "\" in pattern \"" + pattern + "\"");
        }
        // shape adds the digit value to the zero, so a range whose one does not directly follow
        // its zero is refused here.
        if (digits[1] != digits[0] + 1) {
            throw new IllegalArgumentException("Numerical shape \"" + name + "\" has no zero digit");
        }
        // The name keeps the case it was written in; the trailing pattern is everything after the
        // first '}', possibly empty.
        return new NumericalShapingFragment(new NumericalShape(digits[0], name), pattern.substring(end + 1));
    }

    public static boolean isShapeToTamil(char zeroChar) {
        return zeroChar == TAMIL_ZERO;
    }

    /** ch as a digit of the script whose zero is zeroChar; a character that is not a digit is returned as it is. */
    public static char shape(char ch, boolean shapeToTamil, char zeroChar) {
        // Any Unicode decimal digit counts, e.g. an Arabic-Indic seven gives 7; a surrogate gives
        // -1, so digits outside the BMP are left unchanged.
        int d = Character.digit(ch, 10);
        if (d < 0) {
            return ch;
        }
        // E.g. zeroChar '0' and d = 7 give '7'.
        return (d == 0 && shapeToTamil) ? '0' : (char) (zeroChar + d);
    }

    public static String shape(String text, NumericalShape shape) {
        final char[] chs = text.toCharArray();
        // The visitor writes into a copy; positions are char indices, so they match the copy one
        // to one.
        visit(text, shape.getZeroChar(), new Visitor() {
            @Override
            public void modify(int pos, char orig, char modified) {
                chs[pos] = modified;
            }
        });
        return new String(chs);
    }

    /** Calls v for each position of text whose character shaping to zeroChar changes. */
    public static void visit(String text, char zeroChar, Visitor v) {
        boolean toTamil = isShapeToTamil(zeroChar);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char m = shape(c, toTamil, zeroChar);
            // Only changes are reported: a digit already in the target script is skipped.
            if (m != c) {
                v.modify(i, c, m);
            }
        }
    }
}
