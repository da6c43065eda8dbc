/*
 * Keeps a map from string ids to short file names in a properties file and hands out cache files
 * for those ids in the folder that holds that file. The constructor loads the local property file
 * and an optional basic property file, adds basic entries the local map lacks, and writes the
 * merged map back. A property file whose version stamp does not match causes every file in its
 * folder to be deleted or moved away and its entries to be dropped. A lookup for reading falls
 * back to the basic folder, and getCacheFile1 copies such a file into the save folder. Lookups
 * take the mutex's reader side and changes its writer side.
 */
package so.kernel.core.ht;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.FileUtil;
import so.util.Mutex;
import so.util.StringUtil;

public abstract class AbstractHTCache
{
    /**
     * The stamp stored under this key is major "." minor, so 1 and 2 give "1.2".
     */
    protected static final String VERSION_KEY = "FileVersion";
    protected static final int FILE_VERSION_MAJOR = 1;
    protected static final int FILE_VERSION_MINOR = 2;
    /**
     * Id-to-file-name map, assigned once by loadFilenames during construction.
     */
    private Properties pFilenames;
    private final Mutex mutex = new Mutex();
    private File folderForSave;
    private File basicFolder;

    /**
     * The three hooks below are called from this class's constructor, so an implementation runs
     * before the subclass's own field initializers.
     */
    protected abstract File getPropertyFile();

    protected abstract File getBasicPropertyFile();

    protected abstract String getPropertyFileHeader();

    protected File getFolderForSave()
    {
        // Computed once from the property file's parent and cached.
        if (folderForSave == null){
            folderForSave = getPropertyFile().getParentFile();
        }
        return folderForSave;
    }

    protected File getBasicFolder()
    {
        if (basicFolder == null){
            File basicProperty = getBasicPropertyFile();
            // A null basic property file means there is no fallback folder; this result is not
            // cached, so the hook is asked again on each call.
            if(basicProperty == null){
                return null;
            }
            basicFolder = basicProperty.getParentFile();
        }
        return basicFolder;
    }

    protected AbstractHTCache()
    {
        loadFilenames();
    }

