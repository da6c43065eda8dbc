/*
 * Holds four tables of format patterns (numeric, text, date and lookup). Each table is filled from
 * a ResourceBundle or through addRecord, and each can be read by id or by position. The whole
 * dictionary is serialized as one GZIP-compressed blob that holds the four tables in a fixed
 * order. writeExternal and getHash build that blob once and reuse it. setAsBytes reads the blob
 * back in the same order and resolves only the table, record and String classes.
 */
package so.kernel.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import so.kernel.Global;
import so.kernel.core.cache.Util;

public class CommonFormatDictionary implements Externalizable {

    static final long serialVersionUID = 2386668004566071029L;

    /**
     * One format entry: id is the lookup key, pattern is the format string and name is its display
     * title. The constructor takes (id, pattern, name), but writeExternal and readExternal use the
     * order id, name, pattern, and both stream methods must keep that same order.
     */
    public static class FormatDictionaryRecord implements Externalizable {

        private static final long serialVersionUID = 2548573119292034832L;

        String id, name, pattern;

        public FormatDictionaryRecord() {
        }

        public FormatDictionaryRecord(String id, String pattern, String name) {
            this.id = id;
            this.name = name;
            this.pattern = pattern;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPattern() {
            return pattern;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeObject(id);
            out.writeObject(name);
            out.writeObject(pattern);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            id = (String) in.readObject();
            name = (String) in.readObject();
            pattern = (String) in.readObject();
        }
    }

    /**
     * Keeps records in two places: a sorted map from id to record for lookup and sorted iteration,
     * and a list of ids in insertion order for positional access. A repeated id replaces the map
     * entry but is appended to the list again, so getKeysCount then counts it twice.
     */
    public static class FormatDictionaryTable implements Externalizable {

        private static final long serialVersionUID = -2727819864468464138L;
        private final SortedMap<String, FormatDictionaryRecord> records = new TreeMap<String, FormatDictionaryRecord>();
        private final List<String> keys = new ArrayList<String>();

        public FormatDictionaryTable() {
        }

        /**
         * Every bundle key that does not end in ".name" becomes a record. Its pattern is the key's
         * value, and its name is the value of key + ".name", or "" when that key is absent. For
         * example, keys "money" and "money.name" yield one record with id "money". Records are
         * appended in the bundle's enumeration order.
         */
        public void load(ResourceBundle bundle) {
            Enumeration<String> enumeration = bundle.getKeys();
            while (enumeration.hasMoreElements()) {
                String key = enumeration.nextElement();
                if (!key.endsWith(".name")) {
                    String value = bundle.getString(key);
                    String title = "";
                    try {
                        title = bundle.getString(key + ".name");
                    } catch (MissingResourceException exception) {
                        //Не все шаблоны имеют локализованные имена
                    }
                    addRecord(new FormatDictionaryRecord(key, value, title));
                }
            }
        }

        /**
         * Rejecting a null id keeps null out of the ids, which the stream format needs because
         * writeExternal uses null as its terminator.
         */
        public void addRecord(FormatDictionaryRecord record) {
            if (null == record || null == record.getId()) {
                throw new IllegalArgumentException("FormatDictionary record is null or its id is null");
            }
            records.put(record.getId(), record);
            keys.add(record.getId());
        }

        /**
         * Returns null for an unknown id. A null id is rejected instead of being looked up, since
         * a TreeMap with natural ordering cannot compare null.
         */
        public FormatDictionaryRecord getRecord(String id) {
            if (null == id) {
                throw new IllegalArgumentException("FormatDictionary record id cannot be null");
            }
            FormatDictionaryRecord res = records.get(id);
            if (null == res) {
                return null;
            }
            so.kernel.Util._assert(id.equals(res.getId()));
            return res;
        }

        /**
         * Iterates ids in sorted order, which can differ from the insertion order used by getIdAt.
         */
        public Iterator<String> getIdIterator() {
            return records.keySet().iterator();
        }

        public int getKeysCount() {
            return keys.size();
        }

        public String getIdAt(int index) {
            return keys.get(index);
        }

        public FormatDictionaryRecord getRecordAt(int index) {
            return getRecord(getIdAt(index));
        }

        public String getHumanNameAt(int index) {
            return getRecordAt(index).getName();
        }

