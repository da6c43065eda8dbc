package so.kernel.core.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.DebugOutput;
import so.util.StringUtil;
import so.util.jndi.prop.SysPropUtil;

/**
 * This is responsible to cache the SO classes in a local directory.
 */
public abstract class AbstractLocalCache {

    /**
     * The local folder name
     */
    public static final String SO_CLASS_FOLDER_NAME = ".SOClassCache";
    /**
     * The name for the cache_entries list file
     */
    public static final String SO_CLASS_CACHE_ENTRIES = "cache_entries.properties";
    /**
     * The base folder of the local cache, read from the system properties when empty
     */
    public static String LOCAL_CACHE_BASE = null;
    private static AbstractLocalCache instance = null;

    public static AbstractLocalCache getInstance() {
        return AbstractLocalCache.instance;
    }

    /**
     * Sets the cache implementation used by the static methods
     */
    public static void setInstance(final AbstractLocalCache instance) {
        AbstractLocalCache.instance = instance;
    }
    // holds the map for the id => filename pairs
    protected static Properties filenames;
    protected static Properties basicFilenames;

    public abstract void setId(String ... ids);
    
    /**
     * loads the filenames properties
     */
    public abstract void loadFilenames();

    protected abstract File getCacheFileForReadPrivate(String filename);

    protected abstract File getCacheFileForWritePrivate(String filename);

    protected abstract boolean _isIdExisting(String id);

    /**
     * Resolves the base folder once: the soclass.local.cache.base property first, then user.home.
     * The result is kept in LOCAL_CACHE_BASE, so later property changes are ignored unless that
     * field is emptied again.
     */
    protected static synchronized File getBaseFolderPvt() {
        if (StringUtil.isEmptyString(LOCAL_CACHE_BASE)) {
            LOCAL_CACHE_BASE = SysPropUtil.getProperty("soclass.local.cache.base");
            if (StringUtil.isEmptyString(LOCAL_CACHE_BASE)) {
                LOCAL_CACHE_BASE = SysPropUtil.getProperty("user.home");
            }
        }
        return new File(LOCAL_CACHE_BASE, SO_CLASS_FOLDER_NAME);
    }

    /**
     * Compares to Strings even if at least one of them is null.
     */
    protected static boolean eq(String a, String b) {
        if (a != null && b != null) {
            return a.equals(b);
        }
        return a == null && b == null;
    }
    
    /**
     * This initializes the filenames properties
     * to use it later.
     */
    protected static synchronized void getFilenames() {
        if (filenames == null) {
            getInstance().loadFilenames();            
        }
    }

    /**
     * Returns the file to read the given cache entry from.
     * 
     * @return the file to read, may be null.
     */
    public static File getCacheFileForRead(String filename) {
        return getInstance().getCacheFileForReadPrivate(filename);
    }

    public static File getCacheFileForWrite(String filename) {
        return getInstance().getCacheFileForWritePrivate(filename);
    }
    
    /**
     * Returns true if there is an item with the currently given id or false if not.
     *
     * @param str the id which exists or not
     * @return if there is an item with the currently given id or false if not
     */
    public static synchronized boolean isIdExisting(final String str) {
        return getInstance()._isIdExisting(str);
    }   

    /**
     * Returns true if the given filename exists or false if not.
     *
     * @param str the filename which exists or not
     * @return if there is an filename with the given filename or false if not
     */
    public static synchronized boolean isFilenameExisting(final String str) {    
        getFilenames();
        return filenames.containsValue(str);
    }

