/*
 * Keeps a document's signature records and the cached results of checking them, and reports one
 * combined OK, PARTIAL or FAIL state. The first checkSignature call verifies each record, wraps
 * each outcome in a VerifySignatureInfo and subscribes to its DocVerifyState. Later changes in any
 * of those states come back through updateState and are passed on to this object's listeners.
 * saveDesktop and loadDesktop write and read the records and cached results in the same order, so
 * both must change together.
 */
package so.kernel.core;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertPathValidatorException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.notary.DocVerifyState;
import so.kernel.core.notary.ExternalSignatureInfo;
import so.kernel.core.notary.ExternalSignatureRecord;
import so.kernel.core.notary.NotaryListener;
import so.kernel.core.notary.SignatureInfo;
import so.kernel.core.notary.SignatureRecord;
import so.kernel.core.notary.SignatureService;
import so.kernel.core.notary.Signatures;
import so.kernel.core.notary.VerifySignatureInfo;
import so.kernel.core.persistence.ComparisonType;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.Context;

class DocSignatureSupport {

    /**
     * Version tag for this class's desktop stream layout; loadDesktop uses it to choose between
     * the count-prefixed list and the older list layouts.
     */
    private static final int DSS_DESKTOP_VERSION = 1;
    private final Document doc;
    private Signatures signatures = new Signatures();
    /**
     * Stays null until a check runs or a saved list is loaded; null means "not yet checked", while
     * an empty list means there were no signatures.
     */
    private List<VerifySignatureInfo> verifySignatures;
    /**
     * Installed on each result's DocVerifyState by init, so a later state change reaches
     * updateState; other kinds of source or state are ignored.
     */
    private final NotaryListener notaryListener = new NotaryListener() {

        public void stateChanged(Object source, Object state) {
            if (source instanceof DocVerifyState && state instanceof DocVerifyState.State) {
                updateState((DocVerifyState) source, (DocVerifyState.State) state);
            }
        }
    };
    /**
     * The set of listeners that is notified with the document and the combined state whenever one
     * signature's state changes.
     */
    private final CopyOnWriteArrayList<NotaryListener> listeners = new CopyOnWriteArrayList<NotaryListener>();

    DocSignatureSupport(Document doc) {
        this.doc = doc;
    }

    void addNotaryListener(NotaryListener listener) {
        listeners.add(listener);
    }

    void removeNotaryListener(NotaryListener listener) {
        listeners.remove(listener);
    }

    private void fireStateChanged() {
        // Skipping when nobody listens also avoids computing the combined state for nothing.
        if (listeners.isEmpty()) {
            return;
        }

        DocVerifyState.State state = getState();
        // Iterates over a snapshot, so listeners added or removed during notification do not
        // affect this pass.
        List<NotaryListener> v = (List<NotaryListener>) listeners.clone();
        for (NotaryListener nl : v) {
            nl.stateChanged(doc, state);
        }
    }

    Signatures getSignatures() {
        return signatures;
    }

    void setSignature(Signatures signatures) {
        this.signatures = signatures;
    }

    /**
     * Triggers a check through the document when no results exist yet; the returned array is a new
     * snapshot that callers may keep.
     */
    VerifySignatureInfo[] getVerifySignatures() {
        synchronized (this) {
            if (verifySignatures == null) {
                doc.checkSignature();
            }
        }
        return verifySignatures.toArray(new VerifySignatureInfo[verifySignatures.size()]);
    }

