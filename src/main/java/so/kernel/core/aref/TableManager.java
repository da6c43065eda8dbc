/*
 * Resolves a document name plus an event name to a server-side table id, and loads that table's
 * metadata and content through a pluggable transport into a pluggable cache. The public static
 * methods first turn the event name into an event id with getEventId, then delegate to
 * synchronized methods of the single instance. A lookup checks the local entry list with getId; on
 * a miss loadTable asks the server for info and table info and records an entry. Content is then
 * loaded with loadObject whenever the cache SPI reports the snapshot for the given time as not
 * current. Transport failures are logged and become null, false or empty results.
 */
package so.kernel.core.aref;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.ArefFactory;
import so.aref.ArefObject;
import so.aref.DateInterval;
import so.aref.msg.InfoRequest;
import so.aref.msg.InfoResponse;
import so.aref.msg.RefreshContent;
import so.aref.msg.RequestContent;
import so.aref.msg.RequestTableInfo;
import so.aref.msg.ResponseContent;
import so.aref.msg.ResponseTableInfo;
import so.kernel.Global;
import so.kernel.core.AbstractOperation;
import so.kernel.core.BinderShortcut;
import so.kernel.core.Document;
import so.kernel.core.aref.spi.CacheSpi;
import so.kernel.core.aref.spi.TransportSpi;
import so.kernel.core.cache.Cache;
import so.kernel.core.cache.CacheItem;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.exceptions.ShutdownException;
import so.util.CloseableIterator;
import so.util.DebugOutput;
import so.util.StringUtil;
import so.util.jndi.prop.SysPropUtil;

/**
 * Klasa zarza?dza wymian? obiekt?w ze strony serwera i harmonogramuje obs?ug?
 * od?wie?ania synchronicznego i asynchronicznego obiekt?w.
 * <p>
 * TODO: obsluga wyjatkow w czytaniu obiektow i w refresh i obsluzyc przypadek
 * kiedy junserver zwrocil pusty obiekt
 */
public final class TableManager {

    /**
     * Field keys of the local cache items: event id, server table id, substitute Properties,
     * document name and shortcut id. loadTable writes them, and getId and getSubstitute read them.
     */
    private static final String EVENT_ID = "e";

    private static final String ID = "i";

    private static final String SUBSTITUTE = "s";

    private static final String NAME = "n";

    private static final String SHORTCUT_ID = "q";

    /**
     * Created during class initialization, so a missing or wrong SPI property makes that
     * initialization fail, and every use of TableManager then fails with an error.
     */
    private static final TableManager instance = new TableManager();

    /**
     * Cache danych
     */
    private final CacheSpi cacheSpi;

    /**
     * Klient komunikacyjny umo?liwiaj?cy kontakt z serwerem
     */
    private final TransportSpi transportSpi;

    /**
     * Klucze cache'a (w porz?dku malej?cym):
     * <ul>
     * <li>NAME - nazwa shortcutu
     * <li>ID - unikalny identyfikator
     * </ul>
     */
    private final Cache<Object> cache = new Cache<Object>(new String[]{NAME, ID});

    /**
     * Metoda prywatna. W czasie zycia VM jest stworzony jeden obiekt.
     */
    private TableManager() {
        // Both SPIs must exist before any lookup, since every instance method uses at least one of
        // them.
        cacheSpi = initCacheSpi();
        transportSpi = initTransportSpi();
    }

