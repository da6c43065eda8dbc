package so.kernel.core.appprefs;

/**
 * Интерфейс для хранения произвольных данных между 
 * сессиями пользователя.
 */
public interface AppPrefs {
    /**
     * Увеличивает счетчик версий.
     */
    public void increaseVersion();
    
    /**
     * Version counter value; the local implementation throws instead of returning one, so callers
     * must know which implementation they hold.
     */
    public int getVersion();
    
    /**
     * Заполнить хранилище значением 
     * 
     * @param key - ключ
     * @param value - значение
     */
    public void putValue(String key,Object value);
    
    /**
     * Поиск по ключу.
     * 
     * @param key - ключ
     * @return - значение.
     */
    public Object getValue(String key);

    /**
     * @param isChanged the isChanged to set
     */
    public void setChanged(boolean isChanged);

    /**
     * @return the isChanged
     */
    public boolean isChanged();
}
