/*
 * Tests format dictionaries, whose records of numeric, text, date and lookup formats cross as
 * bytes through getAsBytes and setAsBytes. The copy is installed once into the
 * SharedFormatDictionary singleton and serves formatters by id. The test also checks
 * TextPatternFormatter on its own and the extra pattern syntax of ExtendedFormatFactory. The
 * default locale is set to US, so the expected separators are fixed.
 */
package so.kernel.core.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.GregorianCalendar;
import java.util.ListResourceBundle;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import so.kernel.core.CommonFormatDictionary;
import so.kernel.core.CommonFormatDictionary.FormatDictionaryRecord;
import so.kernel.core.format.TextPatternFormatter.CharStatus;
import so.kernel.core.format.TextPatternFormatter.Result;

class FormatDictionaryTest {

    static {
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
        // With the US locale, "#,##0.00" formats 1234.5 as "1,234.50".
        Locale.setDefault(Locale.US);
    }

    /** Text formats as an application ships them: id = pattern, id.name = display name. */
    public static class TextFormats extends ListResourceBundle {
        @Override
        protected Object[][] getContents() {
            // Each pair is an id and its pattern, and an "id.name" key gives the display name.
            // "digits" has no name entry.
            return new Object[][] {{"upper10", "U10"}, {"upper10.name", "Upper ten"}, {"digits", "N4"}};
        }
    }

