/*
 * Serves reference (non-historized) aref objects for one document event to snapshot views.
 * Creating a view fetches the substitute properties and the object sorted by the requested column.
 * Each update fetches the object again, using the view's current sort column.
 */
package so.kernel.core.aref;

import java.util.Properties;

import so.aref.ArefObject;
import so.kernel.core.Document;

public class RefArefSnapshotObject extends AbstractArefSnapshotObject {

    public RefArefSnapshotObject(Document doc, String eventName) {
        super(doc, eventName);
    }

    @Override
    protected void updateView(ArefSnapshotViewObject viewObject) {
        int sortColumn = viewObject.getSortedColumn();
        // The object is fetched through TableManager on every update and may be null when the
        // event is unknown or loading fails.
        ArefObject arefObject = TableManager.getReferenceObject(doc, eventName, sortColumn);
        ((RefArefSnapshotViewObject) viewObject).setArefObject(arefObject);
    }

    @Override
    protected ArefSnapshotViewObject createViewObject(int sortColumn) {
        // The false flag matches the non-historized form used by getReferenceObject below.
        Properties substitute = TableManager.getSubstitute(doc, eventName, false);
        ArefObject arefObject = TableManager.getReferenceObject(doc, eventName, sortColumn);
        RefArefSnapshotViewObject rval = new RefArefSnapshotViewObject(sortColumn, substitute);
        rval.setArefObject(arefObject);
        return rval;
    }
}