    private CacheSpi initCacheSpi() {
        // The empty default makes an absent property fall through to the error and throw below.
        String sSpi = SysPropUtil.getProperty("so.kernel.core.aref.cache.spi", "");
        if (!StringUtil.isEmptyString(sSpi)) {
            try {
                // Passing false loads the class without running its static initialization; that
                // happens later, on newInstance.
                Class<?> clazz = Class.forName(sSpi, false, TableManager.class.getClassLoader());
                // A class that does not implement CacheSpi is not an exception here; it falls
                // through to the log and throw below.
                if (CacheSpi.class.isAssignableFrom(clazz)) {
                    // This needs an accessible no-argument constructor; otherwise the
                    // IllegalAccessException or InstantiationException is logged and the code
                    // reaches the throw.
                    return (CacheSpi) clazz.newInstance();
                }
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(TableManager.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(TableManager.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InstantiationException ex) {
                Logger.getLogger(TableManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Reached when the property is empty, the class is missing, the type is wrong or
        // instantiation failed; each case ends with the throw.
        Logger.
                getLogger(TableManager.class.getName()).
                log(Level.SEVERE, "Cannot initialize Cache. Missing or wrong property \"so.kernel.core.aref.cache.spi\". Value of this property is \"{0}\".", sSpi);
        throw new IllegalArgumentException("Missing or wrong property \"so.kernel.core.aref.cache.spi\"");
    }

    /**
     * Same steps as initCacheSpi, using the transport property and the TransportSpi type.
     */
    private TransportSpi initTransportSpi() {
        String sSpi = SysPropUtil.getProperty("so.kernel.core.aref.transport.spi", "");
        if (!StringUtil.isEmptyString(sSpi)) {
            try {
                Class<?> clazz = Class.forName(sSpi, false, TableManager.class.getClassLoader());
                if (TransportSpi.class.isAssignableFrom(clazz)) {
                    return (TransportSpi) clazz.newInstance();
                }
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(TableManager.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(TableManager.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InstantiationException ex) {
                Logger.getLogger(TableManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        Logger.
                getLogger(TableManager.class.getName()).
                log(Level.SEVERE, "Cannot initialize Transporter. Missing or wrong property \"so.kernel.core.aref.transport.spi\". Value of this property is \"{0}\".", sSpi);
        throw new IllegalArgumentException("Missing or wrong property \"so.kernel.core.aref.transport.spi\"");
    }

    /**
     * Refresh messages for ids the cache does not hold, or has not reported as checked, are
     * dropped silently. Otherwise the cache SPI applies the refresh and gets the transport in case
     * it needs more data.
     */
    private void refreshImpl(RefreshContent rc) {
        // Uses the same singleton lock as the lookups, so a refresh cannot interleave with loading
        // a table or its content.
        synchronized (this) {
            Number id = rc.getId();
            if (!cacheSpi.existsSpi(id) || !cacheSpi.checkedSpi(id)) {
                return;
            }
            cacheSpi.refreshSpi(rc, transportSpi);
        }
    }

    /**
     * Walks the entries stored under the document name until one has a matching event id, and
     * returns its table id. Null tells callers to load the table.
     */
    private Number getId(Object name, Integer eventId) {
        synchronized (this) {
            CloseableIterator<CacheItem<Object>> it = cache.iterator(NAME, name);
            // The iterator is closed in finally, on both the early null return and the found
            // return.
            try {
                CacheItem<Object> ci;
                do {
                    if (!it.hasNext()) {
                        return null;
                    }
                    ci = it.next();
                } while (!eventId.equals(ci.get(EVENT_ID)));
                return (Number) ci.get(ID);
            } finally {
                it.close();
            }
        }
    }

    /**
     * Always loads in historized form. If the content for the given time is not current, it is
     * loaded first, and then the cache SPI is asked for the interval around that time.
     */
    private DateInterval getSnapshotInterval(Document document, Integer eventId, Date time) {
        synchronized (this) {
            // getId takes the same monitor again, which is allowed because Java monitors are
            // reentrant.
            Number id = getId(document.getName(), eventId);
            if (id == null) {
                InfoResponse response = loadTable(document, eventId, true);
                if (response == null) {
                    return null;
                }
                id = response.getId();
            }
            if (!cacheSpi.isCorrectSnapshotSpi(id, time)) {
                loadObject(id, true, time);
            }
            return cacheSpi.getIntervalSpi(id, time);
        }
    }

    /**
     * On a cached id, content is reloaded only when the cache SPI says the snapshot for this time
     * is not current, and the object is then read from the cache. When the table was just loaded
     * and its snapshot is not current, the first fetched object that is non-null is marked correct
     * and returned directly.
     */
    private ArefObject getObject(Document document, Integer eventId, Date time, int sortColumn, boolean historized) {
        synchronized (this) {
            Number id = getId(document.getName(), eventId);
            if (id == null) {
                InfoResponse response = loadTable(document, eventId, historized);
                if (response == null) {
                    return null;
                }
                id = response.getId();
                if (!cacheSpi.isCorrectSnapshotSpi(id, time)) {
                    loadObject(id, historized, time);
                    ArefObject aref = cacheSpi.getObjectSpi(id, time, sortColumn, historized);
                    if (aref != null) {
                        // The snapshot is marked correct only after a non-null object came back.
                        cacheSpi.markSnapshotCorrectSpi(id, time);
                        return aref;
                    }
                }
            }
            // A shared path for cached ids, and for freshly loaded ids whose snapshot was already
            // current or whose first read returned null; such an id may be checked and loaded
            // again here.
            if (!cacheSpi.isCorrectSnapshotSpi(id, time)) {
                loadObject(id, historized, time);
            }
            return cacheSpi.getObjectSpi(id, time, sortColumn, historized);
        }
    }

    /**
     * Makes sure a local entry exists, loading the table if needed, and returns empty Properties
     * when that load fails.
     */
    private Properties getSubstitute(Document doc, Integer eventId, boolean historized) {
        synchronized (this) {
            Number id = getId(doc.getName(), eventId);
            if (id == null) {
                InfoResponse response = loadTable(doc, eventId, historized);
                if (response == null) {
                    return new Properties();
                }
            }
            // The response from a successful load is not read here; the substitute is read back
            // from the entry that loadTable stored.
            return getSubstitute(doc.getName(), eventId);
        }
    }

    /**
     * Takes no lock itself; its only caller here runs inside the synchronized block.
     */
    private Properties getSubstitute(Object name, Integer eventId) {
        Properties defaults = null;
        CloseableIterator<CacheItem<Object>> it = cache.iterator(NAME, name);
        try {
            CacheItem<Object> ci;
            do {
                if (!it.hasNext()) {
                    return new Properties();
                }
                ci = it.next();
            } while (!eventId.equals(ci.get(EVENT_ID)));
            // If the stored value is null, the Properties returned below simply has no defaults.
            defaults = (Properties) ci.get(SUBSTITUTE);
        } finally {
            it.close();
        }
        // The stored Properties become defaults of a new object, so a caller's setProperty never
        // changes the cached set. For example, with cached a=x, a caller that sets a=y still
        // leaves a=x for the next caller, while getProperty("b") falls back to the cached value.
        return new Properties(defaults);
    }

    /**
     * Returns true when an entry is cached or loadTable succeeds; no content is loaded.
     */
    private boolean test(Document binder, Integer eventId, boolean historized) {
        synchronized (this) {
            Number id = getId(binder.getName(), eventId);
            if (id == null) {
                InfoResponse response = loadTable(binder, eventId, historized);
                if (response == null) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Registers the listener only for a table already present locally; an unknown table is neither
     * loaded nor reported.
     */
    private void addSnapshotRefreshListener(Document doc, Integer eventId, RefreshListener aListener) {
        synchronized (this) {
            Number id = getId(doc.getName(), eventId);
            if (id != null) {
                cacheSpi.addSnapshotRefreshListener(id, aListener);
            }
        }
    }

    /**
     * Mirrors the add method, so an entry that is not present locally means nothing is removed.
     */
    private void removeSnapshotRefreshListener(Document doc, Integer eventId, RefreshListener aListener) {
        synchronized (this) {
            Number id = getId(doc.getName(), eventId);
            if (id != null) {
                cacheSpi.removeSnapshotRefreshListener(id, aListener);
            }
        }
    }

    /**
     * Sends an info request that carries the historized flag. Shutdown, temporary outage and
     * remote errors are logged at fine levels and turned into null. A RemoteException caused by a
     * ShutdownException is not logged at all.
     */
    private InfoResponse loadInfo(Object name, int shortcutId, Integer eventId, boolean historized) {
        try {
            InfoRequest request = new InfoRequest(historized);
            return transportSpi.loadInfoSpi(request, name, shortcutId, eventId);
        } catch (ShutdownException ex) {
            Logger.getLogger(TableManager.class.getName()).log(Level.FINEST, "Server is shutting down.", ex);
        } catch (RemoteException ex) {
            if (!(ex.getCause() instanceof ShutdownException)) {
                Logger.getLogger(TableManager.class.getName()).log(Level.FINER, null, ex);
            }
        } catch (ServerTemporaryOutException ex) {
            Logger.getLogger(TableManager.class.getName()).log(Level.FINER, null, ex);
        }
        return null;
    }

    /**
     * Sequence: fetch info, which gives the id and substitute; fetch and store table info unless
     * the cache already holds it as checked; then record a local entry. A failed table info step
     * removes the id from the cache and adds no entry.
     */
    private InfoResponse loadTable(Document doc, Integer eventId, boolean historized) {
        BinderShortcut bs = doc.getParentShortcut();
        // A document without a parent shortcut is sent, and stored below, with shortcut id 0.
        InfoResponse response = loadInfo(doc.getName(), bs != null ? bs.getShortcutId() : 0, eventId, historized);
        if (response == null) {
            return null;
        }
        Number id = response.getId();
        Properties substitute = response.getSubstitute();

        boolean tableInfoOk = false;
        if (cacheSpi.existsSpi(id) && cacheSpi.checkedSpi(id)) {
            tableInfoOk = true;
        }
        if (!tableInfoOk) {
            ResponseTableInfo infoResponse = loadTableInfo(id, historized);
            // A false result from setTableInfoResponseSpi counts as a failure, just like a null
            // response.
            if (infoResponse == null || !cacheSpi.setTableInfoResponseSpi(id, historized, infoResponse)) {
                cacheSpi.removeSpi(id);
                return null;
            }
        }

        // The entry is added only after the table info is in the cache, so getId never returns an
        // id whose table info failed to load.
        CacheItem<Object> ci = new CacheItem<Object>(
                new String[]{NAME, EVENT_ID, ID, SHORTCUT_ID},
                new Object[]{doc.getName(), eventId, id, bs != null ? bs.getShortcutId() : 0});
        ci.put(SUBSTITUTE, substitute);
        cache.put(ci);

        return response;
    }

    /**
     * The cache SPI builds the request for this id and form, and errors map to null exactly as in
     * loadInfo.
     */
    private ResponseTableInfo loadTableInfo(Number id, boolean historized) {
        try {
            RequestTableInfo request = cacheSpi.getTableInfoRequestSpi(id, historized);
            return transportSpi.loadTableInfo(request);
        } catch (ShutdownException ex) {
            Logger.getLogger(TableManager.class.getName()).log(Level.FINEST, "Server is shutting down.", ex);
        } catch (RemoteException ex) {
            if (!(ex.getCause() instanceof ShutdownException)) {
                Logger.getLogger(TableManager.class.getName()).log(Level.FINER, null, ex);
            }
        } catch (ServerTemporaryOutException ex) {
            Logger.getLogger(TableManager.class.getName()).log(Level.FINER, null, ex);
        }
        return null;
    }

    /**
     * Gets the request and factory from the cache SPI, fetches over the transport and stores the
     * response. On errors nothing is stored, and callers then read whatever the cache already
     * holds.
     */
    private void loadObject(Number id, boolean historized, Date time) {
        Logger logger = Logger.getLogger(TableManager.class.getName());
        long ttime = System.currentTimeMillis();
        try {
            RequestContent request = cacheSpi.getContentRequest(id, time);
            ArefFactory factory = cacheSpi.getArefFactory(id);
            // Times the transport call on its own; the outer timing in finally covers the whole
            // method, including failures.
            long stime = System.currentTimeMillis();
            ResponseContent rc = transportSpi.loadObject(request, factory);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Loading " + (System.currentTimeMillis() - stime));
            }
            cacheSpi.setContentResponse(id, historized, time, rc);
        } catch (ShutdownException ex) {
            logger.log(Level.FINEST, "Server is shutting down.", ex);
        } catch (RemoteException ex) {
            if (!(ex.getCause() instanceof ShutdownException)) {
                logger.log(Level.FINER, null, ex);
            }
        } catch (ServerTemporaryOutException ex) {
            logger.log(Level.FINEST, null, ex);
        } finally {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "LoadObject " + (System.currentTimeMillis() - ttime));
            }
        }
    }

    /**
     * On the server the transport resolves the event id; on a client the events of the document's
     * started operation are scanned by name. It returns null when nothing matches, and the client
     * path needs a non-null started operation.
     */
    private static Integer getEventId(Document document, Object eventName) {
        if (Global.isServer()) {
            return instance.transportSpi.getEventId(document, eventName);
        }

        AbstractOperation ao = document.getStartedOperation();

        boolean found = false;
        // The loop ends through the return at the first matching name, or after the last event.
        for (int i = 0; !found && i < ao.eventsNumber(); i++) {
            if (eventName.equals(ao.getNameEventAt(i))) {
                return ao.getEventAt(i);
            }
        }

        return null;
    }

    /**
     * Entry point for incoming refresh messages, applied under the instance lock.
     */
    public static void refresh(RefreshContent rc) {
        instance.refreshImpl(rc);
    }

    public static DateInterval getSnapshotInterval(Document document, Object eventName) {
        return getSnapshotInterval(document, eventName, new Date());
    }

    public static DateInterval getSnapshotInterval(Document document, Object eventName, Date time) {
        Integer eventId = getEventId(document, eventName);
        if (eventId == null) {
            return null;
        }
        // A null time means now, so historized lookups always pass a concrete time to the cache
        // SPI.
        if (time == null) {
            time = new Date();
        }
        return instance.getSnapshotInterval(document, eventId, time);
    }

    public static ArefObject getHistorizeObject(Document document, Object eventName) {
        // The -1 sort column means no sorting, as with the other overloads passing -1.
        return getHistorizeObject(document, eventName, (Date) null, -1);
    }

    public static ArefObject getHistorizeObject(Document document, Object eventName, Date time) {
        return getHistorizeObject(document, eventName, time, -1);
    }

    /**
     *
     * @param document
     * @param eventName
     * @param sortColumn kolumna po ktorej bedzie sortowanie lub a wrtoœæ mniejsza od zera rozumiana jest jako brak
     * @return
     */
    public static ArefObject getHistorizeObject(Document document, Object eventName, int sortColumn) {
        return getHistorizeObject(document, eventName, (Date) null, sortColumn);
    }

    /**
     *
     * @param document
     * @param eventName
     * @param time
     * @param sortColumn kolumna po ktorej bedzie sortowanie lub a wrtoœæ mniejsza od zera rozumiana jest jako brak
     * @return
     */
    public static ArefObject getHistorizeObject(Document document, Object eventName, Date time, int sortColumn) {
        Integer eventId = getEventId(document, eventName);
        if (eventId == null) {
            return null;
        }
        if (time == null) {
            time = new Date();
        }
        // Historized form, tied to the given time.
        return instance.getObject(document, eventId, time, sortColumn, true);
    }

    public static ArefObject getReferenceObject(Document document, Object eventName) {
        return getReferenceObject(document, eventName, -1);
    }

    /**
     *
     * @param document
     * @param eventName
     * @param sortColumn kolumna po ktorej bedzie sortowanie lub a wrtoœæ mniejsza od zera rozumiana jest jako brak
     * @return
     */
    public static ArefObject getReferenceObject(Document document, Object eventName, int sortColumn) {
        Integer eventId = getEventId(document, eventName);
        if (eventId == null) {
            return null;
        }
        // Reference objects pass a null time and the non-historized flag through every load step.
        return instance.getObject(document, eventId, null, sortColumn, false);
    }

    public static Properties getSubstitute(Document document, Object eventName, boolean historized) {
        Integer eventId = getEventId(document, eventName);
        if (eventId == null) {
            // An unknown event gives the same empty result as a failed table load.
            return new Properties();
        }
        return instance.getSubstitute(document, eventId, historized);
    }

    /**
     * On any failure, including an unknown event name, writes a diagnostic through DebugOutput
     * before returning false.
     */
    public static boolean test(Document document, Object eventName, boolean historized) {
        boolean retval = false;
        Integer eventId = getEventId(document, eventName);
        if (eventId != null) {
            retval = instance.test(document, eventId, historized);
        }
        if (!retval) {
            DebugOutput.error("--- AredReference table not found, name: " + eventName + ". Possible reasons:");
            DebugOutput.error("    1) Proper HistorizeServerRule not added. ");
            DebugOutput.error("    2) No historize table connected in the binder property file. ");
            DebugOutput.error("    3) Wrong historize name in the client modules. ");
        }
        return retval;
    }

    /**
     * Has effect only after the table has been loaded, for example by test or a get call for the
     * same event.
     */
    public static void addSnapshotRefreshListener(Document doc, String eventName, RefreshListener aListener) {
        Integer eventId = getEventId(doc, eventName);
        if (eventId == null) {
            return;
        }
        instance.addSnapshotRefreshListener(doc, eventId, aListener);
    }

    public static void removeSnapshotRefreshListener(Document doc, String eventName, RefreshListener aListener) {
        Integer eventId = getEventId(doc, eventName);
        if (eventId == null) {
            return;
        }
        instance.removeSnapshotRefreshListener(doc, eventId, aListener);
    }
}
