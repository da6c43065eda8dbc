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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import so.kernel.core.BinderShortcut;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.DesktopInfo;
import so.kernel.core.Drawer;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operation;
import so.kernel.core.Operations;
import so.kernel.core.ReferenceObject;
import so.kernel.core.SubDataSet;
import so.kernel.core.Transaction;
import so.kernel.core.TransactionEvent;
import so.kernel.core.TransactionListener;
import so.kernel.core.cache.Util;
import so.kernel.core.events.EventConstants;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.ht.DateInterval;
import so.kernel.core.ht.HTRequest;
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

    // ---- transactions ----

    /** Stored documents per binder name, each a set of "keys" and "normal". */
    private final Map<Object, List<DataSet>> documents = new HashMap<Object, List<DataSet>>();
    /** The ids of the transactions started and not yet committed, rolled back or cancelled. */
    private final Set<Integer> started = new HashSet<Integer>();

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
        started.add(t.getId());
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
        if (!started.contains(t.getId())) {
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

    // ---- binders, rights, operations and drawers ----

    private final Map<Integer, BinderShortcut> binderShortcuts = new HashMap<Integer, BinderShortcut>();
    private final Map<Object, Operations> binderOperations = new HashMap<Object, Operations>();
    private final Map<Object, String[]> binderStatuses = new HashMap<Object, String[]>();
    private final Map<Object, List<int[]>> binderRoleAccesses = new HashMap<Object, List<int[]>>();
    /** Operation ids the user is granted, per shortcut id. */
    private final Map<Integer, Set<Integer>> shortcutGrants = new HashMap<Integer, Set<Integer>>();
    /** Drawer items per "userId/drawerId": item name to {shortcut, document}, both hex text. */
    private final Map<String, Map<String, String[]>> drawerItems = new HashMap<String, Map<String, String[]>>();

    /** Set-up: a shortcut of the document library, found by its shortcut id. */
    public synchronized void addBinderShortcut(BinderShortcut shortcut) {
        binderShortcuts.put(shortcut.getShortcutId(), wire(shortcut));
    }

    /** Set-up: the operations of a binder. */
    public synchronized void setOperations(Object binderName, Operations ops) {
        binderOperations.put(binderName, wire(ops));
    }

    /** Set-up: the statuses of a binder. */
    public synchronized void setStatuses(Object binderName, String... statuses) {
        binderStatuses.put(binderName, statuses.clone());
    }

    /** Set-up: the operations the user may perform through a shortcut. */
    public synchronized void grantShortcut(int shortcutId, int... opIds) {
        Set<Integer> allowed = shortcutGrants.get(shortcutId);
        if (allowed == null) {
            allowed = new HashSet<Integer>();
            shortcutGrants.put(shortcutId, allowed);
        }
        for (int opId : opIds) {
            allowed.add(opId);
        }
    }

    /** Set-up: the operations a role gives access to in a binder. */
    public synchronized void addRoleAccess(Object binderName, int roleId, int... opIds) {
        List<int[]> pairs = binderRoleAccesses.get(binderName);
        if (pairs == null) {
            pairs = new ArrayList<int[]>();
            binderRoleAccesses.put(binderName, pairs);
        }
        for (int opId : opIds) {
            pairs.add(new int[]{roleId, opId});
        }
    }

    /** Answers per operation id whether the shortcut, which must belong to the binder, grants it. */
    @Override
    public synchronized boolean[] checkAccessRight(Object objACID, int bnAccess, int[] ops) throws RemoteException, ServerTemporaryOutException {
        BinderShortcut shortcut = binderShortcuts.get(bnAccess);
        if (shortcut == null || !Objects.equals(shortcut.getBinderName(), objACID)) {
            return null;
        }
        Set<Integer> allowed = shortcutGrants.get(bnAccess);
        boolean[] answer = new boolean[ops.length];
        for (int i = 0; i < ops.length; i++) {
            answer[i] = allowed != null && allowed.contains(ops[i]);
        }
        return wire(answer);
    }

    @Override
    public synchronized BinderShortcut getBinderShortcut(int bssmid) throws RemoteException, ServerTemporaryOutException {
        BinderShortcut shortcut = binderShortcuts.get(bssmid);
        return shortcut == null ? null : wire(shortcut);
    }

    @Override
    public synchronized Operations getValidOperations(Object objectIds) throws RemoteException, ServerTemporaryOutException {
        Operations ops = binderOperations.get(objectIds);
        return ops == null ? null : wire(ops);
    }

    @Override
    public synchronized String[] getStatuses(Object eventSrc) throws RemoteException, ServerTemporaryOutException {
        String[] statuses = binderStatuses.get(eventSrc);
        return statuses == null ? null : wire(statuses);
    }

    /** Pairs {roleId, opId}. */
    @Override
    public synchronized int[][] getRoleAccesses(Object src) throws RemoteException, ServerTemporaryOutException {
        List<int[]> pairs = binderRoleAccesses.get(src);
        return pairs == null ? null : wire(pairs.toArray(new int[pairs.size()][]));
    }

    /**
     * The events Drawer sends: 64 load, 67 remove, 68 store, 69 update and 1025 remove all, each
     * with keys userId and drawerId (and itemName but for 1025). Stores and updates carry the keys
     * in a "keys" set beside a "normal" one, the others send the keys set itself. The int that
     * applyEvent is given is the drawer's shortcut id: the event id is the event's own.
     */
    private synchronized ServerEvent drawerEvent(Object source, int shortcutId, ServerEvent se) {
        int type = se.getID();
        if (type != EventConstants.READ_REQUESTED && type != EventConstants.DELETE_REQUESTED && type != EventConstants.CREATE_PROCESSED && type != EventConstants.UPDATE_PROCESSED && type != 1025 || !(se.getSource() instanceof DataSet)) {
            return null;
        }
        DataSet query = (DataSet) wire(se).getSource();
        DataSet keys = "keys".equals(query.getName()) ? query : (DataSet) query.getData("keys");
        if (keys == null || keys.getData(Drawer.USER_ID) == null || keys.getData(Drawer.DRAWER_ID) == null) {
            return null;
        }
        String drawer = keys.getValue(Drawer.USER_ID) + "/" + keys.getValue(Drawer.DRAWER_ID);
        Map<String, String[]> items = drawerItems.get(drawer);
        if (type == 1025) {
            drawerItems.remove(drawer);
            return consumed(keys, type);
        }
        Object itemName = keys.getValue(Drawer.ITEM_NAME);
        String[] item = items == null || itemName == null ? null : items.get(itemName.toString());
        if (itemName == null || item == null && type != EventConstants.CREATE_PROCESSED) {
            return null;
        }
        if (type == EventConstants.READ_REQUESTED) {
            DataSet answer = new DataSet(source);
            DataSet normal = new DataSet("normal");
            answer.addData(keys);
            answer.addData(normal);
            normal.addData(new DataField(Drawer.SHORTCUT, item[0]));
            normal.addData(new DataField(Drawer.DOCUMENT, item[1]));
            return consumed(answer, type);
        }
        if (type == EventConstants.DELETE_REQUESTED) {
            items.remove(itemName.toString());
            return consumed(keys, type);
        }
        DataSet normal = (DataSet) query.getData("normal");
        if (normal == null) {
            return null;
        }
        if (type == EventConstants.CREATE_PROCESSED) {
            if (items == null) {
                items = new HashMap<String, String[]>();
                drawerItems.put(drawer, items);
            }
            items.put(itemName.toString(), new String[]{(String) normal.getValue(Drawer.SHORTCUT), (String) normal.getValue(Drawer.DOCUMENT)});
        } else {
            item[0] = (String) normal.getValue(Drawer.SHORTCUT);
        }
        return consumed(keys, type);
    }

    private static ServerEvent consumed(DataSet source, int type) {
        ServerEvent answer = new ServerEvent(source, type);
        answer.consume();
        return wire(answer);
    }

    // ---- mail ----
    //
    // One mail store serves every stand-in: each InMemoryServer is one user, and a user's mail box
    // is kept under the user name, which is also that user's mail address (a mail "To" "bob" goes
    // to the Inbox of user "bob"). A box gets its Inbox, Drafts, Templates, Sent and Trash the first
    // time its user is seen. Folder and mail ids are unique across all users.
    // MailServices talks to ConnectionToServer.getConnection(), the last connection registered and
    // still alive, so a test acts as another user by creating an InMemoryServer for that user, and
    // switches back by creating one for the first user again; the mail store stays as it was.

    private static final java.util.Map<String, List<MailFolderItem>> MAIL_FOLDERS = new java.util.HashMap<String, List<MailFolderItem>>();

    private static final java.util.Map<Integer, StoredMail> MAILS = new java.util.TreeMap<Integer, StoredMail>();

    private static int lastMailFolderId;

    private static int lastMailId;

    /** A mail in one user's folder. */
    private static final class StoredMail {
        final String owner;
        InnerMail mail;
        int folder;
        int previous;
        boolean unread;
        /** Already reported by checkMailBox or checkSentFolder. */
        boolean checked;

        StoredMail(String owner, InnerMail mail, int folder, boolean unread, boolean checked) {
            this.owner = owner;
            this.mail = mail;
            this.folder = folder;
            this.unread = unread;
            this.checked = checked;
        }
    }

    private static List<MailFolderItem> mailFoldersOf(String user) {
        List<MailFolderItem> folders = MAIL_FOLDERS.get(user);
        if (folders == null) {
            folders = new ArrayList<MailFolderItem>();
            folders.add(new MailFolderItem(++lastMailFolderId, 0, so.kernel.core.mail.MailConstants.INBOX, false, so.kernel.core.mail.MailConstants.INBOX_STATUS, 0));
            folders.add(new MailFolderItem(++lastMailFolderId, 0, so.kernel.core.mail.MailConstants.DRAFTS, false, so.kernel.core.mail.MailConstants.DRAFTS_STATUS, 0));
            folders.add(new MailFolderItem(++lastMailFolderId, 0, so.kernel.core.mail.MailConstants.TEMPLATES, false, so.kernel.core.mail.MailConstants.TEMPLATES_STATUS, 0));
            folders.add(new MailFolderItem(++lastMailFolderId, 0, so.kernel.core.mail.MailConstants.SENT, false, so.kernel.core.mail.MailConstants.SENT_STATUS, 0));
            folders.add(new MailFolderItem(++lastMailFolderId, 0, so.kernel.core.mail.MailConstants.TRASH, false, so.kernel.core.mail.MailConstants.TRASH_STATUS, 0));
            MAIL_FOLDERS.put(user, folders);
        }
        return folders;
    }

    private static MailFolderItem mailFolder(String user, int id) {
        for (MailFolderItem f : mailFoldersOf(user)) {
            if (f.getId() == id) {
                return f;
            }
        }
        return null;
    }

    private static MailFolderItem specialFolder(String user, byte status) {
        for (MailFolderItem f : mailFoldersOf(user)) {
            if (f.getStatus() == status) {
                return f;
            }
        }
        return null;
    }

    /** The folder and all folders below it, each parent before its children. */
    private List<MailFolderItem> mailSubtree(MailFolderItem top) {
        List<MailFolderItem> tree = new ArrayList<MailFolderItem>();
        tree.add(top);
        for (int i = 0; i < tree.size(); i++) {
            for (MailFolderItem f : mailFoldersOf(userName)) {
                if (f.getParent() == tree.get(i).getId()) {
                    tree.add(f);
                }
            }
        }
        return tree;
    }

    /** Whether the folder is the Trash or lies below it. */
    private boolean inTrash(int folderId) {
        MailFolderItem trash = specialFolder(userName, so.kernel.core.mail.MailConstants.TRASH_STATUS);
        for (MailFolderItem f : mailSubtree(trash)) {
            if (f.getId() == folderId) {
                return true;
            }
        }
        return false;
    }

    private void replaceMailFolder(MailFolderItem f) {
        List<MailFolderItem> folders = mailFoldersOf(userName);
        folders.set(folders.indexOf(f), f);
    }

    private StoredMail ownMail(int id) {
        StoredMail m = MAILS.get(id);
        return m != null && m.owner.equals(userName) ? m : null;
    }

    private static String addressLine(String[] addresses) {
        return addresses == null ? null : String.join(" , ", addresses);
    }

    private static MailItem mailItem(int id, StoredMail m) {
        MailFolderItem f = mailFolder(m.owner, m.folder);
        return new MailItem(id, addressLine(m.mail.getFrom()), addressLine(m.mail.getRecipients(InnerMail.TO)),
                m.mail.getSubject(), m.mail.getSentDate(), f.getStatus(), m.previous, m.unread);
    }

    private MailItem[] uncheckedMail(byte folderStatus) {
        synchronized (MAILS) {
            int folder = specialFolder(userName, folderStatus).getId();
            List<MailItem> items = new ArrayList<MailItem>();
            for (java.util.Map.Entry<Integer, StoredMail> e : MAILS.entrySet()) {
                StoredMail m = e.getValue();
                if (m.owner.equals(userName) && m.folder == folder && !m.checked) {
                    m.checked = true;
                    items.add(mailItem(e.getKey(), m));
                }
            }
            return wire(items.toArray(new MailItem[items.size()]));
        }
    }

    /** Puts the folders again, with new ids, below a new parent; the mail in them goes along, or is copied. */
    private List<MailFolderItem> relocateMailFolders(MailFolderItem source, int parent, boolean copy) {
        java.util.Map<Integer, Integer> ids = new java.util.HashMap<Integer, Integer>();
        List<MailFolderItem> added = new ArrayList<MailFolderItem>();
        for (MailFolderItem f : mailSubtree(source)) {
            ids.put(f.getId(), ++lastMailFolderId);
            int to = f == source ? parent : ids.get(f.getParent());
            added.add(new MailFolderItem(lastMailFolderId, to, f.getName(), f.isRemovable(), f.getStatus(), f.getPrevious()));
        }
        for (StoredMail m : new ArrayList<StoredMail>(MAILS.values())) {
            Integer to = ids.get(m.folder);
            if (to == null || !m.owner.equals(userName)) {
                continue;
            }
            if (copy) {
                StoredMail c = new StoredMail(userName, wire(m.mail), to, m.unread, true);
                c.previous = m.previous;
                MAILS.put(++lastMailId, c);
            } else {
                m.folder = to;
            }
        }
        mailFoldersOf(userName).addAll(added);
        return added;
    }

    private static MailFolderItemSet mailFolderSet(List<MailFolderItem> ok, List<MailFolderItem> no) {
        return wire(new MailFolderItemSet(ok, no));
    }

    @Override
    protected MailFolderItemSet getMailFolders() throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            List<MailFolderItem> folders = mailFoldersOf(userName);
            for (MailFolderItem f : folders) {
                int count = 0;
                int unread = 0;
                for (StoredMail m : MAILS.values()) {
                    if (m.owner.equals(userName) && m.folder == f.getId()) {
                        count++;
                        unread += m.unread ? 1 : 0;
                    }
                }
                f.setMailCount(count);
                f.setUnreadMailCount(unread);
            }
            return mailFolderSet(folders, new ArrayList<MailFolderItem>());
        }
    }

    @Override
    protected MailItem[] checkMailBox() throws RemoteException, ServerTemporaryOutException {
        return uncheckedMail(so.kernel.core.mail.MailConstants.INBOX_STATUS);
    }

    /** The stand-in has no external mail accounts, so there is never anything to fetch. */
    @Override
    protected void checkExternalMailBox(String service, Object parameter) throws RemoteException, ServerTemporaryOutException {
    }

    @Override
    protected MailItem[] checkSentFolder() throws RemoteException, ServerTemporaryOutException {
        return uncheckedMail(so.kernel.core.mail.MailConstants.SENT_STATUS);
    }

    /** Removes the mail in the Trash and the folders below it; ok holds the removed folders. */
    @Override
    protected MailFolderItemSet emptyTrash() throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            List<MailFolderItem> removed = mailSubtree(specialFolder(userName, so.kernel.core.mail.MailConstants.TRASH_STATUS));
            removed.remove(0);
            MAILS.values().removeIf(m -> m.owner.equals(userName) && inTrash(m.folder));
            mailFoldersOf(userName).removeAll(removed);
            return mailFolderSet(removed, new ArrayList<MailFolderItem>());
        }
    }

    @Override
    protected MailFolderItem addFolder(MailFolderItem fi) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            fi = wire(fi);
            if (fi.getParent() != 0 && mailFolder(userName, fi.getParent()) == null) {
                return null;
            }
            MailFolderItem f = new MailFolderItem(++lastMailFolderId, fi.getParent(), fi.getName(), fi.isRemovable(), fi.getStatus(), 0);
            mailFoldersOf(userName).add(f);
            return wire(f);
        }
    }

    @Override
    protected boolean updateFolder(MailFolderItem fi) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            fi = wire(fi);
            if (mailFolder(userName, fi.getId()) == null) {
                return false;
            }
            replaceMailFolder(fi);
            return true;
        }
    }

    /** ok holds the copied folders, with new ids, under the target (null target: top level). */
    @Override
    protected MailFolderItemSet copyFolder(MailFolderItem source, MailFolderItem target) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            MailFolderItem from = mailFolder(userName, source.getId());
            int parent = target == null ? 0 : target.getId();
            if (from == null || (parent != 0 && mailFolder(userName, parent) == null)) {
                return mailFolderSet(new ArrayList<MailFolderItem>(), new ArrayList<MailFolderItem>());
            }
            return mailFolderSet(relocateMailFolders(from, parent, true), new ArrayList<MailFolderItem>());
        }
    }

    /**
     * ok holds the moved folders with new ids under the target, no the folders they replace. A
     * folder that is not removable, or a target inside the moved folders, moves nothing.
     */
    @Override
    protected MailFolderItemSet moveFolder(MailFolderItem source, MailFolderItem target) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            MailFolderItem from = mailFolder(userName, source.getId());
            int parent = target == null ? 0 : target.getId();
            if (from == null || !from.isRemovable() || (parent != 0 && mailFolder(userName, parent) == null)
                    || mailSubtree(from).contains(mailFolder(userName, parent))) {
                return mailFolderSet(new ArrayList<MailFolderItem>(), new ArrayList<MailFolderItem>());
            }
            List<MailFolderItem> old = mailSubtree(from);
            List<MailFolderItem> added = relocateMailFolders(from, parent, false);
            mailFoldersOf(userName).removeAll(old);
            return mailFolderSet(added, old);
        }
    }

    /**
     * A folder outside the Trash moves below it (no, remembering its parent as previous); a folder
     * in the Trash goes for good with the folders and mail below it (ok).
     */
    @Override
    protected MailFolderItemSet deleteFolder(MailFolderItem fi) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            MailFolderItem f = mailFolder(userName, fi.getId());
            List<MailFolderItem> none = new ArrayList<MailFolderItem>();
            if (f == null || !f.isRemovable()) {
                return mailFolderSet(none, none);
            }
            if (inTrash(f.getId())) {
                List<MailFolderItem> removed = mailSubtree(f);
                MAILS.values().removeIf(m -> m.owner.equals(userName) && removed.contains(mailFolder(userName, m.folder)));
                mailFoldersOf(userName).removeAll(removed);
                return mailFolderSet(removed, none);
            }
            int trash = specialFolder(userName, so.kernel.core.mail.MailConstants.TRASH_STATUS).getId();
            MailFolderItem moved = new MailFolderItem(f.getId(), trash, f.getName(), f.isRemovable(), f.getStatus(), f.getParent());
            replaceMailFolder(moved);
            List<MailFolderItem> no = new ArrayList<MailFolderItem>();
            no.add(moved);
            return mailFolderSet(none, no);
        }
    }

    /** A folder right below the Trash goes back to its previous parent (the top level if that is gone). */
    @Override
    protected MailFolderItemSet undeleteFolder(MailFolderItem fi) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            MailFolderItem f = mailFolder(userName, fi.getId());
            List<MailFolderItem> ok = new ArrayList<MailFolderItem>();
            if (f != null && f.getParent() == specialFolder(userName, so.kernel.core.mail.MailConstants.TRASH_STATUS).getId()) {
                int parent = f.getPrevious();
                if (mailFolder(userName, parent) == null || inTrash(parent)) {
                    parent = 0;
                }
                MailFolderItem restored = new MailFolderItem(f.getId(), parent, f.getName(), f.isRemovable(), f.getStatus(), 0);
                replaceMailFolder(restored);
                ok.add(restored);
            }
            return mailFolderSet(ok, new ArrayList<MailFolderItem>());
        }
    }

    /**
     * Keeps a copy in the sender's Sent folder and delivers one to the Inbox of each recipient
     * (To, Cc and Bcc). The sender becomes the From address when the mail has none.
     */
    @Override
    protected int sendMail(InnerMail im) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            im = wire(im);
            String[] recipients = im.getAllRecipients();
            if (recipients == null || recipients.length == 0) {
                return so.kernel.core.mail.MailConstants.SEND_MAIL_NOT_RECEIVERS;
            }
            if (im.getFrom() == null) {
                im.setFrom(userName);
            }
            im.setSentDate(new java.util.Date());
            MAILS.put(++lastMailId, new StoredMail(userName, wire(im),
                    specialFolder(userName, so.kernel.core.mail.MailConstants.SENT_STATUS).getId(), false, false));
            for (String to : new java.util.LinkedHashSet<String>(java.util.Arrays.asList(recipients))) {
                MAILS.put(++lastMailId, new StoredMail(to, wire(im),
                        specialFolder(to, so.kernel.core.mail.MailConstants.INBOX_STATUS).getId(), true, false));
            }
            return so.kernel.core.mail.MailConstants.SEND_MAIL_OK;
        }
    }

    /** The folder's mail, without bodies; null for a folder the user does not have. */
    @Override
    protected MailItem[] getMailList(int aaid) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            if (mailFolder(userName, aaid) == null) {
                return null;
            }
            List<MailItem> items = new ArrayList<MailItem>();
            for (java.util.Map.Entry<Integer, StoredMail> e : MAILS.entrySet()) {
                if (e.getValue().owner.equals(userName) && e.getValue().folder == aaid) {
                    items.add(mailItem(e.getKey(), e.getValue()));
                }
            }
            return wire(items.toArray(new MailItem[items.size()]));
        }
    }

    @Override
    protected InnerMail[] getMail(int[] list) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            InnerMail[] mails = new InnerMail[list.length];
            for (int i = 0; i < list.length; i++) {
                StoredMail m = ownMail(list[i]);
                mails[i] = m == null ? null : m.mail;
            }
            return wire(mails);
        }
    }

    /** Mail outside the Trash moves into it (the item moved); mail in the Trash goes for good. */
    @Override
    protected MailDeleteItem[] deleteMail(int[] list) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            MailDeleteItem[] result = new MailDeleteItem[list.length];
            for (int i = 0; i < list.length; i++) {
                StoredMail m = ownMail(list[i]);
                if (m == null) {
                    continue;
                }
                if (inTrash(m.folder)) {
                    MAILS.remove(list[i]);
                    result[i] = new MailDeleteItem();
                } else {
                    m.previous = m.folder;
                    m.folder = specialFolder(userName, so.kernel.core.mail.MailConstants.TRASH_STATUS).getId();
                    result[i] = new MailDeleteItem(mailItem(list[i], m));
                }
            }
            return wire(result);
        }
    }

    /** Mail in the Trash goes back to the folder it came from, or to the Inbox if that is gone. */
    @Override
    protected MailItem[] undeleteMail(int[] list) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            MailItem[] items = new MailItem[list.length];
            for (int i = 0; i < list.length; i++) {
                StoredMail m = ownMail(list[i]);
                if (m == null || !inTrash(m.folder)) {
                    continue;
                }
                int to = m.previous;
                if (mailFolder(userName, to) == null || inTrash(to)) {
                    to = specialFolder(userName, so.kernel.core.mail.MailConstants.INBOX_STATUS).getId();
                }
                m.previous = m.folder;
                m.folder = to;
                items[i] = mailItem(list[i], m);
            }
            return wire(items);
        }
    }

    @Override
    protected MailItem[] moveMailTo(int[] source, int[] target) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            MailItem[] items = new MailItem[source.length];
            for (int i = 0; i < source.length; i++) {
                StoredMail m = ownMail(source[i]);
                if (m != null && mailFolder(userName, target[i]) != null) {
                    m.previous = m.folder;
                    m.folder = target[i];
                    items[i] = mailItem(source[i], m);
                }
            }
            return wire(items);
        }
    }

    @Override
    protected MailItem[] copyMailTo(int[] source, int[] target) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            MailItem[] items = new MailItem[source.length];
            for (int i = 0; i < source.length; i++) {
                StoredMail m = ownMail(source[i]);
                if (m != null && mailFolder(userName, target[i]) != null) {
                    StoredMail c = new StoredMail(userName, wire(m.mail), target[i], m.unread, true);
                    c.previous = m.folder;
                    MAILS.put(++lastMailId, c);
                    items[i] = mailItem(lastMailId, c);
                }
            }
            return wire(items);
        }
    }

    @Override
    protected MailItem saveAsMail(InnerMail im, int fldid) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            if (mailFolder(userName, fldid) == null) {
                return null;
            }
            StoredMail m = new StoredMail(userName, wire(im), fldid, false, true);
            MAILS.put(++lastMailId, m);
            return wire(mailItem(lastMailId, m));
        }
    }

    /** Replaces the body of the user's mail id, which then lies in the given folder. */
    @Override
    protected Boolean updateMail(InnerMail im, int targetFolderId, int id) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            StoredMail m = ownMail(id);
            if (m == null || mailFolder(userName, targetFolderId) == null) {
                return Boolean.FALSE;
            }
            m.mail = wire(im);
            m.folder = targetFolderId;
            return Boolean.TRUE;
        }
    }

    @Override
    protected void setUnreadFlag(int aaid, boolean unread) throws RemoteException, ServerTemporaryOutException {
        synchronized (MAILS) {
            StoredMail m = ownMail(aaid);
            if (m != null) {
                m.unread = unread;
            }
        }
    }

    // ---- reference and historical tables ----

    /** A table as the server keeps it; a historized one has a validity [from, to) per row. */
    private static final class StoredTable {
        final int id;
        final Properties substitute;
        final String[] columns;
        final List<Object[]> rows = new ArrayList<Object[]>();
        final List<Date[]> validity = new ArrayList<Date[]>();

        StoredTable(int id, Properties substitute, String[] columns) {
            this.id = id;
            this.substitute = substitute;
            this.columns = columns;
        }

        /**
         * The rows valid at the time, with bounds set to the longest interval [start, end) around it
         * in which no row starts or ends (end null: open); null before the first row starts.
         */
        List<Object[]> validAt(Date time, Date[] bounds) {
            long at = time.getTime();
            Long start = null;
            Long end = null;
            List<Object[]> valid = new ArrayList<Object[]>();
            for (int i = 0; i < rows.size(); i++) {
                Date[] period = validity.get(i);
                for (Date bound : period) {
                    if (bound != null && bound.getTime() <= at && (start == null || bound.getTime() > start)) {
                        start = bound.getTime();
                    } else if (bound != null && bound.getTime() > at && (end == null || bound.getTime() < end)) {
                        end = bound.getTime();
                    }
                }
                if (period[0].getTime() <= at && (period[1] == null || period[1].getTime() > at)) {
                    valid.add(rows.get(i));
                }
            }
            if (start == null) {
                return null;
            }
            bounds[0] = new Date(start);
            bounds[1] = end != null ? new Date(end) : null;
            return valid;
        }
    }

    private final Map<String, StoredTable> referenceTables = new HashMap<String, StoredTable>();
    private final Map<String, StoredTable> historicalTables = new HashMap<String, StoredTable>();

    private static String tableKey(Object binderName, int eventId) {
        return binderName + "/" + eventId;
    }

    /** Connects a reference table to the binder's event; its rows replace what was there. */
    public synchronized void putReferenceTable(Object binderName, int eventId, int refId, Properties substitute, String[] columns, Object[][] rows) {
        StoredTable t = new StoredTable(refId, substitute, columns);
        t.rows.addAll(Arrays.asList(rows));
        referenceTables.put(tableKey(binderName, eventId), t);
    }

    /** Connects an empty historized table to the binder's event. */
    public synchronized void putHistoricalTable(Object binderName, int eventId, int htId, Properties substitute, String[] columns) {
        historicalTables.put(tableKey(binderName, eventId), new StoredTable(htId, substitute, columns));
    }

    /** Adds a row valid from {@code from} until before {@code to} (null: still valid). */
    public synchronized void addHistoricalRow(Object binderName, int eventId, Date from, Date to, Object... cells) {
        StoredTable t = historicalTables.get(tableKey(binderName, eventId));
        t.rows.add(cells);
        t.validity.add(new Date[] {from, to});
    }

    /** The rows in the serial form of a ReferenceObject: column names, types, then the cells. */
    private static byte[] serial(String[] columns, List<Object[]> rows) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bo))) {
                out.writeObject(new ArrayList<String>(Arrays.asList(columns)));
                out.writeObject(new int[columns.length]);
                for (Object[] row : rows) {
                    for (Object cell : row) {
                        out.writeObject(cell);
                    }
                }
            }
            return bo.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ServerEvent answer(ServerEvent request, Object content) {
        DataSet ds = new DataSet();
        ds.tryToSetContent(content);
        return consumed(ds, request.getID());
    }

    private Object[] referenceInfo(StoredTable t) {
        return t == null ? null : new Object[] {t.id, t.substitute, Util.hash(serial(t.columns, t.rows))};
    }

    private Object referenceData(StoredTable t, byte[] hash) {
        if (t == null) {
            return null;
        }
        byte[] data = serial(t.columns, t.rows);
        return hash != null && Arrays.equals(hash, Util.hash(data)) ? Boolean.TRUE : new ReferenceObject(t.id, data);
    }

    @Override
    public synchronized Object[] loadReferenceInfo(Object eventSrc, int tableClassid, Integer[] ids) throws RemoteException, ServerTemporaryOutException {
        Object[] answer = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            answer[i] = referenceInfo(referenceTables.get(tableKey(eventSrc, ids[i])));
        }
        return wire(answer);
    }

    @Override
    public synchronized Object[] loadReferenceObject(Object eventSrc, int tableClassid, Integer[] idList, Object[] authenticationContext) throws RemoteException, ServerTemporaryOutException {
        Object[] answer = new Object[idList.length];
        for (int i = 0; i < idList.length; i++) {
            byte[] hash = authenticationContext != null ? (byte[]) authenticationContext[i] : null;
            answer[i] = referenceData(referenceTables.get(tableKey(eventSrc, idList[i])), hash);
        }
        return wire(answer);
    }

    private synchronized ServerEvent referenceEvent(Object source, int type, ServerEvent se) {
        ServerEvent request = wire(se);
        DataSet ds = (DataSet) request.getSource();
        Object code = ds.getContent();
        StoredTable t = referenceTables.get(tableKey(source, request.getID()));
        if (!(code instanceof String) || t == null) {
            return null;
        }
        if (ReferenceObject.GET_INFO.equals(code)) {
            return answer(request, referenceInfo(t));
        } else if (ReferenceObject.GET_ID.equals(code)) {
            return answer(request, t.id);
        } else if (ReferenceObject.GET_DATA.equals(code)) {
            Data hash = ds.getData("HASH");
            return answer(request, referenceData(t, hash != null ? (byte[]) hash.getContent() : null));
        } else if (ReferenceObject.GET_SUBSTITUTE.equals(code)) {
            return answer(request, t.substitute);
        }
        return null;
    }

    /** The table info the client keeps: its column names, serialized. */
    private static byte[] tableInfo(StoredTable t) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bo)) {
                out.writeObject(t.columns);
            }
            return bo.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The snapshot that holds the time (null: now): the rows valid then, over the longest interval
     * around the time in which no row starts or ends; null before the first row starts.
     */
    private static HTResponse snapshot(StoredTable t, Date time) {
        Date[] bounds = new Date[2];
        List<Object[]> rows = t.validAt(time != null ? time : new Date(), bounds);
        if (rows == null) {
            return null;
        }
        byte[] data = serial(t.columns, rows);
        DateInterval interval = new DateInterval(bounds[0], bounds[1]);
        return new HTResponse(t.id, interval, Util.hash(data), new ReferenceObject(t.id, data));
    }

    private static HTResponse historicalInfo(StoredTable t) {
        if (t == null) {
            return null;
        }
        HTResponse now = snapshot(t, null);
        return new HTResponse(t.id, t.substitute, now != null ? now.getHash() : null);
    }

    private static HTResponse historicalTableInfo(StoredTable t, byte[] hash) {
        if (t == null) {
            return null;
        }
        byte[] info = tableInfo(t);
        return Arrays.equals(info, hash) ? new HTResponse(t.id, Boolean.TRUE) : new HTResponse(t.id, info);
    }

    @Override
    public synchronized HTResponse[] loadHTInfo(Object eventSrc, int tableClassId, Integer[] ids) throws RemoteException, ServerTemporaryOutException {
        HTResponse[] answer = new HTResponse[ids.length];
        for (int i = 0; i < ids.length; i++) {
            answer[i] = historicalInfo(historicalTables.get(tableKey(eventSrc, ids[i])));
        }
        return wire(answer);
    }

    @Override
    public synchronized HTResponse[] loadHTTableInfo(Object eventSrc, int tableClassId, Integer[] ids, byte[][] queries) throws RemoteException, ServerTemporaryOutException {
        HTResponse[] answer = new HTResponse[ids.length];
        for (int i = 0; i < ids.length; i++) {
            answer[i] = historicalTableInfo(historicalTables.get(tableKey(eventSrc, ids[i])), queries[i]);
        }
        return wire(answer);
    }

    private synchronized ServerEvent historicalEvent(Object source, int type, ServerEvent se) {
        ServerEvent request = wire(se);
        Object content = ((DataSet) request.getSource()).getContent();
        StoredTable t = historicalTables.get(tableKey(source, request.getID()));
        if (!(content instanceof HTRequest) || t == null) {
            return null;
        }
        HTRequest ht = (HTRequest) content;
        switch (ht.getRequestCommand()) {
        case HTRequest.GET_INFO:
            return answer(request, historicalInfo(t));
        case HTRequest.GET_ID:
            return answer(request, new HTResponse(t.id));
        case HTRequest.GET_DATA:
            HTResponse data = snapshot(t, ht.getTime());
            if (data == null) {
                return null;
            }
            return answer(request, Arrays.equals(data.getHash(), ht.getHash()) ? new HTResponse(t.id, Boolean.TRUE) : data);
        case HTRequest.GET_SUBSTITUTE:
            return answer(request, new HTResponse(t.id, t.substitute));
        case HTRequest.GET_TABLE_INFO:
            return answer(request, historicalTableInfo(t, ht.getHash()));
        default:
            return null;
        }
    }

    // ---- aref tables ----

    /** Aref tables by binder and event, and by table id; a historized one keeps its rows' validity. */
    private final Map<String, StoredTable> arefTables = new HashMap<String, StoredTable>();
    private final Map<Integer, StoredTable> arefById = new HashMap<Integer, StoredTable>();
    private final java.util.Set<Integer> arefHistorized = new java.util.HashSet<Integer>();

    /** Connects an empty aref table to the binder's event; a table put again with its id replaces it. */
    public synchronized void putArefTable(Object binderName, int eventId, int tableId, boolean historized, Properties substitute, String... columns) {
        StoredTable t = new StoredTable(tableId, substitute, columns);
        arefTables.put(tableKey(binderName, eventId), t);
        arefById.put(tableId, t);
        if (historized) {
            arefHistorized.add(tableId);
        } else {
            arefHistorized.remove(tableId);
        }
    }

    /** Adds a row valid from {@code from} until before {@code to} (null: still valid); a plain table's rows take nulls. */
    public synchronized void addArefRow(int tableId, Date from, Date to, Object... cells) {
        StoredTable t = arefById.get(tableId);
        t.rows.add(cells);
        t.validity.add(new Date[] {from, to});
    }

    /** The objects of a request, in the order the client wrote them. */
    private static List<Object> arefRequest(byte[] in) {
        List<Object> request = new ArrayList<Object>();
        try (ObjectInputStream ois = new ObjectInputStream(new java.util.zip.GZIPInputStream(new ByteArrayInputStream(in)))) {
            while (true) {
                request.add(ois.readObject());
            }
        } catch (java.io.EOFException e) {
            return request;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The rows valid at the time and the longest interval around it in which no row starts or ends;
     * null before the first row starts.
     */
    private static so.kernel.core.aref.spi.MemoryCacheSpi.ContentResponse arefSnapshot(StoredTable t, Date time) {
        Date[] bounds = new Date[2];
        List<Object[]> rows = t.validAt(time, bounds);
        if (rows == null) {
            return null;
        }
        return new so.kernel.core.aref.spi.MemoryCacheSpi.ContentResponse(new so.aref.DateInterval(so.aref.DateInterval.Type.DATETIME,
                bounds[0], bounds[1]), rows.toArray(new Object[0][]));
    }

    /** The rows of a plain table, or of the historized table's snapshot that holds the time. */
    @Override
    public synchronized byte[] loadTableContent(byte[] in) throws RemoteException, ServerTemporaryOutException {
        so.kernel.core.aref.spi.MemoryCacheSpi.ContentRequest request = (so.kernel.core.aref.spi.MemoryCacheSpi.ContentRequest) arefRequest(in).get(0);
        StoredTable t = arefById.get(request.getId().intValue());
        Object answer = null;
        if (t != null && arefHistorized.contains(t.id)) {
            answer = arefSnapshot(t, request.getTime() != null ? request.getTime() : new Date());
        } else if (t != null) {
            answer = new so.kernel.core.aref.spi.MemoryCacheSpi.ContentResponse(null, t.rows.toArray(new Object[0][]));
        }
        return so.kernel.core.cache.Util.save(answer);
    }

    /** A table's id and substitute, asked for by binder and event; or its definition, asked for by id. */
    @Override
    public synchronized byte[] loadTableInfo(byte[] in) throws RemoteException, ServerTemporaryOutException {
        List<Object> request = arefRequest(in);
        Object answer = null;
        if (request.get(0) instanceof so.aref.msg.InfoRequest) {
            StoredTable t = arefTables.get(tableKey(request.get(1), (Integer) request.get(3)));
            answer = t != null ? new so.aref.msg.InfoResponse(t.id, t.substitute) : null;
        } else {
            StoredTable t = arefById.get(((so.kernel.core.aref.spi.MemoryCacheSpi.TableInfoRequest) request.get(0)).getId().intValue());
            answer = t != null ? new so.kernel.core.aref.spi.MemoryCacheSpi.TableInfoResponse(arefHistorized.contains(t.id), t.columns) : null;
        }
        return so.kernel.core.cache.Util.save(answer);
    }

    // ---- signatures ----

    /** Signers by user id: user name and full name. */
    private final java.util.Map<Integer, String[]> signers = new java.util.HashMap<Integer, String[]>();
    /** Each signer's certificate chains (end entity first) with their activation history. */
    private final java.util.Map<Integer, so.kernel.core.notary.CertPaths2> signerPaths = new java.util.HashMap<Integer, so.kernel.core.notary.CertPaths2>();

    /** Registers a user who signs, with an active certificate chain (end entity first). */
    public synchronized void addSigner(int userId, String userName, String fullName, java.security.cert.Certificate[] chain) {
        signers.put(userId, new String[]{userName, fullName});
        signerPaths.computeIfAbsent(userId, k -> new so.kernel.core.notary.CertPaths2()).addAndActivate(chain);
    }

    /**
     * The signer's names, with the record, when the record's user is known here and its chain is
     * one of that user's active chains; null for a signer this server does not know.
     */
    @Override
    public synchronized SignatureInfo getSignatureInfo(SignatureRecord sr) throws RemoteException, ServerTemporaryOutException {
        SignatureRecord record = wire(sr);
        String[] names = signers.get(record.getUserId());
        if (names == null || !signerPaths.get(record.getUserId()).isActivated(record.getCertificates())) {
            return null;
        }
        return wire(new SignatureInfo(record, names[0], names[1]));
    }
}
