/*
 * Runs the lifecycle of one document: initializing its data tree and GUI, verifying it, committing
 * it through a transaction and handling a request to close it. Most steps walk the document tree
 * with doOnDown and a fresh identity map, calling one per-Data hook on each node. documentVerify
 * and process share the blocking and guiBlocked flags under a LOCK object passed in by the caller.
 * Each fires GUI lock and unlock events around its work and wakes threads waiting in isFinished.
 * While process runs on a thread, tlProcess lets documentVerify on that same thread go ahead
 * instead of being refused.
 */
package so.kernel.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.Global;
import so.kernel.Util;
import so.kernel.core.events.AskUserToSaveEvent;
import so.kernel.core.events.DocumentAlwaysVerifyEvent;
import so.kernel.core.events.DocumentGUIInitEvent;
import so.kernel.core.events.DocumentVerifyEvent;
import so.kernel.core.events.ErrorInCommitOperationEvent;
import so.kernel.core.events.EventConstants;
import so.kernel.core.events.GUIFullUnlockEvent;
import so.kernel.core.events.GUILockEvent;
import so.kernel.core.events.GUIPartUnlockEvent;
import so.kernel.core.events.OperationDoneEvent;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.util.Context;

/**
 * Implements common code needed to process a document.
 */
public class DocProcSupport {
    private final Document doc;
    
    /**
     * Set by documentInit and also by documentGUIInit, so a GUI init alone also counts as a
     * document init.
     */
    private boolean	documentInitDone = false;
    private boolean	guiHasBeenInit   = false;
    /**
     * Set at the start of documentGUIInit, before any node hook runs, while guiHasBeenInit is set
     * only after the GUI init event has fired. guiHasBeenInit() is therefore already true during
     * GUI init, but isDocumentGUIInitDone() is not.
     */
    private boolean	guiHasBeenInit1  = false;
    /**
     * True while documentVerify or process holds the document. A second call that finds it set
     * returns false at once, and isFinished waits while it is set.
     */
    private boolean blocking         = false;
    private boolean documentCommited = false;
    /**
     * While true, vetoableChange refuses to close the document. It is cleared before the unlock
     * and done events fire, so a close requested from a listener is not vetoed.
     */
    private boolean guiBlocked       = false;
    /**
     * Set only after a successful commit has fired OperationDoneEvent; isFinished returns it.
     */
    private boolean finished         = false;
    
    /**
     * Holds TRUE on the thread currently inside process and null otherwise.
     */
    private final ThreadLocal<Boolean> tlProcess = new ThreadLocal<>();
    
    DocProcSupport(Document doc) {
        this.doc = doc;
    }
    
    /**
     * Visits every node (check always accepts), calls dataInit and resets the error status to
     * UNKNOWN. Because of that reset, dataVerify later verifies every leaf again. The init event
     * must not propagate to the root, and it fires only after all nodes are initialized.
     */
    void documentInit(KernelEvent documentInitEvent) {
        Util._assert(!documentInitEvent.rootPropagate());
        doc.doOnDown(new IdentityHashMap<>(), new DataSet.RunnableOnData() {
            @Override
            public boolean check(Data data) {
                return true;
            }
            
            @Override
            public void applyBeforeTree(Data data) {
                data.dataInit();
                data.setErrorStatus(Data.ErrorStatus.UNKNOWN);
            }
            
            @Override
            public void applyAfterTree(Data data) {
            }
        });
        doc.fire(documentInitEvent);
        documentInitDone = true;
    }
    
    /**
     * Runs only on the client. It selects sub-documents that are not yet initialized and
     * initializes each in the after-tree hook. Setting their flag means a repeated call skips
     * them.
     */
    void initializeSubDocuments() {
        if (!Global.isClient())
            return;
        
        doc.doOnDown(new IdentityHashMap<>(), new DataSet.RunnableOnData() {
            @Override
            public boolean check(Data data) {
                if (!(data instanceof SubDocument)) {
                    return false;
                }
                SubDocument doc = (SubDocument) data;
                if (doc.isDocumentInitDone()) {
                    return false;
                }

                return true;
            }

            @Override
            public void applyBeforeTree(Data data) {
                // do nothing
            }

            @Override
            public void applyAfterTree(Data data) {
                ((SubDocument) data).initialize();
                ((SubDocument) data).documentInitDone = true;
            }
        });
    }
    
    boolean	isDocumentInitDone() {
        return documentInitDone;
    }
    
    boolean	guiHasBeenInit() {
        return guiHasBeenInit1;
    }
    
    public boolean isDocumentGUIInitDone() {
        return guiHasBeenInit;
    }
    
