/*
 * Defines an abstract document, a Binder that holds two data sets, "keys" and "normal", and hands
 * most of its behaviour to helper objects: state, signatures, processing, messages, reference
 * tables, historize tables and aref tables. Each helper is built with a reference back to this
 * document. Lookups for reference, historize and aref tables pass along the started operation and
 * the inView flag. Desktop persistence writes fields in a fixed order, and loading must read them
 * back in that same order, with version checks choosing which blocks exist. Cloning and Java
 * deserialization both rebuild the helpers so that each one points at the new instance.
 */
package so.kernel.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import so.kernel.Util;
import so.kernel.core.aref.ArefHTSnapshotObject;
import so.kernel.core.aref.ArefModel;
import so.kernel.core.aref.ArefSnapshotObject;
import so.kernel.core.events.EventConstants;
import so.kernel.core.events.special.DataListener;
import so.kernel.core.ht.DefaultHistorizeModel;
import so.kernel.core.ht.SnapshotObject;
import so.kernel.core.ht.SnapshotViewObject;
import so.kernel.core.interfaces.DocumentInterface;
import so.kernel.core.notary.DocVerifyState;
import so.kernel.core.notary.NotaryListener;
import so.kernel.core.notary.Signatures;
import so.kernel.core.notary.VerifySignatureInfo;
import so.kernel.core.persistence.ComparisonType;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;
import so.kernel.core.xml.Document2XML;
import so.kernel.core.xml.Document2XMLSpec;
import so.kernel.core.xml.XmlParseException;
import so.util.Context;
import so.util.DebugOutput;
import so.util.collections.EnumerationIter;
import so.util.collections.UnmodifiableIterator;

/**
 * Also listens for vetoable property changes, which it forwards to the processing helper together
 * with the shared LOCK.
 */
public abstract class Document extends Binder implements DocumentInterface, VetoableChangeListener {

    private static final long serialVersionUID = -2907883491177327032L;

    /**
     * Written by saveDesktop. On load, a stored version of 3 or more means an old historize map is
     * present, but only when the version is below 5. Version 4 or more adds the aref block, and
     * version 5 adds the reference and historize helper objects.
     */
    private static final int DOCUMENT_DESKTOP_VERSION = 5;

    public static final String CTX_COMMITTING = "SO.DOCUMENT.COMMITTING";

    /**
     * Transient, so Java serialization drops it, but saveDesktop and loadDesktopImpl store it.
     * When it is null, getDescription falls back to the parent shortcut.
     */
    private transient String description = null;
    /**
     * Transient: readObject replaces it with an empty DocumentInfo, while the desktop stream saves
     * and restores the real contents.
     */
    private transient DocumentInfo properties = new DocumentInfo();

    /**
     * Created lazily, once per document, by getDocumentDataHandler.
     */
    private transient DataHandler dataHandler;

    /**
     * Not transient, and also written explicitly to the desktop stream right after the started
     * operation.
     */
    private boolean donotAskUser = false;

    /**
     * supportFinder needs this to be non-null, with at least one search field and at least one
     * view field.
     */
    private transient FinderInfo finderInfo = null;
    /**
     * Passed as a flag to every reference, historize and aref lookup.
     */
    private transient boolean inView = false;

    /**
     * Set only by defineDOM, which allows a single call. It is not transient, so a deserialized
     * document keeps its defined state.
     */
    private boolean isDefineDOM = false;
    /**
     * Guards isDefineDOM and the finalVerify read, and is passed to the processing helper. It is
     * transient, so readObject must create a new one; otherwise it would be null after
     * deserialization.
     */
    private transient Object LOCK = new Object();

    // true while finalVerification is running
    private transient boolean finalVerify = false;

    /**
     * Each helper keeps a back-reference to this document. That is why clone and readObject build
     * new helpers instead of sharing these.
     */
    private transient DocStateSupport stateSupport = new DocStateSupport(this);
    private transient DocSignatureSupport signatureSupport = new DocSignatureSupport(this);
    private transient DocProcSupport procSupport = new DocProcSupport(this);
    private transient DocMsgSupport msgSupport = new DocMsgSupport(this);
    private transient DocRefSupport refSupport = new DocRefSupport(this);
    private transient DocHTSupport htSupport = new DocHTSupport(this);
    private transient DocArefSupport arefSupport = new DocArefSupport(this);

    /**
     * Constructor with no attributes (title is empty)
     */
    public Document() {
        // Passes an empty string as the name.
        this("");
    }

