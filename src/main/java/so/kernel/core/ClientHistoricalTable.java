/*
 * Keeps the client side of historized tables. Public static calls take a document and an event
 * name, find the event id in the document's started operation, and resolve it to a table id
 * through a static cache keyed by binder name and event id. On a cache miss, the table's info is
 * fetched from the server as HTRequest events over ConnectionToServer and checked against a
 * locally held info hash, and then an entry is cached. Snapshot data, intervals and table info
 * live in the single static instance, a subclass implementing the abstract storage methods. A
 * snapshot not marked correct is reloaded from the server before it is read, and each public entry
 * point except getTableInfo runs through log, which times it at FINEST level.
 */
package so.kernel.core;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.cache.Cache;
import so.kernel.core.cache.CacheItem;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.exceptions.ShutdownException;
import so.kernel.core.ht.DateInterval;
import so.kernel.core.ht.HTObject;
import so.kernel.core.ht.HTRequest;
import so.kernel.core.ht.HTResponse;
import so.kernel.core.ht.TableInfo;
import so.util.DebugOutput;
import so.util.text.WellFormater;

/**
 * Subclasses supply per-table storage of snapshots, hashes and table info. All behaviour above
 * storage is static and reaches that storage only through the single instance field.
 */
public abstract class ClientHistoricalTable {
    
    /**
     * Column keys of the cache entries: each entry records binder name, event id, table id and
     * shortcut id, plus the substitute properties under SUBSTITUTE.
     */
    private static final String EVENT_ID = "e";
    private static final String HISTORIZE_ID = "i";
    private static final String SUBSTITUTE = "s";
    private static final String NAME = "n";
    private static final String SHORTCUT_ID = "q";

    /** The kernel's in-memory store, until a subclass made later takes its place. */
    private static ClientHistoricalTable instance = new so.kernel.core.ht.MemoryHistoricalTable();

    /**
     * Indexed by NAME and HISTORIZE_ID, the two keys cache.get is queried with below. Lookups by
     * name scan for a matching EVENT_ID, while lookups by table id take the first entry found.
     * Nothing in this class removes entries; they are only added.
     */
    private static Cache<Object> cache = new Cache<Object>(new String[] {NAME, HISTORIZE_ID});

    /** Creates a new instance of ClientHistoricalTable */
    protected ClientHistoricalTable() {
        // The last subclass constructed becomes the single instance all static methods use.
        instance = this;
    }

    /** Возвращает актуальный слепок таблицы. Возвращаемый объект является сильной копией внутренних
     * данных модуля и не может повлиять на функционирование клиентского модуля
     * @param htId идентификатор таблицы
     * @param sortColumn колонка сортировки
     * @return актуальный слепок таблицы
     */
    protected abstract HTObject getNowHTObject(Integer htId, int sortColumn);

    /** Возвращает слепок таблицы соответствующий заданному времени. Возвращаемый объект является сильной копией внутренних
     * данных модуля и не может повлиять на функционирование клиентского модуля
     * @param htId идентификатор таблицы
     * @param time время слепка
     * @param sortColumn колонка сортировки
     * @return слепок таблицы
     */
    protected abstract HTObject getHTObject(Integer htId, Date time, int sortColumn);

    /** Возвращает слепок таблицы соответствующий заданному времени.
     * Если заданный слепок не имеет заданного hashcode, то null
     * @param htId идентификатор таблицы
     * @param time время слепка
     * @param sortColumn колонка сортировки
     * @param hash hashcode хранилища
     * @return слепок таблицы
     */
    protected abstract HTObject getHTObject(Integer htId, Date time, int sortColumn, byte[] hash);

    /** Возвращает hash слепка к которому относится заданное время
     * @param htId идентификатор таблицы
     * @param time заданное время
     * @return hash слепка
     */
    protected abstract byte[] getHash(Integer htId, Date time);

    /** Возвращает интервал слепка к которому он относится
     * @param htId идентификатор таблицы
     * @param time заданное время
     * @return интервал слепка
     */
    protected abstract DateInterval getInterval(Integer htId, Date time);

    /** Возвращает все интевалы всех слепков
     * @param htId идентификатор таблицы
     * @return все интевалы всех слепков
     */
    protected abstract Iterator<DateInterval> getIntervals(Integer htId);

    /** Возвращает интевалы слепков для заданного интервала
     * @param htId идентификатор таблицы
     * @param interval заданный интервал
     * @return интевалы слепков
     */
    protected abstract Iterator<DateInterval> getIntervals(Integer htId, DateInterval interval);

	/**
	 * Помечает слепок с датой time как корректный.
	 * 
	 * @param htId
	 * @param time
	 */
    protected abstract void markSnapshotCorrect(Integer htId, Date time);

    /**
     * Удаляет слепок с датой time
     * 
     * @param htId
     * @param time
     */
    protected abstract void removeSnapshot(Integer htId, Date time);

    /**
     *
     * @param htId идентификатор таблицы
     * @return true - если слепок на дату принадлежит к ранее полученному, false - иначе
     */
    protected abstract boolean isCorrectSnapshot(Integer htId, Date time);

    /** Устанавливает переданный HTResponse для данной таблицы
     * @param htId идентификатор таблицы
     */
    protected abstract void setData(Integer htId, HTResponse response);

