/*
 * Holds a document's properties as a name-to-value map that is synchronized per call. getString
 * turns a value into text, and clone copies the map so the copy can change without affecting the
 * original.
 */
package so.kernel.core;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.notary.Signatures;
import so.util.collections.EnumerationIter;

public class DocumentInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = 2067527508278960288L;
	public static final String OPERATION_ID = "Operation_Id";
	public static final String LOCK_FLAG = "Doc_Lock";
	/**
	 * Replaced in clone, so it cannot be final.
	 */
	private Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());

	public void setAllProperties(DocumentInfo other) {
		// Entries from the other info overwrite entries with the same names here; entries not in
		// the other info are kept.
		properties.putAll(other.properties);
	}

	public Object setProperty(String property, Object value) {
		// Returns the value that was previously stored under the name, or null.
		return properties.put(property, value);
	}

	public Object getProperty(String property) {
		return properties.get(property);
	}

	/**
	 * A missing value gives "[null]" rather than null. Strings, Numbers and Signatures use
	 * toString, and any other type throws.
	 */
	public String getString(String property) {
		Object val = getProperty(property);
		if (val == null) {
			return "[null]";
		} else if ((val instanceof String) || (val instanceof Number)) {
			return val.toString();
		} else if (val instanceof Signatures) {
			return val.toString();
		} else {
			throw new RuntimeException("Unsupported Type! Maybe there is a big problem! " + val.getClass());
		}
	}

	/**
	 * Iterates the live key set without holding the map's lock.
	 */
	public Enumeration<String> getPropertiesName() {
		return new EnumerationIter<String>(properties.keySet().iterator());
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("DocumentInfo [ properties = ");
		sb.append(properties.toString()).append(" ] ");
		return sb.toString();
	}

	@Override
	public Object clone() {
		try {
			DocumentInfo rval = (DocumentInfo) super.clone();
			// The copy gets its own map, but the values inside it are shared with the original.
			rval.properties = Collections.synchronizedMap(new HashMap<String, Object>(rval.properties));
			return rval;
		} catch (CloneNotSupportedException ex) {
			Logger.getLogger(DesktopInfo.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}
}
