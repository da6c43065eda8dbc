package so.kernel.core.aref;

/**
 * Базовый интерфейс, для работы с aref данными.
 */
public interface ArefSnapshotObject {
    /**
     * Возвратить  представление объекта.
     */
    ArefSnapshotViewObject getViewObject(int sortColumn);
}
