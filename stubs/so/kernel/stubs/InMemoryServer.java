/*
 * Stand-in for the application server, the host at the far side of ConnectionToServer and
 * TransactionListener. It is not part of the kernel and is not rebuilt: it keeps its data in memory
 * and does the server's part of each job on the data the tests and the example give it. Members no
 * job calls throw UnsupportedOperationException.
 */
package so.kernel.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import so.kernel.core.BinderShortcut;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.DesktopInfo;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operation;
import so.kernel.core.Operations;
import so.kernel.core.SubDataSet;
import so.kernel.core.Transaction;
import so.kernel.core.TransactionEvent;
import so.kernel.core.TransactionListener;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.ht.HTResponse;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.mail.MailDeleteItem;
import so.kernel.core.mail.MailFolderItem;
import so.kernel.core.mail.MailFolderItemSet;
import so.kernel.core.mail.MailItem;
import so.kernel.core.notary.SignatureInfo;
import so.kernel.core.notary.SignatureRecord;
import so.kernel.core.rules.DocumentRead_Item;

public class InMemoryServer extends ConnectionToServer implements TransactionListener {

    /** The kernel holds connections weakly; the stand-ins made stay reachable here. */
    private static final List<InMemoryServer> OPEN = new ArrayList<InMemoryServer>();

    private final String userName;
    private final Integer userId;

    public InMemoryServer(String userName, int userId) {
        this.userName = userName;
        this.userId = userId;
        synchronized (OPEN) {
            OPEN.add(this);
        }
    }

