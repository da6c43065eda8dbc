/*
 * Converts a map or a single object to gzip-compressed bytes with DesktopOutputStream and reverses
 * that with DesktopInputStream. Map data start with a version-1 record for this class and then
 * alternate key and value objects, ending with a null. loadHashtable reads that layout, or a
 * single Hashtable when the version check fails. Failures are logged instead of thrown, and the
 * savers then return null.
 */
package so.kernel.core.persistence;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PersistenceUtilities {

	public static byte[] saveHashtable(Map<?, ?> anObject) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DesktopOutputStream sos = new DesktopOutputStream(baos);
			// set current class version.
			sos.setVersion(PersistenceUtilities.class, 1);
			// store data.
			for (Map.Entry<? extends Object, ? extends Object> entry : anObject.entrySet()) {

				sos.writeObject(entry.getKey());
				sos.writeObject(entry.getValue());
			}
			// The null terminator marks where the pairs end for loadHashtable, which also stops at
			// any null key stored in the map.
			sos.writeObject(null);
			// Closing flushes the stream's buffer into baos before its bytes are taken.
			sos.close();
			byte[] bytes = baos.toByteArray();
			ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
			BufferedOutputStream gZipOS = new BufferedOutputStream(new GZIPOutputStream(baos1));
			gZipOS.write(bytes, 0, bytes.length);
			// Closing the gzip stream writes its trailer, so baos1 must be read only afterwards.
			gZipOS.close();
			return baos1.toByteArray();
		} catch (IOException ex) {
			Logger.getLogger(PersistenceUtilities.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}

	public static byte[] saveObject(Object anObject) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DesktopOutputStream sos = new DesktopOutputStream(baos);
			// store data.
			sos.writeObject(anObject);
			sos.close();
			byte[] bytes = baos.toByteArray();
			ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
			BufferedOutputStream gZipOS = new BufferedOutputStream(new GZIPOutputStream(baos1));
			gZipOS.write(bytes, 0, bytes.length);
			gZipOS.close();
			return baos1.toByteArray();
		} catch (IOException ex) {
			Logger.getLogger(PersistenceUtilities.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}

	/**
	 * Returns null for null or empty data, and also when reading fails, after logging.
	 */
	public static Object loadObject(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		Object anObject = null;
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new GZIPInputStream(bais));
			DesktopInputStream sis = new DesktopInputStream(bis);
			anObject = sis.readObject();
			sis.close();
		} catch (IOException e) {
			Logger.getLogger(PersistenceUtilities.class.getName()).log(Level.SEVERE, null, e);
		} catch (ClassNotFoundException e) {
			Logger.getLogger(PersistenceUtilities.class.getName()).log(Level.SEVERE, null, e);
		}
		return anObject;
	}

	@SuppressWarnings("unchecked")
	public static Object loadHashtable(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		Map<Object, Object> anObject = null;
		BufferedInputStream bis;
		try {
			bis = new BufferedInputStream(new GZIPInputStream(bais));
			DesktopInputStream sis = new DesktopInputStream(bis);
			sis.setCurrentClassVersion(PersistenceUtilities.class, 1);
			boolean versionOne = sis.checkVersion(PersistenceUtilities.class, 1, ComparisonType.GE);
			// Otherwise the single stored object is cast to Hashtable; a ClassCastException from
			// other content is not caught.
			if (versionOne) {
				anObject = new HashMap<Object, Object>();
				Object key;
				// Pairs are read until a null key; if reading fails partway, the partly filled map
				// is what gets returned.
				while ((key = sis.readObject()) != null) {
					Object value = sis.readObject();
					anObject.put(key, value);
				}
			} else {
				// old version of persistence store. just for compatible old data.
				anObject = (Hashtable<Object, Object>) sis.readObject();
			}
			sis.close();
		} catch (IOException ex) {
			Logger.getLogger(PersistenceUtilities.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(PersistenceUtilities.class.getName()).log(Level.SEVERE, null, ex);
		}
		return anObject;
	}
}