    /** Проверяет наличие прочитанного хранилища
     * @param htId идентификатор таблицы
     * @return true - если ht загружена, false - иначе.
     */
    protected abstract boolean existsHT(Integer htId);

    /** Проверяет была ли информация о ht уже проверена
     * @param htId идентификатор таблицы
     * @return true - если проверена, false - иначе.
     */
    protected abstract boolean checked(Integer htId);

    /**
     * Отмечает информацию об таблице проверенной
     * 
     * @param htId идентификатор таблицы
     */
    protected abstract void check(Integer htId);

    /** Возвращает hash таблицы
     * @param htId идентификатор таблицы
     * @return hash таблицы
     */
    protected abstract byte[] getInfoHash(Integer htId);

    /**
     * Обновляет данные по таблице
     *
     * @param htId идентификатор таблицы
     * @param hash hash таблицы
     */
    protected abstract void updateTableInfo(Integer htId, byte[] hash);

    /**
     * Возвращает информации по таблице
     *
     * @param htId идентификатор таблицы
     */
    protected abstract TableInfo getTableInfo(Integer htId);

    /** Удаляет данные по таблице
     * @param htId идентификатор таблицы
     */
    protected abstract void remove(Integer htId);

    /**
     * Runs the refresh at once through log while holding the class lock. A null interval refreshes
     * every stored snapshot of the table and then the window around the current time.
     */
    public static synchronized void refreshSnapshot(Integer htId, DateInterval interval) {
        log(REFRESH_SNAPSHOT_TASK, htId, interval);
    }

    /**
     * Params are the table id and an interval, cast by position; the task always returns null.
     */
    private static final Task<Void> REFRESH_SNAPSHOT_TASK = new Task<Void>() {
        @Override
        public String getName() {
            return "RefreshSnapshot";
        }

        @Override
        public Void call(Object ... params) {
            Integer htId = (Integer)params[0];
            DateInterval interval = (DateInterval)params[1];

            // Only tables the store already holds and whose info has been checked are refreshed;
            // for any other table the call does nothing.
            if(instance != null && instance.existsHT(htId) && instance.checked(htId)) {
                if(interval != null) {
                    refreshSnapshot1(htId, interval);
                } else {
                    // The intervals are copied into a list first, so the refreshes, which can add,
                    // replace or remove snapshots in the store, do not run while the store's own
                    // iterator is still being walked.
                    Iterator<DateInterval> iter = instance.getIntervals(htId);
                    List<DateInterval> list = new ArrayList<DateInterval>();
                    while(iter.hasNext()) {
                        list.add(iter.next());
                    }
                    iter = list.iterator();
                    while(iter.hasNext()) {
                        refreshSnapshot1(htId, iter.next());
                    }
                    // Then refreshes whatever stored snapshots fall in the window from 10 ms
                    // before now to one minute after it.
                    long currentTimeMillis = System.currentTimeMillis();
                    refreshSnapshot1(htId, new DateInterval(new Date(currentTimeMillis - 10), new Date(currentTimeMillis + 60000)));
                }
            }
            return null;
        }
    };

    /**
     * For each stored snapshot interval the store reports for the given interval, re-requests data
     * at one millisecond past that interval's start. It uses the name, event id and shortcut id of
     * the first cache entry with this table id, so a table with no cache entry gets no request.
     */
    private static synchronized void refreshSnapshot1(Integer htId, DateInterval interval) {
        
        Iterator<DateInterval> iter = instance.getIntervals(htId, interval);
        
        while(iter.hasNext()) {
            DateInterval di = iter.next();
            // The lookup depends only on htId, so every pass of the loop picks the same first
            // entry.
            Enumeration<CacheItem<Object>> entries = cache.get(HISTORIZE_ID, htId);
            if(entries.hasMoreElements()) {
                CacheItem<Object> ci = entries.nextElement();
                Object name = ci.get(NAME);
                Integer eventId = (Integer)ci.get(EVENT_ID);
                Integer shortcutId = (Integer)ci.get(SHORTCUT_ID);

                // The +1 ms places the requested time just after the snapshot's start; for
                // example, a snapshot starting at 1000 ms is requested at 1001 ms.
                // loadHistorizeObject sends the local hash for that time, so an unchanged snapshot
                // is only marked correct and not downloaded again.
                loadHistorizeObject(name, shortcutId, eventId, htId, new Date(di.getStart().getTime()+1));
            }
        }
        // Only when the interval equals the temporary interval object is the table also reloaded
        // at the current time.
        if(interval.equals(DateInterval.getTemp())) {
            Enumeration<CacheItem<Object>> entries = cache.get(HISTORIZE_ID, htId);
            if(entries.hasMoreElements()) {
                CacheItem<Object> ci = entries.nextElement();
                Object name = ci.get(NAME);
                Integer eventId = (Integer)ci.get(EVENT_ID);
                Integer shortcutId = (Integer)ci.get(SHORTCUT_ID);

                loadHistorizeObject(name, shortcutId, eventId, htId, new Date());
            }
        }
    }

    /** Возвращает интервал слепка из прикладного модуля.
     * @param document прикладной модуль
     * @param eventName имя отмеченного события
     */
    public static DateInterval getSnapshotInterval(Document document, Object eventName) {
        // Uses the current time, so the result is the snapshot interval that now belongs to.
        return getSnapshotInterval(document, eventName, new Date());
    }

