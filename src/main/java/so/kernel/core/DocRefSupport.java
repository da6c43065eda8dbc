/*
 * Maps reference table names to their models for one document. An entry registered without a model
 * is a placeholder filled later, together with the other placeholders, by one call to
 * ClientReferenceTablesManager.getReferenceModel. load() runs under the tables monitor before
 * names are listed or looked up. The copy constructor and loadDesktop copy entries into new Item
 * objects, so filling a placeholder in one support does not change another's entry. As a
 * DesktopObject, only the document itself is written.
 */
package so.kernel.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import so.kernel.Util;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.Context;

/**
 * Implements reference tables support for document.
 * Tables registered without a model are loaded lazily through
 * the <code>ClientReferenceTablesManager</code>.
 */
class DocRefSupport implements DesktopObject {
    /**
     * Can only be switched to true.
     */
    private boolean	init = false;
    private Document doc;
    /**
     * Set when a placeholder is registered or copied, and never cleared, so load() rescans the map
     * on each call but requests nothing once every entry is loaded.
     */
    private boolean hasEmptyRT = false;
    
    private final transient Map<String, Item> tables = new HashMap<>();
    
    public DocRefSupport() {
    }
    
    DocRefSupport(Document doc) {
        this.doc = doc;
    }
    
    /**
     * Copies the tables of the original.
     */
    DocRefSupport(Document doc, DocRefSupport original) {
        this.doc = doc;
        this.init = original.init;
        for (Map.Entry<String, Item> entry : original.tables.entrySet()) {
            Item item = entry.getValue();
            Item nitem = new Item(item);
            tables.put(entry.getKey(), nitem);
            // The copy needs loading if any copied entry is still a placeholder.
            hasEmptyRT = hasEmptyRT || !nitem.loaded;
        }
    }
    
    /**
     * Gathers the names of the placeholders and requests their models in one batch, taking
     * models[i] to belong to the i-th name. Example: with a loaded and b, c as placeholders, it
     * requests ["b", "c"], and models[0] fills b.
     */
    private void load() { // should be called in synchronized block
        if (hasEmptyRT) {
            List<String> v = new ArrayList<>();
            for (Map.Entry<String, Item> entry : tables.entrySet()) {
                if (!entry.getValue().loaded) {
                    v.add(entry.getKey());
                }
            }
            int len = v.size();
            if (len > 0) {
                String[] refNames = v.toArray(new String[len]);
                DefaultReferenceModel[] models = ClientReferenceTablesManager.getReferenceModel(doc, refNames);
                for (int i = 0; i < len; i++) {
                    String key = v.get(i);
                    Item itm = tables.get(key);
                    if (itm == null) {
                        tables.put(key, new Item(models[i]));
                    } else if (!itm.loaded) {
                        itm.loaded = true;
                        itm.model = models[i];
                    }
                }
            }
        }
    }
    
    boolean	isInit() {
        return init;
    }
    
    void setInit(boolean value) {
        // Only true is possible
        if (!value) {
            throw new IllegalArgumentException("Only true is possible");
        }

        init = value;
    }
    
    /**
     * A null model registers a placeholder, to be filled by load().
     */
    void setTableObject(String name, DefaultReferenceModel rObj) {
        synchronized (tables) {
            if (rObj == null) {
                tables.put(name, new Item());
                hasEmptyRT = true;
            } else {
                tables.put(name, new Item(rObj));
            }
        }
    }
    
    /**
     * Placeholders are loaded first. The returned iterator runs over the live key set after the
     * monitor is released.
     */
    Iterator<String> names() {
        synchronized (tables) {
            load();
            return tables.keySet().iterator();
        }
    }
    
    /**
     * Compares the model with the document's lookup of each registered name and returns the first
     * matching name, or null.
     */
    String getTableName(DefaultReferenceModel model) {
        for (Iterator<String> i = tables.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            if (model.equals(doc.getReferenceTableObject(key))) {
                return key;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the model, or null when the name stays unknown. An unknown name before the
     * document's tables are initialized triggers that initialization when an operation has
     * started, then loads again. Otherwise the method asserts if complaintIfNone is set. Once the
     * tables are initialized, an unknown name asserts unless the document is in view.
     */
    DefaultReferenceModel getTableObject(String name, boolean complaintIfNone, AbstractOperation startedOperation, boolean inView) {
        synchronized (tables) {
            load();
            DefaultReferenceModel ro;
            Item itm = tables.get(name);
            if (itm == null) {
                if (!doc.hasBeenInitRTO()) {
                    if (startedOperation != null) {
                        doc.initializeReferenceTablesObject();
                        load();
                        itm = tables.get(name);
                        
                        if (complaintIfNone) {
                            Util._assert(itm != null);
                        }
                    }
                    else if (complaintIfNone) {
                        Util._assert(false); // called not from inside the operation
                    }
                }
                else if (!inView && complaintIfNone) {
                    Util._assert(false, "Reference incorrect or not defined in the model!");
                }
            }
            
            ro = (itm != null ? itm.model : null);
            
            return ro;
        }
    }
    
    /**
     * Saves only the document.
     */
    @Override
    public void saveDesktop(DesktopOutputStream sos) throws IOException {
        sos.writeObject(doc);
    }
    
    /**
     * Loads the document and copies the tables from the support
     * registered in the thread context, if any.
     */
    @Override
    public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
        // The document is read first; table entries come only from a support registered in the
        // thread context, if any.
        doc = (Document) sis.readObject();
        
        DocRefSupport ref = Context.getThreadContext().get(DocRefSupport.class);
        if (ref != null)
        {
            this.init        = ref.init;
            this.hasEmptyRT  = ref.hasEmptyRT;
            for (Map.Entry<String, Item> entry : ref.tables.entrySet())
            {
                Item item = entry.getValue();
                Item nitem = new Item(item);
                tables.put(entry.getKey(), nitem);
            }
        }
    }
    
    /**
     * An entry whose loaded flag is false is a placeholder with no model yet.
     */
    private static class Item {
        private DefaultReferenceModel model;
        private boolean loaded = false;
        
        Item()
        {
        }
        
        Item(DefaultReferenceModel model)
        {
            this.model = model;
            this.loaded = true;
        }
        
        private Item(Item item)
        {
            this.model  = item.model;
            this.loaded = item.loaded;
        }
    }
}
