package so.kernel.core.rules;

import so.kernel.core.AsynchronousRule;
import so.kernel.core.Binder;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.TransactionEvent;

/**
 * Fill targets from a server request built from the parent data set.
 * @see KR_DocumentRead
 */
public class KR_Chk extends AsynchronousRule {
	private Binder binder;
	private int eventId;
	private String[] targets;
	private String error;
	private boolean throwError = false;

	public KR_Chk(Binder binder, int eventId, String target, String error) {
		this(binder, eventId, new String[] { target }, error);
	}

	public KR_Chk(Binder binder, int eventId, String[] targets, String error) {
		supportMultiThread(true);
		this.binder = binder;
		this.eventId = eventId;
		this.targets = targets != null ? targets.clone() : null;
		// A null error message falls back to a fixed default text.
		this.error = error != null ? error : "Company code not found";
	}

	protected void perform(KernelEvent e) {
		// extract content from parent
		DataField d = e.getDataField();
		// A null or blank field sends no request and leaves the targets untouched.
		if (d.getContent() == null || d.getContentString().trim().equals(""))
			return;
		DataSet ds = d.getParent();
		// send the request to the server

		TransactionEvent te = binder.applyMiddleEvent(eventId, ds);

		// get the corresponding row according to condition
		if (te.getException() != null || te.getResult() == null
				|| te.getResult().size() == 0) {
			// clear targets
			for (int i = 0; i < targets.length; i++) {
				ds.de(targets[i]).tryToSetContent("");
			}
			if (throwError)
				setError(d, error);
			else
				setWarning(d, error);
		} else {
			// get result
			DataSet rds = te.getResult();
			// put result in targets
			for (int i = 0; i < targets.length; i++) {
				// Each target name must exist in both the parent set and the result set.
				ds.de(targets[i]).tryToSetContent(
						rds.de(targets[i]).getContent());
			}
		}
	}
}