    /** Возвращает интервал слепка таблицы соответствущего времени time для требуемой таблицы
     * из прикладного модуля.
     * @param document прикладной модуль
     * @param eventName имя отмеченного события
     * @param time время слепка
     */
    public static DateInterval getSnapshotInterval(Document document, Object eventName, Date time) {
        return log(GET_SNAPSHOT_INTERVAL_TASK, document, eventName, time);
    }

    /**
     * Resolves eventName to an event id in the started operation and delegates to the Binder
     * overload, with the document passed as the Binder. Returns null when no event has that name.
     */
    private static final Task<DateInterval> GET_SNAPSHOT_INTERVAL_TASK = new Task<DateInterval>() {
        @Override
        public String getName() {
            return "getSnapshotInterval";
        }

        @Override
        public DateInterval call(Object ... params) {
            Document document = (Document)params[0];
            Object eventName = params[1];
            Date time = (Date)params[2];

            AbstractOperation ao = document.getStartedOperation();
            boolean found = false;
            int eventId = 0;
            // The found flag stops the scan at the first event whose name equals eventName;
            // eventId keeps its default 0 only when nothing matched, and then it is not used.
            for (int i = 0; !found && i < ao.eventsNumber(); i++) {
                if(eventName.equals(ao.getNameEventAt(i))) {
                    eventId = ao.getEventAt(i);
                    found = true;
                }
            }
            return !found ? null : getSnapshotInterval(document, eventId, time);
        }
    };

    /**
     * A cache miss goes through loadTable, which returns null if the server gives no info or the
     * table info check fails. If the snapshot for time is not marked correct, its data is
     * requested from the server before the store is asked for the interval, so the interval
     * reflects the server's current data.
     */
    private static synchronized DateInterval getSnapshotInterval(Binder binder, int eventId, Date time) {
        
        Integer htId = getHistorizeId(binder.getName(), eventId);
        if(htId == null) {
            HTResponse response = loadTable(binder, eventId, time);
            if(response == null) {
                return null;
            }
            htId = response.getId();
        }
        
        if(!instance.isCorrectSnapshot(htId, time)) {
            BinderShortcut bs = binder.getParentShortcut();
            loadHistorizeObject(binder.getName(), bs.getShortcutId(), eventId, htId, time);
        }

        return instance.getInterval(htId, time);
    }

    /** Возвращает слепок из прикладного модуля.
     * @param document прикладной модуль
     * @param eventName имя отмеченного события
     */
    public static HTObject getHistorizeObject(Document document, Object eventName) {
        // A null time later selects the store's current snapshot through getNowHTObject, and -1
        // keeps the configured sorting.
        return getHistorizeObject(document, eventName, (Date)null, -1);
    }

    /** Возвращает слепок таблицы соответствущий времени time для требуемой таблицы
     * из прикладного модуля.
     * @param document прикладной модуль
     * @param eventName имя отмеченного события
     * @param time время слепка
     */
    public static HTObject getHistorizeObject(Document document, Object eventName, Date time) {
        return getHistorizeObject(document, eventName, time, -1);
    }

    /** Возвращает слепок из прикладного модуля.
     * @param document прикладной модуль
     * @param eventName имя отмеченного события
     * @param sortColumn с помощью какой колонки сортировать, если в конфигурации не задана сортировка,
     *  если -1, то сортировать как в конфигурации, если незадана, то по первому ключу, если sortColumn >= 0, до не сортировать
     */
    public static HTObject getHistorizeObject(Document document, Object eventName, int sortColumn) {
        return getHistorizeObject(document, eventName, (Date)null, sortColumn);
    }

    /** Возвращает слепок таблицы соответствущий времени time для требуемой таблицы
     * из прикладного модуля.
     * @param document прикладной модуль
     * @param eventName имя отмеченного события
     * @param time время слепка
     * @param sortColumn с помощью какой колонки сортировать, если в конфигурации не задана сортировка,
     *  если -1, то сортировать как в конфигурации, если незадана, то по первому ключу, если sortColumn >= 0, до не сортировать
     */
    public static HTObject getHistorizeObject(Document document, Object eventName, Date time, int sortColumn) {
        return log(GET_HISTORIZE_OBJECT_TASK, document, eventName, time, sortColumn);
    }

    /**
     * Same event-name lookup as for intervals; returns null when no event matches, otherwise the
     * snapshot from the Binder overload.
     */
    private static final Task<HTObject> GET_HISTORIZE_OBJECT_TASK = new Task<HTObject>() {
        @Override
        public String getName() {
            return "getHistorizeObject";
        }

        @Override
        public HTObject call(Object ... params) {
            Document document = (Document)params[0];
            Object eventName = params[1];
            Date time = (Date)params[2];
            // sortColumn arrives boxed through the varargs array and is unboxed here.
            int sortColumn = (Integer)params[3];

            AbstractOperation ao = document.getStartedOperation();
            boolean found = false;
            int eventId = 0;
            for (int i = 0; !found && i < ao.eventsNumber(); i++) {
                if(eventName.equals(ao.getNameEventAt(i))) {
                    eventId = ao.getEventAt(i);
                    found = true;
                }
            }
            return !found ? null : getHistorizeObject(document, eventId, time, sortColumn);
        }
    };
    
