package so.kernel.core;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.cache.Cache;
import so.kernel.core.cache.CacheItem;
import so.kernel.core.cache.ReferenceCache;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.exceptions.ShutdownException;
import so.util.DebugOutput;
import so.util.WeakCollection;

/**
 * Componente in grado di gestire
 * le tabelle riferimenti dai client.
 *
 */
public final class ClientReferenceTablesManager {

    /**
     * La chiave id dell'evento.
     */
    private static final String EVENT_ID = "e";

    /**
     * La chiave id della reference.
     */
    private static final String REFERENCE_ID = "i";
    
    /**
     * La chiave id del substitute.
     */
    private static final String SUBSTITUTE = "s";
    
    /**
     * La chiave name del binder.
     */
    private static final String NAME = "n";
    
    /**
     * La chiave id dello shortcut.
     */
    private static final String SHORTCUT_ID = "q";
    
    /**
     * Segnaposto per le posizioni senza reference object.
     */
    private static final Object EMPTY = new Object();
    
    /**
     * La cache con gli id delle reference.
     */
    private static Cache<Object> cache = new Cache<Object>(new String[]{ NAME, REFERENCE_ID });

    /**
     * La mappa che contiene i reference object indicizzati con i reference id.
     */
    private static Map<Integer, ReferenceObject> references = new HashMap<Integer, ReferenceObject>();
    
    /**
     * La collezione contente i listener da notificare quando una tabella riferimenti viene ricaricata.
     */
    private static WeakCollection<CRTM_Listener> crtmListeners = new WeakCollection<CRTM_Listener>();
    
    /**
     * Aggiunge alla collezione debole un {@link CRTM_Listener}.
     * 
     * @param listener
     *          il listener da aggiungere
     */
    public static void addCRTMListener(CRTM_Listener listener) {
        crtmListeners.add(listener);
    }

    /**
     * Inserisce un reference object nella cache, per migliorare le performance.
     * 
     * @param ro
     *          il reference da inserire nella cache
     */
    public static void preloading(ReferenceObject ro) {
        if(ro != null) {
            synchronized (ClientReferenceTablesManager.class) {
                // An object already in memory is never replaced here; only reloads overwrite an
                // entry.
                if(!references.containsKey(ro.getReferenceId())) {
                    ro.prepare();
                    references.put(ro.getReferenceId(), ro);
                }
            }
        }
    }
    
    /**
     * Inserisce una serie di reference object nella, cache, per migliorare le performance.
     * 
     * @param ros
     *          i reference da inserire nella cache
     */
    public static void preloading(ReferenceObject[] ros) {
        if(ros == null || ros.length == 0){
            return;
        }
        for (int i = 0; i < ros.length; i++) {
            ReferenceObject ro = ros[i];
            // The lock is taken per element, so other threads may run between items; a null
            // element throws here.
            synchronized (ClientReferenceTablesManager.class) {
                if(!references.containsKey(ro.getReferenceId())) {
                    ro.prepare();
                    references.put(ro.getReferenceId(), ro);
                }
            }
        }
    }
    
    /**
     * Ricarica un reference object già presente in memoria. Cerca nella cache l'evento e lo shortcut
     * corrispondenti all'id dato e ricarica sullo shortcut a cui era connesso. Se nessun ricaricamento
     * va a buon fine la reference viene rimossa.
     * 
     * @param referenceId
     *              l'id della reference che deve essere ricaricata
     */
    public static void resetReferenceObject(int referenceId) {
        Integer refId = referenceId;
        synchronized (ClientReferenceTablesManager.class) {
            ReferenceObject ro = references.get(refId);
            if(ro != null) {
                Enumeration<CacheItem<Object>> items = cache.get(REFERENCE_ID, refId);
                boolean ok = false;
                while(items.hasMoreElements()) {
                    CacheItem<Object> ci = items.nextElement();
                    Object name = ci.get(NAME);
                    Integer eventId = (Integer) ci.get(EVENT_ID);
                    Integer shortcutId = (Integer) ci.get(SHORTCUT_ID);
                    // Stop at the first cache entry that reloads successfully; one reload
                    // refreshes the shared reference for every binder using it.
                    if(reload(refId, ro, name, shortcutId, eventId)) { // un istanza per voltolta basta e avanza !!
                        ok = true;
                        break;
                    }
                }
                // No cache entry could reload the table, so it is dropped from memory and the next
                // request loads it from scratch.
                if(!ok) { // devo togliere la reference (se nessun elemento usa quella reference, forse la reference è stata rimossa)
                    references.remove(refId);
                    cache.remove(REFERENCE_ID, refId);
                }
            }
        }
    }
    