        public String getPatternAt(int index) {
            return getRecordAt(index).getPattern();
        }

        /**
         * Writes id/record pairs in sorted id order, then a null, then the ids in insertion order,
         * then another null. For records added as b then a, the stream is a, recA, b, recB, null,
         * b, a, null.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            for (Map.Entry<String, FormatDictionaryRecord> entry : records.entrySet()) {
                out.writeObject(entry.getKey());
                out.writeObject(entry.getValue());
            }
            out.writeObject(null);
            for (String key : keys) {
                out.writeObject(key);
            }
            out.writeObject(null);
        }

        /**
         * Clears both collections first so that old and new entries never mix. It then reads pairs
         * up to the first null and ids up to the second, mirroring writeExternal.
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            records.clear();
            keys.clear();
            String key;
            while (null != (key = (String) in.readObject())) {
                records.put(key, (FormatDictionaryRecord) in.readObject());
            }
            while (null != (key = (String) in.readObject())) {
                keys.add(key);
            }
        }
    }
    private FormatDictionaryTable numericFormats = new FormatDictionaryTable();
    private FormatDictionaryTable textFormats = new FormatDictionaryTable();
    private FormatDictionaryTable dateFormats = new FormatDictionaryTable();
    private FormatDictionaryTable lookupFormats = new FormatDictionaryTable();

    /**
     * asBytes caches the compressed form and asHash caches its hash. Once set, neither is
     * recomputed, so table changes made later do not show in writeExternal or getHash.
     */
    private byte[] asBytes = null;
    private byte[] asHash = null;

    public CommonFormatDictionary() {
    }

    public FormatDictionaryTable getNumericFormats() {
        return numericFormats;
    }

    public FormatDictionaryTable getTextFormats() {
        return textFormats;
    }

    public FormatDictionaryTable getDateFormats() {
        return dateFormats;
    }

    public FormatDictionaryTable getLookupFormats() {
        return lookupFormats;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        if (null == asBytes) {
            asBytes = getAsBytes();
        }
        out.writeObject(asBytes);
    }

    /**
     * Stacks an object stream on a buffer, GZIP and a byte buffer, then writes the four tables in
     * the order that setAsBytes reads them.
     */
    public byte[] getAsBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream outer = new GZIPOutputStream(bos);

        ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(outer));
        oos.writeObject(numericFormats);
        oos.writeObject(textFormats);
        oos.writeObject(dateFormats);
        oos.writeObject(lookupFormats);
        // Closing flushes the buffer and writes the GZIP trailer; reading bos before this would
        // give incomplete data.
        oos.close();
        return bos.toByteArray();
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        byte[] bytes = (byte[]) in.readObject();
        setAsBytes(bytes);
    }

    public void setAsBytes(byte[] bytes) throws IOException, ClassNotFoundException {
        // resolveClass accepts only the table, record and String class names; any other class
        // named in the stream raises InvalidClassException before it is loaded.
        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String className = desc.getName();
                if (!FormatDictionaryTable.class.getName().equals(className)
                        && !FormatDictionaryRecord.class.getName().equals(className)
                        && !String.class.getName().equals(className)) {
                    throw new InvalidClassException(className, "Unexpected class in format dictionary data");
                }
                return super.resolveClass(desc);
            }
        };
        numericFormats = (FormatDictionaryTable) ois.readObject();
        textFormats = (FormatDictionaryTable) ois.readObject();
        dateFormats = (FormatDictionaryTable) ois.readObject();
        lookupFormats = (FormatDictionaryTable) ois.readObject();
        ois.close();
    }

    /**
     * Allowed only when Global.isServer() is true. A failure to build the bytes is logged, not
     * thrown. The hash is computed once, and a clone is returned so callers cannot change the
     * cached array.
     */
    public byte[] getHash() {
        if (!Global.isServer()) {
            throw new IllegalStateException("Method must be called from the server only!");
        }
        try {
            if (null == asBytes) {
                asBytes = getAsBytes();
            }
        } catch (IOException ex) {
            Logger.getLogger(CommonFormatDictionary.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (null == asHash) {
            asHash = Util.hash(asBytes);
        }
        return (null != asHash ? asHash.clone() : null);
    }
}