    /**
     * Calls dataGUIInit on every node in the after-tree hook, then announces the finished GUI init
     * with DocumentGUIInitEvent.
     */
    void documentGUIInit() {
        documentInitDone = true;
        guiHasBeenInit1  = true;
        doc.doOnDown(new IdentityHashMap<>(), new DataSet.RunnableOnData() {
            @Override
            public boolean check(Data data) {
                return true;
            }
            
            @Override
            public void applyBeforeTree(Data data) {
            }
            
            @Override
            public void applyAfterTree(Data data) {
                data.dataGUIInit();
            }
        });
        DocumentGUIInitEvent event = new DocumentGUIInitEvent(doc);
        doc.fire(event);
        guiHasBeenInit = true;
    }
    
    /**
     * Asks every node to fire its view-version notification.
     */
    void viewVersion() {
        doc.doOnDown(new IdentityHashMap<>(), new DataSet.RunnableOnData() {
            @Override
            public boolean check(Data data) {
                return true;
            }
            
            @Override
            public void applyBeforeTree(Data data) {
            }
            
            @Override
            public void applyAfterTree(Data data) {
                data.fireViewVersion();
            }
        });
    }
    
    /**
     * Fires an "UpdateData" property change on every node except data sets, so listeners on leaf
     * data can react before verification reads it.
     */
    void updateData() {
        doc.doOnDown(new IdentityHashMap<>(), new DataSet.RunnableOnData() {
            @Override
            public boolean check(Data data) {
                return !(data instanceof DataSet);
            }
            
            @Override
            public void applyBeforeTree(Data data) {
                data.firePropertyChange("UpdateData", null, "");
            }
            
            @Override
            public void applyAfterTree(Data data) {
            }
        });
    }
    
    /**
     * Verifies leaves recursively through elementsPos. The map h records each data set already
     * entered, so a shared or cyclic set is walked only once; the assert requires that a set maps
     * only to itself. A SubDataSet is replaced by its "all" data set and skipped if that set is
     * absent. A leaf is verified only while its status is UNKNOWN, so leaves already verified
     * since the last reset keep their result.
     */
    void dataVerify(IdentityHashMap<Data, Data> h, DataSet root) {
        Data obj = h.get(root);
        if (obj == root) {
            return;
        }
        Util._assert(obj == null);
        h.put(root, root);
        for (Enumeration<Data> elements = root.elementsPos(); elements.hasMoreElements(); ) {
            Data d = elements.nextElement();
            if (d instanceof SubDataSet) {
                SubDataSet sds = (SubDataSet) d;
                d = sds.getDataSet("all");
                if (d == null) {
                    continue;
                }
            }
            
            if (d instanceof DataSet) {
                dataVerify(h, (DataSet) d);
                continue;
            } else {
                if (d.getErrorStatus() == Data.ErrorStatus.UNKNOWN) {
                    d.dataVerify();
                }
            }
        }
    }
    
    /**
     * Walks the sets' name maps instead of element order. Every node, leaf or set, is recorded in
     * h, so a Data reachable under several names gets a single "UpdateData" event.
     */
    void updateData(DataSet root, IdentityHashMap<Data, Data> h) {
        for (Iterator<Data> i = root.names.values().iterator(); i.hasNext(); ) {
            Data d = i.next();
            if (h.get(d) != null) {
                continue;
            }
            
            h.put(d, d);
            if (d instanceof DataSet) {
                updateData((DataSet) d, h);
            } else {
                d.firePropertyChange("UpdateData", null, "");
            }
        }
    }
    
    /**
     * With no transaction the document counts as viewed. Otherwise it is a view only when the
     * operation needs no lock and is not in the library.
     */
    private boolean isViewOperation() {
        Transaction transaction = doc.getTransaction();
        if (transaction == null) {
            return true;
        }
        
        AbstractOperation ao = transaction.getOperation();
        return !ao.isRequireLock() && !ao.inLibrary();
    }
    
    /**
     * Reacts only to "closed" changing to TRUE. It vetoes while the GUI is blocked. For an editing
     * operation with asking enabled and changed content, it lets the user choose: CANCEL vetoes,
     * and a commit that fails also vetoes. It then fires DOCUMENT_CLOSED and rolls back the
     * transaction to release locks. Example: after a successful process, donotAskUser is true, so
     * no prompt appears and the rollback runs only if the operation is a view.
     */
    void vetoableChange(Object LOCK, PropertyChangeEvent evt) throws PropertyVetoException {
        if (evt.getPropertyName().equals("closed") && Boolean.TRUE.equals(evt.getNewValue())) {
            
            synchronized(LOCK) {
                if (guiBlocked) {
                    throw new PropertyVetoException("Blocked", evt);
                }
            }
            
            if (!isViewOperation() && !doc.donotAskUser()) {
                if (!doc.hasOriginalContent()) {
                    AskUserToSaveEvent event = new AskUserToSaveEvent(doc, evt.getSource());
                    doc.fire(event);
                    
                    switch (event.getChoice()) {
                        case AskUserToSaveEvent.CANCEL: throw new PropertyVetoException("Cancel", evt);	// Try again later
                        case AskUserToSaveEvent.COMMIT_WITH_DEFAULT_OPERATION: if (!doc.process()) {
                            throw new PropertyVetoException("Error", evt);
                        }
                        break;
                        case AskUserToSaveEvent.COMMIT_WITH_GIVEN_OPERATION: if (!doc.process(event.getFinalOperation())) {
                            throw new PropertyVetoException("Error", evt);
                        }
                        
                        default     :
                    }
                }
            }
            
            doc.fire(new KernelEvent(doc, EventConstants.DOCUMENT_CLOSED));
            
            // The rollback happens for view operations, or when asking the user was allowed; an
            // editing document that asked not to be prompted keeps its transaction.
            if (isViewOperation() || !doc.donotAskUser()) {
                Transaction transaction = doc.getTransaction();
                if (transaction != null) {
                    transaction.rollback(doc);	// Release locks
                }
            }
        }
    }
    
