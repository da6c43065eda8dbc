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
import java.util.Objects;
import java.util.Set;

import so.kernel.core.BinderShortcut;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.DesktopInfo;
import so.kernel.core.Drawer;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operations;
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

    @Override
    public void startTransaction(TransactionEvent evt) {
        throw unsupported();
    }

    @Override
    public void runMiddleEvent(TransactionEvent evt) {
        throw unsupported();
    }

    @Override
    public void commitTransaction(TransactionEvent evt) {
        throw unsupported();
    }

    @Override
    public void checkAccessRightGCF(TransactionEvent evt) {
        throw unsupported();
    }

    @Override
    public void rollbackTransaction(TransactionEvent evt) {
        throw unsupported();
    }

    @Override
    public void cancelTransaction(TransactionEvent evt) {
        throw unsupported();
    }

    // ---- binders, rights, operations and drawers (J17-J20) ----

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
        if (type != 64 && type != 67 && type != 68 && type != 69 && type != 1025 || !(se.getSource() instanceof DataSet)) {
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
        if (itemName == null || item == null && type != 68) {
            return null;
        }
        if (type == 64) {
            DataSet answer = new DataSet(source);
            DataSet normal = new DataSet("normal");
            answer.addData(keys);
            answer.addData(normal);
            normal.addData(new DataField(Drawer.SHORTCUT, item[0]));
            normal.addData(new DataField(Drawer.DOCUMENT, item[1]));
            return consumed(answer, type);
        }
        if (type == 67) {
            items.remove(itemName.toString());
            return consumed(keys, type);
        }
        DataSet normal = (DataSet) query.getData("normal");
        if (normal == null) {
            return null;
        }
        if (type == 68) {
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
