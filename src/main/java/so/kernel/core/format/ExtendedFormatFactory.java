package so.kernel.core.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import so.util.StringUtil;

@SuppressWarnings("serial")
public class ExtendedFormatFactory {
	private ExtendedFormatFactory() {
	}

	/**
	 * Parses exended decimal format input string.
	 * 
	 * @param real_fmt
	 *            input format string
	 * @return Object array separating input format string into its components<br>
	 *         <br>
	 *         [0] normal format string<br>
	 *         [1] custom grouping separator<br>
	 *         [2] custom decimal separator<br>
	 *         [3] maximal integer digits
	 * @throws IllegalArgumentException
	 */
	private final static Object[] parseExendedDecimalFormat(String real_fmt) throws IllegalArgumentException {
		// The result is null unless a leading '~' is present and the integer part contains at
		// least one '0' or '#'.
		Integer maxInteger = null;

		if (StringUtil.startsWith(real_fmt, '~')) {
			real_fmt = real_fmt.substring(1);

			// Only digits before the last '.' are counted as integer digits, so "~#,##0.00" yields
			// 4.
			int nLen = real_fmt.lastIndexOf('.');
			// A '.' directly after ',' is treated as a custom separator character rather than the
			// decimal point, so the whole string is counted instead.
			if (nLen < 0 || (nLen > 0 && real_fmt.charAt(nLen - 1) == ',')) {
				nLen = real_fmt.length();
			}

			int nCount = 0;
			for (int i = 0; i < nLen; i++) {
				if (real_fmt.charAt(i) == '0' || real_fmt.charAt(i) == '#') {
					nCount++;
				}
			}
			if (nCount > 0) {
				maxInteger = nCount;
			}
		}

		// After '~' is stripped, "~@..." also reaches the separator parsing below, so both
		// prefixes combine in that order only.
		if (!StringUtil.startsWith(real_fmt, '@')) {
			return new Object[] { real_fmt, null, null, maxInteger };
		}

		// Values below UPPER_STATES mean "copy this character"; adding UPPER_STATES on the next
		// character marks it as the separator value to capture instead of copying.
		int UPPER_STATES = 1000;
		int STATE_CLEAR = 0;
		int CHAR_GROUP_SEP = 1;
		int CHAR_DEC_SEP = 2;
		int STATE_GROUP = UPPER_STATES + CHAR_GROUP_SEP;
		int STATE_DEC = UPPER_STATES + CHAR_DEC_SEP;

		int state = STATE_CLEAR;
		char groupSep = 0x0;
		char decSep = 0x0;

		boolean escaped = false;
		StringBuilder sb = new StringBuilder();
		// skip first
		for (int i = 1; i < real_fmt.length(); i++) {
			// A ',' or '.' seen on the previous character moves into the capture range here, so
			// the character right after it becomes the separator.
			if (state != STATE_CLEAR) {
				// will stop copying
				state = STATE_CLEAR + UPPER_STATES + state;
			}
			// Inside a quoted literal, ',' and '.' are copied as plain text and never start a
			// separator definition.
			if (!escaped && state == STATE_CLEAR) {
				switch (real_fmt.charAt(i)) {
					case '\'':
						escaped = true;
						break;
					case ',':
						state = CHAR_GROUP_SEP;
						break;
					case '.':
						state = CHAR_DEC_SEP;
						break;
				}
			} else {
				if (escaped && real_fmt.charAt(i) == '\'') {
					escaped = false;
				}
			}
			// The ',' or '.' marker itself is still copied, so "@#,'###.,00" keeps
			// "#,###.00"-style structure with the captured characters removed.
			if (state < UPPER_STATES) {
				sb.append(real_fmt.charAt(i));
			} else {
				if (state == STATE_GROUP) {
					// The first occurrence sets the separator; later ones must repeat the same
					// character or parsing fails.
					if (groupSep == 0x0) {
						groupSep = real_fmt.charAt(i);
					} else {
						if (groupSep != real_fmt.charAt(i)) {
							throw new IllegalArgumentException("Group separator can't be redefined!");
						}
					}
				} else if (state == STATE_DEC) {
					if (decSep == 0x0) {
						decSep = real_fmt.charAt(i);
					} else {
						if (decSep != real_fmt.charAt(i)) {
							throw new IllegalArgumentException("Decimal separator can't be redefined!");
						}
					}
				}
				// Capture lasts exactly one character, then copying resumes.
				state = STATE_CLEAR;
			}
		}
		// Index 1 and 2 stay null when no separator of that kind was given, which callers use to
		// keep the locale default.
		Object[] retval = new Object[] { sb.toString(), null, null, maxInteger };
		if (groupSep != 0x0) {
			retval[1] = Character.toString(groupSep);
		}
		if (decSep != 0x0) {
			retval[2] = Character.toString(decSep);
		}
		return retval;
	}

