/*
 * Carries one transaction step's inputs to the listener: binder, parameter set, operation name,
 * wildcard bytes or an incoming server event. It brings back the step's outputs: a result set, a
 * result server event and any exception. The binder field is transient, so it is null after
 * deserialization.
 */
package so.kernel.core;

import java.util.EventObject;

import so.kernel.core.events.ServerEvent;

public class TransactionEvent extends EventObject{
	private static final long serialVersionUID = -1158598914983107284L;
	
	private transient Binder doc;
	private DataSet param;
	private String operationName;
	private DataSet result;
	private ServerEvent event;
	private ServerEvent resultEvent;
	private byte[] uaWildcard;
	private Throwable exception;
	
	/**
	 * Each constructor sets only the fields its step needs; the rest stay null.
	 */
	public TransactionEvent(Transaction source, Binder doc, DataSet param) {
		super(source);
		this.doc = doc;
		this.param = param;
	}
	
	public TransactionEvent(Transaction source, Binder doc, DataSet param, String operationName) {
		super(source);
		this.doc = doc;
		this.param = param;
		this.operationName = operationName;
	}
	
	public TransactionEvent(Transaction source, Binder doc, DataSet param, String operationName, byte[] uaWildcard) {
		super(source);
		this.doc = doc;
		this.param = param;
		this.operationName = operationName;
		this.uaWildcard = uaWildcard;
	}

	public TransactionEvent(Transaction source, Binder doc, ServerEvent event) {
		super(source);
		this.doc = doc;
		this.event = event;
	}

	public Transaction getTransaction() {
		return (Transaction)getSource();
	}
	
	public Binder getDoc() {
		return doc;
	}
	
	public DataSet getParam() {
		return param;
	}
	
	public String getOperationName() {
		return operationName;
	}
	public byte[] getUaWildcard(){
		return uaWildcard;
	}
	public void setResult(DataSet aResult) {
		result = aResult;
	}

	public DataSet getResult() {
		return result;
	}
	
	public ServerEvent getEvent() {
		return event;
	}
	
	public ServerEvent getResultEvent() {
		return resultEvent;
	}
	
	public void setResultEvent(ServerEvent aResultEvent) {
		this.resultEvent = aResultEvent;
		// A consumed result event whose source is a DataSet also becomes the result, replacing any
		// earlier setResult value; otherwise result is left unchanged.
		if(resultEvent != null && resultEvent.isConsumed() && resultEvent.getSource() instanceof DataSet){
			result = (DataSet) resultEvent.getSource();	
		}
	}

	public void setException(Throwable anException) {
		exception = anException;
	}

	public Throwable getException() {
		return exception;
	}
}
