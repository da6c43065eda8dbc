/*
 * Keeps a per-document registry that maps historize local names to event names and lazily builds a
 * SnapshotObject for each. setTableObject records an unchecked entry, and load, which names, getSO
 * and both desktop routines run first, builds all pending snapshots at once. It does so only while
 * the document has a started operation, and only after ClientHistoricalTable has confirmed every
 * needed event table. getSO falls back to reload, which may ask the document to initialize its
 * historize tables. Desktop saving writes the document and then a map of snapshot times, which
 * loading reads back in that order.
 */
package so.kernel.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;

import so.kernel.Global;
import so.kernel.Util;
import so.kernel.core.ht.SnapshotObject;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.Context;
import so.util.DebugOutput;

/**
 * This class is a helper for the {@code Document} class. It helps to deal with
 * historize objects and also contains reloading functions.
 */
class DocHTSupport implements DesktopObject{

    // Nested

    class Item{
        private final String localName;
        private final String eventName;
        /**
         * Null until createHT runs, which can last as long as no operation is started.
         */
        private SnapshotObject snapshot;

        /**
         * Creates a new object.
         * 
         * @param localName
         * @param eventName
         */
        Item(String localName, String eventName){
            this.localName = localName;
            this.eventName = eventName;
        }

        boolean isChecked(){
            return snapshot != null;
        }

        /**
         * Binds the snapshot to the outer instance's current doc, so copies point at their new
         * document.
         */
        private void createHT(){
            snapshot = new SnapshotObject(doc, eventName);
        }

        SnapshotObject getSO(){
            return snapshot;
        }
    }

    // State

    /**
     * True once the historize tables of the document have been initialized.
     */
    private boolean init = false;

    /**
     * If true there are unchecked items whose snapshot objects still have to
     * be created.
     */
    private boolean hasUnchecked = false;

    private Document doc;

    /**
     * Items keyed by local name; this map is also the lock for the access methods.
     */
    private final transient Map<String, Item> tables = new HashMap<String, Item>();

    // Holds the first item registered for each event name.
    private final transient Map<String, Item> events = new HashMap<String, Item>();

    // Construct

    public DocHTSupport(){
    }

    DocHTSupport(Document doc){
        this.doc = doc;
    }

    /**
     * Rebuilds each item for the new document and creates a snapshot only where the original had
     * one, so the copied hasUnchecked still matches.
     */
    DocHTSupport(Document doc, DocHTSupport original){
        this.doc = doc;
        this.init = original.init;
        this.hasUnchecked = original.hasUnchecked;
        for(Entry<String, Item> entry : original.tables.entrySet()){
            Item item = entry.getValue();
            Item nitem = new Item(item.localName, item.eventName);
            if(item.isChecked()){
                nitem.createHT();
            }
            tables.put(nitem.localName, nitem);
            if(!events.containsKey(nitem.eventName)){
                events.put(nitem.eventName, nitem);
            }
        }
    }

    // Access

    Iterator<String> names(){
        // Returns every registered name, including items whose snapshot could not be built yet
        // because no operation is started.
        synchronized(tables){
            load();
            return tables.keySet().iterator();
        }
    }

    // Others

    private String errorMsg1(String localName, String eventName, Item item){
        StringBuilder sb = new StringBuilder(128);
        sb.append("The Historize Object '").append(localName);
        sb.append("' has been set in this document and the eventName is '");
        sb.append(item.eventName).append("'. New event name is '")
                .append(eventName).append('\'');
        return sb.toString();
    }

    private String errorMsg2(Item item){
        StringBuilder sb = new StringBuilder(128);
        sb.append("Historize table not found, event name: '")
                .append(item.eventName).append("' local historize name '")
                .append(item.localName);
        return sb.toString();
    }

    boolean isInit(){
        return init;
    }

    void setInit(boolean value){
        if(value != true){ // Only true is possible
            throw new IllegalArgumentException("Only true is possible");
        }
        init = value;
    }

    // Internal handling

