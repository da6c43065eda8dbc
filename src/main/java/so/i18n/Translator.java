package so.i18n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

/**
 * Translates IntlObj keys with the resource bundle named by their base, in the language of the
 * default locale (the key itself when the bundle or the key is missing). It remembers which IntlObj
 * each text it produced came from, so such a text can be recognised and translated again after a
 * change of the default locale, which the listeners (held weakly) are told of.
 */
public class Translator {
	private static final Translator TRANSLATOR = new Translator();
	private final Map<String, IntlObj> known = new HashMap<String, IntlObj>();
	/**
	 * Listeners are weak keys: one that nothing else references is dropped and no longer told.
	 */
	private final Map<MultiLinguisticListener, Boolean> listeners = new WeakHashMap<MultiLinguisticListener, Boolean>();
	/**
	 * The default locale when the class was loaded; it is compared with the default on each read.
	 */
	private Locale locale = Locale.getDefault();

	private Translator() {
	}

	public static Translator getTranslator() {
		return TRANSLATOR;
	}

	/**
	 * The default locale; when it differs from the last one seen, the listeners are told first.
	 */
	public Locale getCurrentLocale() {
		Locale now = Locale.getDefault();
		List<MultiLinguisticListener> changed;
		// Only the caller that swaps the locale under the lock sees the change, so each change is
		// announced once.
		synchronized (this) {
			if (now.equals(locale)) {
				return now;
			}
			locale = now;
			// A copy, so the listeners are told outside the lock and may add listeners or
			// translate without blocking other threads.
			changed = new ArrayList<MultiLinguisticListener>(listeners.keySet());
		}
		for (MultiLinguisticListener l : changed) {
			l.languageChanged(now);
		}
		return now;
	}

	public synchronized void addMultiLinguisticListener(MultiLinguisticListener l) {
		listeners.put(l, Boolean.TRUE);
	}

	String translate(IntlObj o) {
		Locale loc = getCurrentLocale();
		String text;
		try {
			// MissingResourceException covers both a missing bundle and a missing key; either way
			// the key becomes the text.
			text = ResourceBundle.getBundle(o.getBase(), loc).getString(o.getKey());
		} catch (MissingResourceException ex) {
			text = o.getKey();
		}
		if (o.getArgs() != null) {
			// The locale is passed so numbers and dates among the arguments are formatted for the
			// same language as the pattern.
			text = new MessageFormat(text, loc).format(o.getArgs());
		}
		synchronized (this) {
			// Keyed by the produced text: when two IntlObj give the same text, the later one is
			// remembered.
			known.put(text, o);
		}
		return text;
	}

	/**
	 * The IntlObj a text was translated from, or null for a text this translator did not produce.
	 */
	public synchronized IntlObj getIntlObj(String text) {
		return known.get(text);
	}

	public synchronized String getBase(String text) {
		IntlObj o = known.get(text);
		return o != null ? o.getBase() : null;
	}

	/**
	 * A text produced in an earlier language, translated into the current one; the same instance
	 * when the text is unknown or its translation did not change.
	 */
	public String translateOld(String text) {
		IntlObj o = getIntlObj(text);
		if (o == null) {
			return text;
		}
		String t = translate(o);
		// Returning the given instance when the text is equal lets callers detect an unchanged
		// text by identity.
		return t.equals(text) ? text : t;
	}
}
