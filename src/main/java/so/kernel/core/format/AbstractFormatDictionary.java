package so.kernel.core.format;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import so.kernel.core.CommonFormatDictionary;
import so.kernel.core.CommonFormatDictionary.FormatDictionaryRecord;
import so.kernel.core.CommonFormatDictionary.FormatDictionaryTable;
import so.util.StringUtil;
import so.util.nshaper.NumericalManager;

/**
 * AbstractFormatDictionary allow manage information and formats (textual,
 * numerical and time) based on {@link CommonFormatDictionary} and stored in
 * different {@link Map}'s continuing the list of {@link DecimalFormat},
 * {@link BigDecimalFormat}, {@link TextPatternFormatter} and
 * {@link SimpleDateFormat}.
 * <p>
 * All the objects of this dictionary will be identified through its id, and the
 * most important is that there is an unique association id-object.
 * <p>
 * Depending on the type of dictionary specified this will generate the
 * identification of the objects automatically or not. This way if the
 * dictionary use automatic addition marks all objects will have only one and
 * each object is identifying univocally by the object. Otherwise not all
 * objects will have identification and this will be unique with the identifier
 * passed in each one.
 * <p>
 * Additional to the formats this set the human name (genial identification) to
 * each of this.
 * <p>
 * The implementations of this are to extends the dictionaries
 * {@link FormatDictionary} and {@link DynamicFormatDictionary}.
 * <p>
 * The dictionary is associated to the {@link CommonFormatDictionary} to get the
 * objects initialized.
 */
public abstract class AbstractFormatDictionary<D> {

    // These factories are used by the shared between others because these are internal classes.
    protected static final TextFormatFactory TEXT_FACTORY = new TextFormatFactory();
    protected static final NumericFormatFactory NUMERIC_FACTORY = new NumericFormatFactory();

    // All the dictionaries will be initialized when the getter is called the getter used to identify the format
    // by the identifier is used, this way just the shared formats will be setted in this.
    // For this reason the formats dictionaries not shared by format type is used and these have independent id's.
    private final Map<String, DecimalFormat> numericFormats = new HashMap<String, DecimalFormat>();
    /**
     * Filled alongside numericFormats by the numeric factory, but initDictionary never loads it
     * directly.
     */
    private final Map<String, DecimalFormat> bigDecimalFormats = new HashMap<String, DecimalFormat>();
    private final Map<String, TextPatternFormatter> textFormats = new HashMap<String, TextPatternFormatter>();
    private final Map<String, D> dateFormats = new HashMap<String, D>();

    private CommonFormatDictionary dictionary = null;
    private boolean loaded = false;

    protected AbstractFormatDictionary() {
    }
    
    protected abstract FormatFactory<TextPatternFormatter> getTextFormatFactory();

    protected abstract FormatFactory<DecimalFormat> getNumericFormatFactory();

    protected abstract FormatFactory<D> getDateFormatFactory();

    protected abstract boolean isAutoAddText();

    protected abstract boolean isAutoAddNuber();

    protected abstract boolean isAutoAddDate();

    /**
     * Can run only once; a second call throws even if the first call failed partway.
     */
    public void initDictionary(CommonFormatDictionary dictionary) {
        if (loaded) {
            throw new IllegalStateException("Dictionary already loaded");
        }

        // The shared factories depending on what is shared could use some of the formats initialized here.
        // But only if the formats are shared in other formats.
        this.dictionary = dictionary;
        // Set before loading so the add calls made during init already see a loaded dictionary.
        loaded = true;

        // Loads every record of each table into its map, creating the format from the record's
        // pattern.
        init(numericFormats, this.dictionary.getNumericFormats(), getNumericFormatFactory());
        init(textFormats, this.dictionary.getTextFormats(), getTextFormatFactory());
        init(dateFormats, this.dictionary.getDateFormats(), getDateFormatFactory());
    }

    protected <T> void init(Map<String, T> formats, FormatDictionaryTable table, FormatFactory<T> factory) {
        Iterator<String> records = table.getIdIterator();
        while (records.hasNext()) {
            String id = records.next();
            String pattern = getPatternName(table, id);

            add(formats, id, pattern, factory);
        }
    }

    protected void check() {
        if (!loaded) {
            throw new IllegalStateException("Dictionary not loaded");
        }
    }

    public CommonFormatDictionary getDictionary() {
        return dictionary;
    }

