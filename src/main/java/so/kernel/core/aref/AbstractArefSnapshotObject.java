/*
 * Base for snapshot objects of one event in a Document. It caches one view per sort column in a
 * weak collection. As a RefreshListener registered with TableManager, it pushes each refresh to
 * every live view through the subclass's updateView. getViewObject creates a view on the first
 * request for a sort column and reuses it while it stays reachable.
 */
package so.kernel.core.aref;

import java.util.ArrayList;
import java.util.List;

import so.kernel.core.Document;
import so.util.WeakCollection;

/**
 * Предок снимков.
 */
public abstract class AbstractArefSnapshotObject implements ArefSnapshotObject,RefreshListener {
    protected final Document doc;
    protected final String eventName;
    
    /**
     * Views are held weakly, so iteration can yield null for collected entries; both loops below
     * skip those.
     */
    private final WeakCollection<ArefSnapshotViewObject> viewObjects = new WeakCollection<ArefSnapshotViewObject>();
    
    protected AbstractArefSnapshotObject(Document doc,String eventName) {
        this.doc = doc;
        this.eventName = eventName;
        TableManager.addSnapshotRefreshListener(doc, eventName, this);
    }
    
    protected abstract ArefSnapshotViewObject createViewObject(int sortColumn);
    protected abstract void updateView(ArefSnapshotViewObject viewObject);
    
    protected final void updateView() {
        // Live views are copied under the lock and updated after it is released, so the lock is
        // not held while the subclass rebuilds each view.
        List<ArefSnapshotViewObject> v = new ArrayList<ArefSnapshotViewObject>();
        synchronized (this) {
            for (ArefSnapshotViewObject viewObject:viewObjects) {
                if (viewObject!=null)
                    v.add(viewObject);
            }
        }
        for (ArefSnapshotViewObject viewObject:v) {
            updateView(viewObject);
        }
    }
    
    @Override
    public final ArefSnapshotViewObject getViewObject(int sortColumn) {
        synchronized (this) {
            for (ArefSnapshotViewObject viewObj:viewObjects) {
                if (viewObj!=null) {
                    if (viewObj.getSortedColumn()==sortColumn)
                        return viewObj;
                }
            }
            // createViewObject runs while this object's lock is held.
            ArefSnapshotViewObject rval = createViewObject(sortColumn);
            viewObjects.add(rval);
            // Again once the view has loaded the table: before that TableManager drops the listener.
            TableManager.addSnapshotRefreshListener(doc, eventName, this);
            return rval;
        }
    }

    public String getEventName() {
        return eventName;
    }
    
    @Override
    public void refresh() {
        updateView();
    }
}
