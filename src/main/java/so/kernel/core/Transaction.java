/*
 * Holds the identity of one server transaction (ids, sign values, operation, binder name and
 * document info) and drives its steps. Each step wraps its inputs in a TransactionEvent, hands it
 * to the single registered TransactionListener and returns that same event, which the listener
 * fills with a result or an exception. Only startTransaction acts on the outcome, copying the
 * returned normal and keys sets back into the binder. The listener is transient, so after
 * deserialization one must be added again before any step, or the call fails with
 * NullPointerException.
 */
package so.kernel.core;

import java.io.IOException;
import java.io.Serializable;
import java.util.TooManyListenersException;

import so.kernel.core.events.ServerEvent;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;

public class Transaction implements Serializable, DesktopObject{
	private static final long serialVersionUID = 826679023481049230L;
	
	private int id;
	private long middleSign;
	private long sign; 
	private AbstractOperation operation;
	private Object binderName;
	private DocumentInfo docInfo;
	private int shortcutId;
	private transient TransactionListener transactionListener = null;
	
	protected Transaction(){}

	public Transaction(int id, long middleSign, long sign, AbstractOperation operation, Object binderName, DocumentInfo docInfo, int shortcutId){
		this.id = id;
		this.middleSign = middleSign;
		this.sign = sign;
		this.operation = operation;
		this.binderName = binderName;
		this.docInfo = docInfo;
		this.shortcutId = shortcutId;
	}
	
	public int getId() {
		return id;
	}

	public long getMiddleSign() {
		return middleSign;
	}
	
	public long getSign() {
		return sign;
	}
	
	public AbstractOperation getOperation() {
		return operation;
	}
	
	public Object getBinderName() {
		return binderName;
	}
	
	public DocumentInfo getDocInfo() {
		return docInfo;
	}
	
	public int getShortcutId() {
		return shortcutId;
	}
	
	public TransactionEvent startTransaction(Binder doc){
		// The listener receives a clone of the keys set, not the binder's own set.
		DataSet keys = (DataSet) doc.getKeys().clone();
		TransactionEvent event = new TransactionEvent(this,doc,keys);
		
		transactionListener.startTransaction(event);
		
		Throwable exception = event.getException();
		if(exception != null){
			return event;
		}
		
		DataSet newDoc = event.getResult();
		if(newDoc == null){
			return event;
		}

		// Each part is copied only when the result has a child of that name, so a result without
		// normal leaves the binder's normal untouched.
		DataSet ds;
		ds = (DataSet) newDoc.getData("normal");
		if(ds != null) doc.getNormal().copyFrom(ds);
		ds = (DataSet) newDoc.getData("keys");
		if(ds != null) doc.getKeys().copyFrom(ds);
		
		return event;
	}
	
	public TransactionEvent runMiddleEvent(Binder doc, ServerEvent serverEvent){
		TransactionEvent event = new TransactionEvent(this,doc, serverEvent);
		transactionListener.runMiddleEvent(event);
		
		Throwable exception = event.getException();
		if(exception != null){
			return event;
		}

		return event;
	}
	
	/**
	 * Without a wildcard argument, the event carries null.
	 */
	public TransactionEvent commit(Binder doc, DataSet data, Operation operation){ return commit(doc, data, operation, null); }
	public TransactionEvent commit(Binder doc, DataSet data, Operation operation, byte[] uaWildcard){
		TransactionEvent event = new TransactionEvent(this, doc, data, operation.getName(), uaWildcard);
		transactionListener.commitTransaction(event);
		Throwable exception = event.getException();
		if(exception != null){
			return event;
		}
		return event;
	}
	
	public TransactionEvent checkAccessRightGCF(Binder doc, int opIds[]){
		DataSet ds = new DataSet();
		// Operation ids travel as the content of an otherwise empty DataSet.
		ds.tryToSetContent(opIds);
		
		TransactionEvent event = new TransactionEvent(this,doc, ds);
	
		transactionListener.checkAccessRightGCF(event);
		
		Throwable exception = event.getException();
		if(exception != null){
			return event;
		}
		
		return event;
	}
	
	public TransactionEvent rollback(Binder doc) {
		DataSet keys = (DataSet) doc.getKeys().clone();
		TransactionEvent event = new TransactionEvent(this, doc, keys);
		
		transactionListener.rollbackTransaction(event);
		
		Throwable exception = event.getException();
		if(exception != null){
			return event;
		}
		
		return event;
	}
	
	public TransactionEvent cancel(Binder doc) {
		// Cancel sends no parameter set.
		TransactionEvent event = new TransactionEvent(this, doc, (DataSet) null);
		
		transactionListener.cancelTransaction(event);
		
		Throwable exception = event.getException();
		if(exception != null){
			return event;
		}
		
		return event;
	}
	
	public synchronized void addTransactionListener(TransactionListener listener) throws TooManyListenersException {
  		
        // Only one listener is allowed; a second registration throws until
        // removeTransactionListener clears the slot, which it does whatever listener is passed.
        if (transactionListener != null) {
            throw new TooManyListenersException();
        }
        transactionListener = listener;
	}

	public synchronized void removeTransactionListener(TransactionListener listener) {
		transactionListener = null;
    }


	/**
	 * Field order here must match loadDesktop exactly; the listener is not written.
	 */
	public void saveDesktop(DesktopOutputStream sos) throws IOException {
		sos.writeObject(binderName);
		sos.writeObject(docInfo);
		sos.writeInt(id);
		sos.writeLong(middleSign);
		sos.writeObject(operation);
		sos.writeInt(shortcutId);
		sos.writeLong(sign);
	}

	public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
		binderName = sis.readObject();
		docInfo = (DocumentInfo)sis.readObject();
		id = sis.readInt();
		middleSign = sis.readLong();
		operation = (AbstractOperation)sis.readObject();
		shortcutId = sis.readInt();
		sign = sis.readLong();
	}
}