	/**
	 * Creates <code>DecimalFormat</code> from input string. Instead of using
	 * virtual functions from <code>DecimalFormatSymbols</code>, you can specify
	 * grouping and decimal separator in input format string.<br>
	 * <br>
	 * In format string put <b>@</b> at the beginning of expression, and in
	 * place where you want to set custom group separator, just add followed
	 * character, the same thing applies to decimal separator. Make sure that
	 * grouping and decimal separator are not the same.<br>
	 * <br>
	 * <b>IMPORTANT</b> For maximal compatibility, when specifying custom
	 * grouping and decimal separator within format string, make sure to always
	 * put actual separators, not group dividers and decimal separator from
	 * <code>DecimalFormatSymbols</code>!<br>
	 * <br>
	 * For simplicity, you can start format string with <b>~</b> and that will
	 * specify maximal integer digits before decimal dot. Can be used in
	 * combination.<br>
	 * <br>
	 * Default grouping separator start: <code>#,###</code><br>
	 * <br>
	 * If you don't care much about the locale, standard is just fine. But if
	 * you are maintaining multi locale application, locale sensitive encoding
	 * is most of the time just great. This resolves any issue with any locale
	 * settings. Note, <code>getFormat</code> functions can throw exceptions.
	 * 
	 * @param fmt
	 *            input format string
	 * @return <code>DecimalFormat</code> using extended parsing
	 * @throws IllegalArgumentException
	 */
	public final static DecimalFormat getExendedDecimalFormat(String fmt) throws IllegalArgumentException {
		return getExendedDecimalFormat(fmt, Locale.getDefault());
	}

	/**
	 * Creates <code>DecimalFormat</code> from input string. Instead of using
	 * virtual functions from <code>DecimalFormatSymbols</code>, you can specify
	 * grouping and decimal separator in input format string.<br>
	 * <br>
	 * In format string put <b>@</b> at the beginning of expression, and in
	 * place where you want to set custom group separator, just add followed
	 * character, the same thing applies to decimal separator. Make sure that
	 * grouping and decimal separator are not the same.<br>
	 * <br>
	 * <b>IMPORTANT</b> For maximal compatibility, when specifying custom
	 * grouping and decimal separator within format string, make sure to always
	 * put actual separators, not group dividers and decimal separator from
	 * <code>DecimalFormatSymbols</code>!<br>
	 * <br>
	 * For simplicity, you can start format string with <b>~</b> and that will
	 * specify maximal integer digits before decimal dot. Can be used in
	 * combination.<br>
	 * <br>
	 * Default grouping separator start: <code>#,###</code><br>
	 * <br>
	 * Note: result is not the same as standard object from<code>NumberFormat</code>
	 * ; maximum and minimum fraction digits are not set, so controlling fraction
	 * digits is left for user.<br>
	 * <br>
	 * If you don't care much about the locale, standard is just fine. But if
	 * you are maintaining multi locale application, locale sensitive encoding
	 * is most of the time just great. This resolves any issue with any locale
	 * settings. Note, <code>getFormat</code> functions can throw exceptions.
	 * 
	 * @param fmt
	 *            input format string
	 * @param locale
	 *            <code>Locale</code> used for eventual <code>number</code>
	 *            encoding
	 * @return <code>DecimalFormat</code> using extended parsing
	 * @throws IllegalArgumentException
	 * @exception NullPointerException
	 *                if <code>locale</code> is null
	 */
	public final static DecimalFormat getExendedDecimalFormat(String fmt, Locale locale) throws IllegalArgumentException {
		DecimalFormatPattern dfp = new DecimalFormatPattern(fmt);
		return dfp.getDecimalFormat(locale);
	}

