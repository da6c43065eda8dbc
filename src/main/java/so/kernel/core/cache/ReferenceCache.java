package so.kernel.core.cache;

import java.util.HashMap;
import java.util.Map;

import so.kernel.core.ReferenceObject;

/**
 * Implementation for the SO object data cache.
 *
 * All SO objects are cached by its referenceId. One object is represented by as
 * many bytes of data you need.
 *
 * It provides methods for retrieving the data and the hash and
 * for updating the cached data.
 */
public abstract class ReferenceCache {

    private final Map<Integer, byte[]> index;
    private static ReferenceCache instance;

    /**
     * Construct a new abstract Reference cache.
     * This will load the current hash index.
     */
    protected ReferenceCache() {
        index = new HashMap<Integer, byte[]>();
        Map<Integer, byte[]> map = loadIndex();
        if (map != null) {
            index.putAll(map);
        }
    }

    /**
     * Return the current loaded default index.
     * 
     * @return the current index which is loaded.
     */
    protected abstract Map<Integer, byte[]> loadIndex();

    /**
     * Load the object with the specified reference id
     *
     * @param  id           the reference Id
     * @return              the data of the object or null if the object is not available
     */
    protected abstract byte[] load(int id);

    /**
     * Save the index back to the store
     * 
     * @param   indexMap        the index to save        
     */
    protected abstract void saveIndex(final Map<Integer, byte[]> indexMap);

    /**
     * Save the object with the given Object Id
     *
     * @param id     the reference Id from the object
     * @param data   the data of the object
     */
    protected abstract void save(int id, byte[] data);

    public byte[] getHash(int id) {
        return getHash(Integer.valueOf(id));
    }

    /**
     * Get the binary hash for the object
     *
     * @param   referenceId the referenceId from the object.
     * @return  the binary hash
     */
    public synchronized byte[] getHash(Integer referenceId) {
        return index.get(referenceId);
    }

    /**
     * Unlike the Integer overload, this call does not synchronize.
     */
    public byte[] getData(int id) {
        return load(id);
    }

    /**
     *
     * @param   referenceId the referenceId from the object.
     * @return  the data related to the given reference id or null if no more data available.
     */
    public synchronized byte[] getData(Integer referenceId) {
        return load(referenceId);
    }

    public synchronized void setData(int id, byte[] data) {
        setData(Integer.valueOf(id), data);
    }

    /**
     * Sets the current data for the given referenceId
     *
     * @param referenceId   the referenceId of the object
     * @param data          the data to write in the cache
     */
    public synchronized void setData(Integer referenceId, byte[] data) {
        // The hash is updated in memory before the index and the data are persisted, so a failed
        // save leaves the in-memory index ahead of the store.
        byte hash[] = Util.hash(data);
        synchronized (index) {
            index.put(referenceId, hash);
        }
        saveIndex(index);
        save(referenceId.intValue(), data);
    }

    public void set(ReferenceObject ro) {
        byte data[] = ro.getSerialData();
        setData(ro.getReferenceId(), data);
    }

    public static ReferenceCache getInstance() {
        return instance;
    }

    /**
     * Sets the shared instance
     */
    protected static void setInstance(ReferenceCache cache) {
        instance = cache;
    }
}
