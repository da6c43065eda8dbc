package so.kernel.core.aref;

import so.aref.ArefObject;

/**
 * Интерфейс просмотров.
 */
public interface ArefSnapshotViewObject {
    /**
     * Возвратить колонку, по которой  отсортирована таблица
     * 
     * @return номаер колонки
     */
    int getSortedColumn();
    
    /**
     * Возвратить модель
     * 
     * @return модель
     */
    ArefModel getModel();
    
    /**
     * Возвратить объект.
     * 
     * @return объект
     */
    ArefObject getArefObject();
}