	/**
	 * Creates <code>BigDecimalFormat</code> from input string. Instead of using
	 * virtual functions from <code>DecimalFormatSymbols</code>, you can specify
	 * grouping and decimal separator in input format string.<br>
	 * <br>
	 * In format string put <b>@</b> at the beginning of expression, and in
	 * place where you want to set custom group separator, just add followed
	 * character, the same thing applies to decimal separator. Make sure that
	 * grouping and decimal separator are not the same.<br>
	 * <br>
	 * <b>IMPORTANT</b> For maximal compatibility, when specifying custom
	 * grouping and decimal separator within format string, make sure to always
	 * put actual separators, not group dividers and decimal separator from
	 * <code>DecimalFormatSymbols</code>!<br>
	 * <br>
	 * For simplicity, you can start format string with <b>~</b> and that will
	 * specify maximal integer digits before decimal dot. Can be used in
	 * combination.<br>
	 * <br>
	 * Default grouping separator start: <code>#,###</code><br>
	 * <br>
	 * If you don't care much about the locale, standard is just fine. But if
	 * you are maintaining multi locale application, locale sensitive encoding
	 * is most of the time just great. This resolves any issue with any locale
	 * settings. Note, <code>getFormat</code> functions can throw exceptions.
	 * 
	 * @param fmt
	 *            input format string
	 * @return <code>BigDecimalFormat</code> using extended parsing
	 * @throws IllegalArgumentException
	 */
	public final static DecimalFormat getExendedBigDecimalFormat(String fmt) throws IllegalArgumentException {
		return getExendedBigDecimalFormat(fmt, Locale.getDefault());
	}

	/**
	 * Creates <code>BigDecimalFormat</code> from input string. Instead of using
	 * virtual functions from <code>DecimalFormatSymbols</code>, you can specify
	 * grouping and decimal separator in input format string.<br>
	 * <br>
	 * In format string put <b>@</b> at the beginning of expression, and in
	 * place where you want to set custom group separator, just add followed
	 * character, the same thing applies to decimal separator. Make sure that
	 * grouping and decimal separator are not the same.<br>
	 * <br>
	 * <b>IMPORTANT</b> For maximal compatibility, when specifying custom
	 * grouping and decimal separator within format string, make sure to always
	 * put actual separators, not group dividers and decimal separator from
	 * <code>DecimalFormatSymbols</code>!<br>
	 * <br>
	 * For simplicity, you can start format string with <b>~</b> and that will
	 * specify maximal integer digits before decimal dot. Can be used in
	 * combination.<br>
	 * <br>
	 * Default grouping separator start: <code>#,###</code><br>
	 * <br>
	 * If you don't care much about the locale, standard is just fine. But if
	 * you are maintaining multi locale application, locale sensitive encoding
	 * is most of the time just great. This resolves any issue with any locale
	 * settings. Note, <code>getFormat</code> functions can throw exceptions.
	 * 
	 * @param fmt
	 *            input format string
	 * @param locale
	 *            <code>Locale</code> used for eventual <code>number</code>
	 *            encoding
	 * @return <code>BigDecimalFormat</code> using extended parsing
	 * @throws IllegalArgumentException
	 * @exception NullPointerException
	 *                if <code>locale</code> is null
	 */
	public final static DecimalFormat getExendedBigDecimalFormat(String fmt, Locale locale)

	throws IllegalArgumentException {
		DecimalFormatPattern dfp = new DecimalFormatPattern(fmt);
		return dfp.getBigDecimalFormat(locale);
	}

	/**
	 * Holds one parsed extended pattern; it can build formats for any locale without parsing the
	 * string again.
	 */
	public static class DecimalFormatPattern {
		private final String pattern;
		/**
		 * 0x0 means "not given, use the locale's separator".
		 */
		private char groupSeparator = 0x0;
		private char decimalSeparator = 0x0;
		/**
		 * 0 means no integer digit limit is applied.
		 */
		private int maxInteger = 0;

