/*
 * Base view: a ProxyArefObject whose wrapped object is set later through setArefObject, with a
 * fixed sort column and a model created from the substitute properties. Because isReady returns
 * true and addTask runs the task at once, work passed to the proxy executes synchronously on the
 * caller's thread.
 */
package so.kernel.core.aref;

import java.util.Properties;

import so.aref.ArefObject;

/**
 * Предок просмотров.
 */
public abstract class AbstractArefSnapshotViewObject extends ProxyArefObject implements ArefSnapshotViewObject {
    private final int sortColumn;
    private ArefModel model;
    private final Properties substitute;
    
    AbstractArefSnapshotViewObject(int sortColumn,Properties substitute) {
        // Starts with no parent: until setArefObject is called, the proxy reports zero rows and
        // columns and getModel returns null.
        super(null);
        this.sortColumn = sortColumn;
        this.substitute = substitute;
    }
    
    protected abstract ArefModel createModel(Properties substitute);
    
    void setArefObject(ArefObject anArefObject) {
        synchronized (this) {
            setParent(anArefObject);
            // The model is built once, on the first call, and is reused when the parent changes
            // later.
            if (model==null){
                model = createModel(substitute);
            }
        }
    }
    
    @Override
    public int getSortedColumn() {
        return sortColumn;
    }
    
    @Override
    public ArefModel getModel() {
        return model;
    }
    
    @Override
    public ArefObject getArefObject() {
        // Returns the proxy itself rather than its parent, so callers keep working through this
        // view when the parent is swapped.
        return this;
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected void addTask(Runnable task) {
        task.run();
    }
}