    /**
     * Constructor of object
     */
    public Document(Object name) {
        super(name);
        // Every document starts with these two data sets, "keys" and "normal", added before any
        // subclass code runs.
        super.addData(new DataSet("keys"));
        super.addData(new DataSet("normal"));
        // Runs inside the constructor, so an override executes before the subclass's own field
        // initializers have run.
        define_FinderModel();
    }

    /**
     * Returns no spec by default. Every export and read overload without a spec argument uses what
     * this returns, so a subclass can override it to change them all.
     */
    public Document2XMLSpec getDefaultDocumentToXMLSpec() {
        return null;
    }

    /**
     * Uses the encoding name "UTF8"; the overload that takes only a spec passes "UTF-8" instead.
     */
    public void exportDocumentToXML(OutputStream out) throws IOException {
        this.exportDocumentToXML(out, "UTF8", getDefaultDocumentToXMLSpec());
    }
    public void exportDocumentToXML(OutputStream out, String encoding) throws IOException {
        this.exportDocumentToXML(out, encoding, getDefaultDocumentToXMLSpec());
    }
    public void exportDocumentToXML(OutputStream out, Document2XMLSpec spi) throws IOException {
        this.exportDocumentToXML(out, "UTF-8", spi);
    }
    public void exportDocumentToXML(OutputStream out, String encoding, Document2XMLSpec spi) throws IOException {
        // The stream is closed after writing, so callers cannot write anything further to it. If
        // writeXml throws, the close is skipped.
        Document2XML.writeXml(this, out, encoding, spi);
        out.close();
    }

    public DataSet readDocumentFromXML(InputStream in) throws IOException, XmlParseException {
        return this.readDocumentFromXML(in, getDefaultDocumentToXMLSpec());
    }
    public DataSet readDocumentFromXML(InputStream in, Document2XMLSpec spi) throws IOException, XmlParseException {
        // The returned DataSet is whatever Document2XML.readXml builds while reading into this
        // document.
        return Document2XML.readXml(this, in, spi);
    }


// Methods from notary for Document
	
	public void addNotaryListener(NotaryListener l) {
		// The signature listener, signatures and verification calls all go to the signature
		// helper.
		signatureSupport.addNotaryListener(l);
	}

	public void removeNotaryListener(NotaryListener l) {
		signatureSupport.removeNotaryListener(l);
	}

	public Signatures getSignatures() {
		return signatureSupport.getSignatures();
	}

	public VerifySignatureInfo[] getVerifySignatures() {
		return signatureSupport.getVerifySignatures();
	}

    public DocVerifyState.State checkSignature() {
	    return signatureSupport.checkSignature();
	}

	
    public final boolean isDefineDOM() {
        // Reads under LOCK, the same lock defineDOM uses for its test-and-set.
        synchronized (LOCK) {
            return isDefineDOM;
        }
    }

    public final boolean isFinalVerify() {
        synchronized (LOCK) {
            return finalVerify;
        }
    }

    /**
     * Method is calling when document must be initialized from DOM like original
     * in frame user behavior
     */
    public final void defineDOM() {
        boolean canCall;
        // Test-and-set under LOCK. The first call sees false, sets the flag to true and gets
        // canCall true. Every later call gets canCall false and fails the assertion. define() runs
        // outside the lock.
        synchronized (LOCK) {
            boolean rval = isDefineDOM;
            isDefineDOM = true;
            canCall = !rval;
        }
        Util._assert(canCall);
        this.define();
    }

    /**
     * Finder model metadata in document
     */
    public void define_FinderModel() {
        // no finder configuration
    }

    /**
     * Check that reference tables object was initialize
     */
    public boolean hasBeenInitRTO() {
        // The reference helper's init flag records whether initializeReferenceTablesObject has
        // run; loadDesktopImpl sets it before the sub-documents are initialized.
        return refSupport.isInit();
    }

    /**
     * Initialize reference tables object
     */
    public void initializeReferenceTablesObject() {
        refSupport.setInit(true);
    }

	public final void setReferenceTableObject(String name, DefaultReferenceModel rObj) {
			refSupport.setTableObject(name, rObj);
	}

	public String getReferenceTableName(DefaultReferenceModel model) {
        return refSupport.getTableName(model);
	}

	public Enumeration<String> referenceTables() {
        // Wraps the helper's name iterator so that callers expecting an Enumeration can walk the
        // same names.
        return new EnumerationIter(refSupport.names());
	}

	public Iterator<String> referenceTablesIterator() {
        // Wrapped so that callers cannot remove table names through the iterator.
        return new UnmodifiableIterator<String>(refSupport.names());
	}