    /**
     * Ricarica l'evento sullo shortcut e notifica i listener del cambio di reference.
     * 
     * @param refId
     *          l'id della reference
     * @param ro
     *          il vecchio reference object
     * @param name
     *          il nome del binder
     * @param shortcutId
     *          l'id dello shortcut
     * @param eventId
     *          l'id dell'evento sullo shortcut
     * @return
     *          {@code true} se ok
     */
    private static boolean reload(Integer refId, ReferenceObject ro, Object name, int shortcutId, int eventId) {
        ReferenceObject loaded = loadReferenceObject(name, shortcutId, eventId, refId);
        if(loaded != null) {
            loaded.prepare();
            // The new object replaces the old one under the same id; listeners receive both so
            // they can swap their own copy.
            references.put(refId, loaded);
            Runnable doIt = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < crtmListeners.size(); i++) {
                        CRTM_Listener listener = crtmListeners.get(i);
                        if(listener != null) {
                            listener.changedReference(ro, loaded);
                        }
                    }
                }
            };
            // Listeners run on a separate thread so this call, which holds the class lock, does
            // not wait on listener code.
            new Thread(doIt).start(); // si può farle partire in parallelo
            return true;
        }
        return false;
    }
    
    /**
     * Restituisce la reference legata ad un evento.
     * 
     * @param document
     *              l'alberatura che raccoglie il binder su cui avviare la ricerca
     * @param eventName
     *              il nome dell'evento di cui si vuole conoscere la reference
     * @return
     *              il reference object
     */
    public static ReferenceObject getReferenceObject(Document document, Object eventName) {
        AbstractOperation ao = document.getStartedOperation();
        boolean found = false;
        int eventId = 0;
        for (int i = 0; !found && i < ao.eventsNumber(); i++) {
            if (eventName.equals(ao.getNameEventAt(i))) {
                eventId = ao.getEventAt(i);
                found = true;
            }
        }
        // Hands the Document to the Binder overload; the event id is looked up in the started
        // operation only.
        return !found ? null : getReferenceObject(document, eventId);
    }
    
    private static ReferenceObject[] getReferenceObject(Document document, Object[] eventsName) {
        List<Object> lEventsName = Arrays.asList(eventsName);
        Integer[] eventsId = new Integer[eventsName.length];
        AbstractOperation ao = document.getStartedOperation();
        int needed = eventsId.length;
        // Stops early once every requested name has an id; if any name is missing the whole lookup
        // returns null.
        for (int i = 0; needed > 0 && i < ao.eventsNumber(); i++) {
            String name = ao.getNameEventAt(i);
            // A repeated name in the request only ever matches its first position, so needed never
            // reaches zero and the result is null.
            int index = lEventsName.indexOf(name);
            if(index != -1) { // ho trovato gli id dell'evento
                needed--;
                eventsId[index] = ao.getEventAt(i);
            }
        }
        // Goes through getReferenceObject1 with boxed ids, which may contain null where no event
        // matched only if needed reached zero.
        return needed > 0 ? null : getReferenceObject1(document, eventsId);
    }
    
    /**
     * Restituisce la reference legata ad un evento.
     * 
     * @param binder
     *          il binder che raccoglie l'evento su cui dovrebbe essere collegata la tabella riferimenti
     * @param eventId
     *          l'id dell'evento di cui si vuole conoscere la reference
     * @return 
     *          il reference object o {@code null} se il caricamento non va a buon fine
     */
    private static synchronized ReferenceObject getReferenceObject(Binder binder, int eventId) {
        Integer refId = getReferenceId(binder.getName(), eventId);
        if(refId == null) {
            BinderShortcut bs = binder.getParentShortcut();
            Object[] array = loadReferenceInfo(binder.getName(), bs.getShortcutId(), eventId);
            if(array == null) {
                return null;
            }
            refId = (Integer) array[0];
            Properties substitute = (Properties) array[1];
            CacheItem<Object> ci = new CacheItem<Object>(new String[]{ NAME, EVENT_ID, REFERENCE_ID, SHORTCUT_ID },
                    new Object[]{ binder.getName(), eventId, refId, bs.getShortcutId() });
            ReferenceObject ro = references.get(refId);
            if(ro == null) {
                ReferenceCache refCache = ReferenceCache.getInstance();
                if(refCache != null) {
                    byte[] oldHash = refCache.getHash(refId);
                    // The hash check only happens when the server sent a third element; with a
                    // two-element reply the local copy is ignored and the table is fetched again
                    // below.
                    if(array.length == 3) {
                        byte[] hash = (byte[])array[2];
                        // A matching hash means the locally stored bytes are still current, so the
                        // table is rebuilt from them without a further round trip.
                        if(oldHash != null && Arrays.equals(hash, oldHash)) {
                            byte[] data = refCache.getData(refId);
                            ro = new ReferenceObject(refId, data);
                        } else {
                            oldHash = null;
                        }
                    }
                }
                if(ro == null) {
                    ro = loadReferenceObject(binder.getName(), bs.getShortcutId(), eventId, refId);
                }
                if(ro == null) {
                    return null;
                }
                ro.prepare();
                references.put(refId, ro);
            }
            ci.put(SUBSTITUTE, substitute);
            cache.put(ci);
        }
        // Read back from the map rather than returning the local variable, so a cache hit on refId
        // and a fresh load go through the same path.
        return references.get(refId); // non mi lancio in un recupero del reference object inutile con il cariamento della grande bestia !!
    }
    
    private static synchronized ReferenceObject[] getReferenceObject1(Binder binder, Integer[] eventsId) {
        Integer[] refsId = new Integer[eventsId.length];
        List<Integer> toLoad = new ArrayList<Integer>();
        for (int i = 0; i < eventsId.length; i++) {
            refsId[i] = getReferenceId(binder.getName(), eventsId[i]);
            if(refsId[i] == null) {
                toLoad.add(eventsId[i]);
            }
        }
        if(!toLoad.isEmpty()) { 
            List<Integer> lEventsId = Arrays.asList(eventsId);
            Integer[] ids = toLoad.toArray(new Integer[toLoad.size()]); // ora ho solo quelli che devo caricare
            BinderShortcut bs = binder.getParentShortcut();
            Object[] array = loadReferenceInfo(binder.getName(), bs.getShortcutId(), ids);
            // The reply must have one entry per requested event, since entries are matched to ids
            // by position; otherwise nothing is loaded and those positions stay null.
            if(array != null && ids.length == array.length) { 
                toLoad.clear();
                List<ReferenceObject> results = new ArrayList<ReferenceObject>();
                List<Integer[]> pending = new ArrayList<Integer[]>();
                for (int i = 0; i < array.length; i++) {
                    Object[] entry = (Object[]) array[i];
                    if(entry != null) {
                        Integer refId = (Integer) entry[0];
                        Integer eid = ids[i];
                        // indexOf returns the first match only, so a repeated event id in the
                        // request fills only its first position.
                        int index = lEventsId.indexOf(eid);
                        refsId[index] = refId;
                        Properties substitute = (Properties) entry[1];
                        CacheItem<Object> ci = new CacheItem<Object>(new String[]{ NAME, EVENT_ID, REFERENCE_ID, SHORTCUT_ID },
                                new Object[]{ binder.getName(), eid, refId, bs.getShortcutId() });
                        ci.put(SUBSTITUTE, substitute);
                        cache.put(ci);
                        ReferenceObject ro = references.get(refId);
                        if(ro == null) {
                            ReferenceCache referenceCache = ReferenceCache.getInstance();
                            if(referenceCache != null) {
                                byte[] oldHash = referenceCache.getHash(refId);
                                if(entry.length == 3) {
                                    byte[] hash = (byte[])entry[2];
                                    if(oldHash != null && Arrays.equals(hash, oldHash)) {
                                        byte[] data = ReferenceCache.getInstance().getData(refId);
                                        ro = new ReferenceObject(refId, data);
                                        results.add(ro);
                                        // Skips the pending list: this table is rebuilt from the
                                        // local cache and stored after the loop together with the
                                        // others.
                                        continue;
                                    }
                                }
                            }
                            if(ro == null) {
                                pending.add(new Integer[] {eid, refId });
                            }
                        }
                    }
                }
                // Tables rebuilt from the local cache are prepared and stored only after the whole
                // reply is walked.
                for (ReferenceObject ro : results) {
                    ro.prepare();
                    references.put(ro.getReferenceId(), ro);
                }
                if(!pending.isEmpty()) {
                    Integer [] iEventsId = new Integer[pending.size()];
                    Integer[] iRefsId = new Integer[pending.size()];
                    for (int i = 0; i < pending.size(); i++) {
                        Integer[] o = pending.get(i);
                        iEventsId[i] = o[0];
                        iRefsId[i] = o[1];
                    }
                    ReferenceObject[] ros = loadReferenceObject(binder.getName(), bs.getShortcutId(), iEventsId, iRefsId);
                    // A partial or mismatched batch load is discarded entirely; those positions
                    // come back null.
                    if(ros != null && ros.length == iRefsId.length) {
                        for (int i = 0; i < ros.length; i++) {
                            ReferenceObject ro = ros[i];
                            if(ro != null) {
                                ro.prepare();
                                references.put(iRefsId[i], ro);
                                int index = lEventsId.indexOf(iEventsId[i]);
                                refsId[index] = iRefsId[i];
                            }
                        }
                    }
                }
            }
        }
        ReferenceObject[] retval = new ReferenceObject[refsId.length];
        for (int i = 0; i < retval.length; i++) {
            if(refsId[i] != null) {
                retval[i] = references.get(refsId[i]);
            }
        }
        return retval;
    }

    /**
     * Recupera l'id della reference legata all'evento (dalla cache).
     * 
     * @param name
     *          il nome del binder
     * @param eventId
     *          l'id dell'evento
     * @return
     *          l'id della tabella riferimenti associata
     */
    private static synchronized Integer getReferenceId(Object name, Integer eventId) {
        Enumeration<CacheItem<Object>> items = cache.get(NAME, name);
        while(items.hasMoreElements()) {
            CacheItem<Object> ci = items.nextElement();
            if(eventId.equals(ci.get(EVENT_ID))) {
                return (Integer) ci.get(REFERENCE_ID);
            }
        }
        return null;
    }

    /**
     * Recupera le informazioni della tabella riferimenti dal server.
     * 
     * @param name
     *          il nome del binder a cui associare la tabella riferimenti
     * @param eventId
     *          l'id dell'evento
     * @return
     *          l'array con l'id della reference e il substitute
     */
    private static Object[] loadReferenceInfo(Object name, int shortcutId, int eventId) { // IL FORAMAT O' ARRAY[referenceid, substitute] !!!!!
        try {
            DataSet source = new DataSet();
            source.tryToSetContent("gI");
            ServerEvent se = new ServerEvent(source, eventId);
            ConnectionToServer connection = ConnectionToServer.getConnection();
            if(connection == null) { // primo fallimento
                return null;
            }
            se = connection.applyEvent(name, shortcutId, se); // eseguo l'evento
            if(se == null || !se.isConsumed()) { // secondo fallimento
                return null;
            }
            DataSet ds1 = (DataSet) se.getSource();
            if(ds1 == null) { // terzo fallimento
                return null;
            }
            Object content = ds1.getContent();
            // format is [] {id, properties}
            return (Object[])content;
        } catch (RemoteException e) {
            // A shutdown, direct or as the cause, is expected and not logged; any other remote
            // failure is logged. Every failure returns null.
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) { // meno male che non posso essere nullo 
                Logger.getLogger(ClientReferenceTablesManager.class.getName()).log(Level.SEVERE, null, e);
            }
            return null;
        } catch (ServerTemporaryOutException ex) {
            return null;
        }
    }

    private static Object[] loadReferenceInfo(Object name, int shortcutId, Integer[] eventsId) {
        try {
            ConnectionToServer connection = ConnectionToServer.getConnection();
            if(connection == null) { 
                return null;
            }
            // The server reply is returned as is, possibly null; callers check its length against
            // the request.
            return connection.loadReferenceInfo(name, shortcutId, eventsId); // potrebbe anche tornare un bel null !!
        } catch (RemoteException e) {
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) { // meno male che non posso essere nullo 
                Logger.getLogger(ClientReferenceTablesManager.class.getName()).log(Level.SEVERE, null, e);
            }
            return null;
        } catch (ServerTemporaryOutException ex) {
            return null;
        }
    }

    /**
     * Recupera l'id della tabella riferimenti dal server.
     * 
     * @param name
     *          il nome del binder a cui associare la tabella riferimenti
     * @param eventId
     *          l'id dell'evento
     * @return
     *          l'id della reference
     */
    private static Integer loadReferenceId(Object name, int shortcutId, int eventId) {
        try {
            DataSet source = new DataSet();
            source.tryToSetContent("gi");
            ServerEvent se = new ServerEvent(source, eventId);
            ConnectionToServer connection = ConnectionToServer.getConnection();
            if(connection == null) { // primo fallimento
                return null;
            }
            se = connection.applyEvent(name, shortcutId, se); // eseguo l'evento
            if(se == null || !se.isConsumed()) { // secondo fallimento
                return null;
            }
            DataSet ds1 = (DataSet) se.getSource();
            if(ds1 == null) { // terzo fallimento
                return null;
            }
            Object content = ds1.getContent();
            // Any reply that is not an Integer counts as no reference.
            if(!(content instanceof Integer)) { // quarto fallimento
                return null;
            }
            return (Integer) content;
        } catch (RemoteException e) {
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) { // meno male che non posso essere nullo 
                Logger.getLogger(ClientReferenceTablesManager.class.getName()).log(Level.SEVERE, null, e);
            }
            return null;
        } catch (ServerTemporaryOutException ex) {
            return null;
        }
    }

    /**
     * Chiede al server di caricare il reference object.
     * 
     * @param name
     *          il nome del binder a cui associare la tabella riferimenti
     * @param eventId
     *          l'id dell'evento a cui dovrebbe essere collegato il reference object
     * @param rid
     *          l'id della tabella riferimenti
     * @return
     *          il reference object
     */
    private static ReferenceObject loadReferenceObject(Object name, int shortcutId, int eventId, Integer rid) {
        return loadReferenceObject(name, shortcutId, eventId, rid, true);
    }
    
    /**
     * Chiede al server di caricare il reference object.
     * 
     * @param name
     *          il nome del binder a cui associare la tabella riferimenti
     * @param eventId
     *          l'id dell'evento a cui dovrebbe essere collegato il reference object
     * @param rid
     *          l'id della tabella riferimenti
     * @param supportHash
     *          {@code true} vuol dire devo gestire l'hashcode
     * @return
     *          il reference object
     */
    private static ReferenceObject loadReferenceObject(Object name, int shortcutId, int eventId, Integer rid, boolean supportHash) {
        try {
            DataSet source = new DataSet();
            ReferenceCache refCache = ReferenceCache.getInstance();
            source.tryToSetContent("gd");
            // The hash is sent only when a local cache exists and hashes are enabled; without it
            // the server has to return the full object.
            if(refCache != null && supportHash) {
                byte[] hash = refCache.getHash(rid);
                if(hash != null) {
                    Data hashEntry = source.add("HASH"); 
                    hashEntry.tryToSetContent(hash);
                }
            }
            ServerEvent se = new ServerEvent(source, eventId);
            ConnectionToServer connection = ConnectionToServer.getConnection();
            if(connection == null) { // primo fallimento
                return null;
            }
            se = connection.applyEvent(name, shortcutId, se); // eseguo l'evento
            if(se == null || !se.isConsumed()) { // secondo fallimento
                return null;
            }
            DataSet ds1 = (DataSet) se.getSource();
            if(ds1 == null) { // terzo fallimento
                return null;
            }
            Object content = ds1.getContent();
            if(content instanceof ReferenceObject) {
                ReferenceObject ro = (ReferenceObject) content; 
                if(refCache != null) {
                    refCache.set(ro);
                }
                return ro;
            } else if(refCache != null && Boolean.TRUE.equals(content)) {
                byte[] data = refCache.getData(rid);
                // The server said the cached copy is current but the local data is gone; reload
                // once without sending the hash, which forces a full object and stops the
                // recursion.
                if(data == null) { // CACHE OUT OF SYNC !!
                    ReferenceObject ro = loadReferenceObject(name, shortcutId, eventId, rid, false);
                    if(ro != null) {
                        refCache.set(ro);
                    }
                    return ro;
                }
                return new ReferenceObject(rid, data);
            }
            return null;
        } catch (RemoteException e) {
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) { // meno male che non posso essere nullo 
                Logger.getLogger(ClientReferenceTablesManager.class.getName()).log(Level.SEVERE, null, e);
            }
            return null;
        } catch (ServerTemporaryOutException ex) {
            return null;
        }
    }
    
    private static ReferenceObject[] loadReferenceObject(Object name, int shortcutId, Integer[] eventId, Integer[] rid) {
        return loadReferenceObject(name, shortcutId, eventId, rid, true);
    }
    
    private static ReferenceObject[] loadReferenceObject(Object name, int shortcutId, Integer[] eventId, Integer[] rid, boolean supportHash) {
        try {
            ReferenceCache refCache = ReferenceCache.getInstance();
            Object[] hashs = null;
            DataSet source = new DataSet();
            source.tryToSetContent("gd");
            if(refCache != null && supportHash) {
                hashs = new Object[rid.length];
                for (int i = 0; i < rid.length; i++) {
                    hashs[i] = refCache.getHash(rid[i]);
                }
            }
            ConnectionToServer connection = ConnectionToServer.getConnection();
            if(connection == null) { // primo fallimento
                return null;
            }
            Object[] o = connection.loadReferenceObject(name, shortcutId, eventId, hashs); // un colpo solo
            // A reply whose length differs from the request cannot be matched position by
            // position, so the whole batch is treated as failed.
            if(o == null || o.length != rid.length) {
                return null;
            }
            List<Integer> missingEvents = new ArrayList<Integer>();
            List<Integer> missingRefs = new ArrayList<Integer>();
            List<Object> results = new ArrayList<Object>();
            for (int i = 0; i < o.length; i++) {
                if(refCache != null && Boolean.TRUE.equals(o[i])) {
                    byte[] data = refCache.getData(rid[i]);
                    if(data != null) {
                        results.add(new ReferenceObject(rid[i], data));
                    } else { // CACHE OUT OF SYNC
                        missingEvents.add(eventId[i]);
                        missingRefs.add(rid[i]);
                        // The reference id is kept as a placeholder so the retried result can be
                        // put back at this exact position, keeping the result aligned with the
                        // input arrays.
                        results.add(rid[i]);
                    }
                } else if(o[i] instanceof ReferenceObject) {
                    ReferenceObject ro = (ReferenceObject) o[i];
                    if(refCache != null) {
                        refCache.set(ro);
                    }
                    results.add(ro);
                } else {
                    // EMPTY marks a position with no table so the list stays the same length as
                    // the request; it becomes null in the returned array.
                    results.add(EMPTY); // oggetto unico che segnala l'assenza
                }
            }
            if(!missingEvents.isEmpty()) {
                Integer[] nEventsId = missingEvents.toArray(new Integer[missingEvents.size()]);
                Integer[] nRid = missingRefs.toArray(new Integer[missingRefs.size()]);
                // Retry only the out-of-sync tables, with hashes disabled so the server must send
                // full objects; this depth is bounded because with supportHash false no hashes are
                // sent.
                ReferenceObject[] ros = loadReferenceObject(name, shortcutId, nEventsId, nRid, false);
                if(ros != null && ros.length == nRid.length) {
                    for (int i = 0; i < ros.length; i++) {
                        // Lookup by reference id finds only the first position with that id; if
                        // two events share a reference, the later placeholder stays an Integer and
                        // is cleared below.
                        int index = results.indexOf(nRid[i]);
                        if(ros[i] != null && index != -1) {
                            results.set(index, ros[i]);
                        }
                    }
                }
                // Any position still holding a bare Integer is a table whose second load also
                // failed; it is turned into EMPTY so it comes back as null rather than being taken
                // for a loaded object.
                for (int i = results.size(); 0 < i--; ) {
                    if(results.get(i) instanceof Integer) {
                        results.set(i, EMPTY);
                    }
                }
            }
            ReferenceObject[] retval = new ReferenceObject[results.size()];
            for (int i = 0; i < retval.length; i++) {
                if(results.get(i) instanceof ReferenceObject) {
                    retval[i] = (ReferenceObject) results.get(i);
                } else {
                    retval[i] = null;
                }
            }
            return retval;
        } catch (RemoteException e) {
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) { // meno male che non posso essere nullo 
                Logger.getLogger(ClientReferenceTablesManager.class.getName()).log(Level.SEVERE, null, e);
            }
            return null;
        } catch (ServerTemporaryOutException ex) {
            return null;
        }
    }

    /**
     * Chiede al server di caricare il substitute.
     * 
     * @param name
     *          il nome del binder a cui associare la tabella riferimenti
     * @param eventId
     *          l'id dell'evento a cui dovrebbe essere collegato il substitute
     * @return
     *          il substitute
     */
    private static Properties loadSubstitute(Object name, int shortcutId, int eventId) {
        try {
            DataSet source = new DataSet();
            source.tryToSetContent("gs");
            ServerEvent se = new ServerEvent(source, eventId);
            ConnectionToServer connection = ConnectionToServer.getConnection();
            if(connection == null) { // primo fallimento
                return null;
            }
            se = connection.applyEvent(name, shortcutId, se); // eseguo l'evento
            if(se == null || !se.isConsumed()) { // secondo fallimento
                return null;
            }
            DataSet ds1 = (DataSet) se.getSource();
            if(ds1 == null) { // terzo fallimento
                return null;
            }
            Object content = ds1.getContent();
            if(!(content instanceof Properties)) { // quarto fallimento
                return null;
            }
            return (Properties) content;
        } catch (RemoteException e) {
            if(!(e instanceof ShutdownException) && !(e.getCause() instanceof ShutdownException)) { // meno male che non posso essere nullo 
                Logger.getLogger(ClientReferenceTablesManager.class.getName()).log(Level.SEVERE, null, e);
            }
            return null;
        } catch (ServerTemporaryOutException ex) {
            return null;
        }
    }

    /**
     * Restituisce il substitute associato a un evento. 
     * 
     * @param document
     *              l'alberatura che raccoglie il binder su cui avviare la ricerca
     * @param eventName
     *              il nome dell'evento di cui si vuole conoscere il substitute
     * @return
     *              il substitute
     */
    public static Properties getSubstitute(Document document, Object eventName) {
        AbstractOperation ao = document.getStartedOperation();
        boolean found = false;
        int eventId = 0;
        for (int i = 0; !found && i < ao.eventsNumber(); i++) {
            if (eventName.equals(ao.getNameEventAt(i))) {
                eventId = ao.getEventAt(i);
                found = true;
            }
        }
        // An unknown event name yields an empty Properties, never null.
        if(!found) { // ancora la ref non esiste !!
            return new Properties();
        }
        return getSubstitute(document, eventId);
    }

    /**
     * Restituisce il substitute associato a un evento. 
     * 
     * @param binder
     *          il binder che raccoglie l'evento su cui dovrebbe essere definito il substitute
     * @param eventId
     *          l'id dell'evento di cui si vuole conoscere il substitute
     * @return
     *          il substitute
     */
    private static synchronized Properties getSubstitute(Binder binder, int eventId) {
        Integer refId = getReferenceId(binder.getName(), eventId);
        if(refId == null) {
            BinderShortcut bs = binder.getParentShortcut();
            refId = loadReferenceId(binder.getName(), bs.getShortcutId(), eventId);
            if(refId == null) {
                return new Properties();
            }
            CacheItem<Object> ci = new CacheItem<Object>(new String[]{ NAME, EVENT_ID, REFERENCE_ID, SHORTCUT_ID },
                    new Object[]{ binder.getName(), eventId, refId, bs.getShortcutId() });
            ReferenceObject ro = loadReferenceObject(binder.getName(), bs.getShortcutId(), eventId, refId);
            if(ro == null) {
                return new Properties();
            }
            ro.prepare();
            references.put(refId, ro);
            // The substitute may be null here; the reader below turns a missing substitute into an
            // empty Properties.
            Properties substitute = loadSubstitute(binder.getName(), bs.getShortcutId(), eventId);
            ci.put(SUBSTITUTE, substitute);
            cache.put(ci);
        }
        return getSubstitute(binder.getName(), Integer.valueOf(eventId));  // vado a prendere il substitute dalla cache
    }

    /**
     * Recupera una copia del substitute dalla cache.
     * 
     * @param name
     *          il nome del binder
     * @param eventId
     *          l'id dell'evento
     * @return
     *          il substitute
     */
    private static Properties getSubstitute(Object name, Integer eventId) {
        Enumeration<CacheItem<Object>> items = cache.get(NAME, name);
        while(items.hasMoreElements()) {
            CacheItem<Object> ci = items.nextElement();
            if(eventId.equals(ci.get(EVENT_ID))) {
                Properties o = (Properties) ci.get(SUBSTITUTE);
                if(o == null) {
                    return new Properties();
                }
                // A clone is returned so callers cannot change the cached substitute.
                return (Properties)o.clone();
            }
        }
        return new Properties();
    }
    
    /**
     * Restituisce un {@link DefaultReferenceModel} con i dati di quell'evento
     * 
     * @param document
     *          l'alberatura che definisce lo shortcut dove ricercare
     * @param eventName
     *          il nome dell'evento
     * @return
     *          il reference model
     */
    public static DefaultReferenceModel getReferenceModel(Document document, Object eventName) {
        // Both lookups run before the null check, so the substitute is fetched even when the table
        // is missing.
        ReferenceObject ro = getReferenceObject(document, eventName);
        Properties substitute = getSubstitute(document, eventName);
        if(ro == null) {
            DebugOutput.error("--- Reference table not found, name: " + eventName + ". Possible reasons:");
            DebugOutput.error("    1) Proper ReferenceServerRule not added. ");
            DebugOutput.error("    2) No reference table connected in the binder property file. ");
            DebugOutput.error("    3) Wrong reference name in the client modules. ");
            throw new NoSuchElementException("Reference table not found, name: " +eventName);
        }
        DefaultReferenceModel model = new DefaultReferenceModel(ro, substitute);
        // Each model is registered so it is told when its table is reloaded; the collection is
        // weak, so registering does not keep the model alive.
        addCRTMListener(model);
        return model;
    }
    
    /**
     * Restituisce i {@link DefaultReferenceModel} con i dati di quell'evento
     * 
     * @param document
     *          l'alberatura che definisce lo shortcut dove ricercare
     * @param eventsName
     *          il nome degli eventi
     * @return
     *          il reference model
     */
    public static DefaultReferenceModel[] getReferenceModel(Document document, Object[] eventsName) {
        ReferenceObject[] ros = getReferenceObject(document, eventsName);
        DefaultReferenceModel[] models = null;
        NoSuchElementException e = null;
        if(ros != null && ros.length == eventsName.length) {
            models = new DefaultReferenceModel[ros.length];
            for (int i = 0; i < ros.length; i++) {
                Properties substitute = getSubstitute(document, eventsName[i]);
                if(ros[i] == null) {
                    DebugOutput.error("--- Reference table not found, name: " + eventsName[i] + ". Possible reasons:");
                    DebugOutput.error("    1) Proper ReferenceServerRule not added. ");
                    DebugOutput.error("    2) No reference table connected in the binder property file. ");
                    DebugOutput.error("    3) Wrong reference name in the client modules. ");
                    if(e == null) {
                        e = new NoSuchElementException("Reference table not found, name: " + eventsName[i]);
                    }
                }
                // Once one table is missing, no further models are built or registered, and the
                // first failure is thrown after all names are logged.
                if(e == null) {
                    models[i] = new DefaultReferenceModel(ros[i], substitute);
                    addCRTMListener(models[i]);
                }
            }
        } else {
            for (int i = 0; i  < eventsName.length; i ++) {
                DebugOutput.error("--- Reference table not found, name: " + eventsName[i] + ". Possible reasons:");
                DebugOutput.error("    1) Proper ReferenceServerRule not added. ");
                DebugOutput.error("    2) No reference table connected in the binder property file. ");
                DebugOutput.error("    3) Wrong reference name in the client modules. ");
            }
            // An empty name list with a failed lookup returns null instead of throwing.
            if(eventsName.length > 0) {
                e = new NoSuchElementException("Reference table not found, name: " + eventsName[0]);
            }
        }
        if(e != null) {
            throw e;
        }
        return models;
    }
 
    /**
     * Only static members; no instances.
     */
    private ClientReferenceTablesManager() {}
    
}