    /**
     * Resolves the table id from the cache or through loadTable, makes sure the snapshot for time
     * is correct, and only then reads it from the store.
     */
    private static synchronized HTObject getHistorizeObject(Binder binder, int eventId, Date time, int sortColumn) {
        BinderShortcut bs = binder.getParentShortcut();
        Integer htId = getHistorizeId(binder.getName(), eventId);
        if(htId == null) {
            HTResponse response = loadTable(binder, eventId, time);
            if(response == null) {
                return null;
            }
            htId = response.getId();
            // Right after a fresh info load the response carries the server's hash. If the local
            // snapshot for time has the same hash, getHTObject returns it, it is marked correct,
            // and no data request is sent. A null result falls through to loadHistorizeObject
            // below.
            if(!instance.isCorrectSnapshot(htId, time)) {
                HTObject hto = instance.getHTObject(htId, time, sortColumn, response.getHash());
                if(hto != null) {
                    instance.markSnapshotCorrect(htId, time);
                    return hto;
                }
            }
        }
        // Covers cached tables as well: a snapshot not marked correct is requested from the server
        // before it is read.
        if(!instance.isCorrectSnapshot(htId, time)) {
            loadHistorizeObject(binder.getName(), bs.getShortcutId(), eventId, htId, time);
        }

        // A null time reads the current snapshot instead of one at a given date.
        if(time != null) {
            return instance.getHTObject(htId, time, sortColumn);
        } else {
            return instance.getNowHTObject(htId, sortColumn);
        }
    }

    /**
     * Scans the cache entries for this binder name and returns the table id of the first one with
     * the same event id, or null when none matches. Callers pass an int that is boxed here, so
     * equals compares boxed values on both sides.
     */
    private static synchronized Integer getHistorizeId(Object name, Integer eventId) {
        Enumeration<CacheItem<Object>> entries = cache.get(NAME, name);
        while (entries.hasMoreElements()) {
            CacheItem<Object> ci = entries.nextElement();
            if(eventId.equals(ci.get(EVENT_ID))) {
                return (Integer)ci.get(HISTORIZE_ID);
            }
        }
        return null;
    }

    /**
     * Makes at most two server round trips. GET_INFO yields the table id and substitute
     * properties. Then, unless the store already has the table and has checked it, GET_TABLE_INFO
     * is sent with the local info hash so the server can confirm or replace it. The cache entry is
     * written only after both steps succeed, so a failed load leaves the cache unchanged and the
     * next call tries again.
     */
    private static HTResponse loadTable(Binder binder, int eventId, Date time) {

        BinderShortcut bs = binder.getParentShortcut();

        HTResponse response = loadHistorizeInfo(binder.getName(), bs.getShortcutId(), eventId);
        if(response == null) {
            return null;
        }
        Integer htId = response.getId();
        Properties substitute = response.getSubstitute();

        // A table that is both present and checked skips the info check entirely.
        boolean tableinfook = instance.existsHT(htId) && instance.checked(htId);
        if(!tableinfook) {
            byte[] hash = instance.getInfoHash(htId);
            HTResponse infoResponse = loadTableInfo(binder.getName(), bs.getShortcutId(), eventId, hash);
            // No answer to the info check drops all local data of the table before returning null.
            if(infoResponse == null) {
                instance.remove(htId);
                return null;
            }
            // Boolean.TRUE.equals treats a null hashCorrect like false, so the server's hash is
            // stored through updateTableInfo; only an explicit TRUE marks the info checked.
            if(!Boolean.TRUE.equals(infoResponse.getHashCorrect())) {
                instance.updateTableInfo(htId, infoResponse.getHash());
            } else {
                instance.check(htId);
            }
        }

        // Written last, so the cache only gains entries whose info step succeeded.
        CacheItem<Object> ci = new CacheItem<Object>(
                new String[] {NAME, EVENT_ID, HISTORIZE_ID, SHORTCUT_ID},
                new Object[] {binder.getName(), eventId, htId, bs.getShortcutId()});
        ci.put(SUBSTITUTE, substitute);
        cache.put(ci);

        return response;
    }

