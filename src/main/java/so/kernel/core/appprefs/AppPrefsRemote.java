/*
 * Server-side key/value store of preferences kept in a HashMap, with a version counter and a
 * change flag. putValue marks the store as changed, and only setChanged clears the flag. The flag
 * is transient, so it reads false again after deserialization, while the map and the version are
 * serialized.
 */
package so.kernel.core.appprefs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Реализация интерфейся <code>AppPrefs</code> для настроек на стороне сервера.
 */
public class AppPrefsRemote implements AppPrefs,Serializable {
    /** Статический идентификатор класса. */
    private static final long serialVersionUID = -5299775467396553708L;
    
    /** Хранилище значений. */
    private final Map<String,Object> values = new HashMap<String, Object>();
    /** Счетчик версий. */
    private int version = 0;
    /** Флаг изменения настроек. */
    private transient boolean isChanged = false;

    /**
     * @see so.kernel.core.appprefs.AppPrefs#increaseVersion() 
     */
    @Override
    public void increaseVersion() {
        // putValue does not touch the version, so a caller that wants a new version must call this
        // itself.
        version++;
    }

    /**
     * @see so.kernel.core.appprefs.AppPrefs#getVersion()
     */
    @Override
    public int getVersion() {
        return version;
    }
    
    /**
     * @see so.kernel.core.appprefs.AppPrefs#putValue(java.lang.String, java.lang.Object)
     */
    @Override
    public void putValue(String key,Object value) {
        values.put(key, value);
        // The flag is only ever raised here; setChanged(false) is the only way to reset it after a
        // write.
        if (!isChanged)
            isChanged = true;
    }
    
    /**
     * @see so.kernel.core.appprefs.AppPrefs#getValue(java.lang.String)
     */
    @Override
    public Object getValue(String key) {
        return values.get(key);
    }
    /**
     * @see so.kernel.core.appprefs.AppPrefs#setChanged(boolean)
     */
    @Override
    public void setChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }
    
    /**
     * @see so.kernel.core.appprefs.AppPrefs#isChanged()
     */
    @Override
    public boolean isChanged() {
        return this.isChanged;
    }
}