    public boolean isDictionaryLoaded() {
        return loaded;
    }

    protected <T> T get(Map<String, T> formats, String id, boolean autoAdd, FormatFactory<T> factory) {
        // Locks the dictionary so that two threads cannot both create the same missing id; the
        // numeric factory fills both numeric maps.
        synchronized (this) {
            T format = formats.get(id);
            if (format == null && autoAdd) {
                // An auto-added id uses itself as its pattern; with auto-add off, an unknown id
                // returns null.
                format = add(formats, id, id, factory);
            }
            return format;
        }
    }

    /**
     * Matches by identity, not equals, so only the exact instance held in the map yields its id.
     */
    protected <T> String getId(Map<String, T> formats, T format) {
        if (format == null) {
            return null;
        }

        // Walks every entry, so the cost grows with the map; this read is not synchronized.
        for (Map.Entry<String, T> entry : formats.entrySet()) {
            if (entry.getValue() == format) {
                return entry.getKey();
            }
        }

        return null;
    }

    protected String getHumanName(FormatDictionaryTable table, String id) {
        FormatDictionaryRecord rec = table.getRecord(id);
        return rec == null ? null : rec.getName();
    }

    protected String getPatternName(FormatDictionaryTable table, String id) {
        FormatDictionaryRecord rec = table.getRecord(id);
        return rec == null ? null : rec.getPattern();
    }

    protected <T> T add(Map<String, T> formats, String id, String pattern, FormatFactory<T> factory) {
        // The factory may return an instance already held for the id, so re-adding keeps the
        // existing format.
        T format = factory.create(this, formats, id, pattern);
        // A null from the factory is stored as well, so later lookups of this id return null and
        // no retry happens.
        formats.put(id, format);

        return format;
    }

    public TextPatternFormatter getTextFormat(String id) {
        check();
        return get(textFormats, id, isAutoAddText(),getTextFormatFactory());
    }

    public String getTextFormatId(TextPatternFormatter format) {
        check();
        return getId(textFormats, format);
    }

    public String getTextFormatHumanName(String id) {
        check();
        return getHumanName(dictionary.getTextFormats(), id);
    }

    public String getTextFormatPattern(String id) {
        check();
        return getPatternName(dictionary.getTextFormats(), id);
    }

    public DecimalFormat getNumericFormat(String id) {
        check();
        return get(numericFormats, id, isAutoAddNuber(), getNumericFormatFactory());
    }

    public DecimalFormat getBigDecimalFormat(String id) {
        check();
        return get(bigDecimalFormats, id, isAutoAddNuber(), getNumericFormatFactory());
    }

    public String getNumericFormatId(DecimalFormat format) {
        check();
        return getId(numericFormats, format);
    }

    public String getBigDecimalFormatId(DecimalFormat format) {
        check();
        return getId(bigDecimalFormats, format);
    }

    public String getNumericFormatHumanName(String id) {
        check();
        return getHumanName(dictionary.getNumericFormats(), id);
    }

    public String getNumericFormatPattern(String id) {
        check();
        return getPatternName(dictionary.getNumericFormats(), id);
    }

    public D getDateFormat(String id) {
        check();
        return get(dateFormats, id, isAutoAddDate(), getDateFormatFactory());
    }

    public String getDateFormatId(D format) {
        check();
        return getId(dateFormats, format);
    }

    public String getDateFormatHumanName(String id) {
        check();
        return getHumanName(dictionary.getDateFormats(), id);
    }

    public String getDateFormatPattern(String id) {
        check();
        return getPatternName(dictionary.getDateFormats(), id);
    }

    /**
     * The name doubles as the pattern.
     */
    public void addTextFormat(String name) {
        addTextFormat(name, name);
    }

    public void addTextFormat(String name, String pattern) {
        addTextFormat(name, pattern, null);
    }

    public void addTextFormat(String name, String pattern, String humanName) {
        check();

        // Adds the record to the shared table first so the human name and pattern lookups see it.
        FormatDictionaryRecord record = new FormatDictionaryRecord(name, pattern, humanName);
        FormatDictionaryTable table = dictionary.getTextFormats();
        table.addRecord(record);
        add(textFormats, name, pattern, getTextFormatFactory());
    }

    public void addNumericFormat(String name) {
        addNumericFormat(name, name);
    }