		public DecimalFormatPattern(String fmt) throws IllegalArgumentException {
			Object[] parsed = parseExendedDecimalFormat(fmt);

			if (parsed[1] != null) {
				groupSeparator = ((String) parsed[1]).charAt(0);
			}
			if (parsed[2] != null) {
				decimalSeparator = ((String) parsed[2]).charAt(0);
			}
			this.pattern = (String) parsed[0];
			if (parsed[3] != null) {
				maxInteger = (Integer) parsed[3];
			}
			// Equal custom separators are rejected before any format is built.
			checkInputParams();
			// validates the pattern right away
			createDecimalFormat(Locale.getDefault());
		}

		private void checkInputParams() throws IllegalArgumentException {
			// With neither separator given, the locale symbols are used unchanged and cannot
			// clash.
			if (groupSeparator == 0x0 && decimalSeparator == 0x0) {
				return;
			}
			if (groupSeparator == decimalSeparator) {
				throw new IllegalArgumentException("Decimal separator is same as group separator.");
			}

		}

		/**
		 * Custom separators are applied on top of the locale's symbols; anything not given keeps
		 * the locale value.
		 */
		private DecimalFormatSymbols createDecimalFormatSymbols(Locale locale) {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
			// is something redefined?
			if (decimalSeparator != 0x0 || groupSeparator != 0x0) {
				// if decimal separator is 0x0, group separator is most probably
				// already different or same
				if (decimalSeparator == 0x0) {
					// if not, turn it different
					if (groupSeparator == dfs.getDecimalSeparator()) {
						// decimalSeparator is 0x0 in this branch, so the decimal separator becomes
						// the NUL character.
						dfs.setDecimalSeparator(decimalSeparator);
						dfs.setMonetaryDecimalSeparator(decimalSeparator);
					}
				} else {
					// if group separator is 0x0, group separator is probably
					// already different then decimal
					if (groupSeparator == 0x0) {
						// if not, turn it different
						if (decimalSeparator == dfs.getGroupingSeparator()) {
							// groupSeparator is 0x0 in this branch, so grouping becomes the NUL
							// character.
							dfs.setGroupingSeparator(groupSeparator);
						}
					}
				}
				if (groupSeparator != 0x0) {
					dfs.setGroupingSeparator(groupSeparator);
				}
				if (decimalSeparator != 0x0) {
					// The monetary decimal separator is set too so currency patterns use the same
					// custom decimal separator.
					dfs.setDecimalSeparator(decimalSeparator);
					dfs.setMonetaryDecimalSeparator(decimalSeparator);
				}
			}
			return dfs;
		}

		private DecimalFormat createDecimalFormat(Locale locale) throws IllegalArgumentException {
			DecimalFormatSymbols dfs = createDecimalFormatSymbols(locale);
			DecimalFormat res = new DecimalFormat(pattern, dfs);
			// Applied after construction so it overrides the integer digit count implied by the
			// pattern.
			if (maxInteger > 0) {
				res.setMaximumIntegerDigits(maxInteger);
			}
			return res;
		}

		private DecimalFormat createBigDecimalFormat(Locale locale) throws IllegalArgumentException {
			DecimalFormatSymbols dfs = createDecimalFormatSymbols(locale);
			// Same symbols and integer limit as createDecimalFormat, only the format class
			// differs.
			DecimalFormat res = new BigDecimalFormat(pattern, dfs);
			if (maxInteger > 0) {
				res.setMaximumIntegerDigits(maxInteger);
			}
			return res;
		}

		public DecimalFormat getDecimalFormat(Locale locale) throws IllegalArgumentException {
			return createDecimalFormat(locale);
		}

		public DecimalFormat getDecimalFormat() throws IllegalArgumentException {
			return getDecimalFormat(Locale.getDefault());
		}

		public DecimalFormat getBigDecimalFormat(Locale locale) throws IllegalArgumentException {
			return createBigDecimalFormat(locale);
		}

		public DecimalFormat getBigDecimalFormat() throws IllegalArgumentException {
			return getBigDecimalFormat(Locale.getDefault());
		}
	}
}
