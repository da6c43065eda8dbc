/*
 * Keeps a per-document registry that maps local names to event names for reference and historize
 * aref tables, and builds the matching snapshot object for each entry lazily. setTableObject only
 * records an unchecked entry and raises hasUnchecked. The next load, which elements, getArefSO and
 * both desktop routines run first, checks each event's table through TableManager and builds the
 * missing objects in one pass. getArefSO falls back to reload, which can ask the document to
 * initialize its aref tables when they are not set up yet. Desktop saving writes the document and
 * then a map of historize snapshot times, and loading reads both back in that order.
 */
package so.kernel.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;

import so.kernel.Global;
import so.kernel.Util;
import so.kernel.core.aref.ArefHTSnapshotObject;
import so.kernel.core.aref.ArefSnapshotObject;
import so.kernel.core.aref.HTArefSnapshotObject;
import so.kernel.core.aref.RefArefSnapshotObject;
import so.kernel.core.aref.TableManager;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.Context;
import so.util.DebugOutput;

/**
 * This class is a helper for the {@code Document} class. It helps to deal with
 * aref objects and also contains reloading functions.
 */
class DocArefSupport implements DesktopObject{

    // Nested

    class Item{
        /**
         * Key of this item in tables, and also the key used in the desktop time map.
         */
        private final String localName;
        private final String eventName;
        /**
         * Chooses the snapshot class built by createAref and decides which kind of iteration in
         * elements returns this item.
         */
        private final boolean ht;
        /**
         * Null until createAref runs; a non-null value marks the item as checked, so load skips
         * it.
         */
        private ArefSnapshotObject arefSO;

        /**
         * Creates a new object.
         * 
         * @param localName
         * @param eventName
         * @param ht
         *            If true the object is a historize aref object otherwise it
         *            is a normal aref
         */
        Item(String localName, String eventName, boolean ht){
            this.localName = localName;
            this.eventName = eventName;
            this.ht = ht;
        }

        boolean isChecked(){
            return arefSO != null;
        }

        /**
         * Builds a new snapshot bound to the outer instance's current doc and replaces any earlier
         * one, so copies made by the copy constructor point at their own document.
         */
        private void createAref(){
            if(ht){
                arefSO = new HTArefSnapshotObject(doc, eventName);
            }else{
                arefSO = new RefArefSnapshotObject(doc, eventName);
            }
        }

        ArefSnapshotObject getArefSO(){
            return arefSO;
        }
    }

    /**
     * Filters an iterator over tables entries down to one kind of item and yields either each key
     * or each item's aref object, as the name flag chooses; that flag also fixes what T must be.
     */
    private static class Iter<T> implements Iterator<T>{

        private final Iterator<Entry<String, Item>> it;
        private final boolean ht;
        private final boolean name;
        /**
         * One-entry lookahead: the next matching entry that hasNext found and next has not yet
         * returned, or null.
         */
        private Entry<String, Item> entry = null;

        /**
         * 
         * @param it
         * @param ht
         *            If true, iterates all historize aref elements, otherwise
         *            all normal aref elements.
         * @param name
         *            When true next() returns the name otherwise the aref
         *            object.
         */
        public Iter(Iterator<Entry<String, Item>> it, boolean ht, boolean name){
            this.it = it;
            this.ht = ht;
            this.name = name;
        }