    private void pumpEDTEvents() {
        // Looks up the event pumping hook registered in the thread context
        Context.getThreadContext().get("SOKernel:EDT:PumpEvents");
    }
    
    /**
     * Returns true only when no data error remains and neither verify event was consumed by a
     * listener. A concurrent verification or process on another thread makes it return false
     * without doing anything.
     */
    boolean documentVerify(Object LOCK, DocMsgSupport docMsgSupport) {
        boolean rslt     = false;
        boolean lockGUI = false;
        
        synchronized (LOCK) {
            // Inside process on the same thread the blocking check is skipped and lockGUI stays
            // false. No lock or unlock events fire, and the flags are left for process to release.
            if (tlProcess.get() == null ) {
                lockGUI = !blocking;
                if (blocking) {
                    return false;
                }

                blocking = guiBlocked = true;
            }
        }
        
        try {
            if (lockGUI) {
                Logger.getLogger(Document.class.getName()).finest("Fire GUI Lock EVENT!");
                doc.fire(new GUILockEvent(doc));
            }
            // Leaf data is refreshed first so that verification below sees current values.
            updateData();
            
            pumpEDTEvents();
            
            dataVerify(new IdentityHashMap<>(), doc);
            
            pumpEDTEvents();
            
            // Messages under both verify ids are removed before the verify events fire for this
            // run.
            docMsgSupport.clearMessagesForWholeTree(EventConstants.DOCUMENT_VERIFY_ID);
            docMsgSupport.clearMessagesForWholeTree(EventConstants.DOCUMENT_ALWAYS_VERIFY_ID);
            
            Data.ErrorStatus   status = doc.getErrorStatus();
            // A data error found by the tree walk ends verification early: only the always-verify
            // event fires and the messages are shown. The finally block still unlocks.
            if (status == Data.ErrorStatus.ERROR) {
                DocumentAlwaysVerifyEvent dave = new DocumentAlwaysVerifyEvent(doc);
                doc.fire(dave);
                doc.showMessageWindow();
                return false;
            }
            
            DocumentVerifyEvent event = new DocumentVerifyEvent(doc);
            doc.fire(event);
            
            pumpEDTEvents();
            
            // A listener consuming DocumentVerifyEvent makes verification fail even without data
            // errors.
            rslt = !doc.hasErrors() && !event.isConsumed();
            
            DocumentAlwaysVerifyEvent dave = new DocumentAlwaysVerifyEvent(doc);
            doc.fire(dave);
            
            pumpEDTEvents();
            
            rslt = (rslt && !doc.hasErrors() && !dave.isConsumed());
            
            if (!rslt) {
                doc.showMessageWindow();
            }
            return rslt;
        } finally {
            // guiBlocked is cleared before the unlock event and blocking after it. Waiters in
            // isFinished are woken only once the unlock has been announced.
            if (lockGUI) {
                synchronized (LOCK) {
                    guiBlocked = false;
                }
                Logger.getLogger(Document.class.getName()).finest("Fire GUI LockUnlock EVENT!");
                doc.fire(new GUIFullUnlockEvent(doc));
                
                synchronized (LOCK) {
                    blocking = false;
                    LOCK.notifyAll();
                }
            }
        }
    }
    