    /**
     * Batch form of loadTable for several event ids of one binder: one loadHTInfo call, then one
     * loadHTTableInfo call for the tables that need checking. The returned array is aligned with
     * eventIds, and an element is null when the server gave no info for that id or its table info
     * could not be confirmed. Returns null when the first batch call fails.
     */
    private static HTResponse[] loadTables(Binder binder, Integer[] eventIds, Date time) {

        BitSet skip;
        List<Integer> toLoad;
        List<Integer> htIds;

        BinderShortcut bs = binder.getParentShortcut();

        HTResponse[] responses = loadHistorizeInfos(binder.getName(), bs.getShortcutId(), eventIds);
        if(responses == null) {
            return null;
        }

        // skip marks positions of eventIds that need no table-info request; toLoad and htIds hold,
        // in matching order, the event ids and table ids that do.
        skip = new BitSet();
        toLoad = new ArrayList<Integer>();
        htIds = new ArrayList<Integer>();
        for (int i = 0; i < eventIds.length; i++) {
            Integer eventId = eventIds[i];

            HTResponse response;
            // The server array may be shorter than eventIds; a missing or null element counts as
            // absent and its position is skipped.
            if(responses.length > i && (response = responses[i]) != null) {
                Integer htId = response.getId();
                boolean tableinfook = instance.existsHT(htId) && instance.checked(htId);
                if(!tableinfook) {
                    toLoad.add(eventId);
                    htIds.add(htId);
                } else {
                    // Already checked tables are cached straight away with the substitute from
                    // their own response.
                    skip.set(i);
                    
                    CacheItem<Object> ci = new CacheItem<Object>(
                            new String[] {NAME, EVENT_ID, HISTORIZE_ID, SHORTCUT_ID},
                            new Object[] {binder.getName(), eventIds[i], htId, bs.getShortcutId()});
                    Properties substitute = responses[i].getSubstitute();
                    ci.put(SUBSTITUTE, substitute);
                    cache.put(ci);
                }
            } else {
                skip.set(i);
            }
        }

        if(!toLoad.isEmpty()) {
            Integer[] infoIds = toLoad.toArray(new Integer[toLoad.size()]);
            // hashes[k] is the local info hash of htIds[k], so the batch request stays aligned
            // with infoIds.
            byte[][] hashes = new byte[infoIds.length][];
            for (int i = 0; i < infoIds.length; i++) {
                hashes[i] = instance.getInfoHash(htIds.get(i));
            }

            HTResponse[] infoResponses = loadTableInfos(binder.getName(), bs.getShortcutId(), infoIds, hashes);
            // j walks infoResponses in the order toLoad was filled by counting only unskipped
            // positions. Example: eventIds [5, 6, 7] with 6 already checked gives skip {1} and
            // toLoad [5, 7]; then i=0 reads infoResponses[0] and i=2 reads infoResponses[1].
            int j = 0;
            for (int i = 0; i < eventIds.length; i++) {
                if(!skip.get(i)) {
                    final int pos = j++;
                    if(infoResponses != null && infoResponses.length > pos && infoResponses[pos] != null) {
                        Integer htId = htIds.get(pos);
                        if(!Boolean.TRUE.equals(infoResponses[pos].getHashCorrect())) {
                            instance.updateTableInfo(htId, infoResponses[pos].getHash());
                        } else {
                            instance.check(htId);
                        }

                        CacheItem<Object> ci = new CacheItem<Object>(
                                new String[] {NAME, EVENT_ID, HISTORIZE_ID, SHORTCUT_ID},
                                new Object[] {binder.getName(), eventIds[i], htId, bs.getShortcutId()});
                        Properties substitute = responses[i].getSubstitute();
                        ci.put(SUBSTITUTE, substitute);
                        cache.put(ci);
                    } else {
                        // An unconfirmed table is set to null in the result and its local data
                        // removed, as in loadTable.
                        responses[i] = null;
                        
                        instance.remove(htIds.get(pos));
                        
                        skip.set(i);
                    }
                }
            }
        }
        return responses;
    }