    /**
     * Runs SignatureService.verify through Context.mark under the Document class name, after
     * binding this document in the thread context. Any exception is logged and turned into a null
     * result, which checkSignature records as a failed signature.
     */
    private DocVerifyState verify(final SignatureInfo info, final SignatureRecord sr) {
        Callable<DocVerifyState> task = new Callable<DocVerifyState>() {

            public DocVerifyState call() throws NoSuchAlgorithmException, IOException, InvalidKeyException, SignatureException, CertPathValidatorException {
                Context.getThreadContext().set(Document.class, DocSignatureSupport.this.doc);
                return SignatureService.verify(info.getSignatureRecord().getCertificates(),
                        DocSignatureSupport.this.doc, sr);
            }
        };
        try {
            return Context.getThreadContext().mark(task, new String[]{Document.class.getName()});
        } catch (NoSuchAlgorithmException e) {
            Logger.getLogger(DocSignatureSupport.class.getName()).log(Level.SEVERE, null, e);
        } catch (InvalidKeyException e) {
            Logger.getLogger(DocSignatureSupport.class.getName()).log(Level.SEVERE, null, e);
        } catch (IOException e) {
            Logger.getLogger(DocSignatureSupport.class.getName()).log(Level.SEVERE, null, e);
        } catch (SignatureException e) {
            Logger.getLogger(DocSignatureSupport.class.getName()).log(Level.SEVERE, null, e);
        } catch (CertPathValidatorException e) {
            Logger.getLogger(DocSignatureSupport.class.getName()).log(Level.SEVERE, null, e);
        } catch (Exception e) {
            Logger.getLogger(DocSignatureSupport.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }

    /**
     * Subscribes to every result that has a live DocVerifyState; WrongVerifySignatureInfo entries
     * return null and are skipped. It must run after the list is filled, both after a check and
     * after a load.
     */
    private void init() {
        if (verifySignatures != null) {
            for (VerifySignatureInfo vsInfo : verifySignatures) {
                DocVerifyState dvState = vsInfo.getDocVerifyState();
                if (dvState != null) {
                    dvState.addNotaryListener(notaryListener);
                }
            }
        }
    }

    /**
     * Matches the source by identity against each result's state, notifies that result's own
     * listeners and then the document listeners, and stops at the first match.
     */
    private void updateState(DocVerifyState source, DocVerifyState.State state) {
        for (VerifySignatureInfo vsInfo : verifySignatures) {
            if (vsInfo instanceof VerifySignatureInfoImpl) {
                VerifySignatureInfoImpl info = (VerifySignatureInfoImpl) vsInfo;
                if (info.verifyState == source) {
                    info.fireStateChanged();
                    fireStateChanged();
                    return;
                }
            }
        }
    }

    /**
     * Combines the cached states with FAIL ranked above PARTIAL and PARTIAL above OK. For example,
     * OK, PARTIAL, OK gives PARTIAL, and PARTIAL, FAIL stops at FAIL. An empty list gives OK.
     */
    DocVerifyState.State getState() {
        DocVerifyState.State rval = DocVerifyState.State.OK;
        for (VerifySignatureInfo vsInfo : verifySignatures) {
            DocVerifyState.State state = vsInfo.getState();
            if (state == DocVerifyState.State.FAIL) {
                rval = state;
                break;
            } else if (state == DocVerifyState.State.PARTIAL) {
                rval = DocVerifyState.State.PARTIAL;
            }
        }
        return rval;
    }

    /**
     * Once results are cached, this only combines their states. Otherwise it builds the cache:
     * each record is verified, and every record that cannot be verified still gets an entry that
     * always reports FAIL.
     */
    DocVerifyState.State checkSignature() {
        DocVerifyState.State rval = DocVerifyState.State.OK;

        synchronized (this) {
            if (verifySignatures != null) {
                for (VerifySignatureInfo verifySignatureInfo : verifySignatures) {
                    DocVerifyState.State state = verifySignatureInfo.getState();
                    if (state == DocVerifyState.State.FAIL) {
                        return DocVerifyState.State.FAIL;
                    } else if (state == DocVerifyState.State.PARTIAL) {
                        rval = DocVerifyState.State.PARTIAL;
                    }
                }
                return rval;
            }

            // The list is assigned inside the lock so that a second caller takes the cached path;
            // the verification loop below runs outside the lock.
            this.verifySignatures = new CopyOnWriteArrayList<VerifySignatureInfo>();
            if (this.getSignatures() == null) {
                return rval;
            }
        }

        for (SignatureRecord sr : this.signatures) {
            try {
                SignatureInfo info;
                // External records carry their own signer data, while other records ask the server
                // connection for it.
                if (sr instanceof ExternalSignatureRecord) {
                    info = new ExternalSignatureInfo((ExternalSignatureRecord) sr);
                } else {
                    info = ConnectionToServer.getConnection().getSignatureInfo(sr);
                }

                // Without certificates there is nothing to verify against, so the record is shown
                // with "<UNKNOWN>" placeholders and counted as FAIL.
                if (info == null || info.getSignatureRecord() == null || info.getSignatureRecord().getCertificates() == null) {
                    Logger.getLogger(DocSignatureSupport.class.getName()).log(Level.WARNING, "Missing certificate in given user.");
                    rval = DocVerifyState.State.FAIL;
                    info = new SignatureInfo(sr, "<UNKNOWN>", "<UNKNOWN>");
                    info.setValidity(false);
                    this.verifySignatures.add(new WrongVerifySignatureInfo(info));
                    continue;
                }

                DocVerifyState vState = verify(info, sr);
                if (vState == null) {
                    info.setValidity(false);
                    this.verifySignatures.add(new WrongVerifySignatureInfo(info));
                    rval = DocVerifyState.State.FAIL;
                    continue;
                }
                // Added before the state is inspected, so failed verifications keep their live
                // state object and can still report later changes.
                this.verifySignatures.add(new VerifySignatureInfoImpl(info, vState));
                DocVerifyState.State state = vState.getState();
                if (state == DocVerifyState.State.FAIL) {
                    info.setValidity(false);
                    rval = DocVerifyState.State.FAIL;
                } else {
                    info.setValidity(true);
                    // FAIL is never downgraded by a later PARTIAL; for example, FAIL then PARTIAL
                    // stays FAIL.
                    if (rval != DocVerifyState.State.FAIL && state == DocVerifyState.State.PARTIAL) {
                        rval = DocVerifyState.State.PARTIAL;
                    }
                }
            } catch (RemoteException e) {
                Logger.getLogger(DocSignatureSupport.class.getName()).log(Level.SEVERE, null, e);
                rval = DocVerifyState.State.FAIL;
                SignatureInfo info = new SignatureInfo(sr, "<UNKNOWN>", "<UNKNOWN>");
                info.setValidity(false);
                this.verifySignatures.add(new WrongVerifySignatureInfo(info));
            } catch (ServerTemporaryOutException e) {
                Logger.getLogger(DocSignatureSupport.class.getName()).log(Level.SEVERE, null, e);
                rval = DocVerifyState.State.FAIL;
                SignatureInfo info = new SignatureInfo(sr, "<UNKNOWN>", "<UNKNOWN>");
                info.setValidity(false);
                this.verifySignatures.add(new WrongVerifySignatureInfo(info));
            }
        }
        // Listener subscription happens only after every entry exists, so updateState can find the
        // entry whose state changed.
        init();
        return rval;
    }

    /**
     * Writes the version, then the records, then either -1 for "not checked" or a count followed
     * by that many entries.
     */
    void saveDesktop(DesktopOutputStream sos) throws IOException {
        sos.setVersion(DocSignatureSupport.class, DSS_DESKTOP_VERSION);
        sos.writeObject(signatures);
        if (verifySignatures != null) {
            // The count is taken once, and the writes below must match it exactly, because the
            // reader reads exactly that many objects.
            int len = verifySignatures.size();
            sos.writeInt(len);
            int i = 0;
            while (i < len && i < verifySignatures.size()) {
                sos.writeObject(verifySignatures.get(i++));
            }
            // pad with nulls if the list shrank while writing
            while (i < len) {
                sos.writeObject(null);
                i++;
            }
        } else {
            sos.writeInt(-1);
        }
    }

    /**
     * Binds this document in the thread context while objects are read, then restores the previous
     * binding even if reading fails.
     */
    void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
        Context ctx = Context.getThreadContext();
        Document oldDoc = ctx.get(Document.class);

        try {
            ctx.set(Document.class, doc);
            sis.setCurrentClassVersion(DocSignatureSupport.class, DSS_DESKTOP_VERSION);

            signatures = (Signatures) sis.readObject();
            // Streams at this class's version use the count-prefixed layout; older streams stored
            // a plain list of SignatureInfo instead.
            if (sis.checkVersion(DocSignatureSupport.class, DSS_DESKTOP_VERSION, ComparisonType.GE)) {
                int len = sis.readInt();
                if (len != -1) {
                    verifySignatures = new ArrayList<VerifySignatureInfo>();
                    for (int i = 0; i < len; i++) {
                        VerifySignatureInfo info = (VerifySignatureInfo) sis.readObject();
                        // Null entries come from the padding in saveDesktop and are dropped.
                        if (info != null) {
                            verifySignatures.add(info);
                        }
                    }
                }
            } else {
                // Both older layouts hold a list of SignatureInfo; each entry becomes a
                // WrongVerifySignatureInfo, so restored results from them always report FAIL.
                if (sis.checkVersion(Document.class, 5, ComparisonType.GE)) {
                    List<SignatureInfo> v = (List<SignatureInfo>) sis.readObject();
                    if (v != null) {
                        verifySignatures = new ArrayList<VerifySignatureInfo>(v.size() + 1);
                        for (SignatureInfo info : v) {
                            verifySignatures.add(new WrongVerifySignatureInfo(info));
                        }
                    }
                } else {
                    List v = (List) sis.readObject();
                    if (v != null) {
                        verifySignatures = new ArrayList<VerifySignatureInfo>(v.size() + 1);
                        for (Object obj : v) {
                            verifySignatures.add(new WrongVerifySignatureInfo((SignatureInfo) obj));
                        }
                    }
                }
            }

            init();
        } finally {
            ctx.set(Document.class, oldDoc);
        }
    }

    /**
     * Result for a signature that could not be verified: its state is always FAIL and it has no
     * DocVerifyState. The listener methods do nothing, because the state never changes.
     */
    private static class WrongVerifySignatureInfo implements VerifySignatureInfo, Serializable {

        private final SignatureInfo info;

        WrongVerifySignatureInfo(SignatureInfo info) {
            this.info = info;
        }

        public void addNotaryListener(NotaryListener listener) {
        }

        public void removeNotaryListener(NotaryListener listener) {
        }

        public SignatureInfo getSignatureInfo() {
            return info;
        }

        public DocVerifyState getDocVerifyState() {
            return null;
        }

        public DocVerifyState.State getState() {
            return DocVerifyState.State.FAIL;
        }
    }

    /**
     * Result backed by a live DocVerifyState; its state is read through on every call, and changes
     * reach its own listeners through fireStateChanged.
     */
    private static class VerifySignatureInfoImpl implements VerifySignatureInfo, DesktopObject {

        private SignatureInfo info;
        private DocVerifyState verifyState;
        private final CopyOnWriteArrayList<NotaryListener> listeners = new CopyOnWriteArrayList<NotaryListener>();

        /**
         * Leaves both fields null until loadDesktop fills them.
         */
        private VerifySignatureInfoImpl() {
        }

        VerifySignatureInfoImpl(SignatureInfo info, DocVerifyState verifyState) {
            this.info = info;
            this.verifyState = verifyState;
        }

        public void addNotaryListener(NotaryListener listener) {
            listeners.add(listener);
        }

        public void removeNotaryListener(NotaryListener listener) {
            listeners.remove(listener);
        }

        /**
         * Called by the outer updateState; listeners receive this result as the source, and the
         * state is read again for each listener.
         */
        void fireStateChanged() {
            if (listeners.isEmpty()) {
                return;
            }

            List<NotaryListener> v = (List<NotaryListener>) listeners.clone();
            for (NotaryListener nl : v) {
                nl.stateChanged(this, getState());
            }
        }

        public SignatureInfo getSignatureInfo() {
            return info;
        }

        public DocVerifyState getDocVerifyState() {
            return verifyState;
        }

        public DocVerifyState.State getState() {
            return verifyState.getState();
        }

        /**
         * Writes the signature info first and the verify state second; loadDesktop reads them in
         * the same order. Listeners are not saved.
         */
        public void saveDesktop(DesktopOutputStream sos) throws IOException {
            sos.writeObject(info);
            sos.writeObject(verifyState);
        }

        public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
            info = (SignatureInfo) sis.readObject();
            verifyState = (DocVerifyState) sis.readObject();
        }
    }
}
