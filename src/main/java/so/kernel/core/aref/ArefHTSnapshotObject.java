package so.kernel.core.aref;

import java.util.Date;

/**
 * Интерфейс снимков.
 */
public interface ArefHTSnapshotObject extends ArefSnapshotObject {
    /**
     * Установить время
     * 
     * @param time - время снимка
     * @return true если для указанного времени есть снимок
     */
    boolean setTime(Date time);
    /**
     * Установить текущее время
     * 
     * @return true если установлено время и если есть база для построения
     * текущего снимка
     */
    boolean setNowTime();
    
    /**
     * Получить время
     * 
     * @return время
     */
    Date getTime();
    
    /**
     * Узнать, отображается ли текущее состояние
     */
    boolean isNowSnapshot();
    
    /**
     * Возвратить копию.
     * 
     * @return - копия
     */
    ArefHTSnapshotObject getCopyInstance();
}
