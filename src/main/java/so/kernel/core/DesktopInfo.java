package so.kernel.core;

import java.io.Serializable;

/**
 *
 * Представляет записи из таблицы со сведениями о пользвателе (в основном, особенности рабочего стола).
 *
 */
public class DesktopInfo implements Serializable{

    /**
     * Changing this makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 7550360768255785491L;

    /** Идентификационный номер пользователя для которого указаны характеристики его рабочего стола*/
    private final Integer id;

    /** Код языка (например, "RU"), в котором выдаются сообщения пользователю */
    private String languageCode;

    /** Массив байтов для восстановления истории настройки внешнего вида интерфейса */
    private byte[] lafTheme;

    /** Наименование пользователя */
    private String userName;

    /** Содержимое фото пользователя */
    private byte[] photo;

    private String numericalType;

    /**
     * Создает неинициализированную запись с заданным идентификатором пользователя.
     * @param id Идентификатор пользователя
     */
    public DesktopInfo(final Integer id) {
        this.id = id;
    }

    /**
     * Возвращает индексное поле таблицы пользователей
     * @return Номер пользователя
     */
    public Integer getId() {
        return id;
    }

    /**
     * Устанавливает предпочтительную локализацию интерфейса для пользователя
     * @param languageCode Код языка
     */
    public void setLanguageCode(final String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * Возвращает предпочтительную локализацию интерфейса для пользователя
     * @return Код языка
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * Сохраняет во внутренне хранилище байтовый массив с настройками вида интфейса
     * @param lafTheme массив байтов с настройками вида интерфейса или null
     */
    public void setLafTheme(final byte[] lafTheme) {
        // The array is copied in and again on read, so callers can never change the stored theme
        // bytes.
        this.lafTheme = (lafTheme != null) ? lafTheme.clone() : null;
    }

    /**
     * Возвращает байтовый массив с настройками вида интерфейса
     * @return массив или null
     */
    public byte[] getLafTheme() {
        return lafTheme != null? lafTheme.clone(): null;
    }

    /**
     * Устанавливает имя пользователя
     * @param userName имя пользователя или null
     */
    public void setUserName(final String userName) {
        this.userName = userName;
    }

    /**
     * Возвращает имя пользователя.
     * @return имя пользователя
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Устанавливает массив, содержащий фото пользователя
     * @param photo массив с фото пользователя или null
     */
    public void setPhoto(final byte[] photo) {
        // The photo is copied the same way as lafTheme, in both directions.
        this.photo = (photo != null) ? photo.clone() : null;
    }

    /**
     * Возвращает массив, содержащий фото пользователя
     * @return массив с фото пользователя или null
     */
    public byte[] getPhoto() {
        return photo != null ? photo.clone() : null;
    }    
    
    public void setNumericalType(final String numericalType){
		this.numericalType = numericalType;
    }
    
    public String getNumericalType(){
		return numericalType;
    }        
}
