package so.i18n;

/**
 * Translated MessageFormat messages: the pattern is a key of the bundle base. An Object[] argument
 * is the argument array, any other value the single argument.
 */
public final class IntlFormat {

	/**
	 * Holds only static factories and is never instantiated.
	 */
	private IntlFormat() {
	}

	public static String createMessage(String base, String pattern, Object args) {
		// An Object[] is used as the argument array itself. Any other value, null included,
		// becomes a one-element array, so the pattern is always run through MessageFormat.
		return new IntlObj(base, pattern, args instanceof Object[] ? (Object[]) args : new Object[]{args}).getTranslation();
	}

	public static IntlObj createIntlMessageObject(String base, String pattern, Object[] args) {
		return new IntlObj(base, pattern, args);
	}
}
