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
        long at = time.getTime();
        Long start = null;
        Long end = null;
        List<Object[]> rows = new ArrayList<Object[]>();
        for (int i = 0; i < t.rows.size(); i++) {
            Date[] valid = t.validity.get(i);
            for (Date bound : valid) {
                if (bound != null && bound.getTime() <= at && (start == null || bound.getTime() > start)) {
                    start = bound.getTime();
                } else if (bound != null && bound.getTime() > at && (end == null || bound.getTime() < end)) {
                    end = bound.getTime();
                }
            }
            if (valid[0].getTime() <= at && (valid[1] == null || valid[1].getTime() > at)) {
                rows.add(t.rows.get(i));
            }
        }
        if (start == null) {
            return null;
        }
        return new so.kernel.core.aref.spi.MemoryCacheSpi.ContentResponse(new so.aref.DateInterval(so.aref.DateInterval.Type.DATETIME,
                new Date(start), end != null ? new Date(end) : null), rows.toArray(new Object[0][]));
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

    // ---- signatures (J32) ----

    @Override
    public SignatureInfo getSignatureInfo(SignatureRecord sr) throws RemoteException, ServerTemporaryOutException {
        throw unsupported();
    }
}