    /**
     * @return model or null if table of this not found 
     */
	public DefaultReferenceModel getReferenceTableObject(String name, boolean complaintIfNone) {
		// Passes the started operation, which is null for a new document created by the user,
		// along with the inView flag, so the helper can build the table for the current context.
		return refSupport.getTableObject(name, complaintIfNone, stateSupport.getStartedOperation(), inView);
	}

	public DefaultReferenceModel getReferenceTableObject(String name) {
        // Passes true, so a missing table is complained about.
        return getReferenceTableObject(name, true);
	}

	
///////// Historize ////////////////////

    /**
     * Check that historize tables object was initialize
     */
    public boolean hasBeenInitHTO() {
        // Same init-flag pattern as the reference tables, but held by the historize helper.
        return htSupport.isInit();
    }

    /**
     * Initialize historize tables object
     */
    public void initializeHistorizeTablesObject() {
        htSupport.setInit(true);
    }

    public final void setHistorizeObject(String localHTName, String eventName) {
        htSupport.setTableObject(localHTName, eventName);
    }

    public Enumeration<String> historizeTables() {
        return new EnumerationIter(htSupport.names());
    }

    public Iterator<String> historizeTablesIterator() {
        return new UnmodifiableIterator<String>(htSupport.names());
    }

    public SnapshotObject getHistorizeSnapshot(String localHTName) {
        return getHistorizeSnapshot(localHTName, true);
    }

    public SnapshotObject getHistorizeSnapshot(String localHTName, boolean complaintIfNone) {
        // Unlike the reference lookup, this passes only whether an operation was started, not the
        // operation itself.
        return htSupport.getSO(localHTName, stateSupport.getStartedOperation() != null, inView, complaintIfNone);
    }

    private void loadHistorizeSnapshotsFromDesktop(DesktopInputStream sis) throws ClassNotFoundException, IOException {
		// Called only for streams below version 5. For version 3 or 4 it reads one HashMap and
		// discards it, so the following aref read starts at the correct position. Below version 3
		// it reads nothing.
		if (sis.checkVersion(Document.class, 3, ComparisonType.GE)) {
			@SuppressWarnings("unused")
            Map timeHash = (HashMap)sis.readObject();
		}
    }

    public DefaultHistorizeModel getHistorizeSnapshotModel(String localHTName,  int sortColumn) {
        return getHistorizeSnapshotModel(localHTName, sortColumn, true);
    }
    public DefaultHistorizeModel getHistorizeSnapshotModel(String localHTName,  int sortColumn, boolean complaintIfNone) {
        SnapshotObject sh = getHistorizeSnapshot(localHTName, complaintIfNone);
        // When the lookup yields null, the model is null too.
        if (sh == null) {
            return null;
        } else {
            // Otherwise it takes a view sorted by sortColumn and pairs it with the substitution
            // properties that ClientHistoricalTable gives for the snapshot's event name.
            SnapshotViewObject shv = sh.getViewObject(sortColumn);
            Properties sub = ClientHistoricalTable.getSubstitute(this, sh.getEventName());
            return new DefaultHistorizeModel(shv, sub);
        }
    }

////// Aref tables /////////

    /**
     * Check that aref tables object was initialize
     */
    public boolean hasBeenInitATO() {
        // Third init flag; loadDesktopImpl sets all three before initializing the sub-documents.
        return arefSupport.isInit();
    }

    /**
     * Initialize aref tables object
     */
    public void initializeArefTablesObject() {
        arefSupport.setInit(true);
    }

    public final void setArefReferenceTableObject(String localRefName, String eventName) {
        // The final boolean chooses the kind of aref table: false for a reference table, true for
        // a historize table.
        arefSupport.setTableObject(localRefName, eventName, false);
    }

    public final void setArefHistorizeTableObject(String localHTName, String eventName) {
        arefSupport.setTableObject(localHTName, eventName, true);
    }

	public Iterator<String> arefReferenceTables() {
        // Same flag as the setters: false lists aref reference table names and true lists aref
        // historize table names.
        return arefSupport.elements(false);
	}

    public Iterator<String> arefHistorizeTables() {
        return arefSupport.elements(true);
    }
    //-- getter

    protected final ArefSnapshotObject getArefReferenceSO(String localName, boolean complaintIfNone) {
        // Like getHistorizeSnapshot, this passes only whether an operation has started, plus
        // inView and the complaint flag.
        return arefSupport.getArefSO(localName, false, 
                stateSupport.getStartedOperation() != null, inView, complaintIfNone);
    }
    public final ArefSnapshotObject getArefReferenceSO(String localName) {
        return this.getArefReferenceSO(localName, true);
    }

