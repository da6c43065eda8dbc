/*
 * Runs the same server read as KR_DocumentRead inside perform, without any dialog. Clearing
 * depends on the type of each target's content and can be switched off. Errors and warnings can be
 * suppressed or reported against another event. targetClear records whether the last run ended by
 * clearing, so callers can ask isResultOk afterwards.
 */
package so.kernel.core.rules;

import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.AsynchronousRule;
import so.kernel.core.Binder;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.TransactionEvent;

/**
 * Compute a target from a document query, asynchronously.
 * 
 * Targets have to be in the first level of the set. If the server returns no
 * result, the targets are cleared (set to empty, 0 or null). If the server
 * returns a single document, its values are set in the targets.
 */
public class KR_DocumentReadAsyn extends AsynchronousRule {
	private Binder binder;
	private int eventId;
	private String[] targets;

	private boolean errorsEnabled = true;
	/**
	 * Reset at the start of each perform and set by clearTargets even when toClearTargets is
	 * false. It therefore reports "no result" whether or not fields were actually changed.
	 */
	private boolean targetClear = false;
	/**
	 * When set, errors and warnings are reported with this event instead of the one that triggered
	 * the run.
	 */
	private KernelEvent errorFieldEvent = null;

	/**
	 * Defines if clearTargets actually clears the declared targets
	 */
	public boolean toClearTargets = true;

	public KR_DocumentReadAsyn(Binder binder, int eventId, String target) {
		this(binder, eventId, new String[] { target });
	}

	public KR_DocumentReadAsyn(Binder binder, int eventId, String[] targets) {
		supportMultiThread(false);
		this.binder = binder;
		this.eventId = eventId;
		this.targets = targets != null ? targets.clone() : null;
	}

	/**
	 * Clear all targets, if toClearTargets is set
	 * 
	 * @param root
	 *            root is the document
	 */
	protected void clearTargets(DataSet root) {
		targetClear = true;
		if (toClearTargets) {
			for (int i = 0; i < targets.length; i++) {
				DataField df = root.de(targets[i]);
				Object cont = df.getContent();
				// Null contents are left as they are. Strings become "", written only if not
				// already empty; numbers become 0; anything else becomes null. For example, 42
				// becomes 0 and a Date becomes null.
				if (cont != null) {
					if (cont instanceof String) {
						if (!"".equals(df.getContent()))
							df.tryToSetContent("");
					} else if (cont instanceof Number) {
						// The value passed is an Integer 0, whatever the numeric type of the old
						// content.
						df.tryToSetContent(0);
					} else
						df.tryToSetContent(null);
				}
			}
		}
	}

	protected DataSet prepareToSend(KernelEvent e) {
		// extract content from parent
		DataField d = e.getDataField();
		return d.getParent();
	}

	protected Object prepareResult(DocumentRead_Item[] items, String target)
			throws PropertyVetoException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			int type = items[i].getType();
			if (type == DocumentRead_Item.DOCUMENT) {
				DataSet set = items[i].getDataSet();
				sb.append(set.de(target).getContent());
				sb.append('\n');
			} else if (type == DocumentRead_Item.ERROR) {
				throw new PropertyVetoException("", null);
			}
		}
		return sb.toString();
	}

	protected void perform(KernelEvent e) {
		targetClear = false;
		// Chosen once at the start of the run, so calling setErrorFieldEvent during the run only
		// affects later runs.
		KernelEvent erEvent = errorFieldEvent != null ? errorFieldEvent : e;
		DataField d = e.getDataField();
		DataSet root = d.getParent();

		if (d.getContent() == null || d.getContentString().trim().equals("")) {
			clearTargets(root);
			return;
		}
		DataSet criteria = prepareToSend(e);
		TransactionEvent te = binder.applyMiddleEvent(eventId, criteria);

		// get the corresponding row according to condition
		if (te.getException() != null || te.getResult() == null
				|| te.getResult().getContent() == null) {
			clearTargets(root);
		} else {
			DataSet dest = te.getResult();
			if (dest.getContent() instanceof DocumentRead_Item) {
				DocumentRead_Item item = (DocumentRead_Item) dest.getContent();
				if (item.getType() == DocumentRead_Item.ERROR) {
					clearTargets(root);
					if (errorsEnabled)
						setError(d, item.getMessage(), erEvent);
				} else if (item.getType() == DocumentRead_Item.WARNING) {
					clearTargets(root);
					if (errorsEnabled) {
						setWarning(d, item.getMessage(), erEvent);
					}
				} else if (item.getType() == DocumentRead_Item.DOCUMENT) {
					DataSet set = item.getDataSet();
					for (int i = 0; i < targets.length; i++) {
						// A target missing from the returned set is logged as a warning and
						// skipped, so the remaining targets are still filled.
						try {
							root.de(targets[i]).tryToSetContent(
									set.de(targets[i]).getContent());
						} catch (NullPointerException nx) {
							Logger.getLogger(KR_DocumentReadAsyn.class.getName()).
									log(Level.WARNING, "KR_DocumentReadAyn: Non-existing target {0} in set {1}",
									new Object[] {targets[i], set.getLongName()});
						}
					}
				}
			} else {
				DocumentRead_Item[] items = (DocumentRead_Item[]) dest
						.getContent();
				for (int i = 0; i < targets.length; i++) {
					// A vetoed target is left untouched without logging, and targetClear stays
					// false for this run.
					try {
						root.de(targets[i]).tryToSetContent(prepareResult(items, targets[i]));
					} catch (PropertyVetoException ex) {
					}
				}
			}
		}
	}

	public void setErrorsAllowed(boolean errorsEnabled) {
		this.errorsEnabled = errorsEnabled;
	}

	public void setErrorFieldEvent(KernelEvent event) {
		this.errorFieldEvent = event;
	}

	public boolean isTargetClear() {
		return targetClear;
	}

	/**
	 * Also true before any run and after an array result whose targets were all vetoed, since only
	 * clearTargets sets targetClear.
	 */
	public boolean isResultOk() {
		return !targetClear;
	}

	public void setToClearTargets(boolean cl) {
		this.toClearTargets = cl;
	}

	public boolean isToClearTargets() {
		return toClearTargets;
	}
}