    private Map<String, List<Item>> createNeededEventName(){
        // Groups unchecked items by event name: a and b on X with c on Y give {X=[a,b], Y=[c]}.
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

    private void createHT(List<Item> items, Item anItem){
        if(items == null){
            anItem.createHT();
        }else{
            for(Item item : items){
                item.createHT();
            }
        }
    }

    /**
     * Creates the snapshot objects of all unchecked items, but only while an
     * operation is started. Throws if the table of an event name does not
     * exist.
     */
    private void load(){
        // Without a started operation nothing is built and hasUnchecked stays true, so the work
        // waits for a later call.
        if(hasUnchecked && doc.getStartedOperation() != null){
            Map<String, List<Item>> items = createNeededEventName();
            Set<String> keys = new HashSet<String>(items.keySet());
            // All needed event names are tested in one call; a non-null result names a missing
            // table, and in that case nothing at all is built.
            String errorEventName = ClientHistoricalTable.tests(doc, keys);
            if(errorEventName != null){
                List<Item> v = items.get(errorEventName);
                // The first item of the failing group supplies the names for the message.
                Item item = v.get(0);
                throw new NoSuchElementException(errorMsg2(item));
            }
            for(List<Item> v : items.values()){
                Item item = v.get(0);
                createHT(v, item);
            }
            hasUnchecked = false;
        }
    }

    void setTableObject(String localName, String eventName){
        synchronized(tables){
            Item item = tables.get(localName);
            // Registering a name again under another event name is refused.
            if(item != null && eventName.equals(item.eventName) == false){
                throw new IllegalArgumentException(errorMsg1(localName, eventName,
                                                             item));
            }
            // Even a repeat of the same name and event replaces the item with a fresh unchecked
            // one, which drops any snapshot it had and makes load build it again.
            item = new Item(localName, eventName);
            tables.put(localName, item);
            // Only the first item for each event is recorded.
            if(!events.containsKey(eventName)){
                events.put(eventName, item);
            }
            hasUnchecked = true;
        }
    }

    private Item reload(String localName, boolean started, boolean error){
        // Trouble if we are in background and try reloading.
        boolean b = (started || (!Global.isClient() && !Global.isULAServer()));
        if(!isInit()){
            if(b){
                // Asks the document to set up its historize tables and then builds pending
                // snapshots; load still does nothing without a started operation.
                doc.initializeHistorizeTablesObject();
                load();
                return tables.get(localName);
            }else{
                Util._assert(false, "Try to get Aref object before started transaction");
            }
        }else if(error){
            // After initialization, a missing name is reported only when the caller asks for it.
            Util._assert(false, "" + localName + " was aref incorrectly or not "
                        + "defined in the model!");
        }
        return null;
    }

    SnapshotObject getSO(String localName, boolean started, boolean inView,
                         boolean complaintIfNone){
        Item item;
        SnapshotObject object;
        synchronized(tables){
            load();
            item = tables.get(localName);
            // This might happen if the user did forget to load is over
            // the setter method. He also did not create it appropriately
            // over the model software.
            if(item == null){
                // Reports a missing name only outside a view with complaintIfNone set; a found
                // item can still give a null snapshot if load skipped building it.
                item = reload(localName, started, (!inView && complaintIfNone));
                if(item == null){
                    if(complaintIfNone && !inView){
                        Util._assert(false);
                    }
                }
            }
            object = (item != null) ? item.getSO() : null;
        }
        return object;
    }

    /*
     * Desktop handling
     */

    private void saveHistorizeSnapsotsOnDesktop(DesktopOutputStream dos)
            throws IOException{
        // Local name to snapshot time; null marks a now snapshot, and untimed snapshots are left
        // out.
        Map<String, Date> timeHash = new HashMap<String, Date>();
        if(tables != null){
            synchronized(tables){
                load(); // Instantiates pending snapshot objects.
                for(Entry<String, Item> entry : tables.entrySet()){
                    Item item = entry.getValue();
                    SnapshotObject snapshot = item.getSO();
                    // Skips items that load could not build yet, for instance when no operation is
                    // started.
                    if(snapshot == null){
                        continue;
                    }
                    boolean now = snapshot.isNowSnapshot();
                    if(now){
                        timeHash.put(item.localName, null);
                    }else{
                        Date date = snapshot.getTime();
                        if(date != null){
                            timeHash.put(item.localName, date);
                        }
                    }
                }
            }
        }
        // Written even when empty, so loadDesktop always finds the map after the document.
        dos.writeObject(timeHash);
    }

    @SuppressWarnings("unchecked")
    private void loadHistorizeSnapshotsFromDesktop(DesktopInputStream sis)
            throws ClassNotFoundException, IOException{
        // Read right after the document, in the same order that saveDesktop writes them.
        Map<String, Date> timeHash = (Map<String, Date>)sis.readObject();
        load(); // Instantiates pending snapshot objects.
        for(Entry<String, Date> entry : timeHash.entrySet()){
            String name = entry.getKey();
            Item item = tables.get(name);
            if(item != null){
                Date date = entry.getValue();
                SnapshotObject arefSO = item.getSO();
                // A registered name whose snapshot was not built is logged and skipped, like an
                // unknown name.
                if(arefSO == null){
                    DebugOutput.error("Cannot reload the aref snapshot: " + name);
                }else if(date == null){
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
        // The document goes first; loadDesktop reads them in the same order.
        sos.writeObject(doc);
        saveHistorizeSnapsotsOnDesktop(sos);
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
        // Items are copied from the thread context instance, not from the stream; with none,
        // tables stay empty and every saved time is logged.
        DocHTSupport ht = Context.getThreadContext().get(DocHTSupport.class);
        if(ht != null){
            this.init = ht.init;
            // Copies have no snapshots, so any copied item leaves work for the next load.
            this.hasUnchecked = (!ht.tables.values().isEmpty());
            for(Item item : ht.tables.values()){
                Item copy = new Item(item.localName, item.eventName);
                this.tables.put(item.localName, copy);
                if(!events.containsKey(item.eventName)){
                    this.events.put(item.eventName, copy);
                }
            }
        }
        loadHistorizeSnapshotsFromDesktop(sis);
    }
}