    private void loadFilenames()
    {
        Properties localFilenames = new Properties();
        FileInputStream in = null;
        try {
            File pFile = getPropertyFile();
            // A missing local file leaves the map empty before the basic entries are merged.
            if (pFile.exists()){
                in = new FileInputStream(pFile);
                localFilenames.load(in);
                in.close();
                in = null;
                // May clear localFilenames and wipe the folder, including the property file just
                // read.
                checkVersion(localFilenames, pFile);
            }

            pFile = getBasicPropertyFile();
            if (pFile != null && pFile.exists())
            {
                in = new FileInputStream(pFile);
                Properties basicFilenames = new Properties();
                basicFilenames.load(in);
                in.close();
                in = null;
                checkVersion(basicFilenames, pFile);

                // Local entries win: a key present in both files keeps its local value.
                for (String key : basicFilenames.stringPropertyNames())
                {
                    if (!localFilenames.containsKey(key)){
                        localFilenames.put(key, basicFilenames.get(key));
                    }
                }
            }
            // If any load above throws, the catch below leaves pFilenames as an empty map.
            pFilenames = localFilenames;

            // To be sure that local version of property file exist
            saveFilenames();
        }
        catch (IOException e) {
            Logger.getLogger(AbstractHTCache.class.getName()).log(Level.SEVERE, null, e);
            // The map is reset to empty, and no save is attempted on this path.
            pFilenames = new Properties();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Logger.getLogger(AbstractHTCache.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    private void checkVersion(Properties pNames, File f)
    {
        //check version
        String val = pNames.getProperty(VERSION_KEY, "");
        String ver = Integer.toString(FILE_VERSION_MAJOR) +
            "." + FILE_VERSION_MINOR;
        // A missing key reads as "", so it counts as a mismatch, as does "1.1" against "1.2".
        if (!val.trim().equals(ver)){
            //delete all binary files
            File fold = f.getParentFile();
            // The listing covers every file beside f, including f itself.
            File[] files = fold.listFiles();
            if (files != null){
                for (int i = 0; i < files.length; ++i){
                    if (files[i].exists() && !files[i].delete()){
                        // moveToTempFile throws IllegalStateException if the rename fails; the
                        // IOException catch in loadFilenames does not catch it, so it leaves the
                        // constructor.
                        moveToTempFile(files[i]);
                    }
                }
            }
            //clear all properties
            pNames.clear();
            // Only the stamp remains, so a rewritten file is marked as current.
            pNames.setProperty(VERSION_KEY, ver);
        }
    }

    private void saveFilenames()
    {
        try {
            mutex.enterWriter();
            File f = getPropertyFile();
            // The old file is deleted, or moved aside if it cannot be deleted, before the map is
            // written to the same path.
            if (f != null && f.exists() && !f.delete())
            {
                moveToTempFile(f);
            }
            saveFilenames(pFilenames, getPropertyFile());
        } finally{
            mutex.leaveWriter();
            }
    }

    private void saveFilenames(Properties pNames, File pFile)
    {
        FileOutputStream out = null;
        try {
            // Stamps the map before writing if the key is missing.
            if (!pNames.containsKey(VERSION_KEY))
            {
                String ver = Integer.toString(FILE_VERSION_MAJOR) +
                    "." + FILE_VERSION_MINOR;
                pNames.setProperty(VERSION_KEY, ver);
            }
            out = new FileOutputStream(pFile);
            pNames.store(out, getPropertyFileHeader());
        } catch (IOException e) {
            java.util.logging.Logger.getLogger(AbstractHTCache.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Logger.getLogger(AbstractHTCache.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    protected boolean isIdExisting1(String id)
    {
        try {
            mutex.enterReader();
            return pFilenames.containsKey(id);
        } finally {
            mutex.leaveReader();
        }
    }

    /**
     * returns an existing or newly created file for the passed pub id
     * if an existing file will be returned it will be writeable
     * @brief method to get the caffile for the passed id
     */
    protected File getCacheFile1(String id)
    {
        try {
            mutex.enterWriter();
            File read = getCacheFileForRead1(id);
            File write = getCacheFileForWrite1(id);
            // When read and write differ, read is the basic-folder file, so it is copied into the
            // save folder and the caller gets a writable local copy; an id with no name gives null
            // for both and returns null.
            if (read != null && !read.equals(write))
            {
                try {
                    FileUtil.copyFile(read, write);
                } catch (IOException e) {
                    java.util.logging.Logger.getLogger(AbstractHTCache.class.getName()).log(Level.SEVERE, null, e);
                }
            }
            return write;
        } finally{
            mutex.leaveWriter();
        }
    }

    /**
     * Keeps up to eight ASCII letters or digits from id, so "ab-c/12x" gives "abc12x"; non-ASCII
     * letters are skipped.
     */
    protected String reserveFileName(String id)
    {
        // Select as more literal symbols up to eight
        StringBuilder sb = new StringBuilder();
        for (int i = 0, j = 0; j < 8 && i < id.length(); i++) {
            char c = id.charAt(i);
            if (c < 128) {
                if (Character.isLetter(c) || Character.isDigit(c)) {
                    sb.append(c);
                    j++;
                }
            }
        }

        // If literal symbols not presents in curent locaton use string "NULL"
        if (sb.length() == 0) {
            sb.append("NULL");
        }

        // Check that such filename not already reserved
        String retval = sb.toString();
        // Checks the map's values, the file names already in use, not its ids.
        if (!pFilenames.containsValue(retval)) {
            return retval;
        }

        // Add digit to filename for make unic file name
        int i = 1, pos = sb.length();
        while (true) {
            sb.append(i);
            retval = sb.toString();
            if (!pFilenames.containsValue(retval)) {
                return retval;
            }
            // The suffix is cut back to the base before the next try, so after "NULL1" comes
            // "NULL2" and not "NULL12".
            sb.setLength(pos);
            i++;
        }
    }

    protected File createCacheFile1(String id)
    {
        try {
            mutex.enterWriter();
            // An id that already has a name keeps it, and its file is returned untouched.
            String fname = pFilenames.getProperty(id, "");
            File retval;
            if (StringUtil.isEmptyString(fname)){
                fname = reserveFileName(id);
                pFilenames.put(id, fname);
                // The new mapping is written to disk before the file is returned.
                saveFilenames(pFilenames, getPropertyFile());
                retval = new File(getFolderForSave(), fname.trim());
                // A leftover file with the newly reserved name is deleted or moved away, so the
                // new entry starts without old data.
                if (retval.exists() && !retval.delete()){
                    moveToTempFile(retval);
                }
            } else{
                retval = new File(getFolderForSave(), fname.trim());
            }
            return retval;
        } finally{
            mutex.leaveWriter();
        }
    }

    private File getCacheFileForRead1(String id)
    {
        try {
            mutex.enterReader();
            String fname = pFilenames.getProperty(id, "").trim();
            // An unknown id, or one mapped to blank, has nothing to read.
            if (fname.length() <= 0) {
                return null;
            }

            File write = getCacheFileForWrite1(id);
            // A local copy in the save folder takes precedence over the basic folder.
            if (write.exists()) {
                return write;
            }
            File f = getBasicFolder();
            if (f == null) {
                return null;
            }
            // The basic folder is searched under the same file name as the local copy.
            File res = new File(getBasicFolder(), fname);
            if (res.exists()){
                return res;
            } else{
                return null;
            }
        } finally{
            mutex.leaveReader();
        }
    }


    private File getCacheFileForWrite1(String id)
    {
        try {
            mutex.enterReader();
            String fname = pFilenames.getProperty(id, "").trim();
            if (fname.length() <= 0) {
                return null;
            } else {
                // Only a path is built; the file may not exist yet.
                return new File(getFolderForSave(), fname);
            }
        } finally{
            mutex.leaveReader();
        }
    }

    /**
     * method remove the passed id for the cache and deletes the data-file
     * from file-system (in the case that the file-has not created yet
     * the method just returns without an exception)
     */
    protected void removeCacheEntry1(String id)
    {
        try {
            mutex.enterWriter();
            String fname = pFilenames.getProperty(id, "").trim();
            if (fname.length() == 0) {
                return;
            }

            File f = getCacheFileForWrite1(id);
            if (f != null && !f.delete()) {
                // A file that cannot be deleted now is scheduled for deletion when the JVM exits.
                f.deleteOnExit();
            }
            // The id is dropped from the map before saveFilenames writes the file, so the stored
            // property file no longer lists the removed id.
            pFilenames.remove(id);
            saveFilenames();
        } finally{
            mutex.leaveWriter();
        }
    }

    private void moveToTempFile(File file)
    {
        try {
            // The temp file is created only to reserve a unique name and is removed before the
            // rename.
            File f = File.createTempFile("sotmp", ".tmp");
            // The temp file is created in the default temp directory.
            f.delete();
            // A failed rename surfaces as an unchecked exception to every caller.
            if (!file.renameTo(f)){
                throw new IllegalStateException("Cannot move file " + file);
            }
        } catch (IOException ex) {
            Logger.getLogger(AbstractHTCache.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException("Cannot move file " + file, ex);
        }
    }

}