    @Test
    void dictionaryCrossesTheWireAndFormatsValues() throws Exception {
        CommonFormatDictionary dict = new CommonFormatDictionary();
        dict.getNumericFormats().addRecord(new FormatDictionaryRecord("money", "#,##0.00", "Money"));
        dict.getNumericFormats().addRecord(new FormatDictionaryRecord("swiss", "@#,'###.,00", "Swiss"));
        dict.getTextFormats().load(new TextFormats());
        dict.getDateFormats().addRecord(new FormatDictionaryRecord("iso", "yyyy-MM-dd", "ISO"));
        // "DATE.SHORT" resolves to the locale's short date format. In the next record the id
        // itself names the style and the pattern is empty.
        dict.getDateFormats().addRecord(new FormatDictionaryRecord("short", "DATE.SHORT", "Short"));
        dict.getDateFormats().addRecord(new FormatDictionaryRecord("DATETIME.LONG.SHORT", "", "Long"));
        dict.getLookupFormats().addRecord(new FormatDictionaryRecord("country", "{code} - {name}", "Country"));

        // what the server sends and the client reads
        CommonFormatDictionary copy = new CommonFormatDictionary();
        // The copy keeps the order in which text formats were loaded, so its last id is "digits".
        copy.setAsBytes(dict.getAsBytes());
        assertEquals("{code} - {name}", copy.getLookupFormats().getRecord("country").getPattern());
        assertEquals("digits", copy.getTextFormats().getIdAt(copy.getTextFormats().getKeysCount() - 1));

        SharedFormatDictionary shared = SharedFormatDictionary.getInstance();
        // The shared dictionary refuses lookups before initDictionary and refuses a second init.
        // The test therefore expects it to be uninitialized in this JVM.
        assertThrows(IllegalStateException.class, () -> shared.getNumericFormat("money"));
        shared.initDictionary(copy);
        assertThrows(IllegalStateException.class, () -> shared.initDictionary(copy));

        DecimalFormat money = shared.getNumericFormat("money");
        assertEquals("1,234.50", money.format(1234.5));
        assertEquals("money", shared.getNumericFormatId(money));
        assertEquals("Money", shared.getNumericFormatHumanName("money"));
        assertEquals(new BigDecimal("1234.50"), shared.getBigDecimalFormat("money").parse("1,234.50"));
        assertEquals("1'234,50", shared.getNumericFormat("swiss").format(1234.5));
        assertEquals(new BigDecimal("1234.50"), shared.getBigDecimalFormat("swiss").parse("1'234,50"));
        assertNull(shared.getNumericFormat("unknown"));

        java.util.Date d = new GregorianCalendar(2020, 2, 4, 15, 30).getTime();
        assertEquals("2020-03-04", shared.getDateFormat("iso").format(d));
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(d), shared.getDateFormat("short").format(d));
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(d),
                shared.getDateFormat("DATETIME.LONG.SHORT").format(d));

        TextPatternFormatter upper = shared.getTextFormat("upper10");
        // "U10" upper-cases the text and cuts it at 10 characters.
        assertEquals("HELLO WORL", upper.formatString("hello world"));
        assertEquals("HELLO", upper.format("hello"));
        assertEquals("Upper ten", shared.getTextFormatHumanName("upper10"));
        // "N4" keeps digits only, so "1a-2" becomes "12".
        assertEquals("12", shared.getTextFormat("digits").formatString("1a-2"));

        // a format added at run time joins the dictionary it was loaded from
        shared.addNumericFormat("pct", "0.0%", "Percent");
        assertEquals("12.5%", shared.getNumericFormat("pct").format(0.125));
        // The new format also appears in the dictionary passed to initDictionary.
        assertEquals("0.0%", copy.getNumericFormats().getRecord("pct").getPattern());
    }

    @Test
    void textPatternCheckAcceptsAndRejects() throws Exception {
        TextPatternFormatter digits = new TextPatternFormatter("N4");
        Result ok = digits.check("1234");
        assertTrue(ok.isAllCorrect());
        assertEquals("1234", ok.getResult());
        // as a formatted text field parses it
        assertEquals("1234", digits.parseObject("1234"));

        Result bad = digits.check("12a456");
        assertFalse(bad.isAllCorrect());
        // Against "N4", the "a" at index 2 is wrong and dropped. Digits are kept up to four, so
        // "1245" results and the character at index 5 is truncated.
        assertEquals("1245", bad.getResult());
        assertEquals(CharStatus.CORRECT, bad.getCharStatus(1));
        assertEquals(CharStatus.WRONG, bad.getCharStatus(2));
        assertEquals(CharStatus.TRUNCATED, bad.getCharStatus(5));

        Result lower = new TextPatternFormatter("U5").check("abC");
        assertEquals("ABC", lower.getResult());
        // A lower-case letter under "U5" is accepted but changed, with status MODIFY and 'A' as
        // the changed character.
        assertEquals(CharStatus.MODIFY, lower.getCharStatus(0));
        assertEquals('A', lower.getModifiedChar(0));
        assertEquals(CharStatus.CORRECT, lower.getCharStatus(2));

        // a memo of two rows of three characters
        TextPatternFormatter memo = new TextPatternFormatter("X20*2*3");
        assertEquals(2, memo.getRowsNumber());
        // "X20*2*3" gives two rows of three characters, so "abcdefgh" becomes "abc" and "def" and
        // the rest is dropped.
        assertEquals("abc\ndef", memo.formatString("abcdefgh"));

        // A pattern mixing two type letters, or one of length zero, is rejected.
        assertThrows(IllegalArgumentException.class, () -> new TextPatternFormatter("NA5"));
        assertThrows(IllegalArgumentException.class, () -> new TextPatternFormatter("A0"));
    }

    @Test
    void extendedDecimalFormatTakesSeparatorsAndIntegerLimit() throws Exception {
        // The separators taken from the pattern win over those of Locale.GERMANY.
        DecimalFormat f = ExtendedFormatFactory.getExendedDecimalFormat("@#,'###.,00", Locale.GERMANY);
        assertEquals("1'234,50", f.format(1234.5));
        assertEquals(1234.5, f.parse("1'234,50").doubleValue());

        // With "~" the maximum number of integer digits is the count of integer places in the
        // pattern, here 4. So 123456.789 formats as "3,456.79".
        DecimalFormat max = ExtendedFormatFactory.getExendedDecimalFormat("~#,##0.00");
        assertEquals(4, max.getMaximumIntegerDigits());
        assertEquals("3,456.79", max.format(123456.789));

        // The same character for grouping and decimals is rejected.
        assertThrows(IllegalArgumentException.class, () -> ExtendedFormatFactory.getExendedDecimalFormat("@#,'###.'00"));
    }
}