    /**
     * Creates a new file name from the given id. The letter part
     * is at most 8 characters long, a number may be appended.
     * 
     * @return  the new file name.
     */
    protected static String createNewFileId(final String id) {
        StringBuilder name = new StringBuilder();
        char c;
        String str;
        
        // Keeps at most the first 8 ASCII letters of the id and skips every other character. For
        // example, "a1-b2c3defghij" gives "abcdefgh".
        for (int i=0; i<id.length() && name.length() < 8; i++) {
            c = id.charAt(i);
            // we ignore all non latin letters
            if (Character.isLetter(c) && (c < 0x80)) {
                name.append(c);
            }
        }
        
        str = name.toString();
        // An id with no ASCII letters still gets a usable base name.
        if (str.length() == 0)
            str = "NULL";
        if (!isFilenameExisting(str)) {
            return str;
        }
        
        // Tries the suffixes 1, 2, 3 and so on until a name is unused. If "abc" and "abc1" are
        // taken, the result is "abc2". Uniqueness is checked only against the values in the
        // filenames map.
        int i=1;
        // adds a number to the filename as long if it still exist 
        while (isFilenameExisting(str+i)) {
            i++;
        }
        return str+i;
    }
  
    /**
     * Loads the current item from the local cache.
     * @return The current item or null if the item cannot be found cached
     */
    public static synchronized LocalCacheItem loadCacheItem(final String id) {            
        getFilenames();
        String name = (String) filenames.get(id);
        if (name == null)
            return null;

        try {   
            File f = getCacheFileForRead(name);
            if (f == null)
                return null;

            // The stream must be in the layout written by LocalCacheItem.save.
            try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                return new LocalCacheItem(in);
            }

        } catch (FileNotFoundException e) {
        } catch (IOException ex) {
            Logger.getLogger(AbstractLocalCache.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Saves the given item into the local cache
     *
     * @param   itm the item to save into the cache
     * @return  if the operation was successful
     */
    public static synchronized boolean saveCacheItem(final String id, final LocalCacheItem itm) {
        getFilenames();
        String name = (String) filenames.get(id);
        FileOutputStream out=null;
        try {
            if (name == null) {
                // no id found we ceate a new one
                name = createNewFileId(id);
                filenames.put(id, name);
                out = new FileOutputStream(getCacheFileForWrite(SO_CLASS_CACHE_ENTRIES));
                filenames.store(out, "Cached item filenames");
            }
            File write = getCacheFileForWrite(name);
            DebugOutput.print("Cache: Saving the following file: "+write);
            try (DataOutputStream dataOut = new DataOutputStream(new FileOutputStream(write))) {
                itm.save(dataOut);
            }
        } catch (IOException ex) {
            Logger.getLogger(AbstractLocalCache.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Logger.getLogger(AbstractLocalCache.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return true;
    }

    /**
     * Removes an item from the cache
     *
     * @param   id the id of the item to remove from the cache
     * @return  If the item remove was successful or if the item is not existing in the cache
     */
    public static synchronized boolean removeCacheItem(final String id) {
        getFilenames();
        String name = (String) filenames.get(id);
        FileOutputStream out=null;
        try {
            // no id found we do nothing
            if (name == null) {
                return true;
            }

            File f = getCacheFileForRead(name);
            // The file is looked up and deleted a second time after a successful first delete. The
            // mapping is dropped only when this second lookup also yields nothing or deletes
            // successfully.
            if (f == null || f.delete()) {
                f = getCacheFileForRead(name);
                if (f == null || f.delete()) {
                    filenames.remove(id);
                    out = new FileOutputStream(getCacheFileForWrite(SO_CLASS_CACHE_ENTRIES));
                    filenames.store(out, "Cached item filenames");
                    return true;
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(AbstractLocalCache.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Logger.getLogger(AbstractLocalCache.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return false;

    }

	protected static String rotString(String src) {
		StringBuilder res = new StringBuilder();
		int i;
		char c;
        src = src.toUpperCase(Locale.US);
		for (i = 0; i < src.length(); i++) {
			c = src.charAt(i);
			if (c >= 'A' && c <= 'Z'){
				c = (char) (155 - c);
				res.append(c);
			}
			else if ((c >= '0' && c <= '9') || c == '-' || c == ' ')
				res.append(c);
			else {
				String next = Integer.toHexString(c);
				res.append('_');
				res.append(next);
				res.append('_');
			}
		}
		return res.toString();
	}

}
