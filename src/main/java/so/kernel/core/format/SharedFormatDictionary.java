/*
 * Supplies one shared format dictionary: it hands the base dictionary its text, numeric and date
 * factories and reports every auto-add flag as false. Date formats come from the nested factory,
 * which builds java.text DateFormat objects from a pattern or from style constants in the default
 * locale.
 */
package so.kernel.core.format;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public final class SharedFormatDictionary extends AbstractFormatDictionary<DateFormat> {
	public final static boolean AUTO_ADD_TEXT = false;
	public final static boolean AUTO_ADD_NUMBERS = false;
	public final static boolean AUTO_ADD_DATES = false;

	/**
	 * Static fields initialise in textual order, so DATE_FACTORY is already set when INSTANCE is
	 * constructed.
	 */
	private final static FormatFactory<DateFormat> DATE_FACTORY = new DateFormatFactory();
	private final static SharedFormatDictionary INSTANCE = new SharedFormatDictionary();

	private SharedFormatDictionary() {
	}

	@Override
	protected FormatFactory<TextPatternFormatter> getTextFormatFactory() {
		return TEXT_FACTORY;
	}

	@Override
	protected FormatFactory<DecimalFormat> getNumericFormatFactory() {
		return NUMERIC_FACTORY;
	}

	@Override
	protected FormatFactory<DateFormat> getDateFormatFactory() {
		return DATE_FACTORY;
	}

	// change to true to enable automatic adding of
	// Formatter objects
	@Override
	protected boolean isAutoAddText() {
		return AUTO_ADD_TEXT;
	}

	@Override
	protected boolean isAutoAddNuber() {
		return AUTO_ADD_NUMBERS;
	}

	@Override
	protected boolean isAutoAddDate() {
		return AUTO_ADD_DATES;
	}

	public static SharedFormatDictionary getInstance() {
		return INSTANCE;
	}

	private static class DateFormatFactory extends AbstractDateFormatFactory<DateFormat> {
		@Override
		protected DateFormat create(String pattern) {
			// Each call builds a new SimpleDateFormat that uses the default locale's symbols.
			return new SimpleDateFormat(pattern);
		}

		@Override
		protected DateFormat createDate(int style) {
			// The style is one of the DateFormat style constants, such as SHORT or LONG, and the
			// locale is the default one.
			return DateFormat.getDateInstance(style);
		}

		@Override
		protected DateFormat createTime(int style) {
			return DateFormat.getTimeInstance(style);
		}

		@Override
		protected DateFormat createDateTime(int dateStyle, int timeStyle) {
			return DateFormat.getDateTimeInstance(dateStyle, timeStyle);
		}
	}
}