    protected final ArefHTSnapshotObject getArefHistorizeSO(String localName, boolean complaintIfNone) {
        // The historize variant asks the helper with true and casts the result to the historize
        // snapshot type.
        return (ArefHTSnapshotObject) arefSupport.getArefSO(localName, true, 
                stateSupport.getStartedOperation() != null, inView, complaintIfNone);
    }
    public final ArefHTSnapshotObject getArefHistorizeSO(String localName) {
        return this.getArefHistorizeSO(localName, true);
    }

    public final ArefModel getArefReferenceModel(String localName, int sortColumn) {
        return getArefReferenceModel(localName, sortColumn, true);
    }

    protected final ArefModel getArefReferenceModel(String localName, int sortColumn, boolean complaintIfNone) {
        ArefSnapshotObject aso = getArefReferenceSO(localName, complaintIfNone);
        // A null snapshot gives a null model; otherwise the model comes from the view sorted by
        // sortColumn.
        return aso != null ? aso.getViewObject(sortColumn).getModel() : null;
    }

    public final ArefModel getArefHistorizeModel(String localName, int sortColumn) {
        return getArefHistorizeModel(localName, sortColumn, true);
    }

    protected final ArefModel getArefHistorizeModel(String localName, int sortColumn, boolean complaintIfNone) {
        ArefSnapshotObject aso = getArefHistorizeSO(localName, complaintIfNone);
        // Same null-tolerant path as getArefReferenceModel, but for historize aref tables.
        return aso != null ? aso.getViewObject(sortColumn).getModel() : null;
    }


    /**
     * Data listener bound to one document. Its constructor is private, so only Document creates
     * it, through getDocumentDataHandler.
     */
    public class DataHandler implements DataListener {

        private DataHandler() {}

// clear all messages when messages destination was clear (message clear event)
        public boolean prepareMessageToClear(Data data, KernelEvent event) {
            // Only message destinations have their messages cleared; any other data is ignored,
            // and the method returns true in both cases.
            if (data instanceof MessageDestination) {
                MessageDestination md = (MessageDestination) data;
                clearMessages0(md, event);
            }
            return true;
        }

        public boolean clearMessage(KernelEvent event) {
            // Hands the clear event to the document's message helper and always returns true.
            Document.this.clearMessages1(event);
            return true;
        }

        /** The document whose data this handler serves (a linked field has no parent to find it). */
        Document getDocument() {
            return Document.this;
        }

    }

    @Override
    protected DataListener getDocumentDataHandler() {
        // Synchronized on the document, so concurrent callers share one handler instead of each
        // building their own.
        synchronized (this) {
            if (dataHandler == null) {
                dataHandler = new DataHandler();
            }
            return dataHandler;
        }
    }

    /**
     * Dynamic access to any object variables
     */
    public final Context getDocumentContext() {
        synchronized (this) {
            // The Context is kept as an additional property keyed by Context.class and created on
            // first use. The lock makes all callers receive the same instance.
            Context ctx = getAdditionalProperty(Context.class);
            if (ctx == null) {
                ctx = new Context();
                setAdditionalProperty(Context.class, ctx);
            }
            return ctx;
        }
    }

    public Object getProperty(String property) {
        // The property getters and setters work on the DocumentInfo in the properties field, which
        // the desktop stream saves and restores.
        return properties.getProperty(property);
    }

    public void setProperty(String property, Object value) {
        properties.setProperty(property, value);
    }

    public void setAllProperties(DocumentInfo info) {
        properties.setAllProperties(info);
    }

    public Enumeration<String> getPropertiesName() {
        return properties.getPropertiesName();
    }

    public int getDocumentVersion() throws UnsupportedOperationException {
        // Version, status and owner come from the state helper; the declared exception shows they
        // may be unsupported.
        return stateSupport.getDocumentVersion();
    }

    public String getDocumentStatus() throws UnsupportedOperationException {
        return stateSupport.getDocumentStatus();
    }

    public Object getOwner() throws UnsupportedOperationException {
        return stateSupport.getOwner();
    }

    protected void setFinderInfo(FinderInfo finderInfo) {
        this.finderInfo = finderInfo;
    }

    public FinderInfo getFinderInfo() {
        return finderInfo;
    }

