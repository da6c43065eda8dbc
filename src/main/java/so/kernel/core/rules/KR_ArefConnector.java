/*
 * Looks up the event Data's content in one column of an aref model and copies named columns of the
 * matching row into the target Data objects, clearing them when the content is null or has no
 * match. A per-thread set records which Data are currently being handled on this thread. If
 * setting a target fires a connector again for Data already in that set, the nested call is
 * skipped instead of recursing. apply manages the set and calls apply1, which finds the row and
 * passes it to setValues.
 */
package so.kernel.core.rules;

import java.util.HashSet;
import java.util.Set;

import so.kernel.core.Data;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.aref.ArefModel;

/**
 * Rule that fills target Data objects from an aref model row matching the event's Data
 */
public class KR_ArefConnector extends Rule {
	private final Document doc;
	private final String localName;
	private final int sortColumn;
	private final String columnName;
	private final Data[] targets;
	/**
	 * Parallel to targets: targetsName[i] names the model column copied into targets[i].
	 */
	private final String[] targetsName;

	public KR_ArefConnector(Document doc, String localName, int sortColumn,
			String columnName, Data target, String targetName) {
		this(doc, localName, sortColumn, columnName, new Data[] { target },
				new String[] { targetName });
	}

	public KR_ArefConnector(Document doc, String localName, int sortColumn,
			String columnName, Data[] targets, String[] targetsName) {
		this.doc = doc;
		this.localName = localName;
		this.sortColumn = sortColumn;
		this.columnName = columnName;
		this.targets = targets != null ? targets.clone() : null;
		this.targetsName = targetsName != null ? targetsName.clone()
				: null;
	}

	/**
	 * Hook for the model lookup; override to use another model source.
	 */
	protected ArefModel getModel(Document doc, String localeName, int sortColumn) {
		return doc.getArefReferenceModel(localeName, sortColumn);
	}

	/**
	 * Row -1 sets every target to null; otherwise each target gets its column value from that row.
	 * Targets already in filterSet are skipped so a Data is never written while its own update is
	 * in progress.
	 */
	private void setValues(ArefModel model, int row, Set<Data> filterSet) {
		if (row == -1) {
			for (int i = 0; i < targets.length; i++) {
				if (!filterSet.contains(targets[i]))
					targets[i].tryToSetContent(null);
			}
		} else {
			for (int i = 0; i < targets.length; i++) {
				Object value = model.getValueAt(row, targetsName[i]);
				if (!filterSet.contains(targets[i]))
					targets[i].tryToSetContent(value);
			}
		}
	}

	// Data currently being processed in this thread, to avoid recursive updates
	static ThreadLocal<Set<Data>> connectorSet = new ThreadLocal<Set<Data>>();

	/**
	 * The call that finds no set creates it and drops it again in finally. Nested calls share that
	 * set, and the outermost call leaves the thread without a set even if apply1 throws.
	 */
	protected void apply(KernelEvent e) {
		Set<Data> filterSet = connectorSet.get();
		boolean wasEmpty = false;
		if (filterSet == null) {
			wasEmpty = true;
			filterSet = new HashSet<Data>();
			connectorSet.set(filterSet);
		} else if (filterSet.contains(e.getData())) {
			return;
		}
		filterSet.add(e.getData());
		try {
			// apply1 runs at most once, and only if at least one target is not already being
			// processed.
			for (int i = 0; i < targets.length; i++) {
				if (!filterSet.contains(targets[i])) {
					apply1(e, filterSet);
					break;
				}
			}
		} finally {
			filterSet.remove(e.getData());
			if (wasEmpty)
				connectorSet.set(null);
		}
	}

	protected void apply1(KernelEvent e, Set<Data> filterSet) {
		// extract content from the event data
		Data d = e.getData();
		Object obj = d.getContent();
		if (obj == null) {
			setValues(null, -1, filterSet);
		} else {
			ArefModel model = getModel(doc, localName, sortColumn);
			// get the corresponding row according to condition
			int row = model.indexOf(obj, columnName);
			if (row == -1) {
				// clear targets
				setValues(model, -1, filterSet);
				// An unmatched value also clears the source Data itself. For example, if the
				// content is not found in the column, every free target and d are set to null.
				d.tryToSetContent(null);
			} else {
				// put result in targets
				setValues(model, row, filterSet);
			}
		}
	}
}
