/*
 * Gives a binder a copy of a target data set plus a result data set, and lets a listener choose
 * how they combine through a three-state mode: TRUE adds the result to the target, FALSE replaces
 * the target with the result, and null, the starting state, uses only the target.
 */
package so.kernel.core.events;

import so.kernel.core.Binder;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;

public class ClientMiddleEvent extends KernelEvent {

	private static final long serialVersionUID = -8782411579719952447L;
	/**
	 * Transient fields are null after deserialization, so a deserialized event reports
	 * use-only-target.
	 */
	private final transient DataSet target;
	private final transient DataSet result;

	private transient Boolean mode;

	public ClientMiddleEvent(Binder source, int id, DataSet target, DataSet result) {
		super(source, id);
		// The event keeps the clone, not the caller's target; a null target throws here.
		this.target = (DataSet) target.clone();
		this.result = result;
	}

	public Binder getBinder() {
		return (Binder) getSource();
	}

	public DataSet getTarget() {
		return target;
	}

	public DataSet getResult() {
		return result;
	}

	public boolean doAddResultToTarget() {
		return Boolean.TRUE.equals(mode);
	}

	public void addResultToTarget() {
		mode = Boolean.TRUE;
	}

	public boolean doReplaceTargetWithResult() {
		return Boolean.FALSE.equals(mode);
	}

	public void replaceTargetWithResult() {
		mode = Boolean.FALSE;
	}

	public boolean doUseOnlyTarget() {
		return mode == null;
	}

	public void useOnlyTarget() {
		mode = null;
	}
}