    /** A Java serialization round trip, as data crossing the wire. */
    @SuppressWarnings("unchecked")
    public static <T> T wire(T o) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bo)) {
                out.writeObject(o);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not a member of the stand-in server");
    }

    // ---- connection and user ----

    @Override
    public String getServerName() {
        return "in-memory";
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isLogin() {
        return true;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public Integer getUserId() {
        return userId;
    }

    @Override
    public byte[] getUserBiometricsInfo(int binderId) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public DesktopInfo getDesktopInfo() {
        throw unsupported();
    }

    @Override
    public boolean saveAppPreferences(int aaid, String appName, byte[] prefVal) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public byte[] loadAppPreferences(int aaid, String appName, byte[] defaultValue) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public byte[] getBundle(String name, Locale locale, byte[] oldgv) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public KernelEvent applyClientEvent(String sessionId, KernelEvent event) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public KernelEvent applyClientEvent(Transaction t, KernelEvent event) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public void documentClosed(Object eventSrc, Integer docId, Integer docTypeId) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    /** Each part of the server answers the events it knows and gives null for the others. */
    @Override
    public ServerEvent applyEvent(Object source, int type, ServerEvent se) throws RemoteException, ServerTemporaryOutException {
        ServerEvent answer = drawerEvent(source, type, se);
        if (answer == null) {
            answer = referenceEvent(source, type, se);
        }
        if (answer == null) {
            answer = historicalEvent(source, type, se);
        }
        return answer;
    }

    // ---- transactions (J13) ----

    /** Stored documents per binder name, each a set of "keys" and "normal". */
    private final Map<Object, List<DataSet>> documents = new HashMap<Object, List<DataSet>>();
    /** The keys each started transaction (by id) was started on. */
    private final Map<Integer, DataSet> started = new HashMap<Integer, DataSet>();

    @Override
    public synchronized void startTransaction(TransactionEvent evt) {
        Transaction t = wire(evt.getTransaction());
        DataSet keys = wire(evt.getParam());
        DataSet stored = findDocument(t.getBinderName(), keys);
        DataSet result = new DataSet(t.getBinderName());
        if (stored != null) {
            result.addData((Data) stored.getDataSet("keys").clone());
            result.addData((Data) stored.getDataSet("normal").clone());
        }
        started.put(t.getId(), keys);
        evt.setResult(wire(result));
    }

    /** What the server does for a middle event id: the question a kernel rule asks. */
    public enum Question {
        /** KR_DocumentRead, KR_DocumentReadAsyn: the document found, as a DocumentRead_Item. */
        READ,
        /** KR_AskSrvForExist: whether a document with the given values exists. */
        EXISTS,
        /** KR_Chk: the fields of the document found, or an empty set. */
        CHECK,
        /** KR_DocumentServerVerify: the sent document with an error for what a commit would refuse. */
        VERIFY
    }

    /** Middle event id to {question, binder name, names of the fields compared}. */
    private final Map<Integer, Object[]> questions = new HashMap<Integer, Object[]>();
    /** Operation ids granted per binder name. */
    private final Map<Object, Set<Integer>> granted = new HashMap<Object, Set<Integer>>();

    /**
     * Set-up: the middle event {@code eventId} asks {@code question} about the documents stored
     * under {@code binderName}; a document is found when each named field (its key fields when
     * none is named) has the content of the field of that name in the sent data.
     */
    public synchronized void answer(int eventId, Question question, Object binderName, String... fields) {
        questions.put(eventId, new Object[] {question, binderName, fields});
    }

    /** Set-up: the operations a transaction on {@code binderName} may perform. */
    public synchronized void grant(Object binderName, int... operationIds) {
        Set<Integer> ops = granted.computeIfAbsent(binderName, k -> new HashSet<Integer>());
        for (int id : operationIds) {
            ops.add(id);
        }
    }

    @Override
    public synchronized void runMiddleEvent(TransactionEvent evt) {
        Transaction t = wire(evt.getTransaction());
        ServerEvent se = wire(evt.getEvent());
        Object[] how = questions.get(se.getID());
        if (how == null) {
            evt.setException(new IllegalArgumentException("No middle event " + se.getID()));
            return;
        }
        DataSet sent = (DataSet) se.getSource();
        DataSet found = null;
        for (DataSet d : documents.getOrDefault(how[1], new ArrayList<DataSet>())) {
            if (matches(d, sent, (String[]) how[2])) {
                found = d;
            }
        }
        DataSet answer = new DataSet(sent.getName());
        switch ((Question) how[0]) {
        case READ:
            answer.tryToSetContent(found != null ? new DocumentRead_Item(DocumentRead_Item.DOCUMENT, "", fields(found))
                    : new DocumentRead_Item(DocumentRead_Item.NO_DOCUMENT, "No document found", null));
            break;
        case EXISTS:
            answer.tryToSetContent(found != null);
            break;
        case CHECK:
            if (found != null) {
                answer = fields(found);
            }
            break;
        default:
            answer = sent;
            DataSet keys = sent.getDataSet("keys");
            String refusal = refusal(t.getOperation().getName(), findDocument(t.getBinderName(), keys), keys);
            if (refusal != null) {
                se.setError(keys, refusal);
            }
        }
        se.setSource(answer);
        se.consume();
        evt.setResultEvent(wire(se));
    }

    /**
     * Applies what the client sent (only added, modified and deleted rows cross the wire) to the
     * document stored under the binder name and keys. "Create" is refused for keys that exist, any
     * other operation for keys that do not; "Delete" removes the document. The transaction must
     * have been started and not rolled back or cancelled.
     */
    @Override
    public synchronized void commitTransaction(TransactionEvent evt) {
        Transaction t = wire(evt.getTransaction());
        DataSet sent = wire(evt.getParam());
        if (!started.containsKey(t.getId())) {
            evt.setException(new IllegalStateException("Transaction " + t.getId() + " was not started"));
            return;
        }
        DataSet keys = sent.getDataSet("keys");
        DataSet stored = findDocument(t.getBinderName(), keys);
        String op = evt.getOperationName();
        String refusal = refusal(op, stored, keys);
        if (refusal != null) {
            evt.setException(new IllegalStateException(refusal));
            return;
        }
        if (stored == null) {
            stored = new DataSet(t.getBinderName());
            stored.addData(new DataSet("keys"));
            stored.addData(new DataSet("normal"));
            documents.computeIfAbsent(t.getBinderName(), k -> new ArrayList<DataSet>()).add(stored);
        }
        if (Operation.DELETE_OPERATION_NAME.equals(op)) {
            documents.get(t.getBinderName()).remove(stored);
        } else {
            apply(stored, sent);
        }
        started.remove(t.getId());
        evt.setResult(wire(stored));
    }

    /** One flag per operation id sent: whether the transaction's binder was granted it. */
    @Override
    public synchronized void checkAccessRightGCF(TransactionEvent evt) {
        Set<Integer> ops = granted.getOrDefault(wire(evt.getTransaction()).getBinderName(), new HashSet<Integer>());
        int[] ids = (int[]) wire(evt.getParam()).getContent();
        boolean[] rights = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            rights[i] = ops.contains(ids[i]);
        }
        DataSet result = new DataSet();
        result.tryToSetContent(rights);
        evt.setResult(wire(result));
    }

    @Override
    public synchronized void rollbackTransaction(TransactionEvent evt) {
        started.remove(wire(evt.getTransaction()).getId());
    }

    @Override
    public synchronized void cancelTransaction(TransactionEvent evt) {
        started.remove(wire(evt.getTransaction()).getId());
    }

    private DataSet findDocument(Object binderName, DataSet keys) {
        Map<Object, Object> values = keyValues(keys);
        for (DataSet d : documents.getOrDefault(binderName, new ArrayList<DataSet>())) {
            if (keyValues(d.getDataSet("keys")).equals(values)) {
                return d;
            }
        }
        return null;
    }

    /** Why a commit of {@code keys} with the operation would be refused, or null. */
    private static String refusal(String op, DataSet stored, DataSet keys) {
        if (Operation.CREATE_OPERATION_NAME.equals(op)) {
            return stored != null ? "The document " + keyValues(keys) + " already exists" : null;
        }
        return stored == null ? "No document " + keyValues(keys) : null;
    }

    private static boolean matches(DataSet stored, DataSet sent, String[] names) {
        if (names.length == 0) {
            names = keyValues(stored.getDataSet("keys")).keySet().toArray(new String[0]);
        }
        for (String name : names) {
            Data want = field(sent, name);
            Data have = field(stored, name);
            if (want == null || have == null || want.getContent() == null || !want.getContent().equals(have.getContent())) {
                return false;
            }
        }
        return true;
    }

    /** The field of that name in the set or the sets under it, rows of sub-documents aside. */
    private static Data field(DataSet ds, String name) {
        for (Data d : ds) {
            Data f = !(d instanceof DataSet) ? (name.equals(d.getName()) ? d : null)
                    : d instanceof SubDataSet ? null : field((DataSet) d, name);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The key and normal fields of a stored document in one set. */
    private static DataSet fields(DataSet stored) {
        DataSet result = new DataSet(stored.getName());
        for (String part : new String[] {"keys", "normal"}) {
            for (Data d : stored.getDataSet(part)) {
                if (!(d instanceof DataSet) && result.getData(d.getName()) == null) {
                    result.addData((Data) d.clone());
                }
            }
        }
        return result;
    }

    private static Map<Object, Object> keyValues(DataSet keys) {
        Map<Object, Object> values = new HashMap<Object, Object>();
        for (Data d : keys) {
            values.put(d.getName(), d.getContent());
        }
        return values;
    }

    /**
     * Fields take the sent content; a sub-document set is kept as the server sends it, its rows
     * in a child "all", and takes the sent rows: deleted ones go, added and modified ones replace
     * the row with the same keys.
     */
    private static void apply(DataSet stored, DataSet sent) {
        for (Data d : sent) {
            Data s = stored.getData(d.getName());
            if (d instanceof SubDataSet) {
                SubDataSet rows = (SubDataSet) d;
                if (s == null) {
                    s = new SubDataSet(d.getName(), false);
                    ((DataSet) s).addData(new DataSet("all"));
                    stored.addData(s);
                }
                DataSet all = ((DataSet) s).getDataSet("all");
                for (DataSet part : new DataSet[] {rows.getDelete(), rows.getModify(), rows.getAdd()}) {
                    for (Data row : part) {
                        Data old = all.getData(row.getName());
                        if (old != null) {
                            all.removeData(old);
                        }
                        if (part != rows.getDelete()) {
                            all.addData((Data) row.clone());
                        }
                    }
                }
            } else if (d instanceof DataSet) {
                if (s == null) {
                    s = new DataSet(d.getName());
                    stored.addData(s);
                }
                apply((DataSet) s, (DataSet) d);
            } else if (s == null) {
                stored.addData((Data) d.clone());
            } else {
                s.copyFrom(d);
            }
        }
    }

    // ---- binders, rights, operations and drawers (J17-J20) ----

    @Override
    public boolean[] checkAccessRight(Object objACID, int bnAccess, int[] ops) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public BinderShortcut getBinderShortcut(int bssmid) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public Operations getValidOperations(Object objectIds) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public String[] getStatuses(Object eventSrc) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public int[][] getRoleAccesses(Object src) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    private ServerEvent drawerEvent(Object source, int type, ServerEvent se) {
        return null;
    }

    // ---- mail (J21, J22) ----

    @Override
    protected MailFolderItemSet getMailFolders() throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailItem[] checkMailBox() throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected void checkExternalMailBox(String service, Object parameter) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailItem[] checkSentFolder() throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailFolderItemSet emptyTrash() throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailFolderItem addFolder(MailFolderItem fi) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected boolean updateFolder(MailFolderItem fi) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailFolderItemSet copyFolder(MailFolderItem source, MailFolderItem target) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailFolderItemSet moveFolder(MailFolderItem source, MailFolderItem target) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailFolderItemSet deleteFolder(MailFolderItem fi) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailFolderItemSet undeleteFolder(MailFolderItem fi) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected int sendMail(InnerMail im) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailItem[] getMailList(int aaid) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected InnerMail[] getMail(int[] list) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailDeleteItem[] deleteMail(int[] list) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailItem[] undeleteMail(int[] list) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailItem[] moveMailTo(int[] source, int[] target) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailItem[] copyMailTo(int[] source, int[] target) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected MailItem saveAsMail(InnerMail im, int fldid) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected Boolean updateMail(InnerMail im, int targetFolderId, int id) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    protected void setUnreadFlag(int aaid, boolean unread) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    // ---- reference and historical tables (J23, J24) ----

    @Override
    public Object[] loadReferenceInfo(Object eventSrc, int tableClassid, Integer[] ids) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public Object[] loadReferenceObject(Object eventSrc, int tableClassid, Integer[] idList, Object[] authenticationContext) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public HTResponse[] loadHTInfo(Object eventSrc, int tableClassId, Integer[] ids) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public HTResponse[] loadHTTableInfo(Object eventSrc, int tableClassId, Integer[] ids, byte[][] queries) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    private ServerEvent referenceEvent(Object source, int type, ServerEvent se) {
        return null;
    }

    private ServerEvent historicalEvent(Object source, int type, ServerEvent se) {
        return null;
    }

    // ---- aref tables (J25) ----

    @Override
    public byte[] loadTableContent(byte[] in) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    @Override
    public byte[] loadTableInfo(byte[] in) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }

    // ---- signatures (J32) ----

    @Override
    public SignatureInfo getSignatureInfo(SignatureRecord sr) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }
}
