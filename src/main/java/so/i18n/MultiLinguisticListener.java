package so.i18n;

import java.util.Locale;

/**
 * Told by the Translator when the language changes.
 */
public interface MultiLinguisticListener {
	/**
	 * Called on the thread that noticed the change, outside the Translator's lock, so it may call
	 * the Translator back.
	 */
	void languageChanged(Locale newLocale);
}
