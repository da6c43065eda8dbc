package so.kernel.core.appprefs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Реализация интерфейся <code>AppPrefs</code> для настроек на стороне клиента.
 */
public class AppPrefsLocal implements AppPrefs,Serializable {
    /** Статический идентификатор класса. */
    private static final long serialVersionUID = -5341892351505616947L;
    
    /** Хранилище значений. */    
    private final Map<String,Object> values = new HashMap<String, Object>();
    
    /**
     * Увеличивает счетчик версий. Нереализовано в
     * локальной версии <code>AppPrefs</code>.
     * 
     * @throws IllegalStateException
     *          Всегда.
     */
    @Override
    public void increaseVersion() {
        // Local settings have no version; any caller that bumps the version must be given the
        // remote implementation.
        throw new IllegalStateException("This method is not implemented in Local version of AppPrefs");
    }

    /**
     * Нереализовано в локальной версии <code>AppPrefs</code>.
     * 
     * @throws IllegalStateException
     *          Всегда.
     */
    @Override
    public int getVersion() {
        // Throws rather than returning zero, so a local instance is never mistaken for a remote
        // one at version zero.
        throw new IllegalStateException("This method is not implemented in Local version of AppPrefs");
    }
    
    /**
     * Заполнить хранилище значением 
     * 
     * @param key - ключ
     * @param value - значение
     */
    @Override
    public void putValue(String key,Object value) {
        // A repeated key replaces the earlier value; null keys and values are accepted by the
        // backing HashMap.
        values.put(key, value);
    }
    
    /**
     * Поиск по ключу.
     * 
     * @param key - ключ
     * @return - значение.
     */
    @Override
    public Object getValue(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return values.get(key);
    }
    
    /**
     * Нереализовано для локальной версии <code>AppPrefs</code>.
     * 
     * @throws IllegalStateException
     *          Всегда.
     */
    @Override
    public void setChanged(boolean isChanged) {
        // There is no change tracking locally, so both flag methods throw.
        throw new IllegalStateException("This method is not implemented in Local version of AppPrefs");
    }
    /**
     * Нереализовано для локальной версии <code>AppPrefs</code>.
     * 
     * @throws IllegalStateException
     *          Всегда.
     */
    @Override
    public boolean isChanged() {
        // Same as setChanged: calling this on a local instance always fails.
        throw new IllegalStateException("This method is not implemented in Local version of AppPrefs");
    }
}