    public void addNumericFormat(String name, String pattern) {
        addNumericFormat(name, pattern, null);
    }

    public void addNumericFormat(String name, String pattern, String humanName) {
        check();

        FormatDictionaryRecord record = new FormatDictionaryRecord(name, pattern, humanName);
        FormatDictionaryTable table = dictionary.getNumericFormats();
        table.addRecord(record);
        add(numericFormats, name, pattern, getNumericFormatFactory());
    }

    public void addDateFormat(String name) {
        addDateFormat(name, name);
    }

    public void addDateFormat(String name, String pattern) {
        addDateFormat(name, pattern, null);
    }

    public void addDateFormat(String name, String pattern, String humanName) {
        check();

        FormatDictionaryRecord record = new FormatDictionaryRecord(name, pattern, humanName);
        FormatDictionaryTable table = dictionary.getDateFormats();
        table.addRecord(record);
        add(dateFormats, name, pattern, getDateFormatFactory());
    }

    protected interface FormatFactory<T> {
        public T create(AbstractFormatDictionary<?> dic, Map<String, T> formats, String id, String pattern);
    }

    protected static class TextFormatFactory implements FormatFactory<TextPatternFormatter> {
        @Override
        public TextPatternFormatter create(AbstractFormatDictionary<?> dic, Map<String, TextPatternFormatter> formats, String id, String pattern) {
            // An id already in the map keeps its formatter, and the new pattern is ignored.
            TextPatternFormatter rval = formats.get(id);

            if (rval == null) {
                rval = new TextPatternFormatter(pattern);
            }

            return rval;
        }
    }

    protected static class NumericFormatFactory implements FormatFactory<DecimalFormat> {
        private boolean isExtendedDecimalFormat(String pattern) {
            // A pattern starting with '@' or '~', or holding a numerical shaping fragment, needs
            // the extended factory.
            return (StringUtil.startsWith(pattern, '@') || StringUtil.startsWith(pattern, '~') || NumericalManager.hasNumericalShapingFragment(pattern));
        }

        @Override
        public DecimalFormat create(AbstractFormatDictionary<?> dic, Map<String, DecimalFormat> formats, String id, String pattern) {
            DecimalFormat rval = null;

            // Numeric formats
            DecimalFormat format = dic.numericFormats.get(id);
            if (format == null) {
                if (isExtendedDecimalFormat(pattern)) {
                    format = ExtendedFormatFactory.getExendedDecimalFormat(pattern);
                } else {
                    format = new DecimalFormat(pattern);
                }

                // For the other map the new format is stored here, while for the requested map it
                // is returned and add stores it.
                if (dic.numericFormats != formats) {
                    dic.numericFormats.put(id, format);
                } else {
                    // If formats is neither map, rval stays null and nothing is returned.
                    rval = format;
                }
            } else if (dic.numericFormats == formats) {
                rval = format;
            }

            // Big decimal formats
            format = dic.bigDecimalFormats.get(id);
            if (format == null) {
                if (isExtendedDecimalFormat(pattern)) {
                    format = ExtendedFormatFactory.getExendedBigDecimalFormat(pattern);
                } else {
                    // Uses the same pattern as the numeric format, so both maps stay in step for
                    // the id.
                    format = new BigDecimalFormat(pattern);
                }

                if (dic.bigDecimalFormats != formats) {
                    dic.bigDecimalFormats.put(id, format);
                } else {
                    rval = format;
                }
            } else if (dic.bigDecimalFormats == formats) {
                rval = format;
            }

            return rval;
        }
    }

    /**
     * Abstract factory for date formats.
     */
    protected static abstract class AbstractDateFormatFactory<D> implements FormatFactory<D> {
        protected abstract D create(String pattern);

        protected abstract D createDate(int style);

        protected abstract D createTime(int style);

        protected abstract D createDateTime(int dateStyle, int timeStyle);