    public boolean supportFinder() {
        // For example, 2 search fields and 0 view fields give false; both counts must be at least
        // 1.
        return finderInfo != null && finderInfo.getSearchFldSize() > 0 && finderInfo.getViewFldSize() > 0;
    }

    public void documentInit(KernelEvent documentInitEvent) {
        // Lifecycle steps such as init, GUI init, version viewing and verification are all handled
        // by the processing helper.
        procSupport.documentInit(documentInitEvent);
    }

    public void initializeSubDocuments() {
        procSupport.initializeSubDocuments();
    }

    public boolean isDocumentInitDone() {
        return procSupport.isDocumentInitDone();
    }

    boolean guiHasBeenInit() {
        return procSupport.guiHasBeenInit();
    }

    public boolean isDocumentGUIInitDone() {
        return procSupport.isDocumentGUIInitDone();
    }

    public void documentGUIInit() {
        procSupport.documentGUIInit();
    }

    public void viewVersion() {
        procSupport.viewVersion();
    }

    protected void showMessageWindow() {
        msgSupport.showMessageWindow();
    }

    /**
     * @return false if errors there
     */
    public boolean documentVerify() {
        // Gets LOCK and the message helper, so verification can report messages under the same
        // lock.
        return procSupport.documentVerify(LOCK, msgSupport);
    }

    public void beforeVisible(AbstractOperation operation) {
        // With no operation, the whole document is disabled. A known-IED operation that needs a
        // lock disables only the keys. A known-IED operation without a lock disables everything.
        // Any other operation leaves the enabled state unchanged.
        if (operation == null) { 
            // для запуска без process-а без контекста
            setEnabled(false);
        } else if (operation.isKnownIED()) {
            if (operation.isRequireLock()) {
                getKeys().setEnabled(false);
            } else {
                setEnabled(false);
            }
        }
    }

    /**
     * Return started operation for current document
     * @return operation or null for new user created document
     */
    public AbstractOperation getStartedOperation() {
        return stateSupport.getStartedOperation();
    }

    @Override
    public void setTransaction(Transaction aTransaction) {
        // The transaction must not be null, because its operation is read right after the
        // superclass call.
        super.setTransaction(aTransaction);
        stateSupport.setStartedOperation(aTransaction.getOperation());

        DocumentInfo info = aTransaction.getDocInfo();
        if (info != null) {
            // Signatures travel in the document info under "GCF_Signs". Any other value, or none
            // at all, leaves the current signatures in place.
            Object val = info.getProperty("GCF_Signs");
            if (val instanceof Signatures) {
                signatureSupport.setSignature((Signatures) val);
            }
        }
    }

    /**
     * Check access
     * @param operationId
     * @return false if havn't access and true if have
     */
    public boolean checkAccessRight(int operationId) {
        BinderShortcut bs = this.getParentShortcut();
        // The access check uses this document's parent shortcut.
        return ClientBinderInfo.checkAccessRight(bs, operationId);
    }

    /**
     * Set state finalVerify for Document Verify and bases repository
     * optimize verify
     */
    public boolean finalVerification() {
        try {
            // Both flags are raised for the run and reset in finally, even if documentVerify
            // throws. The result is documentVerify's own result.
            finalVerify = true;
            EventStack.setFinalVerify(true);
            return documentVerify();
        } finally {
            EventStack.setFinalVerify(false);
            finalVerify = false;
        }
    }

    public boolean hasOriginalContent() {
        // One identity map is shared by both updateData calls. Keys are refreshed only for a
        // known-IED started operation, before the superclass performs the actual check.
        IdentityHashMap<Data,Data> h = new IdentityHashMap<Data, Data>();
        AbstractOperation startedOperation = stateSupport.getStartedOperation();
        if (startedOperation != null && (startedOperation.isKnownIED())) {
            procSupport.updateData(this.getKeys(), h);
        }
        procSupport.updateData(this.getNormal(), h);
        return super.hasOriginalContent();
    }

    public final void donotAskUser(boolean flag) {
        // The flag is saved to the desktop stream and read back by donotAskUser().
        donotAskUser = flag;
    }

    protected boolean donotAskUser() {
        return donotAskUser;
    }

    public void vetoableChange(PropertyChangeEvent evt)
            throws PropertyVetoException {
        // Vetoes are decided by the processing helper under LOCK.
        procSupport.vetoableChange(LOCK, evt);
    }

    public boolean process() {
        // Runs processing with no operation.
        return process((Operation)null);
    }

