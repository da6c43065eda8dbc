package so.i18n;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Text given by a key of a resource bundle (base), translated into the current language each time
 * it is read; with arguments, the translation is a MessageFormat pattern applied to them.
 */
public class IntlObj implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String base;
	private final String key;
	private final Object[] args;

	public IntlObj(String base, String key) {
		// Without arguments the translation is returned as it is, so quotes and braces in it are
		// not read as MessageFormat syntax.
		this(base, key, null);
	}

	IntlObj(String base, String key, Object[] args) {
		this.base = base;
		this.key = key;
		this.args = args;
	}

	/**
	 * The translation of the key, or the key itself when the bundle has none.
	 */
	public static String createMessage(String base, String key) {
		return new IntlObj(base, key).getTranslation();
	}

	Object[] getArgs() {
		return args;
	}

	public String getBase() {
		return base;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Looked up again on every call, so the text follows the current default locale.
	 */
	public String getTranslation() {
		return Translator.getTranslator().translate(this);
	}

	@Override
	public String toString() {
		return getTranslation();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IntlObj)) {
			return false;
		}
		IntlObj other = (IntlObj) o;
		// deepEquals compares nested arrays by content; two null argument arrays are equal.
		return base.equals(other.base) && key.equals(other.key) && Arrays.deepEquals(args, other.args);
	}

	@Override
	public int hashCode() {
		// The arguments are left out. Equal objects share base and key, so they still hash alike.
		return 31 * base.hashCode() + key.hashCode();
	}
}
