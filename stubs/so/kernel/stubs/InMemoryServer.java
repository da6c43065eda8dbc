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
import java.util.List;
import java.util.Locale;

import so.kernel.core.BinderShortcut;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.DesktopInfo;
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
