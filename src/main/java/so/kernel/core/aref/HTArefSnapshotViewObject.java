/*
 * View of a historized snapshot whose HTArefModel is built over the view itself, so the model
 * reads columns and rows through this proxy.
 */
package so.kernel.core.aref;

import java.util.Properties;

/**
 * Просмотры для снимка.
 */
public class HTArefSnapshotViewObject extends AbstractArefSnapshotViewObject {
    HTArefSnapshotViewObject(int sortColumn,Properties substitute) {
        super(sortColumn, substitute);
    }

    @Override
    protected ArefModel createModel(Properties substitute) {
        return new HTArefModel(this,substitute);
    }
}