        /**
         * This method searches for within the chain (who is the pattern of
         * date, time or date-time) the word used to identify the type of
         * date-time. Only the last occurrence of the word is considered.
         * <p>
         * The rules are simple:
         * <ol>
         * <li>The string is not valid if to the left of the word there is a
         * character other than the dot.</li>
         * <li>The string is not valid if to the right of the word there is a
         * character other than the dot.</li>
         * </ol>
         * @param id String to check
         * @param type Word to search for
         * @return Int with the start of the word or -1 if not found.
         */
        private static int findDateType(String id, String type) {
            // Only the last match counts; for "DATE.DATETIME", "DATETIME" is found at index 5.
            int index = id.lastIndexOf(type); // looks for the last occurrence
            // A match at index 0 needs no dot before it.
            if ((index > 0) && (id.charAt(index - 1) != '.')) {
                index = -1; // Rule 1
            }
            // A match reaching the end of the string needs no dot after it.
            if ((index > -1) && (index + type.length() < id.length())) {
                if (id.charAt(index + type.length()) != '.') {
                    index = -1; // Rule 2
                }
            }
            return index;
        }

        /**
         * This method heavily depend on <CODE>findDateType</CODE> method, if not
         * clear the way he works is suggested them see.
         * 
         * @param id String with the type of date, time or datetime to find
         * @return Int with the start of string or -1 if not found.
         */
        private static int findDateType(String id) {
            // DATETIME is tried first because DATE and TIME are substrings of it.
            int index = findDateType(id, "DATETIME");
            index = (index == -1 ? findDateType(id, "DATE") : index);
            index = (index == -1 ? findDateType(id, "TIME") : index);
            return index;
        }

        // Style names ordered as the java.text.DateFormat style constants, the
        // index of a name is its style.
        private final static List<String> STYLES = Arrays.asList(new String[] { "FULL", "LONG", "MEDIUM", "SHORT" });

        /**
         * This method uses the java.text.DateFormat style names to obtain
         * the styles.
         * 
         * @param text String with the format to search
         * @param last Boolean true when it is the last parameter of the date
         * @return Returns the format type or -1 when it is not a valid format
         */
        private static int getDateFormatStyle(String text, boolean last) {
            String s = text;
            // When this is not the last style, only the text before the first dot is compared, for
            // example "SHORT" from "SHORT.MEDIUM".
            if (!last) {
                // A search is made for the point that always separates formats
                int pos = text.indexOf('.');
                if (pos != -1) {
                    s = text.substring(0, pos);
                }
            }
            // Any unknown name, including the empty string, gives -1.
            return STYLES.indexOf(s);
        }

        /**
         * Method that gets the string that indicates what type represents the
         * datetime string. That is, you must identify if is DATETIME, DATE or
         * TIME, depending on what is in the pattern will be the type and will be
         * removed from the string generated according to the resulting output on
         * the string.
         *
         * <p>
         *
         * This method fails when the string (date pattern) does not really represent
         * nothing related to the java.text.DateFormat styles.
         *
         * <p>
         *
         * <code>sInOut[0]</code> is string that represents the pattern datetime or
         * date. This could be like this: <code>DATE.FULL</code>, <code>.FULL</code>,
         * <code>DATE.FULL.</code>, <code>FULL.</code>, <code>yyyy-MM-dd</code>,
         * <code>dd/MM/yyyy</code>, <code>MM-dd-yyyy</code>, etc.
         *
         * @param sInOut
         * @return Returns one of the three posible values: DATE, TIME and DATETIME or null if it is not a standard date.
         */
        private String getDateType(final String[] sInOut) {
            String s = sInOut[0];
            String type;
            int pos;

            // If the index is -1 the string is assumed to be a plain date
            // pattern such as dd/MM/yy.
            int index = findDateType(s);
            if (index == -1) {
                return null;
            }

            // Let's take the date text, the text is modified to know who is the type,
            // we go to get a clean date, whatever type you are.
            // See: ".DATE.yyyy-MM-dd" would be leaving only the text "yyyy-MM-dd"
            s = s.substring(index);

            pos = s.indexOf('.');
            if (pos == -1) {
                // A bare type such as "DATE" leaves no style text, which later fails to find a
                // style.
                type = s; s = "";
            } else {
                // Take the type "aside"
                // The string also is separated at the point.
                type = s.substring(0, pos);
                s = s.substring(pos + 1);
            }

            // The rest of the string is given back to the caller.
            sInOut[0] = s;

            return type;
        }

