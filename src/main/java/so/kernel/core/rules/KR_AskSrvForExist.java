package so.kernel.core.rules;

import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.MessageDestination;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.ServerEvent;

/**
 * Ask a Server to verify an exist code.
 */
public class KR_AskSrvForExist extends Rule {
	protected Document doc;
	protected int middleEventId;
	protected Object dataRequestBase;
	protected Object[] target;
	protected String errorMsg;

	public KR_AskSrvForExist(Document doc, int middleEventId,
			Object dataRequestBase, Object target, String errorMsg) {
		this(doc, middleEventId, dataRequestBase, new Object[] { target },
				errorMsg);
	}

	public KR_AskSrvForExist(Document doc, int middleEventId,
			Object dataRequestBase, Object[] target, String errorMsg) {
		this.doc = doc;
		this.middleEventId = middleEventId;
		this.dataRequestBase = dataRequestBase;
		// The target array is cloned; a null array causes a failure later in
		// getMessageDestination.
		this.target = target != null ? target.clone() : null;

		this.errorMsg = errorMsg;
	}

	protected Object[] getTarget() {
		return target;
	}

	protected MessageDestination[] getMessageDestination() {
		Object[] targets = getTarget();
		MessageDestination[] md = new MessageDestination[targets.length];
		for (int i = 0; i < targets.length; i++) {
			// Each target must resolve to a DataField, otherwise the cast fails.
			md[i] = (DataField) doc.getData(targets[i]);
		}
		return md;
	}

	/**
	 * The error is set on every target only when the server answers true; false, no answer or a
	 * failed request set nothing.
	 */
	@Override
	public void apply(KernelEvent e) {
		// ask the server
		if (askServerForVerify()) {
			// get the destination
			MessageDestination[] md = getMessageDestination();
			// set the error
			Rule.getAnonymousRule().setError(getList(md), errorMsg,
					KernelEventConstants.DATA_CHANGED);
		}
	}

	// override to return request data for relevant parameters
	protected DataSet getRequestData() {
		// build document to send
		DataSet query = new DataSet(doc.getName());
		// The request carries a clone of the base data, so the document's own Data is not attached
		// to the query.
		query.addData((Data) doc.getData(dataRequestBase).clone());
		return query;
	}

	/**
	 *  ask the server to verify presence of code
	 * @return the boolean result returned by the server, false otherwise
	 */
	protected boolean askServerForVerify() {
		// build document to send
		DataSet query = getRequestData();
		// send computation request
		TransactionEvent te = doc.applyMiddleEvent(middleEventId, query);
		Throwable exception = te.getException();
		// A transport or server exception is logged and counted as false.
		if (exception != null) {
			Logger.getLogger(KR_AskSrvForExist.class.getName()).log(
					Level.SEVERE, null, exception);
		} else {
			ServerEvent event = te.getResultEvent();
			// check if the event returns a new document
			if (event != null && event.isConsumed()) {
				DataSet newDoc = (DataSet) event.getSource();
				Object value = newDoc.getContent();
				// Only a Boolean content is accepted; any other result type reads as false.
				if (value != null && value instanceof Boolean) {
					return ((Boolean) (value)).booleanValue();
				}
			}
		}
		return false;
	}

}