    /**
     * Wraps a GET_INFO request in a DataSet and a ServerEvent for the event id, applies it through
     * the connection by binder name and shortcut, and returns the content of the returned DataSet
     * cast to HTResponse. Returns null when there is no connection, when the event comes back null
     * or unconsumed, or when it has no source.
     */
    private static HTResponse loadHistorizeInfo(Object name, int shortcutId, int eventId) {
        try {
            DataSet source;
            DataSet destination;
            HTRequest request;
            ConnectionToServer connection;
            Object content;
            ServerEvent se;
            source = new DataSet();
            request = new HTRequest(HTRequest.GET_INFO);
            source.tryToSetContent(request);
            se = new ServerEvent(source, eventId);
            connection = ConnectionToServer.getConnection();
            if(connection == null) {
                return null;
            }
            se = connection.applyEvent(name, shortcutId, se);
            if(se == null || !se.isConsumed()) {
                return null;
            }
            destination = (DataSet)se.getSource();
            if(destination == null) {
                return null;
            }
            content = destination.getContent();
            return (HTResponse)content;
        } catch (RemoteException e) {
            // A ShutdownException, direct or as the cause, is not logged; other remote failures
            // are logged as SEVERE. Every caught failure yields null.
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) {
                Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, e);
            }
            return null;
        } catch (ServerTemporaryOutException e) {
            return null;
        }
    }

    /**
     * Batch counterpart of loadHistorizeInfo through the connection's loadHTInfo. Returns null
     * with no connection or on any caught failure, with shutdown left unlogged.
     */
    private static HTResponse[] loadHistorizeInfos(Object name, int shortcutId, Integer[] eventIds) {
        try {
            ConnectionToServer connection = ConnectionToServer.getConnection();
            if(connection==null) {
                return null;
            }
            return connection.loadHTInfo(name, shortcutId, eventIds);
        } catch (RemoteException e) {
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) {
                Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, e);
            }
        } catch (ServerTemporaryOutException e) {
        }
        return null;
    }

    /**
     * Same request path as loadHistorizeInfo, but with GET_TABLE_INFO and the local info hash. The
     * reply's hashCorrect says whether that hash still matches; when it does not, loadTable stores
     * the reply's hash instead.
     */
    private static HTResponse loadTableInfo(Object name, int shortcutId, int eventId, byte[] hash) {
        try {
            DataSet source;
            DataSet destination;
            HTRequest request;
            ConnectionToServer connection;
            ServerEvent se;
            Object content;
            source = new DataSet();
            request = new HTRequest(HTRequest.GET_TABLE_INFO, hash);
            source.tryToSetContent(request);
            se = new ServerEvent(source, eventId);
            connection = ConnectionToServer.getConnection();
            if(connection == null) {
                return null;
            }
            se = connection.applyEvent(name, shortcutId, se);
            if(se == null || !se.isConsumed()) {
                return null;
            }
            destination = (DataSet)se.getSource();
            if(destination == null) {
                return null;
            }
            content = destination.getContent();
            return (HTResponse)content;
        } catch (RemoteException e) {
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) {
                Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, e);
            }
            return null;
        } catch (ServerTemporaryOutException e) {
            return null;
        }
    }

    /**
     * Batch counterpart of loadTableInfo; hash[k] belongs to eventIds[k], and the failure handling
     * is the same as in loadHistorizeInfos.
     */
    private static HTResponse[] loadTableInfos(Object name, int shortcutId, Integer[] eventIds, byte[][] hash) {
        try {
            ConnectionToServer connection = ConnectionToServer.getConnection();
            if(connection==null) {
                return null;
            }
            return connection.loadHTTableInfo(name, shortcutId, eventIds, hash);
        } catch (RemoteException e) {
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) {
                Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, e);
            }
        } catch (ServerTemporaryOutException e) {
        }
        return null;
    }

    /**
     * Requests only the table id through GET_ID. It checks that the returned content is an
     * HTResponse and otherwise returns null, as it does for every other failure.
     */
    private static Integer loadHistorizeId(Object name, int shortcutId, int eventId) {
        try {
            DataSet source = new DataSet();
            HTRequest request = new HTRequest(HTRequest.GET_ID);
            source.tryToSetContent(request);
            ServerEvent se = new ServerEvent(source, eventId);

            ConnectionToServer connection = ConnectionToServer.getConnection();
            if(connection == null) {
                return null;
            }
            se = connection.applyEvent(name, shortcutId, se);
            if(se == null || !se.isConsumed()) {
                return null;
            }
            DataSet destination = (DataSet)se.getSource();
            if(destination == null || !(destination.getContent() instanceof HTResponse)) {
                return null;
            }
            HTResponse response = (HTResponse)destination.getContent();

            return response.getId();
        } catch (RemoteException e) {
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) {
                Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, e);
            }
            return null;
        } catch (ServerTemporaryOutException e) {
            return null;
        }
    }

    /**
     * The default path sends the local snapshot hash whenever the store has one for time.
     */
    private static void loadHistorizeObject(Object name, int shortcutId, int eventId, Integer htId, Date time) {
        loadHistorizeObject(name, shortcutId, eventId, htId, time, true);
    }


    /**
     * Asks the server for the snapshot at time and applies the answer to the store. All failures,
     * including no connection or an unconsumed event, return quietly and leave the store
     * unchanged.
     */
    private static void loadHistorizeObject(Object name, int shortcutId, int eventId, Integer htId, Date time, boolean supportHash) {
        try {
            DataSet source;
            HTRequest request;
            ConnectionToServer connection;
            Object content;
            byte[] hash;
            HTResponse response;
            Boolean hashCorrect;
            ServerEvent se;
            DataSet destination;
            source = new DataSet();

            request = null;
            // With a local hash for time, the request lets the server answer with hashCorrect
            // alone; without one, the request carries only the time.
            if(supportHash) {
                hash = instance.getHash(htId, time);
                if(hash != null) {
                    request = new HTRequest(HTRequest.GET_DATA, hash, time);
                }
            }
            if(request == null) {
                request = new HTRequest(HTRequest.GET_DATA, time);
            }

            source.tryToSetContent(request);
            se = new ServerEvent(source, eventId);
            connection = ConnectionToServer.getConnection();
            if(connection == null) {
                return;
            }
            se = connection.applyEvent(name, shortcutId, se);
            if(se == null || !se.isConsumed()) {
                return;
            }
            destination = (DataSet)se.getSource();
            if(destination == null) {
                return;
            }
            content = destination.getContent();
            // Any content other than an HTResponse is ignored.
            if(!(content instanceof HTResponse)) {
                return;
            }
            response = (HTResponse)content;
            // There are three outcomes. A null hashCorrect means the response carries data, which
            // setData stores. TRUE confirms the local snapshot for time, and FALSE removes it from
            // the store.
            hashCorrect = response.getHashCorrect();
            if(hashCorrect == null) {
                instance.setData(htId, response);
                return;
            }
            if(hashCorrect) {
                instance.markSnapshotCorrect(htId, time);
            } else {
                instance.removeSnapshot(htId, time);
            }
        } catch (RemoteException e) {
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) {
                Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, e);
            }
        } catch (IOException e) {
            // An IOException raised in the request path is logged as SEVERE and the store is left
            // unchanged.
            Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, e);
        } catch (ServerTemporaryOutException e) {
            return;
        }
    }

    /**
     * Sends a GET_SUBSTITUTE request and returns the response's substitute properties, or null
     * under the same failure rules as loadHistorizeId.
     */
    private static Properties loadSubstitute(Object name, int shortcutId, int eventId) {
        try {
            DataSet source = new DataSet();
            HTRequest request = new HTRequest(HTRequest.GET_SUBSTITUTE);
            source.tryToSetContent(request);
            ServerEvent se = new ServerEvent(source, eventId);
            ConnectionToServer connection = ConnectionToServer.getConnection();
            if(connection == null) {
                return null;
            }
            se = connection.applyEvent(name, shortcutId, se);
            if(se == null || !se.isConsumed()) {
                return null;
            }
            DataSet destination = (DataSet)se.getSource();
            if(destination == null) {
                return null;
            }
            Object content = destination.getContent();
            if(!(content instanceof HTResponse)) {
                return null;
            }
            HTResponse response = (HTResponse)content;
            return response.getSubstitute();
        } catch (RemoteException e) {
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) {
                Logger.getLogger(ClientHistoricalTable.class.getName()).log(Level.SEVERE, null, e);
            }
            return null;
        } catch (ServerTemporaryOutException e) {
            return null;
        }
    }

    /** Возвращает Properties.
     * @param document прикладной модуль
     * @param eventName имя отмеченного события
     */
    public static Properties getSubstitute(Document document, Object eventName) {
        // Unlike the other lookups, an unknown event name yields empty Properties instead of null.
        return log(GET_SUBSTITUTE_TASK, document, eventName);
    }

    /**
     * Resolves eventName to an event id in the started operation and reads the substitute through
     * the Binder overload.
     */
    private static final Task<Properties> GET_SUBSTITUTE_TASK = new Task<Properties>() {
        @Override
        public String getName() {
            return "getSubstitute";
        }

        @Override
        public Properties call(Object ... params) {
            Document document = (Document)params[0];
            Object eventName = params[1];
            
            AbstractOperation ao = document.getStartedOperation();
            boolean found = false;
            int eventId = 0;
            for (int i = 0; !found && i < ao.eventsNumber(); i++) {
                if(eventName.equals(ao.getNameEventAt(i))) {
                    eventId = ao.getEventAt(i);
                    found = true;
                }
            }
            if(!found) {
                return new Properties();
            }

            return getSubstitute(document, eventId);
        }
    };

    /**
     * On a cache miss this makes two server calls, GET_ID for the table id and GET_SUBSTITUTE for
     * the properties, and caches both even when the properties are null. A failed id lookup
     * returns empty Properties and caches nothing. In both cases the result is read back from the
     * cache.
     */
    private static synchronized Properties getSubstitute(Binder binder, int eventId) {
        Integer htId = getHistorizeId(binder.getName(), eventId);
        if(htId == null) {
            BinderShortcut bs = binder.getParentShortcut();

            htId = loadHistorizeId(binder.getName(), bs.getShortcutId(), eventId);
            if(htId == null) {
                return new Properties();
            }

            CacheItem<Object> ci = new CacheItem<Object>(
                    new String[] {NAME, EVENT_ID, HISTORIZE_ID, SHORTCUT_ID},
                    new Object[] {binder.getName(), eventId, htId, bs.getShortcutId()});
            Properties substitute = loadSubstitute(binder.getName(), bs.getShortcutId(), eventId);
            ci.put(SUBSTITUTE, substitute);
            cache.put(ci);
        }

        return getSubstitute(binder.getName(), Integer.valueOf(eventId));
    }

    /**
     * Returns a clone of the cached properties of the first entry matching name and event id, so
     * callers cannot change the cached object. A missing entry or null properties give a new empty
     * Properties.
     */
    private static Properties getSubstitute(Object name, Integer eventId) {
        Enumeration<CacheItem<Object>> entries = cache.get(NAME, name);

        while(entries.hasMoreElements()) {
            CacheItem<Object> ci = entries.nextElement();
            if(eventId.equals(ci.get(EVENT_ID))) {
                Properties result = (Properties)ci.get(SUBSTITUTE);
                if(result == null) {
                    result = new Properties();
                } else {
                    result = (Properties)result.clone();
                }
                return result;
            }
        }
        return new Properties();
    }

    /**
     * Checks several event names at once and returns the first one whose table cannot be found, or
     * null when all are present.
     */
    public static String tests(Document document, Set<String> eventNames) {
        return log(TESTS_TASK, document, eventNames);
    }

    /**
     * Collects the ids of the named events and asks the Binder overload which one fails, printing
     * diagnostics for the name it reports.
     */
    private static final Task<String> TESTS_TASK = new Task<String>() {
        @Override
        public String getName() {
            return "tests";
        }

        @Override
        public String call(Object ... params) {
            Document document = (Document)params[0];
            Set<String> eventNames = (Set<String>)params[1];

            List<Integer> eventIds = new ArrayList<Integer>(eventNames.size() + 1);
            List<String> names = new ArrayList<String>(eventNames.size() + 1);
            
            AbstractOperation ao = document.getStartedOperation();
            boolean found = false;
            // eventNames.remove both tests membership and deletes matched names from the caller's
            // set. The loop ends once the set is empty, meaning every name matched. Names and ids
            // are collected in operation order, so their positions line up.
            for (int i = 0; !found && i < ao.eventsNumber(); i++) {
                String name = ao.getNameEventAt(i);
                if(eventNames.remove(name)) {
                    eventIds.add(ao.getEventAt(i));
                    names.add(name);
                    found = eventNames.isEmpty();
                }
            }

            String eventName = null;
            // If some names never matched, the first one left in the set's iteration order is
            // reported without contacting the server. Otherwise, the index returned by tests maps
            // back to the name at the same position.
            if(found) {
                int pos = tests(document, eventIds);
                if(pos >= 0 && pos < eventIds.size()) {
                    eventName = names.get(pos);
                }
            } else {
                eventName = eventNames.toArray(new String[eventNames.size()])[0];
            }
            if(eventName != null) {
                DebugOutput.error("--- Reference table not found, name: "+eventName+". Possible reasons:");
                DebugOutput.error("    1) Proper HistorizeServerRule not added. ");
                DebugOutput.error("    2) No historize table connected in the binder property file. ");
                DebugOutput.error("    3) Wrong historize name in the client modules. ");
            }

            return eventName;
        }
    };

    /**
     * Returns the index in eventIds of the first table that could not be loaded, or -1. Example:
     * eventIds [7, 8, 9] with 8 cached gives bs {1} and toLoad [7, 9]. If loadTables returns [r7,
     * null], then i=0 reads pos 0, i=1 is skipped, and i=2 reads pos 1, finds null and returns 2.
     */
    private static synchronized int tests(Binder binder, List<Integer> eventIds) {
        BitSet bs = new BitSet();
        List<Integer> toLoad = new ArrayList<Integer>();
        for (int i = 0; i < eventIds.size(); i++) {
            Integer eventId = eventIds.get(i);
            Integer htId = getHistorizeId(binder.getName(), eventId);
            if(htId == null) {
                toLoad.add(eventId);
            } else {
                bs.set(i);
            }
        }
        // An empty list has no failing position and makes no server call.
        if(eventIds.isEmpty()) {
            return -1;
        }
        HTResponse[] response = loadTables(binder, toLoad.toArray(new Integer[toLoad.size()]), null);
        int j = 0;
        for (int i = 0; i < eventIds.size(); i++) {
            if(!bs.get(i)) {
                int pos = j++;
                // A null batch result makes the first position that needed loading the failing
                // one.
                if(response == null || response.length <= pos || response[pos] == null) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns whether the table for eventName can be resolved; a false result also prints the
     * diagnostic lines.
     */
    public static boolean test(Document document, Object eventName) {
        return log(TEST_TASK, document, eventName).booleanValue();
    }

    /**
     * retval stays false when no event has the name, so an unknown name is reported the same way
     * as a table the server cannot provide.
     */
    private static final Task<Boolean> TEST_TASK = new Task<Boolean>() {
        @Override
        public String getName() {
            return "test";
        }

        @Override
        public Boolean call(Object ... params) {
            Document document = (Document)params[0];
            Object eventName = params[1];

            AbstractOperation ao = document.getStartedOperation();
            boolean found = false;
            int eventId = 0;
            for (int i = 0; !found && i < ao.eventsNumber(); i++) {
                if(eventName.equals(ao.getNameEventAt(i))) {
                    eventId = ao.getEventAt(i);
                    found = true;
                }
            }
            boolean retval = false;
            if(found) {
                retval = test(document, eventId);
            }

            if(!retval) {
                DebugOutput.error("--- Reference table not found, name: "+eventName+". Possible reasons:");
                DebugOutput.error("    1) Proper HistorizeServerRule not added. ");
                DebugOutput.error("    2) No historize table connected in the binder property file. ");
                DebugOutput.error("    3) Wrong historize name in the client modules. ");
            }

            return retval;
        }
    };

    /**
     * A cached table id counts as present without contacting the server. Otherwise the result
     * depends on loadTable, which also caches the entry when it succeeds.
     */
    private static synchronized boolean test(Binder binder, int eventId) {
        Integer htId = getHistorizeId(binder.getName(), eventId);
        if(htId == null) {
            HTResponse response = loadTable(binder, eventId, null);
            if(response == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Not routed through log, so it is not timed. Returns null when no event of the started
     * operation has the given name.
     */
    public static TableInfo getTableInfo(Document document, Object eventName) {
            
        AbstractOperation ao = document.getStartedOperation();
        boolean found = false;
        int eventId = 0;
        for (int i = 0; !found && i < ao.eventsNumber(); i++) {
            if(eventName.equals(ao.getNameEventAt(i))) {
                eventId = ao.getEventAt(i);
                found = true;
            }
        }

        return !found ? null : getTableInfo(document, eventId);
    }
    
    /**
     * Resolves the table id from the cache or through loadTable, then reads the table info from
     * the store; returns null when loading fails.
     */
    private static TableInfo getTableInfo(Binder binder, int eventId) {
        Integer htId = getHistorizeId(binder.getName(), eventId);
        if(htId == null) {
            HTResponse response = loadTable(binder, eventId, null);
            if(response == null) {
                return null;
            }
            htId = response.getId();
        }
        return instance.getTableInfo(htId);
    }    

    /**
     * Unit of work run by log. Params arrive as the varargs array, and each task casts them by
     * position.
     */
    private interface Task<R> {
        public String getName();

        public R call(Object ... param);
    }
    
    /**
     * Runs the task on the calling thread and logs its name and elapsed nanoTime difference at
     * FINEST. The finally block logs the time even when the task throws; the level check only
     * controls whether the lines are written, never whether the task runs.
     */
    private static <R> R log(Task<R> task, Object ... param) {
        Logger logger = Logger.getLogger(ClientHistoricalTable.class.getName());

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Starting HT."+task.getName());
        }
        long stime = System.nanoTime();
        try{
            return task.call(param);
        }finally{
            long etime = System.nanoTime();
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Working HT."+task.getName()+" "+WellFormater.printTime(etime - stime));
            }
        }
    }
}