        /**
         * This method is the entrance to the creation of date formats.
         * Pretends to get the style and connect a way that the pattern date
         * search toplevel.
         *
         * <p>
         *
         * The strings identifying the date featured as follows:
         * <ul>
         * <li><code>yyyyMMdd</code>, <code>yyyy-MM-dd</code>, <code>MMddyy</code>,
         * etc. This format has no style except for the pattern.</li>
         * <li><code>DATE.SHORT</code> or <code>DATE.LONG</code>. The pattern is hooked to
         * a standard type (DATE TIME or DATETIME) and in this case the extracted
         * information is that the style of the date to be determined. This style must
         * be a valid java.text.DateFormat style.</li>
         * <li><code>DATETIME.SHORT.MEDIUM</code> or <code>DATETIME.LONG.SHORT</code>, not
         * much to say except for what was reflected in the previous type but in a datetime mode.</li>
         * </ul>
         *
         * @param id String with the name of the key pattern of the date format
         * @return the date format or null
         */
        private D createDefaultFormat(String id) {
            // Upper-cased so that the type and style names match whatever the case of the id.
            String str = id.toUpperCase(Locale.US);
            String sInOut[] = {str};
            String type = getDateType(sInOut);

            return createDFormat(type, sInOut[0]);
        }

        /**
         * Creates a format from the pattern. The type is taken from the pattern
         * and, when the pattern has none, from the key.
         *
         * @param id String with the key of the date format, used for the type
         * when the pattern has no type.
         * @param pattern String with the pattern of the date format
         * @return the date format or null
         */
        private D createFormat(String id, String pattern) {
            String sInOut[];
            // We obtain which is the type present in the date pattern, if possible...
            String uPattern = pattern.toUpperCase(Locale.US);
            sInOut = new String[] {uPattern};
            String type = getDateType(sInOut);
            // The pattern's remainder is kept even when the type later comes from the key; a plain
            // pattern like "dd/MM/yy" keeps its full text.
            uPattern = sInOut[0];
            if (type == null) {
                // The pattern has no type, so the type is taken from the key.
                sInOut[0] = id.toUpperCase(Locale.US);
                type = this.getDateType(sInOut);
            }
            return this.createDFormat(type, uPattern);
        }


        /**
         * Creates a standard format of the given type (DATETIME, DATE or TIME)
         * with the styles read from the rest of the string.
         *
         * <p>
         *
         * The styles are java.text.DateFormat style names separated by a dot.
         * A DATE or TIME type takes one style, a DATETIME type takes a date
         * style and a time style, otherwise the format is invalid returning null.
         *
         * @param type String with the type of date to find DATE TIME DATETIME
         * @param maybePattern String with what might be the style or pattern 
         * @return the date format or null
         */
        private D createDFormat(String type, String maybePattern) {
            // Checks if the type is null then no format is created
            if (type == null) {
                return null;
            }

            // An important detail, it remains to know if the type is TIME, DATE or DATETIME
            boolean bdatetime = type.length() > 4;
            int style = getDateFormatStyle(maybePattern, !bdatetime);
            if (style == -1) {
                return null;
            }

            if (!bdatetime) {
                // The first letter picks between DATE and TIME.
                return (type.charAt(0) == 'D' ? createDate(style) : createTime(style));
            }

            int dateStyle = style;
            // The time style follows the date style after the dot.
            String s = maybePattern.substring(maybePattern.indexOf('.') + 1);
            int timeStyle = getDateFormatStyle(s, true);

            return (timeStyle == -1 ? null : createDateTime(dateStyle, timeStyle));
        }

        /**
         * Creates the date format for the given key, first as a standard format
         * and otherwise from the pattern.
         *
         * @param dic Dictionary to get the other formats
         * @param formats Map of formats not necessarily the same as the dictionary
         * @param id Strings identifier to search
         * @param pattern Pattern current dictionary
         * @return Representing date format or null
         */
        @Override
        public final D create(AbstractFormatDictionary<?> dic, Map<String, D> formats, String id, String pattern) {
            D rval = formats.get(id);
            if (rval == null) {
                // An empty or missing pattern, or one equal to the id, means the id itself names a
                // standard style such as "DATE.SHORT".
                if ((pattern == null) || (StringUtil.isEmptyString(pattern))) {
                    rval = createDefaultFormat(id);
                } else if (id.equals(pattern)) {
                    rval = createDefaultFormat(id);
                }

                if (rval == null && pattern != null) {
                    // A null pattern skips this step, as there is nothing to upper-case.
                    rval = createFormat(id, pattern);
                }
                if (rval == null && pattern != null) {
                    // Last resort: the pattern is used as is.
                    rval = create(pattern);
                }
            }

            return rval;
        }
    }    
}
