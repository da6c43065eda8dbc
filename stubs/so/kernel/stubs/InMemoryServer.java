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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import so.kernel.core.BinderShortcut;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.DesktopInfo;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operations;
import so.kernel.core.ReferenceObject;
import so.kernel.core.Transaction;
import so.kernel.core.TransactionEvent;
import so.kernel.core.TransactionListener;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.cache.Util;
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

    // ---- reference and historical tables (J23, J24) ----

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
        ServerEvent se = new ServerEvent(ds, request.getID());
        se.consume();
        return wire(se);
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
        long at = (time != null ? time : new Date()).getTime();
        Long start = null;
        Long end = null;
        List<Object[]> rows = new ArrayList<Object[]>();
        for (int i = 0; i < t.rows.size(); i++) {
            for (Date bound : t.validity.get(i)) {
                if (bound != null && bound.getTime() <= at && (start == null || bound.getTime() > start)) {
                    start = bound.getTime();
                } else if (bound != null && bound.getTime() > at && (end == null || bound.getTime() < end)) {
                    end = bound.getTime();
                }
            }
            Date[] valid = t.validity.get(i);
            if (valid[0].getTime() <= at && (valid[1] == null || valid[1].getTime() > at)) {
                rows.add(t.rows.get(i));
            }
        }
        if (start == null) {
            return null;
        }
        byte[] data = serial(t.columns, rows);
        DateInterval interval = new DateInterval(new Date(start), end != null ? new Date(end) : null);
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
