/*
 * When a key field changes, looks up its content in a column of the document's historized snapshot
 * model and copies the matching row's named columns into the target fields. If the key is empty or
 * matches no row, the targets are cleared instead. A per-thread set records the Data objects being
 * written in the current chain of rule calls, so a target that changes in turn does not re-enter
 * and overwrite the field that started the chain. apply creates and tears down that set, apply1
 * does the lookup, and setValues writes the targets, skipping those in the set. If the model is
 * not ready, the lookup is queued on the model.
 */
package so.kernel.core.rules;

import java.util.HashSet;
import java.util.Set;

import so.kernel.core.Data;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.ht.DefaultHistorizeModel;

/**
 * Reference convertor for a DefaultHistorizeModel column (snapshot model version).
 */
public class KR_HTConnector extends Rule {
    /**
     * Data objects being written by connectors on the current thread; null when none is active, so
     * the outermost apply creates and clears it.
     */
    static ThreadLocal<Set<Data>> connectorSet = new ThreadLocal<Set<Data>>();
    private final Document doc;
    private final String localHTName;
    private final int sortColumn;
    private final String columnName;
    private final Data[] targets;
    private final String[] targetsName;

    public KR_HTConnector(Document doc, String localHTName, int sortColumn,
                          String columnName, Data target, String targetName) {
        this(doc, localHTName, sortColumn, columnName,
                new Data[]{target}, new String[]{targetName});
    }

    public KR_HTConnector(Document doc, String localHTName, int sortColumn,
                          String columnName, Data[] targets, String[] targetsName) {
        this.doc = doc;
        this.localHTName = localHTName;
        this.sortColumn = sortColumn;
        this.columnName = columnName;
        // Copies of the caller's arrays; targets[i] receives the model column named
        // targetsName[i].
        this.targets = (targets != null) ? targets.clone() : null;
        this.targetsName = (targetsName != null) ? targetsName.clone() : null;
    }

    /**
     * A row of -1 means no match: each target not in filterSet is set to null and the model is not
     * read, which is why apply1 can pass a null model.
     */
    private void setValues(final DefaultHistorizeModel model, int row, final Set<Data> filterSet) {
        if (row == -1) {
            for (int i = 0; i < targets.length; ++i) {
                if (!filterSet.contains(targets[i])) {
                    targets[i].tryToSetContent(null);
                }
            }
        } else {
            for (int i = 0; i < targets.length; ++i) {
                Object value = model.getValueAt(row, targetsName[i]);
                if (!filterSet.contains(targets[i])) {
                    targets[i].tryToSetContent(value);
                }
            }
        }
    }

    @Override
    protected void apply(KernelEvent e) {
        Set<Data> filterSet = connectorSet.get();
        boolean wasEmpty = false;
        // First connector on this thread: it creates the shared set and must clear it on exit.
        if (filterSet == null) {
            wasEmpty = true;
            filterSet = new HashSet<Data>();
            connectorSet.set(filterSet);
        } else {
            // This field is already being written higher up the same chain, so stopping here
            // breaks a cycle between connectors.
            if (filterSet.contains(e.getData())) {
                 return;
            }
        }
        filterSet.add(e.getData());
        int i = 0;
        try {
            // Proceeds only if at least one target is not already being written; if all are in the
            // set, nothing changes.
            for (; i < targets.length; ++i) {
                if (!filterSet.contains(targets[i])) {
                    apply1(e, filterSet);
                    return;
                }
            }
        } finally {
            // Runs on every exit, including the early return and exceptions, so the field is
            // released and the outermost call resets the thread's set.
            filterSet.remove(e.getData());
            if (wasEmpty) {
                connectorSet.set(null);
            }
        }
    }

    protected void apply1(KernelEvent e, final Set<Data> filterSet) {
        final Data d = e.getData();
        final Object obj = d.getContent();
        if (obj == null) {
            setValues(null, -1, filterSet);
        } else {
            final DefaultHistorizeModel model = doc.getHistorizeSnapshotModel(localHTName, sortColumn);
            Runnable task = new Runnable() {
                public void run() {
                    int row = model.indexOf(obj, columnName);
                    if (row == -1) {
                        setValues(model, -1, filterSet);
                        // The key matches no row, so the key field itself is emptied as well as
                        // the targets.
                        d.tryToSetContent(null);
                    } else {
                        setValues(model, row, filterSet);
                    }
                }
            };

            // If the model is not loaded yet, the lookup is handed to the model to run later, and
            // apply returns before the targets change.
            if (model.isReady()) {
                task.run();
            } else {
                model.addTask(task);
            }
        }
    }
}
