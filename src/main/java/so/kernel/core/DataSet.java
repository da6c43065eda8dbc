package so.kernel.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import so.kernel.Util;
import so.kernel.core.events.DataVerify;
import so.kernel.core.events.special.DataListener;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.collections.EnumerationIter;
import so.util.collections.IterCallable;

/**
 * Class that is representation of dataset.
 * @see Data
 */
public class DataSet extends Data implements
        Iterable<Data> {
    private static final long serialVersionUID = 9150695285809708152L;

    public static final String DATA_REMOVED = "DataRemoved";

    public static final String DATA_ADDED = "DataAdded";

    public static final String DATA_LINK_ADDED = "DataLinkAdded";

    public static final String DATA_LINK_MOVE_TO_BASIC =
            "DataLinkMoveToBasic";

    public static final String DATA_BASIC_MOVE_TO_LINK =
            "DataBasicMoveToLink";

    public static final String DATA_LINK_REMOVED = "DataLinkRemoved";

    public static final String DS_CLEAR = "DataSetClear";

    private transient List<Data> elements = new ArrayList<Data>();

    private transient List<Data> allElements = new ArrayList<Data>();

    transient Map<Object, Data> names = new HashMap<Object, Data>();

    private enum ColType {
        ELEMENT, POS, NAMES
    }

    /**
     * Constructor of DataSet with default name of ""
     */
    public DataSet() {
        this("");
    }

    public interface RunnableOnData {

        boolean check(Data d);

        void applyBeforeTree(Data d);

        void applyAfterTree(Data d);
    }

    /**
     * Constructor of DataSet with given name
     * 
     * @param name Name of the dataset.
     */
    public DataSet(Object name) {
        super(name);
    }

    /**
     * Frozen bottom-up: applyAfterTree runs after each subtree, so children are frozen before
     * their parent.
     */
    public void freeze() {
        doOnDown(new IdentityHashMap<Data, Data>(),
                new RunnableOnData() {
                    public boolean check(Data data) {
                        return true;
                    }

                    public void applyBeforeTree(Data data) {
                    }

                    public void applyAfterTree(Data data) {
                        // Sets are frozen through freezeBase so that the base freeze runs without
                        // starting another traversal.
                        if (data instanceof DataSet)
                            ((DataSet)data).freezeBase();
                        else
                            data.freeze();
                    }
                });
    }

    void freezeBase() {
        super.freeze();
    }

    /**
     * Searches this set's listeners for the document handler and then climbs the parents. It
     * returns null only when no ancestor has one.
     */
    protected DataListener getDocumentDataHandler() {
        for (Iterator<DataListener> iterator = dataListeners(); iterator
                .hasNext();) {
            Object o = iterator.next();
            if (o instanceof Document.DataHandler) {
                return (DataListener)o;
            }
        }
        DataSet parent = getParent();
        if (parent == null)
            return null;
        return parent.getDocumentDataHandler();
    }

    private void hashcodeErrorDump(Data d1, Object obj, int place) {
        System.out.println("!!! There are two different objects that"
                + " have the same identityHashKey! #" + place);
        System.out.println(" d1 " + d1);
        System.out.println(" d2 " + obj);
        System.out.println(" d1.getClass() = " + d1.getClass());
        System.out.println(" d2.getClass() = " + obj.getClass());
        System.out.println(" d1.longName = " + d1.getLongName());
        if (obj instanceof Data)
            System.out.println(" d2.longName = "
                    + ((Data)obj).getLongName());
    }

    /**
     * Adds the listener to this set and to everything reachable below it. h records visited data
     * by identity, so shared children and cycles are handled once. Meeting a data already in h
     * under a different mapping trips the assertion.
     */
    protected void addDataListenerToAll(
            IdentityHashMap<Data, Data> h, DataListener listener) {
        Data obj = h.get(this);
        if (obj == this)
            return;
        Util._assert(obj == null);
        h.put(this, this);
        addDataListener(listener);
        for (Data data : allElements) {
            obj = h.get(data);
            if (obj == data)
                continue;
            Util._assert(obj == null);
            if (data instanceof DataSet) {
                ((DataSet)data).addDataListenerToAll(h, listener);
            } else {
                h.put(data, data);
                data.addDataListener(listener);
            }
        }
    }

    /**
     * Hooks data into the document handler found on this set or an ancestor. When there is no
     * handler, nothing is registered.
     */
    protected void addDataListenerTo(Data data) {
        DataListener listener = getDocumentDataHandler();
        if (listener != null)
            if (data instanceof DataSet)
                ((DataSet)data).addDataListenerToAll(
                        new IdentityHashMap<Data, Data>(), listener);
            else
                data.addDataListener(listener);
    }

    protected void removeDataListenerFromAll(
            IdentityHashMap<Data, Data> h, DataListener listener) {
        Data obj = h.get(this);
        if (obj == this)
            return;
        Util._assert(obj == null);
        h.put(this, this);
        removeDataListener(listener);
        for (Data data : allElements) {
            obj = h.get(data);
            if (obj == data)
                continue;
            Util._assert(obj == null);
            if (data instanceof DataSet) {
                ((DataSet)data).removeDataListenerFromAll(h, listener);
            } else {
                h.put(data, data);
                data.removeDataListener(listener);
            }
        }
    }

    protected void removeDataListenerFromData(Data data) {
        DataListener listener = getDocumentDataHandler();
        if (listener != null)
            if (data instanceof DataSet)
                ((DataSet)data)
                        .removeDataListenerFromAll(
                                new IdentityHashMap<Data, Data>(), listener);
            else
                data.removeDataListener(listener);
    }

    protected void removeDataListenerFromAllDatas() {
    }

    /**
     * Double-checked under the writer lock, so concurrent callers initialize the children and this
     * set only once. Children are initialized before this set.
     */
    protected void initListeners() {
        if (initListeners)
            return;
        try {
            getMutex().enterWriter();
            if (!initListeners) {
                for (Data d : elements)
                    d.initListeners();
                super.initListeners();
            }
        } finally {
            getMutex().leaveWriter();
        }
    }

    /**
     * A result of UNKNOWN ends the scan. ERROR is remembered but scanning continues, so a later
     * UNKNOWN can replace it. A set already visited through h returns null, and null leaves the
     * status unchanged.
     */
    protected ErrorStatus getErrorStatus(
            IdentityHashMap<Data, Data> h) {
        Data obj = h.get(this);
        if (obj == this)
            return null;
        Util._assert(obj == null);
        h.put(this, this);
        ErrorStatus status = ErrorStatus.CORRECT;
        for (Iterator<Data> iterator = allElements.iterator(); status != ErrorStatus.UNKNOWN
                && iterator.hasNext();) {
            Data d = iterator.next();
            ErrorStatus s;
            if (d instanceof DataSet)
                s = ((DataSet)d).getErrorStatus(h);
            else
                s = d.getErrorStatus();
            if (s == ErrorStatus.UNKNOWN)
                status = s;
            else if (s == ErrorStatus.ERROR)
                status = s;
        }
        return status;
    }

    public ErrorStatus getErrorStatus() {
        return getErrorStatus(new IdentityHashMap<Data, Data>());
    }

    /**
     * Generates DataVerify event.
     * 
     * @see so.kernel.core.events.DataVerify
     * @see so.kernel.core.Data#dataVerify()
     */
    protected void dataVerify() {
        fire(new DataVerify(this));
    }

    /**
     * Fireing runnable in all data under this dataset recursivly.
     * 
     * @param runnable Runnable that is fired on all the datas.
     */
    public void doDownwards(RunnableOnData runnable) {
        doOnDown(new IdentityHashMap<Data, Data>(), runnable);
    }

    /**
     * Visits each data once per call, by identity. check decides whether the callbacks run. A set
     * gets applyBeforeTree before its children and applyAfterTree after them. A plain data gets
     * both callbacks back to back.
     */
    void doOnDown(IdentityHashMap<Data, Data> h,
            RunnableOnData runnable) {
        Util._assert(runnable != null, "NullPointer " + runnable);
        Data obj = h.get(this);
        if (obj == this)
            return;
        Util._assert(obj == null);
        h.put(this, this);
        boolean toApply = runnable.check(this);
        if (toApply)
            runnable.applyBeforeTree(this);
        for (Data d : allElements) {
            if (d instanceof DataSet) {
                ((DataSet)d).doOnDown(h, runnable);
            } else {
                obj = h.get(d);
                if (obj == d)
                    continue;
                Util._assert(obj == null);
                h.put(d, d);
                if (runnable.check(d)) {
                    runnable.applyBeforeTree(d);
                    runnable.applyAfterTree(d);
                }
            }
        }
        if (toApply)
            runnable.applyAfterTree(this);
    }

    /**
     * Makes basic link into this dataset and returns this link.
     * 
     * @param name Name of the link. Name is unique in list of sub
     *            elements. If name is already used nothing is done.
     * @return Datafield of this basic dataset.
     */
    public DataField add(String name) {
        DataField df = new DataField(name);
        addData(df);
        return df;
    }

    /**
     * Makes basic link into this dataset and returns this link.
     * 
     * @param name Name of the link. Name is unique in list of sub
     *            elements. If name is already used nothing is done.
     * @param origCont Original content of link
     * @return Datafield of this basic dataset.
     */
    public DataField add(String name, Object origCont) {
        DataField df = new DataField(name, origCont);
        addData(df);
        return df;
    }

    /**
     * Makes new datafield in dataset and nulls its content.
     * 
     * @param name Name of added datafield.
     * @return Added datafield.
     */
    public DataField addTmp(String name) {
        DataField df = new DataField(name);
        addLink(df);
        return df;
    }

    /**
     * Makes new datafield in dataset and sets its content.
     * 
     * @param name Name of added datafield.
     * @param cont Content of added datafield.
     * @return Added datafield.
     */
    public DataField addTmp(String name, Object cont) {
        DataField df = new DataField(name, cont);
        addLink(df);
        return df;
    }

    /**
     * Makes new datafield in dataset and nulls its content.
     * 
     * @param name Name of added datafield.
     * @return Added datafield.
     */
    public DataField tmp(String name) {
        DataField df = new DataField(name);
        addLink(df);
        return df;
    }

    /**
     * Makes new datafield in dataset and sets its content.
     * 
     * @param name Name of added datafield.
     * @param cont Content of added datafield.
     * @return Added datafield.
     */
    public DataField tmp(String name, Object cont) {
        DataField df = new DataField(name, cont);
        addLink(df);
        return df;
    }

    /**
     * Makes new dataset in the dataset.
     * 
     * @param name Name of added dataset.
     * @return Added dataset.
     */
    public DataSet seg(String name) {
        DataSet ds = new DataSet(name);
        addData(ds);
        return ds;
    }

    public DataSet segTmp(String name) {
        DataSet ds = new DataSet(name);
        addLink(ds);
        return ds;
    }

    /**
     * Makes new SubDataSet in the dataset.
     *
     * @param name Name of SubDataSet.
     * @param subDocument SubDocument for this SubDataSet
     * @return Added dataset.
     */
    public SubDataSet itm(String name, SubDocument subDocument) {
        SubDataSet sds = new SubDataSet(name, subDocument);
        addData(sds);
        return sds;
    }

    /**
     * Makes new KNumberedSubDataSet in the dataset.
     *
     * @param name Name of KNumberedSubDataSet.
     * @param subDocument SubDocument for this SubDataSet
     * @return Added KNumberedSubDataSet.
     */
    public KNumberedSubDataSet numberedItm(String name,
            KNumberedSubDocument subDocument) {
        KNumberedSubDataSet sds =
                new KNumberedSubDataSet(name, subDocument);
        addData(sds);
        return sds;
    }

    /**
     * Returns DataSet with given name.
     * 
     * @param name Name of the dataset.
     * @return dataset with given name.
     * @throws ClassCastException If there is Dataset with that name and
     *             it is not Dataset.
     */
    public DataSet ds(String name) {
        return (DataSet)getData(name);
    }

    /**
     * Returns DataField with given name.
     * 
     * @param name Name of the datafield.
     * @return Datafield with given name.
     * @throws ClassCastException If there is DataField with that name
     *             and it is not Datafield.
     */
    public DataField de(String name) {
        return (DataField)getData(name);
    }

    /**
     * Enabling is applied to every named entry, so linked data is switched as well.
     */
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        for (Data d : names.values())
            d.setEnabled(b);
    }

    public boolean hasOriginalContent() {
        if (!super.hasOriginalContent())
            return false;
        for (Data d : elements)
            if (!d.hasOriginalContent())
                return false;
        return true;
    }

    public void changeOriginalContent() {
        super.changeOriginalContent();
        for (Data d : elements)
            d.changeOriginalContent();
    }

    /**
     * The fast path checks whether data is stored under its own name. Otherwise allElements is
     * scanned by identity, which keeps a data listed there at most once.
     */
    private synchronized boolean containsAll(Data d) {
        Object lName = d.getName();
        Object value = names.get(lName);
        if (value == d)
            return true;
        for (int i = allElements.size(); 0 < i--;)
            if (d == allElements.get(i))
                return true;
        return false;
    }

    /**
     * Adds data into this dataset. If another dataset yet contains some
     * of the elements of this dataset, only reference is added, the
     * contents remain the same.
     * 
     * @param d Added data.
     */
    public synchronized void addData(Data d) {
        canModified();
        if ((d.getName() != null) && (names.get(d.getName()) != null))
            return;
        if (d instanceof DataSet) {
            if (!isItemNotInitialized())
                propagateItemNotInitialized((DataSet)d);
        }
        if (initListeners)
            d.initListeners();
        // The parent is set before the data joins the lists, and the listener is attached after
        // DATA_ADDED has fired.
        d.setParent(this);
        if (!containsAll(d))
            allElements.add(d);
        elements.add(d);
        // A null name still adds the data to elements and allElements, but getData cannot find it.
        if (d.getName() != null)
            names.put(d.getName(), d);
        firePropertyChange(DATA_ADDED, null, d);
        addDataListenerTo(d);
    }

    /**
     * Adds data into this dataset. Also add paths to poseer into this
     * dataset, if they not yet exists and adds the data into the last
     * component of the path.
     * 
     * @param fullPath path to posseer of the data separated with ".".
     * @param d Added data.
     */
    public synchronized void addData(String fullPath, Data d) {
        // Missing sets along the path are created. The last path token is skipped when it equals
        // the data's own name, so "x.y" with data named "y" adds the data into x.
        Util._assert(d.getName() != null,
                "Error in customization: Data with no name added.");
        DataSet ds = this;
        StringTokenizer st = new StringTokenizer(fullPath, ".");
        String lName = "";
        while (st.hasMoreTokens()) {
            lName = st.nextToken();
            if (!st.hasMoreTokens()
                    && d.getName().equals(lName))
                continue;
            Data d1 = ds.getData(lName);
            Util._assert((d1 == null) || (d1 instanceof DataSet),
                    "Incorect struct of data! DataSet(" + ds.getName()
                            + ") contains item with name (" + lName
                            + ") that it is not DataSet.");
            DataSet ds1 = (DataSet)d1;
            if (ds1 == null) {
                ds1 = new DataSet(lName);
                ds.addData(ds1);
            }
            ds = ds1;
        }
        ds.addData(d);
    }

    /**
     * Adds data into this dataset. Also add paths to poseer into this
     * dataset, if they not yet exists and adds the data into the last
     * component of the path.
     * 
     * @param parents path to posseer of the data.
     * @param d Added data.
     */
    public synchronized void addData(Object[] parents, Data d) {
        Util._assert(d.getName() != null,
                "Error in customization: Data with no name added.");
        Util._assert(
                parents != null,
                "Error in customization: Parents have to differnt from null.");
        DataSet ds = this;
        // Each key is looked up directly in names, without splitting on dots, and a missing set is
        // created under that exact key.
        for (Object lName : parents) {
            Data d1 = ds.names.get(lName);
            if (d1 != null && !(d1 instanceof DataSet)) {
                Util._assert(d1 instanceof DataSet,
                        "Incorect struct of data! In DataSet("
                                + ds.getName()
                                + ") contains item with name (" + lName
                                + ") that it is not DataSet.");
            }
            DataSet ds1 = (DataSet)d1;
            if (ds1 == null) {
                ds1 = new DataSet(lName);
                ds.addData(ds1);
            }
            ds = ds1;
        }
        ds.addData(d);
    }

    /**
     * Added reference on data to belong to dataset with an alias. The
     * data is not basic data in this dataset.
     * 
     * @param d Added data.
     */
    public void addLink(Data d) {
        Util._assert(d.getName() != null,
                "Error in customization: Data with no name added.");
        addLink(d.getName(), d);
    }

    /**
     * Added reference on data to belong to dataset with given name.
     * 
     * @param d Added data.
     */
    public synchronized void addLink(Object name, Data d) {
        canModified();
        if (d instanceof DataSet) {
            if (!isItemNotInitialized())
                propagateItemNotInitialized((DataSet)d);
        }
        Util._assert(name != null,
                "Error in customization: Data with no name added.");
        if (this.names.get(name) != null)
            Util._assert(
                    this.names.get(name) == null,
                    "Error in customization: Data with this name already exists. "
                            + name + " | " + this.names.get(name)
                            + " | " + getData(name));
        if (!containsAll(d))
            allElements.add(d);
        names.put(name, d);
        firePropertyChange(DATA_LINK_ADDED, null, name);
        addDataListenerTo(d);
    }

    /**
     * Remove all basic data and links.
     */
    public synchronized void clear() {
        // Only basic elements get DATA_REMOVED and lose their parent. Links are dropped from the
        // collections silently, and DS_CLEAR carries the name map before it is emptied.
        canModified();
        for (Data d : elements) {
            firePropertyChange(DATA_REMOVED, d, null);
            d.setParent(null);
            removeDataListenerFromData(d);
        }
        removeDataListenerFromAllDatas();
        firePropertyChange(DS_CLEAR, names, null);
        names.clear();
        elements.clear();
        allElements.clear();
    }

    /**
     * Removes data in given position in hierarchy. If there is just
     * single one link with this name, it is basic data, so it is
     * removed from parent.
     * 
     * @param index Index of element that has to be removed.
     * @return Removed data
     */
    public synchronized Data removeDataAt(int index) {
        // The index counts basic elements only. All names mapping to the data are removed,
        // including aliases.
        canModified();
        Data data = elements.get(index);
        // If data is models (elements and not links)
        // -> remove clean and fire event.
        if ((data.getName() != null)) {
            names.remove(data.getName());
            removeDataListenerFromData(data);
        }
        elements.remove(index);
        for (Iterator<Data> it = names.values().iterator(); it
                .hasNext();)
            if (data == it.next()) {
                it.remove();
                removeDataListenerFromData(data);
            }
        for (Iterator<Data> it1 = allElements.iterator(); it1
                .hasNext();)
            if (data == it1.next()) {
                it1.remove();
                break;
            }
        firePropertyChange(DATA_REMOVED, data, null);
        data.setParent(null);
        return data;
    }

    /**
     * Removes data. If there is just single one link with this name, it
     * is basic data, so it is removed from parent.
     * 
     * @param data Removed data.
     */
    public synchronized boolean removeData(Data data) {
        canModified();
        boolean rval = removeDataStage1(data);
        if (rval)
            removeDataStage2(data, false);
        return rval;
    }

    /**
     * Drops the first identity match from allElements and reports whether one was found. Callers
     * use the result to decide whether any further unlinking is needed.
     */
    private boolean removeDataStage1(Data data) {
        boolean rval = false;
        for (Iterator<Data> it1 = allElements.iterator(); it1
                .hasNext();)
            if (data == it1.next()) {
                it1.remove();
                rval = true;
                break;
            }
        return rval;
    }

    /**
     * Removes every name entry that maps to data and then fires one event describing them.
     * namePresent records that the data's own name was the first matching key. vNames gathers the
     * entries when there is more than one. addedName records that the own name showed up among the
     * later ones.
     */
    private void removeDataStage2(Data data,
            boolean removedFromElemets) {
        List<Object> vNames = null;
        Map.Entry<Object, Data> entry;
        boolean addedName = false;
        boolean namePresent = false;
        for (Iterator<Map.Entry<Object, Data>> it = names
                .entrySet().iterator(); it.hasNext();) {
            entry = it.next();
            if (entry.getValue() == data) {
                if (vNames == null
                        && data.getName().equals(entry.getKey())) {
                    namePresent = true;
                } else {
                    if (vNames == null) {
                        vNames = new ArrayList<Object>(3);
                    } else if (data.getName().equals(entry.getKey())) {
                        addedName = true;
                    }
                    vNames.add(entry.getValue());
                }
                it.remove();
            }
        }
        removeDataListenerFromData(data);
        // When removedFromElemets is false, the data is taken out of elements here. If it was not
        // there, it was only a link, and the event is reported as a link removal.
        boolean link = !removedFromElemets ? !elements.remove(data)
                : false;
        fireRemoveEvent(data, vNames, addedName, namePresent, link);
    }

    /**
     * The event's new value is the data's name, or the collected list when several entries
     * matched. The parent is cleared only for basic data, since a link never had this set as its
     * parent.
     */
    private void fireRemoveEvent(Data data, List<Object> vNames,
            boolean addedName, boolean namePresent, boolean link) {
        String pname = link ? DATA_LINK_REMOVED : DATA_REMOVED;
        Object dNames = data.getName();
        if (vNames != null) {
            // The own name is appended to the list unless it is already in it. For a link, this
            // happens only when the own name was one of its keys.
            if (!addedName && (!link || namePresent)) {
                vNames.add(data.getName());
            }
            dNames = vNames;
        }
        firePropertyChange(pname, data, dNames);
        if (!link)
            data.setParent(null);
    }

    /**
     * Used by Itr.remove after the underlying iterator has already removed the entry from its own
     * list. When basic is true, the entry is also dropped from allElements and removeDataStage2
     * skips elements.
     */
    private synchronized void removeData(Data data, boolean basic) {
        // Will be properly removed by removeDataStage2(data)
        removeDataListenerFromData(data);
        if (basic) {
            removeDataStage1(data);
        }
        removeDataStage2(data, basic /* is bacause detached */);
    }

    /**
     * Removes every alias of data but keeps the entry under its own name if data is basic here
     * (its parent is this set). In that case data also stays in allElements and keeps its
     * listener.
     */
    public synchronized boolean removeDataLinks(Data data) {
        canModified();
        boolean strong = (data.getParent() == this);
        boolean rval = false;
        List<Object> vNames = null;
        Map.Entry<Object, Data> entry;
        boolean addedName = false;
        boolean namePresent = false;
        for (Iterator<Map.Entry<Object, Data>> it = names
                .entrySet().iterator(); it.hasNext();) {
            entry = it.next();

            if (entry.getValue() == data) {
                if (strong && entry.getKey().equals(data.getName())) {
                    /* don't remove it, strong link */
                } else {
                    if (vNames == null && !strong
                            && data.getName().equals(entry.getKey())) {
                        // Here strong is already false, so the inner test always holds.
                        if (!strong)
                            namePresent = true;
                    } else {
                        if (vNames == null) {
                            vNames = new ArrayList<Object>(3);
                        } else if (data.getName()
                                .equals(entry.getKey())) {
                            addedName = true;
                        }
                        vNames.add(entry.getValue());
                    }
                    it.remove();
                    rval = true;
                }
            }
        }
        // Once a non-owned data has no entries left, it is detached from allElements and stops
        // receiving the document listener.
        if (rval && !strong) {
            removeDataStage1(data);
            removeDataListenerFromData(data);
        }
        if (rval)
            fireRemoveEvent(data, vNames, addedName, namePresent,
                    true);
        return rval;
    }

    /**
     * Removes data. However local data links are kept.
     * 
     * @param data Removed data.
     */
    public synchronized boolean removeDataKeepLinks(Data data) {
        canModified();
        // Only data owned by this set can be removed here. The method returns false and changes
        // nothing otherwise.
        if (data.getParent() != this)
            return false;
        names.remove(data.getName());
        boolean hasLink = false;
        for (Iterator<Data> it = names.values().iterator(); !hasLink
                && it.hasNext();) {
            hasLink = (it.next() == data);
        }
        if (!hasLink) {
            for (Iterator<Data> it1 = allElements.iterator(); it1
                    .hasNext();)
                if (data == it1.next()) {
                    it1.remove();
                    break;
                }
            removeDataListenerFromData(data);
        }
        if (elements.remove(data)) {
            firePropertyChange(DATA_REMOVED, data, data.getName());
            data.setParent(null);
        }
        return true;
    }

    /**
     * Moves basic data into link. If data is link, no effect is made.
     * 
     * @param data Moved data.
     * @return True if basic data was found and moved to link.
     */
    public synchronized boolean moveToLinkItems(Data data) {
        // The data stays in names and allElements, so it continues as a link. False means it was
        // not basic here.
        canModified();
        boolean b = elements.remove(data);
        if ((data.getParent() == this) && b) {
            data.setParent(null);
            firePropertyChange(DATA_BASIC_MOVE_TO_LINK, data, null);
        }
        return b;
    }

    /**
     * Moves link to basic data. If link has another links or data is
     * not present in names it is not moved. Parent of the data has to
     * be empty.
     * 
     * @param data Data to be moved into basic items.
     * @return False if data has another links or has non empty parent.
     */
    public synchronized boolean moveToBasicItems(Data data) {
        // Succeeds only when the data is reachable under its own name and has no other parent. The
        // method does not check whether data is already in elements.
        canModified();
        if ((data.getParent() != null)
                && (data.getParent() != this))
            return false;
        Data d = names.get(data.getName());
        if (d == data) {
            if (initListeners)
                data.initListeners();
            elements.add(data);
            data.setParent(this);
            firePropertyChange(DATA_LINK_MOVE_TO_BASIC, data, null);
            return true;
        } else
            return false;
    }

    /**
     * Returns data in given position in hierarchy.
     * 
     * @param index Index of element to be returned.
     * @return Element.
     */
    public Data getDataAt(int index) {
        return elements.get(index);
    }

    /**
     * Returns dataset in given position in hierarchy.
     * 
     * @param index Index of dataset to be returned.
     * @return Element.
     * @throws ClassCastException If data with given name is present
     *             and is not DataSet.
     */
    public DataSet getDataSetAt(int index) {
        Data d = getDataAt(index);
        Util._assert((d == null) || (d instanceof DataSet), d);
        return (DataSet)d;
    }

    /**
     * Returns value of element in given position.
     * 
     * @param index Index of item whose value has to be returned.
     * @return Value of datafield in given position.
     */
    public Object getValueAt(int index) {
        Data d = getDataAt(index);
        Util._assert(d != null,
                "Error in customization: Data cannot be found.");
        return d.getContent();
    }

    /**
     * Resolves a dotted path through nested sets. For example "a.b.c" looks up "a" here, then "b"
     * in it, then "c". It returns null as soon as a step is missing or is not a DataSet. A name
     * that is not a String is a single direct key.
     */
    public Data getData(Object name) {
        Data d = this;
        if (name instanceof String) {
            String s = (String)name;
            int i_token = -1;
            // The loop runs once per dot. After the last dot, indexOf returns -1, which is not
            // greater than i_token, and the loop ends.
            for (int j = s.indexOf('.'); j > i_token; j =
                    s.indexOf('.', i_token + 1))
            {
                String token = s.substring(i_token + 1, j);
                if (!(d instanceof DataSet))
                    return null;
                DataSet ds = (DataSet)d;
                d = ds.names.get(token);
                if (d == null)
                    return null;
                i_token = j;
            }
            String token = s.substring(i_token + 1, s.length());
            if (!(d instanceof DataSet))
                return null;
            DataSet ds = (DataSet)d;
            d = ds.names.get(token);
            if (d == null)
                return null;
        } else {
            d = names.get(name);
        }
        return d;
    }

    /**
     * Each element of the array is one level of the path. An empty array returns null, and a
     * missing intermediate set returns null.
     */
    public Data getData(Object[] name) {
        DataSet ds = this;
        if (name.length == 0)
            return null;
        for (int i = 0; i < name.length - 1; i++) {
            ds = ds.getDataSet(name[i]);
            if (ds == null)
                return null;
        }
        return ds.getData(name[name.length - 1]);
    }

    /**
     * A name counts as a link when its key differs from the data's own name (tested with equals),
     * or when the data is not a basic element. An unknown name is not a link.
     */
    public boolean isLink(Object name) {
        Data d;
        if (name instanceof Object[])
            d = getData((Object[])name);
        else
            d = getData(name);
        if (d == null)
            return false;
        // For an array argument, the array never equals a name, so any array that resolves to data
        // is reported as a link.
        if (!name.equals(d.getName())) {
            return true;
        }
        return !elements.contains(d);
    }

    /**
     * Returns dataset with given name.
     * 
     * @param name Name of the dataset.
     * @return dataset with given name.
     * @throws ClassCastException If data with given name is present
     *             and is not DataSet.
     */
    public DataSet getDataSet(Object name) {
        Data d = getData(name);
        Util._assert((d == null) || (d instanceof DataSet), d);
        return (DataSet)d;
    }

    /**
     * Returns value of element with given name. Never returns Data if
     * data with given name exists.
     * 
     * @param name Name of item whose value we want to return.
     * @return Value of datafield with given name.
     */
    public Object getValue(Object name) {
        Data d = getData(name);
        Util._assert(d != null,
                "Error in customization: Data cannot be found.");
        return d.getContent();
    }

    /**
     * Returns enumeration of all sub elements.
     * 
     * @return Enumeration of all sub elements.
     */
    public Enumeration<Data> elements() {
        return new EnumerationIter<Data>(
                names.values().iterator());
    }

    /**
     * Returns iterator of all sub datas
     * 
     * @return Iterator of all sub datas.
     */
    public Iterator<Data> elementsIterator() {
        return Collections.unmodifiableCollection(names.values())
                .iterator();
    }

    /**
     * Calls code with an iterator of all sub datas that allows
     * modification.
     * 
     * @param call Code that will be called in synchronized block in
     *            this DataSet while iterator is opened.
     * @return Result of the call.
     */
    @SuppressWarnings("unchecked")
    public synchronized <V> V elements(
            IterCallable<V, Map.Entry<Object, Data>> call) {
        final Iterator<Map.Entry<Object, Data>> namesIt =
                names.entrySet().iterator();
        Iterator<Map.Entry<Object, Data>> it =
                new Iterator<Map.Entry<Object, Data>>() {
                    private Map.Entry<Object, Data> lastReturned =
                            null;

                    public boolean hasNext() {
                        return namesIt.hasNext();
                    }

                    public Map.Entry<Object, Data> next() {
                        lastReturned = namesIt.next();
                        return lastReturned;
                    }

                    // Removing an entry drops only that name. If another name still maps to the
                    // same data, the data survives as a link, and it is detached only if this set
                    // owned it under the removed own name. Otherwise it is removed from elements
                    // and allElements and unhooked from the listener.
                    public void remove() {
                        if (lastReturned == null)
                            throw new IllegalStateException();
                        boolean found = false;
                        Object name = lastReturned.getKey();
                        Data data = lastReturned.getValue();
                        namesIt.remove();
                        for (Data d : names.values()) {
                            found = (data == d);
                            if (found)
                                break;
                        }
                        if (!found) {
                            for (Iterator<Data> it = elements
                                    .iterator(); it.hasNext();) {
                                Data d = it.next();
                                if (d == data) {
                                    it.remove();
                                    break;
                                }
                            }
                            for (Iterator<Data> it = allElements
                                    .iterator(); it.hasNext();) {
                                Data d = it.next();
                                if (d == data) {
                                    it.remove();
                                    break;
                                }
                            }
                            removeDataListenerFromData(data);
                            if ((data.getParent() == DataSet.this)) {
                                firePropertyChange(DATA_REMOVED,
                                        data, null);
                                data.setParent(null);
                            }
                        } else {
                            if ((data.getParent() == DataSet.this)
                                    && name.equals(data.getName())) {
                                for (Iterator<Data> it = elements
                                        .iterator(); it.hasNext();) {
                                    Data d = it.next();
                                    if (d == data) {
                                        it.remove();
                                        break;
                                    }
                                }
                                firePropertyChange(DATA_REMOVED,
                                        data, null);
                                data.setParent(null);
                            }
                        }
                    }
                };
        return call.call(it);
    }

    /**
     * Returns enumeration of names of all the subelements.
     * 
     * @return Enumeration of names of all the subelements.
     */
    public Enumeration<Object> nameElements() {
        return new EnumerationIter<Object>(names.keySet()
                .iterator());
    }

    /**
     * Returns iterator of intems of all the subelements.
     * 
     * @return Iterator of intems of all the subelements.
     */
    public Iterator<Object> nameElementsIterator() {
        return Collections.unmodifiableSet(names.keySet())
                .iterator();
    }

    /**
     * Returns enumeration of basic elements of dataset.
     * 
     * @return Enumeration of basic elements of dataset.
     */
    public Enumeration<Data> basicElements() {
        return new EnumerationIter<Data>(elements.iterator());
    }

    /**
     * Returns iterator of basic elements of dataset.
     * 
     * @return Iterator of basic elements of dataset.
     */
    public Iterator<Data> basicElementsIterator() {
        return Collections.unmodifiableCollection(elements)
                .iterator();
    }

    /**
     * Calls code with an iterator of basic elements that allows
     * modification.
     * 
     * @param call Code that will be called while iterator is opened.
     * @return Result of the call.
     */
    @SuppressWarnings("unchecked")
    public <V> V basicElements(IterCallable<V, Data> call) {
        // Removal through this iterator also drops the data from allElements and its name entries,
        // so a data that has another alias does not survive as a link.
        final Iterator<Data> elementsIt = elements.iterator();
        Itr it = new Itr(true, elementsIt);
        return call.call(it);
    }

    /**
     * Returns iterator over this data in collection. (Implements
     * Iterator interface.)
     * 
     * @return iterator over this data in collection.
     */
    public Iterator<Data> iterator() {
        return basicElementsIterator();
    }

    /**
     * Returns number of data in collection.
     * 
     * @return number of data in collection.
     */
    public int size() {
        // size counts basic elements, getSize counts name entries including aliases, and sizePos
        // counts distinct data in allElements.
        return elements.size();
    }

    public int getSize() {
        return names.size();
    }

    /**
     * The failing set's path is printed before the index error is rethrown.
     */
    public Data getDataPos(int index) {
        try {
            return allElements.get(index);
        } catch (RuntimeException e) {
            System.out.println("PROBLEM IN " + getLongName());
            throw e;
        }
    }

    public int sizePos() {
        return allElements.size();
    }

    /**
     * Returns enumeration of all elements (both sub-data and links).
     * 
     * @return Enumeration of all elements.
     */
    public Enumeration<Data> elementsPos() {
        return new EnumerationIter<Data>(allElements.iterator());
    }

    /**
     * Returns iterator of all elements (both sub-data and links).
     * 
     * @return Iterator of all elements.
     */
    public Iterator<Data> elementsPosIterator() {
        return Collections.unmodifiableCollection(allElements)
                .iterator();
    }

    /**
     * Calls code with an iterator of all the subelements that allows
     * modification.
     * 
     * @param call Code that will be called in synchronized block in
     *            this DataSet while iterator is opened.
     * @return Result of the call.
     */
    @SuppressWarnings("unchecked")
    public synchronized <V> V elementsPos(
            IterCallable<V, Data> call) {
        final Iterator<Data> namesIt = allElements.iterator();
        Itr it = new Itr(false, namesIt);
        return call.call(it);
    }

    /**
     * Copys content of data from other dataset to this dataset.
     * 
     * @param source Source of data from where the values are obtained.
     */
    public void copyFrom(DataSet source) {
        copyFrom(source, true);
    }

    /**
     * Copys content of data from other dataset to this dataset.
     * 
     * @param source Source of data from where the values are obtained.
     */
    @SuppressWarnings("rawtypes")
    public void copyFrom(DataSet source, boolean links) {
        // Merges basic elements by name. A missing element is added as a clone, a matching set is
        // merged recursively, and a matching field has its content copied. A field matched against
        // a set trips the assertion. SubDataSets copy only their base state.
        canModified();
        super.copyFrom(source);
        if (this instanceof SubDataSet)
            return;
        for (Data d : source.elements) {
            Data d1 = getData(d.getName());
            if (d1 == null) {
                addData((Data)d.clone(links));
            } else if ((d instanceof DataSet)
                    && (d1 instanceof DataSet)) {
                ((DataSet)d1).copyFrom((DataSet)d, links);
            } else if (!(d instanceof DataSet)
                    && !(d1 instanceof DataSet)) {
                d1.copyFrom(d);
            } else
                Util._assert(false,
                        "Customization error #4353 - copyFrom, name= "
                                + d.getName().toString());
        }
        // Links in the source that do not refer to one of its basic elements are shared by
        // reference rather than cloned.
        if (links) {
            Map.Entry<Object, Data> entry;
            Object key;
            for (Iterator<Map.Entry<Object, Data>> it =
                    source.names.entrySet().iterator(); it
                    .hasNext();) {
                entry = it.next();
                key = entry.getKey();
                Data d = entry.getValue();
                if (!source.containsElement(d)) {
                    Data d1 = getData(key);
                    if (d1 == null) {
                        addLink(key, d);
                    } else if ((d instanceof DataSet)
                            && (d1 instanceof DataSet)) {
                        ((DataSet)d1).copyFrom((DataSet)d, links);
                    } else if (!(d instanceof DataSet)
                            && !(d1 instanceof DataSet)) {
                        d1.copyFrom(d);
                    } else
                        Util._assert(false,
                                "Customization error #4353 - copyFrom, name= "
                                        + d.getName().toString());
                }
            }
        }
    }

    /**
     * Compares content of data and structure of datasets to structure
     * of other dataset in paramater.
     * 
     * @param obj Dataset to test equality of internal datas.
     * @return True only if contents of all datas in this dataset and
     *         external datas are totally equal ( using equals) and
     *         structure of data is same.
     */
    protected boolean _equals(Object obj) {
        // Order matters: basic elements are compared position by position, and a set is never
        // equal to a non-set. Links are not compared.
        if (!super._equals(obj))
            return false;
        if (obj instanceof DataSet) {
            DataSet source = (DataSet)obj;
            if (source.size() != size())
                return false;
            Object nm = getName();
            if (nm instanceof Data) {
                if (!((Data)nm)._equals(source.getName()))
                    return false;
            } else if (!nm.equals(source.getName()))
                return false;
            int size = size();
            for (int i = 0; i < size; ++i) {
                Data d = getDataAt(i);
                Data s = source.getDataAt(i);
                if ((d instanceof DataSet)
                        && (s instanceof DataSet)) {
                    if (!d._equals(s))
                        return false;
                } else if ((d instanceof DataSet)
                        || (s instanceof DataSet)) {
                    return false;
                } else {
                    if (!d._equals(s))
                        return false;
                }
            }
            return true;
        } else
            return false;
    }

    /**
     * Compares structure of data. Content is ignored.
     * 
     * @param obj Dataset to test equality of structure.
     * @return True only if structure of data is same.
     */
    public boolean equalsStruct(Object obj) {
        // Compares names and nesting only, position by position over basic elements. Contents are
        // ignored.
        if (obj instanceof DataSet) {
            DataSet source = (DataSet)obj;
            if (source.size() != size())
                return false;
            if (!getName().equals(source.getName()))
                return false;
            for (int i = 0; i < size(); ++i) {
                Data d = getDataAt(i);
                Data s = source.getDataAt(i);
                if ((d instanceof DataSet)
                        || (s instanceof DataSet)) {
                    if (!(d instanceof DataSet)
                            || !((DataSet)d).equalsStruct(s))
                        return false;
                } else {
                    if (!d.getName().equals(s.getName()))
                        return false;
                }
            }
            return true;
        } else
            return false;
    }

    /**
     * Custom deserialization. The three collections are transient, so they are rebuilt here from
     * the null-terminated stream that writeObject produces. Each child goes through addData, which
     * restores its parent, its name entry and its place in allElements. Links are not written and
     * so are not restored.
     */
    private void readObject(java.io.ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        elements = new ArrayList<Data>();
        names = new HashMap<Object, Data>();
        allElements = new ArrayList<Data>();
        // Freezing is lifted for the rebuild so that the canModified checks inside addData pass.
        // The same is done for each child while it is added. Both frozen states are put back
        // afterwards.
        boolean bfreeze = freeze;
        freeze = false;
        // The thread-local flag marks that a read is in progress for the duration of the rebuild.
        // The previous value is restored in finally, so nested reads keep the outer state.
        Boolean oval = tlReadObject.get();
        tlReadObject.set(Boolean.TRUE);
        try {
            for (Data d = (Data)in.readObject(); d != null; d =
                    (Data)in.readObject()) {
                boolean dfreeze = d.freeze;
                d.freeze = false;
                addData(d);
                d.freeze = dfreeze;
            }
        } finally {
            tlReadObject.set(oval);
        }
        freeze = bfreeze;
    }

    /**
     * Only basic elements are written, in order, followed by a null terminator. readObject relies
     * on that null to stop.
     */
    private void writeObject(java.io.ObjectOutputStream out)
            throws IOException {
        for (Iterator<Data> it = elements.iterator(); it.hasNext();)
            out.writeObject(it.next());
        out.writeObject(null);
    }

    private boolean containsElement(Data d) {
        for (int i = elements.size(); 0 < i--;)
            if (d == elements.get(i))
                return true;
        return false;
    }

    /**
     * The clone gets fresh empty collections instead of sharing the source's. treeClone fills them
     * afterwards.
     */
    protected Object cloneBasic() {
        Object obj = super.cloneBasic();
        DataSet ds = (DataSet)obj;
        ds.elements = new ArrayList<Data>();
        ds.names = new HashMap<Object, Data>();
        ds.allElements = new ArrayList<Data>();
        return obj;
    }

    /**
     * Enumerates the names under which treeClone re-creates children. A child that is basic under
     * its own name yields that name once. Any other child in allElements is looked up by scanning
     * names for every key that maps to it, so a data held under several aliases yields each alias
     * in turn.
     */
    private class TreeCloneEnumeration implements Enumeration<Object> {
        private final boolean links;

        private final Iterator<Data> _enum;

        private Iterator<Object> keys = null;

        private Data base = null;

        private Object key = null;

        public TreeCloneEnumeration(boolean links) {
            this.links = links;
            this._enum =
                    links ? allElements.iterator() : elements
                            .iterator();
        }

        public boolean hasMoreElements() {
            if (keys == null) {
                if (!_enum.hasNext())
                    return false;
                base = _enum.next();
                // When links is false, every element is basic, so its own name is the only key
                // needed.
                if (!links || (names.get(base.getName()) == base)) {
                    key = base.getName();
                    return true;
                } else {
                    // The key scan restarts for each linked data and resumes across calls. This
                    // way each matching alias is returned by a separate hasMoreElements call.
                    keys = names.keySet().iterator();
                }
            }
            for (; keys.hasNext();) {
                Object k = keys.next();
                if (names.get(k) == base) {
                    key = k;
                    return true;
                }
            }
            // keys has exhausted without match. So link is dead link!
            keys = null;
            // This moves on to the next data. A data that no name maps to contributes no key.
            return hasMoreElements();
        }

        public Object nextElement() {
            // nextElement is only valid right after hasMoreElements returned true. The key is
            // cleared once it has been handed out.
            if (key == null)
                throw new NoSuchElementException("DataSet");
            Object rslt = key;
            key = null;
            return rslt;
        }
    }

    protected Enumeration<Object> getTreeCloneEnumeration() {
        return getTreeCloneEnumeration(true);
    }

    protected Enumeration<Object> getTreeCloneEnumeration(
            boolean links) {
        return new TreeCloneEnumeration(links);
    }

    private Object treeClone(IdentityHashMap<Data, Data> h) {
        return treeClone(h, true);
    }

    /**
     * Deep copy of this subtree. h maps each original to its copy and is consulted first, so
     * shared or cyclic data is cloned once and re-linked rather than duplicated.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    Object treeClone(IdentityHashMap<Data, Data> h, boolean links) {
        DataSet rval = (DataSet)h.get(this);
        if (rval != null)
            return rval;
        DataSet _ds = (DataSet)cloneBasic();
        // The copy is registered before the children are visited. A child that refers back to this
        // set therefore finds the copy instead of recursing forever.
        h.put(this, _ds);
        _ds.cloneMembersTypeData(h);
        for (Enumeration<Object> e = getTreeCloneEnumeration(links); e
                .hasMoreElements();) {
            Object lName = e.nextElement();
            Data d = names.get(lName);
            Data _d = h.get(d);
            // An entry is re-created as a link when its key is not identical (by reference) to the
            // data's own name, or when the data is not a basic element here. Everything else is
            // added as basic data in enumeration order.
            boolean isLink = links
                    && ((lName != d.getName()) || (!containsElement(d)));
            if (_d == null) {
                if (d instanceof DataSet) {
                    _d = (Data)((DataSet)d).treeClone(h, links);
                    // A numbered set's ranks are rebuilt after its children have been cloned into
                    // it.
                    if (_d instanceof KNumberedSubDataSet)
                        ((KNumberedSubDataSet)_d).reinitRanks();
                } else {
                    _d = (Data)d.cloneBasic();
                    h.put(d, _d);
                    _d.cloneMembersTypeData(h);
                    d.cloneDataTwins(h);
                }
            }
            if (isLink) {
                Object _name = lName;
                // Names may themselves be Data. Such a name is replaced by its clone, so the
                // copied link points at a key inside the copied tree.
                if (lName instanceof Data) {
                    _name = h.get((Data)lName);
                    if (_name == null) {
                        if (lName instanceof DataSet) {
                            _name = ((DataSet)lName).treeClone(h);
                        } else {
                            _name = ((Data)lName).cloneBasic();
                            h.put((Data)lName, (Data)_name);
                            ((Data)_name).cloneMembersTypeData(h);
                            ((Data)lName).cloneDataTwins(h);
                        }
                    }
                }
                _ds.addLink(_name, _d);
            } else {
                _ds.addData(_d);
            }
        }
        return _ds;
    }

    @SuppressWarnings("rawtypes")
    public Object clone() {
        return clone(true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Object clone(boolean links) {
        // After the tree is cloned, every copy is given the chance to remap its member data
        // through h.
        IdentityHashMap<Data, Data> h =
                new IdentityHashMap<Data, Data>();
        Object obj = treeClone(h, links);
        List<Data> datas = new ArrayList<Data>();
        datas.addAll(h.keySet());
        Set<Data> set = new HashSet<Data>();
        for (int i = 0; i < datas.size(); i++) {
            Data key = datas.get(i);
            Data d = h.get(key);
            d.cloneMembersTypeData(h);
            // That remapping can clone further data and grow h. The new keys are appended to
            // datas, so the loop also visits them, and it ends only once h stops growing.
            if (h.size() > datas.size()) {
                set.clear();
                set.addAll(h.keySet());
                set.removeAll(datas);
                datas.addAll(set);
            }
        }
        return obj;
    }

    protected Data cloneThisMemberTypeData(
            IdentityHashMap<Data, Data> h) {
        return (Data)treeClone(h);
    }

    public void saveDesktop(DesktopOutputStream sos)
            throws IOException {
        super.saveDesktop(sos);
        sos.writeInt(elements.size());
        for (Data d : elements)
            sos.writeObject(d);
        // Basic elements are collected by identity so the names pass can skip entries that were
        // already written.
        Map<Data, Boolean> imap = new IdentityHashMap<Data, Boolean>();
        for (Data data : elements)
            imap.put(data, Boolean.TRUE);
        // Only aliases and links are written here, as key/value pairs, ending with a null key.
        // loadDesktop reads them back through addLink.
        for (Map.Entry<Object, Data> entry : names.entrySet()) {
            Object key = entry.getKey();
            Data value = entry.getValue();
            if (value.getName().equals(key)
                    && imap.containsKey(value)) {
                // basic elements under their own name were already
                // written above
            } else {
                sos.writeObject(key);
                sos.writeObject(value);
            }
        }
        sos.writeObject(null);
        // allElements is written last and in full. This preserves its order, which elementsPos and
        // getDataPos expose.
        sos.writeInt(allElements.size());
        for (Data data : allElements)
            sos.writeObject(data);
    }

    /**
     * Reads the format written by saveDesktop. Basic elements come first, then key/value links up
     * to a null key, then the complete allElements list.
     */
    public void loadDesktop(DesktopInputStream sis)
            throws IOException, ClassNotFoundException {
        super.loadDesktop(sis);
        int len = sis.readInt();
        elements.clear();
        /*
         * names will be updated in loop ; allElements will be replaced
         * after it.
         */
        int i = 0;
        boolean bfreeze = freeze;
        Boolean oval = tlReadObject.get();
        tlReadObject.set(Boolean.TRUE);
        freeze = false;
        try {
            for (; i < len; ++i) {
                Data d = (Data)sis.readObject();
                Data d1;
                // An existing child with the same name is removed first, because addData ignores a
                // name that is already taken.
                if ((d1 = getData(d.getName())) != null) {
                    boolean dfreeze = d1.freeze;
                    d1.freeze = false;
                    removeData(d1);
                    d1.freeze = dfreeze;
                }
                boolean dfreeze = d.freeze;
                d.freeze = false;
                addData(d);
                d.freeze = dfreeze;
            }
            for (Object key = sis.readObject(); key != null; key =
                    sis.readObject()) {
                Data d = (Data)sis.readObject();
                Data d1;
                if ((d1 = getData(key)) != null) {
                    boolean dfreeze = d1.freeze;
                    d1.freeze = false;
                    removeData(d1);
                    d1.freeze = dfreeze;
                }
                boolean dfreeze = d.freeze;
                d.freeze = false;
                addLink(key, d);
                d.freeze = dfreeze;
            }
            len = sis.readInt();
            // allElements is replaced wholesale by the saved list. This overrides the order that
            // the addData and addLink calls above produced.
            allElements.clear();
            for (i = 0; i < len; ++i) {
                allElements.add((Data)sis.readObject());
            }
        } finally {
            tlReadObject.set(oval);
        }
        freeze = bfreeze;
    }

    public void print(StringBuilder sb, int tab) {
        super.print(sb, tab);
        printProp(sb, tab, "size", size());
        if (size() > 0) {
            printSpace(sb, tab);
            sb.append("{\n");
            for (int i = 0; i < size(); ++i) {
                printSpace(sb, tab + 2);
                sb.append("{\n");
                getDataAt(i).print(sb, tab + 4);
                printSpace(sb, tab + 2);
                sb.append("}\n");
            }
            printSpace(sb, tab);
            sb.append("}\n");
        }
    }

    private class Itr implements Iterator<Data> {
        private final boolean basic;

        private final Iterator<Data> it;

        private Data lastReturned;

        Itr(boolean basic, Iterator<Data> it) {
            this.basic = basic;
            this.it = it;
        }

        public boolean hasNext() {
            return it.hasNext();
        }

        public Data next() {
            lastReturned = it.next();
            return lastReturned;
        }

        /**
         * The backing iterator removes first, then removeData cleans up the other collections and
         * fires the event. Doing it in the reverse order would change the list under the open
         * iterator.
         */
        public void remove() {
            if (lastReturned == null)
                throw new IllegalStateException();
            canModified();
            it.remove();
            removeData(lastReturned, basic);
        }
    }

    /**
     * When a child set is marked not initialized, the mark is pushed up through this set and its
     * fathers. The walk stops at the first one already marked, because everything above it is
     * marked too.
     */
    private void propagateItemNotInitialized(DataSet d) {
        if (!d.isItemNotInitialized())
            return;
        DataSet cur = this;
        for (; (cur != null) && !cur.isItemNotInitialized();
                cur = cur.getFather())
        {
            cur.setItemNotInitialized(true);
        }
    }

    /**
     * Runtime-only bit flags. They are not serialized and start cleared after deserialization.
     */
    private transient int transientFlags = 0;

    public static final int TRANSIENT_FLAG_ITEM_NOT_INITIALIZED =
            0x1;

    public boolean isItemNotInitialized() {
        return (transientFlags & TRANSIENT_FLAG_ITEM_NOT_INITIALIZED) == TRANSIENT_FLAG_ITEM_NOT_INITIALIZED;
    }

    public void setItemNotInitialized(boolean dirty) {
        if (dirty)
            transientFlags |= TRANSIENT_FLAG_ITEM_NOT_INITIALIZED;
        else
            transientFlags &= ~TRANSIENT_FLAG_ITEM_NOT_INITIALIZED;
    }
}