    // Commits the document with the given operation. The blocking
    // flag keeps a second concurrent call from processing the
    // document while the first one is still running.
    boolean process(Object LOCK, Operation op) {
        // Stays false on every early return and on an exception thrown before success, so callers
        // such as vetoableChange treat those cases as failure.
        boolean rslt = false;
        synchronized(LOCK) {
            if (blocking) {
                return false;
            }

            blocking = guiBlocked = true;
        }
        
        Context ctx = Context.getThreadContext();
        // The previous committing value is kept so that the finally block restores it for any
        // enclosing commit on this thread.
        Object oldCommittingValue = ctx.get("SO.DOCUMENT.COMMITTING");
        
        try {
            
            // A concrete started operation replaces op, which must equal it if one was given. For
            // a refresh (an OperationClass), op must be given and is resolved by name within that
            // class.
            AbstractOperation ao = doc.getStartedOperation();
            if (ao instanceof Operation) {
                // No refresh operation
                if (op != null) {
                    Util._assert(ao.equals(op));	// Wrong operation in the event ???
                }
                op  = (Operation) ao;
            }
            else {
                // Refresh operation
                OperationClass oc = (OperationClass) ao;
                Util._assert(op != null);	// That is impossible
                Operation _op = oc.getOperation(op.getName());
                Util._assert(_op != null && _op.equals(op));
                op = _op;
            }
            
            ctx.set("SO.DOCUMENT.COMMITTING", op);
            // Marks this thread so that documentVerify called during the commit does not refuse on
            // the blocking flag this call holds.
            tlProcess.set(Boolean.TRUE);
            doc.fire(new GUILockEvent(doc));
            
            // Final verification is skipped only for a non-null nil operation; a null op is still
            // verified.
            if (((op == null || !op.isNil()) && !doc.finalVerification())) {
                return false;
            }
            
            // Listeners may abort by consuming this event, or supply signatures, a
            // user-authentication wildcard or a ready result to send.
            PrepareDocumentToSendEvent event = new PrepareDocumentToSendEvent(doc, op);
            doc.fire(event);
            if (event.isConsumed()) {
                return false;
            }
            
            if (op != null && op.isSignatureRequired()
            && (event.getSignatures() == null
                || event.getSignatures().size() == 0)) {
                Logger.getLogger(Document.class.getName()).log(Level.WARNING, "Returning the document since no signature is present");
                return false;
            }
            
            if (op != null && (op.setNeedUserAuthentication() || op.getWantUserAuthentication())
            && event.getUaWildcard() == null) {
                Logger.getLogger(Document.class.getName()).log(Level.WARNING, "Returning the document since no user authentication is present");
                return false;
            }
            
            // A listener's result is renamed to the document's name; otherwise the query is a new
            // set holding clones of the key and normal data.
            DataSet query;
            if (event.isHaveResult()) {
                query = event.getResult();
                query.setName(doc.getName());
            }
            else {
                query = new DataSet(doc.getName());
                query.addData((Data) doc.getKeys().clone());
                query.addData((Data) doc.getNormal().clone());
            }

            TransactionEvent te;
            // A failed commit leaves rslt false and fires an error event; messages are shown only
            // if some exist.
            if ((te = doc.commitTransaction(query, op, event.getUaWildcard())).getException() != null) {
                doc.fire(new ErrorInCommitOperationEvent(doc, te));
                if (doc.hasMessages()) {
                    doc.showMessageWindow();
                }
            }
            else {
                rslt = true;
                documentCommited = true;
                // Marking the document as not needing a prompt lets a later close skip the save
                // question.
                doc.donotAskUser(true);	// There are no changes
                synchronized (LOCK) {
                    guiBlocked = false;
                }
                doc.fire(new OperationDoneEvent(doc, te.getResultEvent(), ao, op));
                synchronized (LOCK) {
                    finished = true;
                }
            }
        }
        catch (Exception e) {
            // Exceptions are logged, not rethrown; the method returns rslt as set so far.
            Logger.getLogger(Document.class.getName()).log(Level.SEVERE, null, e);
        }
        finally {
            // Restores the context, clears the thread mark and unblocks on every path. The extra
            // partial-unlock event fires only after success.
            ctx.set("SO.DOCUMENT.COMMITTING", oldCommittingValue);
            tlProcess.set(null);
            synchronized (LOCK) {
                guiBlocked = false;
            }
            doc.fire(new GUIFullUnlockEvent(doc));
            if (rslt) {
                doc.fire(new GUIPartUnlockEvent(doc));
                
                synchronized (LOCK) {
                    blocking = false;
                    LOCK.notifyAll();
                }
            }
            else {
                synchronized (LOCK) {
                    blocking = false;
                    LOCK.notifyAll();
                }
            }
        }
        
        return rslt;
    }
    
    /**
     * Waits while a verification or process holds the document and has not finished; an interrupt
     * just repeats the wait. With nothing running it returns the current value at once. After a
     * verification ends, finished may still be false.
     */
    boolean isFinished(Object LOCK) {
        synchronized (LOCK) {
            while (!finished && blocking) {
                try {
                    LOCK.wait();
                }
                catch (InterruptedException ie) {
                }
            }
            return finished;
        }
    }
    
    /**
     * True once a commit has succeeded.
     */
    public boolean isDocumentCommited() {
        return documentCommited;
    }
}