    /**
     * Performs process document
     */
    public boolean process(Operation op) {
        // Processing and isFinished both run through the processing helper with the shared LOCK.
        return procSupport.process(LOCK, op);
    }

    public boolean isFinished() {
        return procSupport.isFinished(LOCK);
    }

    public String getDescription() {
        // An explicitly set description wins; otherwise the parent shortcut's "description" value
        // is cast to String.
        if (description != null) {
            return description;
        }
        return (String) this.getParentShortcut().getValue("description");
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Data findData(Object name) {

        // main section
        Data d = this.getData(name);
        if (d != null) {
            return d;
        }

        // normal section
        d = this.getNormal().getData(name);
        if (d != null) {
            return d;
        }

        // key section
        d = this.getKeys().getData(name);
        return d;
    }

    public DataField findDataField(Object name) {
        // A null result passes through the cast; found data that is not a DataField raises
        // ClassCastException.
        return (DataField) findData(name);
    }

    @Override
    public void saveDesktop(DesktopOutputStream sos) throws IOException {
        // The write order must match loadDesktopImpl exactly: the superclass data, version,
        // messages, started operation, flag, description, properties, signatures, then the
        // reference, historize and aref helpers.
        super.saveDesktop(sos);
        sos.setVersion(Document.class, DOCUMENT_DESKTOP_VERSION);
        sos.writeObject(msgSupport.getMessageContainer());
        sos.writeObject(stateSupport.getStartedOperation());
        sos.writeBoolean(donotAskUser);
        sos.writeObject(description);
        sos.writeObject(properties);

        signatureSupport.saveDesktop(sos);

        sos.writeObject(refSupport);
        sos.writeObject(htSupport);
        sos.writeObject(arefSupport);
    }

    public void loadDesktop(final DesktopInputStream sis) throws IOException, ClassNotFoundException {
        // Runs the load inside ctx.mark with the names of this class and the three table helpers.
        // The task also registers this document in the thread context under Document.class.
        final Context ctx = Context.getThreadContext();
        Callable<Void> task = new Callable<Void>() {
            public Void call() throws IOException, ClassNotFoundException {
                ctx.set(Document.class, Document.this);
                loadDesktopImpl(sis);
                return null;
            }
        };
        try {
            ctx.mark(task, new String[]{
                        Document.class.getName(),
                        DocRefSupport.class.getName(),
                        DocHTSupport.class.getName(),
                        DocArefSupport.class.getName()});
        } catch (IOException ex) {
            // IOException and ClassNotFoundException are rethrown as they are; any other exception
            // from the task is wrapped in an IOException.
            throw ex;
        } catch (ClassNotFoundException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    private void loadDesktopImpl(DesktopInputStream sis) throws IOException, ClassNotFoundException {
        // Runs define() first, and asserts that the document has not been defined yet.
        defineDOM();
        super.loadDesktop(sis);

        boolean bfreeze = freeze;
        // freeze is turned off while the load runs and set back to its saved value at the end.
        freeze = false;
        sis.setCurrentClassVersion(Document.class, DOCUMENT_DESKTOP_VERSION);
        msgSupport.setMessageContainer((MessageContainer) sis.readObject());
        stateSupport.setStartedOperation((AbstractOperation) sis.readObject());
        donotAskUser = sis.readBoolean();
        description = (String) sis.readObject();
        properties = (DocumentInfo) sis.readObject();
        // These clones capture the loaded key and normal values before initialize() can reset
        // them, so they can be copied back afterwards.
        DataSet keys = (DataSet) this.getKeys().clone();
        DataSet normal = (DataSet) this.getNormal().clone();
        signatureSupport.loadDesktop(sis);

        // Building model for reference, historize and aref tables
        // exception from DataNotFoundException is nature error: cause business logic, but not program!!!
        initializeReferenceTablesObject();
        initializeHistorizeTablesObject();
        initializeArefTablesObject();

        // Runs after all three table init flags have been set.
        initializeSubDocuments();

        // Only an unfrozen document is reinitialized: initialize, then copy the saved values back,
        // then pair each saved data item with its new counterpart.
        if (!bfreeze) {
            // reinitialize all data after load desktop
            this.initialize();

            // create description for each data state namepace
            this.getKeys().copyFrom(keys);
            this.getNormal().copyFrom(normal);

            initAfterLD(keys, this.getKeys());
            initAfterLD(normal, this.getNormal());
        }

        // reference tables object
        Context ctx = Context.getThreadContext();
        // The current helper is visible in the thread context only while the stream object is
        // read, and is cleared in finally. From version 5 on, the deserialized helper replaces it.
        ctx.set(DocRefSupport.class, refSupport);
        try {
            if (sis.checkVersion(Document.class, 5, ComparisonType.GE)) {
                refSupport = (DocRefSupport) sis.readObject();
            }
        } finally {
            ctx.set(DocRefSupport.class, null);
        }
        
        //////////////
        // Historize tables object

        ctx =  Context.getThreadContext();
        ctx.set(DocHTSupport.class, htSupport);
        try {
            if (sis.checkVersion(Document.class, 5, ComparisonType.GE)) {
                htSupport = (DocHTSupport) sis.readObject();
            }
        } finally {
            ctx.set(DocHTSupport.class, null);
        }
        
        // For example, a version-4 stream skips the reference and historize reads, discards the
        // old map here, and then reads the aref helper.
        if (!sis.checkVersion(Document.class, 5, ComparisonType.GE)) {
            loadHistorizeSnapshotsFromDesktop(sis);
        }

        // Aref tables object

        ctx =  Context.getThreadContext();
        ctx.set(DocArefSupport.class, arefSupport);
        try {
            // A version-3 stream has no aref block, so the helper built at construction stays in
            // place.
            if (sis.checkVersion(Document.class, 4, ComparisonType.GE)) {
            // for class Document version 4 and above
                arefSupport = (DocArefSupport) sis.readObject();
            }
        } finally {
            ctx.set(DocArefSupport.class, null);
        }

        freeze = bfreeze;
    }

    private void reinitErrorStatus(Data src, Data dst) {
        // Hands the pair to the target's reinitAfterCopyFrom.
        dst.reinitAfterCopyFrom(src);
    }

    private void initAfterLD(DataSet src, DataSet dst) {
        // Walks the source and target trees in parallel, matching items by name. A SubDataSet
        // recurses into its getAll() set and stops there. An ordinary set is walked by index and
        // then through its names map.
        reinitErrorStatus(src, dst);
        if (src instanceof SubDataSet) {
            initAfterLD(((SubDataSet) src).getAll(), ((SubDataSet) dst).getAll());
            return;
        }
        for (int i = 0; i < src.size(); i++) {
            Data d = src.getDataAt(i);
            Data d1 = dst.getData(d.getName());
            // Two sets recurse, two plain items are reinitialized, and a set paired with a non-set
            // fails the assertion.
            if (d instanceof DataSet && d1 instanceof DataSet) {
                initAfterLD((DataSet) d, (DataSet) d1);
            } else if (!(d instanceof DataSet) && !(d1 instanceof DataSet)) {
                reinitErrorStatus(d, d1);
            } else {
                Util._assert(false, "Customization error #4353 - copyFrom, name= " + d.getName().toString());
            }
        }
        // The names map is walked as well, so entries reachable by key are handled along with
        // those reached by index.
        for (Iterator<Map.Entry<Object,Data>> it = src.names.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Object,Data> en = it.next();
            Object key = en.getKey();
            Data d = en.getValue();
            Data d1 = dst.getData(key);

            if (d instanceof DataSet && d1 instanceof DataSet) {
                initAfterLD((DataSet) d, (DataSet) d1);
            } else if (!(d instanceof DataSet) && !(d1 instanceof DataSet)) {
                reinitErrorStatus(d, d1);
            } else {
                Util._assert(false, "Customization error #4353 - copyFrom, name= " + d.getName().toString());
            }
        }
    }

    public void setMessageContainer(MessageContainer mc) {
        // The message container and every message query and clear call go through the message
        // helper.
        msgSupport.setMessageContainer(mc);
    }

    public MessageContainer getMessageContainer() {
        return msgSupport.getMessageContainer();
    }

    public void addMessage(MessageDestination dest, Message msg, MessageDestination clean, KernelEvent e) {
        msgSupport.addMessage(dest, msg, clean, e);
    }

    public void clearMessages0(MessageDestination d, KernelEvent e) {
        msgSupport.clearMessages0(d, e);
    }

    public void clearMessages1(KernelEvent e) {
        msgSupport.clearMessages1(e);
    }

    public void clearMessages0(MessageDestination msgDest) {
        msgSupport.clearMessages0(msgDest);
    }

    public boolean hasErrors() {
        return msgSupport.hasErrors();
    }

    public boolean hasMessages() {
        return msgSupport.hasMessages();
    }

     public int highestMessageType() {
        return msgSupport.highestMessageType();
    }

    public int highestMessageType(MessageDestination d) {
        return msgSupport.highestMessageType(d);
    }

    protected void clearMessages() {
        // Clears messages across the whole tree, passing EVENT_IMPOSSIBLE as the event.
        msgSupport.clearMessagesForWholeTree(EventConstants.EVENT_IMPOSSIBLE);
    }

    public boolean isErrorWindowVisible() {
        return msgSupport.isErrorWindowVisible();
    }

    public void setErrorWindowVisible(boolean anErrorWindowVisible) {
        msgSupport.setErrorWindowVisible(anErrorWindowVisible);
    }

    public void setEnabledOperationEvent(Object eventName, boolean enabled) {
        AbstractOperation ao = getStartedOperation();
        boolean found = false;
        int eventId = 0;
        // A started operation must exist. The search stops at the first event whose name matches.
        // For example, with names "A" and "B" and ids 10 and 20, "B" gives eventId 20. With no
        // match, nothing is fired.
        for (int i = 0; !found && i < ao.eventsNumber(); i++) {
            if (eventName.equals(ao.getNameEventAt(i))) {
                eventId = ao.getEventAt(i);
                found = true;
            }
        }
        if (found) {
            setEnabledOperationEvent(eventId, enabled);
        }
    }

    public void setEnabledOperationEvent(int eventId, boolean enabled) {
        // Passes the event id in the old-value slot and the flag in the new-value slot.
        firePropertyChange("enabledOperationEvent", eventId, enabled);
    }

    public void setVisibleOperationEvent(Object eventName, boolean visible) {
        AbstractOperation ao = getStartedOperation();
        boolean found = false;
        int eventId = 0;
        // Same first-match search as the enable variant; with no match, nothing is fired.
        for (int i = 0; !found && i < ao.eventsNumber(); i++) {
            if (eventName.equals(ao.getNameEventAt(i))) {
                eventId = ao.getEventAt(i);
                found = true;
            }
        }
        if (found) {
            setVisibleOperationEvent(eventId, visible);
        }
    }

    public void setVisibleOperationEvent(int eventId, boolean visible) {
        firePropertyChange("visibleOperationEvent", eventId, visible);
    }

    public TransactionEvent applyMiddleEvent(int id, DataSet data) {
        // A middle event after commit is logged with a stack dump, but it is still applied.
        if (this.isDocumentCommited()) {
            DebugOutput.error("Document " + this.getName() + " calls middle event: " + id + " after commiting.");
            DebugOutput.error("Wait events in asynchronyous rule missing?");
            Thread.dumpStack();
        }
        return super.applyMiddleEvent(id, data);
    }

    public boolean isDocumentCommited() {
        return procSupport.isDocumentCommited();
    }

    private static Properties clientProperties = null;
    public static String getClientProperty(String key) {
        // Returns null while the static properties map is unset.
        if (clientProperties == null) {
            return null;
        }
        return (String) clientProperties.get(key);
    }

    /**
     * Support objects hold a back-reference to their document, so the clone gets copies (or new
     * support objects) bound to itself rather than sharing the original's.
     */
    public Object clone() {
        Document res = (Document)super.clone();
        res.stateSupport = new DocStateSupport(res);
        // The started operation and the signatures carry over to the clone. Message and processing
        // helpers start fresh. Table helpers are copied through their copy constructors, and only
        // when they exist.
        res.stateSupport.setStartedOperation(stateSupport.getStartedOperation());
        res.msgSupport = new DocMsgSupport(res);
        res.procSupport = new DocProcSupport(res);
        res.signatureSupport = new DocSignatureSupport(res);
        res.signatureSupport.setSignature(signatureSupport.getSignatures());
        if (refSupport != null) {
            res.refSupport = new DocRefSupport(res, refSupport);
        }
        if (htSupport != null) {
            res.htSupport = new DocHTSupport(res, htSupport);
        }
        if (arefSupport != null) {
            res.arefSupport = new DocArefSupport(res, arefSupport);
        }
        return res;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Default reading restores only the non-transient fields: the two flags. Every transient
        // field then has its default value, so LOCK, properties and all helpers are rebuilt here,
        // and the data handler is recreated lazily.
        in.defaultReadObject();
        LOCK = new Object();
        properties = new DocumentInfo();
        msgSupport = new DocMsgSupport(this);
        procSupport = new DocProcSupport(this);
        signatureSupport = new DocSignatureSupport(this);
        stateSupport = new DocStateSupport(this);
        refSupport = new DocRefSupport(this);
        htSupport = new DocHTSupport(this);
        arefSupport = new DocArefSupport(this);
    }

}