        @Override
        public void remove(){
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public boolean hasNext(){
            // Skips entries of the other kind until one match is buffered; repeated hasNext calls
            // do not advance, because the loop stops once entry is set.
            while(entry == null && it.hasNext()){
                Entry<String, Item> e = it.next();
                Item item = e.getValue();
                if(item.ht == ht){
                    entry = e;
                }
            }
            return entry != null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T next(){
            if(!hasNext()){
                throw new NoSuchElementException();
            }else{
                // Clears the buffer so the following hasNext searches further; the unchecked cast
                // is correct only when T matches the name flag, which means String for keys.
                Entry<String, Item> rval = entry;
                entry = null;
                return name ? (T)rval.getKey() : (T)rval.getValue().getArefSO();
            }
        }
    }

    // State

    /**
     * True once the aref tables of the document have been initialized.
     */
    private boolean init = false;

    /**
     * If true there are unchecked items whose aref objects still have to be
     * created.
     */
    private boolean hasUnchecked = false;

    private Document doc;

    /**
     * Registered items keyed by local name; this map is also the lock for the access paths.
     */
    private final transient Map<String, Item> tables = new HashMap<String, Item>();

    // Holds the first item registered for each event name.
    private final transient Map<String, Item> events = new HashMap<String, Item>();

    // Construct

    public DocArefSupport() {
    }

    DocArefSupport(Document doc){
        this.doc = doc;
    }

    /**
     * Copies the registry for another document: each item is rebuilt, and an aref object is
     * created again only where the original already had one, so pending items stay pending and the
     * copied hasUnchecked still matches them.
     */
    DocArefSupport(Document doc, DocArefSupport original){
        this.doc = doc;
        this.init = original.init;
        this.hasUnchecked = original.hasUnchecked;
        for(Entry<String, Item> entry : original.tables.entrySet()){
            Item item = entry.getValue();
            Item nitem = new Item(item.localName, item.eventName,
                                  item.ht);
            if(item.isChecked()){
                nitem.createAref();
            }
            tables.put(nitem.localName, nitem);
            // Keeps the first item seen for each event, as setTableObject does; here HashMap
            // iteration order decides which item that is.
            if(!events.containsKey(nitem.eventName)){
                events.put(nitem.eventName, nitem);
            }
        }
    }

    // Access

    Iterator<String> elements(boolean ht){
        synchronized(tables){
            // May throw NoSuchElementException from load when an event table is missing.
            load();
            Iterator<Entry<String, Item>> it = tables.entrySet().iterator();
            // The name flag is true, so the iterator yields the local names of the chosen kind.
            return new Iter<String>(it, ht, true);
        }
    }

    // Others

    private String errorMsg1(String localName, String eventName,
                             boolean ht, Item item){
        // Message for a local name that is registered again under a different event name than its
        // existing item.
        StringBuilder sb = new StringBuilder(128);
        sb.append("The Aref ");
        if(ht){
            sb.append("Historize");
        }else{
            sb.append("Reference");
        }
        sb.append(" Object '").append(localName);
        sb.append("' has been set in this document and the eventName is '");
        sb.append(item.eventName).append("'. New event name is '")
            .append(eventName).append('\'');
        return sb.toString();
    }

    private String errorMsg1(String localName, String eventName, boolean ht){
        // Message used when the event name is already bound to items of the other kind, so the new
        // local name is refused.
        StringBuilder sb = new StringBuilder(128);
        sb.append("The Aref ");
        if(ht){
            sb.append("Historize");
        }else{
            sb.append("Reference");
        }
        sb.append(" Object '").append(localName);
        sb.append("' has been set in this document and the eventName is missing. New event name is '")
            .append(eventName).append('\'');
        return sb.toString();
    }

    private String errorMsg2(Item item){
        // Message for an event whose table failed the TableManager test; the first item of the
        // group supplies the names.
        StringBuilder sb = new StringBuilder(128);
        if(item.ht){
            sb.append("Historize");
        }else{
            sb.append("Reference");
        }
        sb.append(" table not found, event name: '").append(item.eventName)
            .append("' local ");
        if(item.ht){
            sb.append("historize");
        }else{
            sb.append("reference");
        }
        sb.append(" name '").append(item.localName).append("'");
        return sb.toString();
    }

    boolean isInit(){
        return init;
    }

    void setInit(boolean value){
        // init can only go from false to true, never back.
        if(value != true){ // Only true is possible
            throw new IllegalArgumentException("Only true is possible");
        }
        init = value;
    }

    // Internal handling

    private Map<String, List<Item>> createNeededEventName(){
        // Groups unchecked items by event name: unchecked a and b on event X and c on event Y give
        // {X=[a,b], Y=[c]}, and checked items are left out.
        Map<String, List<Item>> rval = new HashMap<String, List<Item>>();
        for(Item item : tables.values()){
            if(item.isChecked() == false){
                List<Item> v = rval.get(item.eventName);
                if(v == null){
                    v = new ArrayList<Item>();
                    rval.put(item.eventName, v);
                }
                v.add(item);
            }
        }
        return rval;
    }

    private void createAref(List<Item> items, Item anItem){
        // A null list builds only anItem; load always passes the group list, so every item in the
        // group is built.
        if(items == null){
            anItem.createAref();
        }else{
            for(Item item : items){
                item.createAref();
            }
        }
    }

    /**
     * Creates the aref objects of all unchecked items, grouped by event name.
     * Throws if the table of an event name does not exist.
     */
    private void load(){
        // Nothing to do when no item is waiting for its aref object.
        if(hasUnchecked){
            Map<String, List<Item>> items = createNeededEventName();
            for(List<Item> v : items.values()){
                // checkEvents keeps every item added for one event the same kind as that event's
                // first item, so the first item's event and ht stand for the whole group.
                Item item = v.get(0);
                if(TableManager.test(doc, item.eventName, item.ht)){
                    createAref(v, item);
                }else{
                    // Groups handled before the failing one keep their objects while hasUnchecked
                    // stays true, so a later load retries only the items that are still unchecked.
                    throw new NoSuchElementException(errorMsg2(item));
                }
            }
            hasUnchecked = false;
        }
    }

    /**
     * Returns true if the given checks are all right.
     */
    private boolean checkEvents(String eventName, boolean ht){
        // Only the first item of an event is compared; an unknown event always passes.
        Item item = events.get(eventName);
        if(item != null){
            return item.ht == ht;
        }
        return true;
    }

    void setTableObject(String localName, String eventName,
                        boolean ht){
        synchronized(tables){
            Item item = tables.get(localName);
            // A new local name is accepted if its event is unknown or already holds items of the
            // same kind.
            if(item == null){ // Not found
                if(!checkEvents(eventName, ht)){
                    throw new IllegalArgumentException(errorMsg1(localName,
                                                                 eventName,
                                                                 ht));
                }
                item = new Item(localName, eventName, ht);
                tables.put(localName, item);
                if(!events.containsKey(eventName)){
                    events.put(eventName, item);
                }
                // Defers building the aref object to the next load.
                hasUnchecked = true;
            }else if(!eventName.equals(item.eventName)){
                throw new IllegalArgumentException(errorMsg1(localName, eventName,
                                                      ht, item));
            }
        }
    }

    private Item reload(String localName, boolean ht, boolean started,
                        boolean error){
        // Trouble if we are in background and try reloading.
        boolean b = (started || (!Global.isClient() &&
                                 !Global.isULAServer()));
        if(!isInit()){
            if(b){
                // With tables not yet initialized, asks the document to set them up and then
                // builds pending objects; the result is still null if the name was not registered.
                doc.initializeArefTablesObject();
                load();
                return tables.get(localName);
            }else{
                // Before a started transaction on a client or ULA server, the lookup is reported
                // through Util._assert, and null is returned if that call comes back.
                Util._assert(false, "Try to get Aref object before started transaction");
            }
        }else if(error){
            // Once initialized, a missing name is reported only when the caller asks for it.
            Util._assert(false,
                         "" + localName + " was aref incorrectly or not " +
                             "defined in the model!");
        }
        return null;
    }

    ArefSnapshotObject getArefSO(String localName, boolean ht, boolean started,
                         boolean inView, boolean complaintIfNone){
        Item item;
        ArefSnapshotObject object;
        synchronized(tables){
            load();
            item = tables.get(localName);
            // This might happen if the user did forget to load is over
            // the setter method. He also did not create it appropriately
            // over the model software.
            if(item == null){
                // Reports a missing name only outside a view and with complaintIfNone set; with
                // inView true nothing is reported and the method just returns null.
                item = reload(localName, ht, started,
                              (!inView && complaintIfNone));
                if(item == null){
                    if(complaintIfNone && !inView){
                        // Reached when reload also found nothing, for example after initialization
                        // when the name is still unregistered.
                        Util._assert(false);
                    }
                }
            }
            // Null when no item exists even after the reload attempt.
            object = (item != null) ? item.getArefSO() : null;
        }
        return object;
    }

    /*
     * Desktop handling
     */

    private void saveArefHistorizeSnapsotsOnDesktop(DesktopOutputStream dos)
            throws IOException{
        // Maps local name to snapshot time for historize items only; a null value marks a now
        // snapshot, and items that are neither now nor timed are left out.
        Map<String, Date> timeHash = new HashMap<String, Date>();
        if(tables != null){
            synchronized(tables){
                load(); // Ensures that all Aref objects are instantiated.
                for(Entry<String, Item> entry : tables.entrySet()){
                    Item item = entry.getValue();
                    if(item.ht){
                        // The cast expects the object that createAref builds for ht items to be an
                        // ArefHTSnapshotObject.
                        ArefHTSnapshotObject arefSO = (ArefHTSnapshotObject)item
                                .getArefSO();
                        boolean now = arefSO.isNowSnapshot();
                        if(now){
                            timeHash.put(item.localName, null);
                        }else{
                            Date date = arefSO.getTime();
                            if(date != null){
                                timeHash.put(item.localName, date);
                            }
                        }
                    }
                }
            }
        }
        // Written even when empty, so the load side always finds a map after the document.
        dos.writeObject(timeHash);
    }

    @SuppressWarnings("unchecked")
    private void loadArefHistorizeSnapshotsFromDesktop(DesktopInputStream sis)
            throws ClassNotFoundException, IOException{
        // Read right after the document, in the same order that saveDesktop writes them.
        Map<String, Date> timeHash = (Map<String, Date>)sis.readObject();
        load(); // Ensures that all Aref objects are instantiated.
        for(Entry<String, Date> entry : timeHash.entrySet()){
            String name = entry.getKey();
            Item item = tables.get(name);
            // Names that are no longer registered, or that are registered as reference arefs, are
            // logged and skipped instead of failing the load.
            if(item != null && item.ht){
                Date date = entry.getValue();
                ArefHTSnapshotObject arefSO = (ArefHTSnapshotObject)item
                        .getArefSO();
                // Null means the snapshot followed the current time when it was saved.
                if(date == null){
                    arefSO.setNowTime();
                }else{
                    arefSO.setTime(date);
                }
            }else{
                DebugOutput.error("Cannot reload the aref snapshot: " + name);
            }
        }
    }

    @Override
    public void saveDesktop(DesktopOutputStream sos) throws IOException{
        // The document goes first; loadDesktop reads it before the time map.
        sos.writeObject(doc);
        saveArefHistorizeSnapsotsOnDesktop(sos);
    }

    /**
     * Please note that the doc might not be resolved when this method is
     * called. The table items are not saved in the desktop file; they are
     * copied from the instance held in the thread context.
     */
    @Override
    public void loadDesktop(DesktopInputStream sis) throws IOException,
            ClassNotFoundException{
        this.doc = (Document)sis.readObject();
        // Items come from the instance placed in the thread context, not from the stream; without
        // one, tables stay empty and every saved time is logged as not reloadable.
        DocArefSupport aref = Context.getThreadContext().get(DocArefSupport.class);
        if(aref != null){
            this.init = aref.init;
            // Copies carry no aref objects, so any copied item makes the next load build them.
            this.hasUnchecked = (!aref.tables.values().isEmpty());
            for(Item item : aref.tables.values()){
                Item copy = new Item(item.localName,
                                     item.eventName, item.ht);
                this.tables.put(item.localName, copy);
                if(!events.containsKey(item.eventName)){
                    this.events.put(item.eventName, copy);
                }
            }
        }
        loadArefHistorizeSnapshotsFromDesktop(sis);
    }
}
