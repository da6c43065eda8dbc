/*
 * A view object whose model is a RefArefModel built over this view and the substitute properties
 * passed in.
 */
package so.kernel.core.aref;

import java.util.Properties;

class RefArefSnapshotViewObject extends AbstractArefSnapshotViewObject {

    RefArefSnapshotViewObject(int sortColumn, Properties substitute) {
        super(sortColumn, substitute);
    }

    @Override
    protected ArefModel createModel(Properties substitute) {
        return new RefArefModel(this, substitute);
    }
}
