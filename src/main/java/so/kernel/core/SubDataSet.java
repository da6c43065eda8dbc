package so.kernel.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.Global;
import so.kernel.Util;
import so.kernel.core.interfaces.DocumentInterface;
import so.kernel.core.interfaces.DocumentSetInterface;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.DebugOutput;

/**
 * SubDataSet is a set of data, but it has additional four containers to added, deleted and modified small sets.
 */
@SuppressWarnings("nls")
public class SubDataSet extends DataSet implements Cloneable, DesktopObject, DocumentSetInterface {

    private static final long serialVersionUID = -2222458120457686176L;
    
    /** Event names - can be used to listen on SubDataSet changes */
    public static final String SUBDATASET_PROPERTY_NAME = "ModifySubDataSet";
    /** Event names - can be used to listen on SubDataSet changes */
    public static final String ITEM_ADDED = "add";
    /** Event names - can be used to listen on SubDataSet changes */
    public static final String ITEM_DELETED = "delete";
    /** Event names - can be used to listen on SubDataSet changes */
    public static final String ITEM_MODIFIED = "modify";
    
    
    /** different containers as subSets */
    public static final String ADD = "add";
    /** different containers as subSets */
    public static final String MODIFY = "modify";
    /** different containers as subSets */
    public static final String DELETE = "delete";
    /** different containers as subSets */
    public static final String ALL = "all";
    
    private final static boolean IS_CLIENT =  Global.isClient();
    
    /** container for adding elements - originally as new - with respect to model */
    protected transient DataSet add = null;
    /** container for deleted elements - original but have been deleted */
    protected transient DataSet delete = null;
    /** container for modified elements - original but have been modified */
    protected transient DataSet modify = null;
    /** container of 'all DataSets' - original and modified */
    protected transient DataSet all;
    
    private transient PropertyChangeListener listener = null;
    private transient VetoableChangeListener vetoableListener = null;
    private transient PropertyChangeListenerProxy pclDataContent = null;
    private transient PropertyChangeListenerProxy pclSDSModified = null;
    private transient PropertyChangeListenerProxy pclRehash = null;
    
    private transient SubDocument model = null;
    transient boolean isClientPart;
    
    
    /**
     * no name, no model
     */
    public SubDataSet() {
    	this("SubDataSet");
    }
    
    /**
     * no name, no model
     * @param isClientPart the instance resides on the client
     */
    public SubDataSet(boolean isClientPart) {
    	this("SubDataSet",isClientPart);
    }
    
    /**
     * without model
     * @param name the name of the subDataSet
     */
    public SubDataSet(Object name) {
        this(name,true);
    }
    
    /**
     * with model
     * @param name name of the subDataSet
     * @param model a new instance of SubDocument is created due to this model
     */
    public SubDataSet(Object name, SubDocument model) {
        this(name, model,true);
    }

    /**
     * without model
     * @param name the name of the subDataSet
     * @param isClientPart the instance resides on the client
     */
    public SubDataSet(Object name,boolean isClientPart) {
        super(name);
    	this.isClientPart = isClientPart;
    	if(isClientPart)
    		initClient();
    }
    
    /**
     * with model
     * @param name the name of the subDataSet
     * @param model a new instance of SubDocument is created due to this model
     * @param isClientPart the instance resides on the client
     */
    public SubDataSet(Object name, SubDocument model,boolean isClientPart) {
        this(name,isClientPart);
    	this.model = model;
        if(model != null) {
        	// the model is complete, freeze it
        	model.freeze();
        }
    }

    /**
     * create a new modified SubData Set: 
     * @param original the value of the original SubDataSet - only 'all' DataSet is necessary
     * @param modified the modified part of the DataSet - add, modify and delete elements - these then become a properly filled new SubDataSet
     */
    public SubDataSet(SubDataSet original,SubDataSet modified) {
    	init(original,modified);
    }

    /**
     * init a new modified SubData Set: 
     * @param original the value of the original SubDataSet - only 'all' DataSet is necessary
     * @param modified the modified part of the DataSet - add, modify and delete elements - these then become a properly filled new SubDataSet
     */
    protected void init(SubDataSet original,  SubDataSet modified) {
        initClient();
        if(original != null) {
            DataSet originalAll = original.getDataSet("all");
            // Only the 'all' view of the original is copied.
            all.copyFrom(originalAll);
        }

        DataSet deletedSet = modified.getDelete();
        Enumeration<Data> enumeration = deletedSet.elements();
        while(enumeration.hasMoreElements()) {
            DataSet src = (DataSet)enumeration.nextElement();
            SubDocument sd = createSubDocument();
            sd.copyFrom(src);
            delete(sd);
        }
        
        DataSet modifiedSet = modified.getModify();
        enumeration = modifiedSet.elements();
        while(enumeration.hasMoreElements()) {
            DataSet src = (DataSet)enumeration.nextElement();
            SubDocument sd = createSubDocument();
            sd.copyFrom(src);
            modify(sd);
        }
        
        DataSet addedSet = modified.getAdd();
        enumeration = addedSet.elements();
        while(enumeration.hasMoreElements()) {
            DataSet src = (DataSet)enumeration.nextElement();
            SubDocument sd = createSubDocument();
            sd.copyFrom(src);
            add(sd);
        }
    }

    @Override
    void doOnDown(IdentityHashMap<Data,Data> h, RunnableOnData runnable) {
        // The identity map stops a set from being visited twice. The assertion requires that no
        // other object is mapped to this set.
        Data obj = h.get(this);
        if(obj == this)
            return;
        
        Util._assert(obj == null);
        h.put(this, this);
        boolean toApply = runnable.check(this);
        if(toApply) {
        	runnable.applyBeforeTree(this);
        }
        // Only 'all' is descended into, so items reachable from several containers are visited
        // once. Deleted items are not visited.
        all.doOnDown(h, runnable);
        if(toApply) {
        	runnable.applyAfterTree(this);
        }
    }

    public SubDocument getModel() {
    	return model;
    }
    
    protected boolean isDocumentInitialized() {
    	Document doc = getDocument();
    	if(doc != null) {
    		return doc.hasBeenInitRTO();
    	}
    	return false;
    }


    /**
     * Copies the model when there is one, otherwise creates an empty SubDocument. The copy is
     * initialized only on the client side of a client instance, and only after the owning document
     * has finished its init.
     */
    public SubDocument createSubDocument() {
        SubDocument sd;
        if(model != null) {
        	sd = (SubDocument)model.clone();

            if(isClientPart && IS_CLIENT && isDocumentInitialized()) {
				sd.initialize();
				sd.documentInitDone = true;
            }
        } else {
        	sd = new SubDocument();
        }
        return sd;
    }


    @Override
    public Data.ErrorStatus getErrorStatus() {
    	// The map is seeded with this set so the recursion does not come back into it. UNKNOWN is
    	// returned at once; ERROR is remembered while the other containers are still checked. The
    	// delete container is not checked.
    	IdentityHashMap<Data,Data> h = new IdentityHashMap<Data, Data>();
    	h.put(this, this);
    	Data.ErrorStatus status = Data.ErrorStatus.CORRECT;
    	DataSet ds = getAdd();
    	Data.ErrorStatus s = ds.getErrorStatus(h);
    	if(s == Data.ErrorStatus.UNKNOWN) {
    		return s;
    	}
    	if(s == Data.ErrorStatus.ERROR) {
    		status = s;
    	}

    	ds = getModify();
    	s = ds.getErrorStatus(h);
    	if(s == Data.ErrorStatus.UNKNOWN) {
    		return s;
    	}
    	if(s == Data.ErrorStatus.ERROR) {
    		status = s;
    	}

    	ds = getAll();
    	s = ds.getErrorStatus(h);
    	if(s == Data.ErrorStatus.UNKNOWN) {
    		return s;
    	}
    	if(s == Data.ErrorStatus.ERROR) {
    		status = s;
    	}

    	return status;
    }

    public DataSet getAdd() {
        return add;
    }
    
    public DataSet getModify() {
        return modify;
    }
    
    public DataSet getDelete() {
        return delete;
    }
    
    public DataSet getAll() {
        return all;
    }

	public int countAll() {
		return all.sizePos();
	}

    public  int countAdd() {
		return add.sizePos();
	}

    public  int countModify() {
		return modify.sizePos();
	}

    public  int countDelete() {
		return delete.sizePos();
	}

	public  Data getAllAt(int pos) {
		return all.getDataPos(pos);
	}

    public  Data getAddAt(int pos) {
		return add.getDataPos(pos);
	}

    public  Data getModifyAt(int pos) {
		return modify.getDataPos(pos);
	}

    public  Data getDeleteAt(int pos) {
		return delete.getDataPos(pos);
	}


	@SuppressWarnings("unchecked")
	@Override
	public <T extends DataSet> Enumeration<T> getAllElements() {
		return new EnumerationImpl<T>(all.elementsPos());
	}
    
	@SuppressWarnings("unchecked")
    public <T extends DataSet>  Enumeration<T> getAddElements() {
        return new EnumerationImpl<T>(add.elementsPos());
    }

	@SuppressWarnings("unchecked")
    public  <T extends DataSet> Enumeration<T> getModifyElements() {
        return new EnumerationImpl<T>(modify.elementsPos());
    }
    
	@SuppressWarnings("unchecked")
    public  <T extends DataSet> Enumeration<T>  getDeleteElements() {
        return new EnumerationImpl<T>(delete.elementsPos());
    }

    
    ////////////////
    // Methoden zum "abgleichen" "alter" <-> "neuer" DataSets
    /////////////////////////
    
    
    /** über die Werte der subData mit Namen name ein Vergleich vorgenommen */
    private DataSet findData(Iterator<Data> it, Object obj, String viewData) {
        while (it.hasNext()) {
            DataSet ds = (DataSet)it.next();
            
            Data d;
            
            if ((d = ds.getData(viewData)) != null) {
                if(obj.equals(d.getContent())) {
                    return ds;
                }
            }
        }
        return null;
    }
    
    /**
     * @param it
      * @param key is ein namenloses DataSet, gesucht wird nach einem DataSet, das all diese subData enthält. Diese müssen nur gleiche Namen und Werte besitzen
     * @return null es wurde keines gefunden
     */
    private DataSet findData(Iterator<? super DataSet> it, DataSet key) {
        while (it.hasNext()) {
            DataSet ds = (DataSet)it.next();
            boolean b = true;
            // jetzt alle SubData des Keys durchgehen, wenn bei allen den gleichen Wert und Namen gefunden wird, dann haben wir was
            for(int i = 0; b && i < key.size(); i++) {
                Data keyData = key.getDataAt(i);
                Object keyContent = keyData.getContent();
                Data d;
                // Daten entsprechend des Namen holen
                if ((d = ds.getData(keyData.getName())) != null) {
                    // es wurde ud was gefunden, jetzt werden die Werte verglichen.
                    b = (keyContent != null && keyContent.equals(d.getContent())) || (keyContent == null && d.getContent() == null);
                }
                else {
                    // es wurde nichts gefunden, jetzt bleibt nur zu überprüfen, ob der Wert des Keys null war
                    b = keyContent == null;
                }
            }
            if (b) {
                return ds;
            }
        }
        return null;
    }
    
    
    /**
     * Return the DataSet that have a content of type obj 
     * @param obj
     * @param name Name des DatenElementes
     * @return DataSet 
     */
    public DataSet get(Object obj, String name) {
    	Iterator<Data> it = all.names.values().iterator();
    	DataSet ds;
    	if ((ds = findData(it, obj, name)) != null) {
            return ds;
        }
        it = delete.names.values().iterator();
        return findData(it, obj, name);
    }
    
    /**
     * 
     * @param key
     * @return DataSet, wenn es zu finden war, sonst null
     */
    public DataSet get(DataSet key) {
    	Iterator<Object> it = all.names.keySet().iterator();
    	DataSet ds;
        if ((ds = findData(it, key)) != null) {
            ds = (DataSet)all.getData(ds);
            return ds;
        }
        
        it = delete.names.keySet().iterator();
        if ((ds = findData(it, key)) != null) {
            ds = (DataSet)delete.getData(ds);
            return ds;
        }
        
        return null;
    }
    
    public DataSet getNonDelete(DataSet key) {
    	Iterator<Object> it = all.names.keySet().iterator();
    	DataSet ds;
        if ((ds = findData(it, key)) != null) {
            ds = (DataSet)all.getData(ds);
            return ds;
        }
        
        return null;
    }
    
    
    /**
     * Ob der übergebene Wert im alten DataSet enthalten ist 
     * @param o Wert des DatenElementes
     * @return boolean 
     */
	public boolean contains(Object o) {
    	// The match is by name in 'all' or delete. Anything that is not a DataSet gives false.
    	if(o instanceof DataSet) {
    		DataSet ds = (DataSet) o;
    		if(all.names.get(ds.getName()) != null || delete.names.get(ds.getName()) != null)
    			return true;
    	}
    	return false;
    }
    

	@Override
	public boolean hasOriginalContent() {
		if(add.size() > 0) {
			Enumeration<Data> enumeration = add.elements();
			while (enumeration.hasMoreElements()) {
				DataSet ds = (DataSet)enumeration.nextElement();
				if(ds instanceof SubDocument) {
					SubDocument sd = (SubDocument)ds;
					if(sd.isChanged()) {
						return false;
					}
				}
			}
		}
		if(modify.size() > 0) {
			Enumeration<Data> enumeration = modify.elements();
			while (enumeration.hasMoreElements()) {
				DataSet ds = (DataSet)enumeration.nextElement();
				if(ds instanceof SubDocument) {
					SubDocument sd = (SubDocument)ds;
					if(!sd.hasOriginalContent()) {
						return false;
					}
				}
			}
		}
        return delete.size() == 0;
    }
    
    @Override
    public void changeOriginalContent() {
		canModified();
    	add.changeOriginalContent();
    	modify.changeOriginalContent();
    	
		// Items owned by modify are collected before clear() and then handed back to 'all' as
		// basic items. Links in modify are skipped.
		List<DataSet> v = new ArrayList<DataSet>();
		Enumeration<Data> enumeration = modify.elements();
		while (enumeration.hasMoreElements()) {
			DataSet ds = (DataSet)enumeration.nextElement();
			if(ds.getParent() ==  modify) {
				v.add(ds);
			}
		}
		modify.clear();
		delete.clear();
		
		for(DataSet ds: v) {
			all.moveToBasicItems(ds);
		}
        firePropertyChange(SUBDATASET_PROPERTY_NAME, "original", this);
    }
    
    /**
     * removes all entries from the add, all, delete, modify containers
     *
     */
    @Override
	public void clear() {
		canModified();
    	Enumeration<DataSet> enumeration = getAllElements();
        while (enumeration.hasMoreElements()) {
            delete(enumeration.nextElement());
        }
        add.clear();
        modify.clear();
        delete.clear();
    }
    
    private void regListener(Data data) {
        regListener(data, true);
    }
    
    /**
     * Nested SubDataSets and leaf Data get the three filtered proxies. Plain DataSets get the
     * unfiltered listener and are walked recursively. The SubDocument branch applies only when
     * recursive is false, and then registers on the name set.
     */
    private void regListener(Data data, boolean recursive) {
        if(listener == null)
            createListener();
        if(data instanceof SubDataSet){
            data.addPropertyChangeListener(pclDataContent);
            data.addPropertyChangeListener(pclSDSModified);
            data.addPropertyChangeListener(pclRehash);
        } else if(!recursive && data instanceof SubDocument) {
            DataSet name = (DataSet)data.getName();
            name.addPropertyChangeListener(pclRehash);
            regListener(name, true);
        } else if(data instanceof DataSet) {
            DataSet ds = (DataSet)data;
            ds.addPropertyChangeListener(listener);
            for(int i = 0; i < ds.size(); i++) {
                regListener(ds.getDataAt(i));
            }
        } else {
            data.addPropertyChangeListener(pclDataContent);
            data.addPropertyChangeListener(pclSDSModified);
            data.addPropertyChangeListener(pclRehash);
            addVetoableChangeListenerForKey(data);
        }
    }
    
    /**
     * Does nothing before the listeners exist.
     */
    private void unregListener(Data data) {
        if(listener == null)
            return;
        if(data instanceof SubDataSet) {
            data.removePropertyChangeListener(pclDataContent);
            data.removePropertyChangeListener(pclSDSModified);
            data.removePropertyChangeListener(pclRehash);
        } else if(data instanceof DataSet) {
            DataSet ds = (DataSet)data;
            ds.removePropertyChangeListener(listener);
            for(int i = 0; i < ds.size(); i++) {
                unregListener(ds.getDataAt(i));
            }
        } else {
            data.removePropertyChangeListener(pclDataContent);
            data.removePropertyChangeListener(pclSDSModified);
            data.removePropertyChangeListener(pclRehash);
            removeVetoableChangeListenerForKey(data);
        }
    }

    /**
     * A second call only logs, because add is already set. An existing 'all' child, as after XML
     * reading, is turned into a link so that the order in XML stays correct.
     */
    private void initClient() {

        if(add != null) {
            DebugOutput.print("The following SubDataSet is initialized twice: " + getLongName());
            Thread.dumpStack();
            return;
        }
        
        createListener();
        
        // if 'all' already exists, when reading om XML and preinit
        // we remove 'all' and add a link (for correct order in XML)

        DataSet ea = getDataSet("all");
        if(ea != null) {
        	removeData(ea);
        	addLink(ea);
        } else {
        	all = createAllDataSet();
        	addLink(all);
        }
        add = new DataSet("add");
        delete = new DataSet("delete");
        modify = new DataSet("modify");
        addData(add);
        addData(delete);
        addData(modify);
    }
    
    ////////////////
    // Methoden zum Hinzufügen von neuen DataSets, zum Ändern von originalDataSets und zum Löschen von originalDataSets
    /////////////////////////

    /** adds a DataSet into the container add and links it into the container all,
     * unless a DataSet with the same name is already contained in all.
     * @param newData
     * @return true, if the DataSet has been added
     */
    public synchronized boolean add(DataSet newData) {
        if(newData instanceof KSubDocument && newData.isItemNotInitialized()) {
            ((KSubDocument)newData).defineDocumentRules(getDocument());
        }
        Object name = newData.getName();
        Data d = all.getData(name);
        if(d == null) {
            add.addData(newData);
            all.addLink(name, newData);
            regListener(newData);
            firePropertyChange(SUBDATASET_PROPERTY_NAME, ADD, newData);
        }
        return d == null; // true, wenn das Element neu hinzugefügt wurde
    }
    
    /** wird ein Wert verändert, so muss dies auch ins DataSet eingetragen werden. Dazu wird
     * an die verändernde Methode ein Listener registriert, der diese Methode aufruft, wenn
     * sich der Wert in den DataSet verändert.
     * Hier wird mittels der übergebenen DataSet erst mal geprüft, ob dieses bereits geändert wurde.
     * @param data das geänderte DataSet
     */
    public synchronized boolean modify(DataSet data) {
        Object name = data.getName();
        if(all.getData(name) == null)
            return false;
        
        if (add.getData(name) == null) {
            if (modify.getData(name) == null) {
                all.moveToLinkItems(data);
                modify.addData(data);
                firePropertyChange(SUBDATASET_PROPERTY_NAME, MODIFY, data);
            }
        } else {
            // nur PropertyChangeEvent, da Daten schon richtig gesetzt.
            firePropertyChange(SUBDATASET_PROPERTY_NAME, MODIFY, data);
        }
        return true;
    }
    
    /**
     * Only used internally to revert a potential false change event. For example if the value of a subData has been changed back from capitals to lower case
     * @param data
     * @return
     */
    public synchronized boolean unmodify(DataSet data) {
        Object name = data.getName();
        if(all.getData(name) == null)
            return false;
        
        if (add.getData(name) == null) {
            if (modify.getData(name)!= null) {
                modify.removeData(data);
                all.moveToBasicItems(data);
                firePropertyChange(SUBDATASET_PROPERTY_NAME, "unmodify", data);
            }
        } else {
            
            // nur PropertyChangeEvent, da Daten schon richtig gesetzt.
            firePropertyChange(SUBDATASET_PROPERTY_NAME, "unmodify", data);
        }
        return true;
    }
    
    
    /** verwendet von der übergebenen DataSet nur den Namen.
     * Ein neu hinzugefügtes DataSet wird ganz entfernt, ein originales wird in den delete Container verschoben.
     * @return false, wenn das DataSet nicht im all Container enthalten ist
     */
    public synchronized boolean delete(DataSet data) {
        Object name = data.getName();
        if(all.getData(name) == null) // ist dieses DataSet bereits gelöscht? dann nicht mehr löschen bzw. wenn es gar nicht dabei war, dann auch nicht
            return false;
            
        else {
            if (add.getData(name) == null) {
                all.removeData(data);
                if (modify.getData(name) != null) { 
                    modify.moveToLinkItems(data);
                }
                delete.addData(data);
            } else {
                all.removeData(data);
                add.removeData(data);
            }
            
            firePropertyChange(SUBDATASET_PROPERTY_NAME, DELETE, data);
        }
        return true;
    }

	/** verwendet von der übergebenen DataSet nur den Namen.
     * Ein gelöschtes DataSet wird aus dem delete Container wieder in den all Container übernommen.
     * @return false, wenn das DataSet nicht gelöscht ist
     */
    public synchronized boolean undelete(DataSet data) {
        // data muss im delete container sein, aber nicht im all container !!!
        Object name = data.getName();
		if(delete.getData(name) == null)
            return false;
		if(all.getData(name) != null)
			return false;

		delete.removeData(data);
		if (modify.getData(name) != null) { 
		    all.addLink(name, data);
			modify.moveToBasicItems(data);
		} else {
		    all.addData(data);
		}

		firePropertyChange(SUBDATASET_PROPERTY_NAME, "undelete", data);
        return true;
    }
    
	@Override
	public void copyFrom(DataSet source, boolean links) {
		canModified();
		if(source instanceof SubDataSet) {
			SubDataSet sds = (SubDataSet)source;
			DataSet dsFrom = sds.all;
			if(links) {
				copyFrom(dsFrom, all, null);
			}
			
			dsFrom = sds.add;
			copyFrom(dsFrom, add, all);
			
			dsFrom = sds.modify;
			copyFrom(dsFrom, modify, all);

			dsFrom = sds.delete;
			copyFrom(dsFrom, delete, null);
		}
		super.copyFrom(source, links);
	}
	
	/**
	 * Only basic (owned) items are copied. An existing target is unregistered before the copy and
	 * registered again after it, so it never has its listeners twice.
	 */
	private void copyFrom(DataSet from, DataSet to, DataSet link) {
		canModified();
		Enumeration<Data> enumeration = from.basicElements();
		while (enumeration.hasMoreElements()) {
			DataSet dsFrom = (DataSet)enumeration.nextElement();
			DataSet dsTo = to.getDataSet(dsFrom.getName());
			if(dsTo == null) {
				dsTo = createSubDocument();
				dsTo.copyFrom(dsFrom);
				to.addData(dsTo);
			} else {
				unregListener(dsTo);
				dsTo.copyFrom(dsFrom);
			}
			if(link != null && link.getData(dsTo.getName()) == null) {
				link.addLink(dsTo);
			}
			regListener(dsTo);
		}
	}
	
	private void fix(DataSet all, String name) {
		DataSet root = getDataSet(name);
		if(root != null) {
			for(Data d: root) {
				all.addLink(d);
			}
		}
	}
	

	/**
	 * A clone that has no 'all' gets a new AllDataSet. The copied children are moved into it, and
	 * then the add and modify items are linked into it through fix().
	 */
	@Override
    Object treeClone(IdentityHashMap<Data,Data> h, boolean links) {
		SubDataSet result = (SubDataSet)super.treeClone(h, links);
		if(all != null && result.all == null && result.getData("all") == null) {
			DataSet all = result.createAllDataSet();
			DataSet allCopy = (DataSet)this.all.treeClone(h, links);
			h.put(this.all, all);
			while(allCopy.size() > 0) {
				DataSet ds = (DataSet)allCopy.getDataAt(0);
				allCopy.removeData(ds);
				all.addData(ds);
			}
			result.fix(all,"add");
			result.fix(all,"modify");
			result.addLink(all);
		}

		return result;
    }
	
    @Override
    protected Object clone(boolean links) {
        if(links) {
        	return super.clone(links);
        }
        
        SubDataSet sds = (SubDataSet)cloneBasic();
        sds.addLink(sds.createAllDataSet());
        
        sds.addData(new DataSet(ADD));
        sds.addData(new DataSet(MODIFY));
        sds.addData(new DataSet(DELETE));
        
        sds.copyFrom(this, links);
        return sds;                
    }

    
    private void clearOriginalContent(Data data,Field field) {
        try {
            field.set(data, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(data instanceof DataSet) {
            DataSet root = (DataSet)data;
	        Enumeration<Data> enumeration = root.elements();
	        while (enumeration.hasMoreElements()) {
	        	Data d = enumeration.nextElement();
	        	clearOriginalContent(d, field);
	        }
        }
	}
	/////////////
    // Methoden die die persistance betreffen
    
    
    
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	// The freeze flag is switched off while the containers are rebuilt and restored at the
    	// end. The read order add, modify, delete must match writeObject.
    	boolean bfreeze = freeze;
    	freeze = false;
        add = (DataSet)in.readObject();
        modify = (DataSet)in.readObject();
        delete = (DataSet)in.readObject();
        
        
        // A null modify means the stream carried no containers, so fresh ones are created as on
        // the client. tlReadObject is set to TRUE for the duration and restored in finally, so
        // that nested reads see the previous value.
        if(modify == null){
        	Boolean oval = tlReadObject.get();
        	tlReadObject.set(Boolean.TRUE);
        	try {
        		initClient();
        	} finally {
        		tlReadObject.set(oval);
        	}
        } else {
							        
            // Clears the originalContent field, through reflection, on every Data in the add
            // container.
            try {
                Class<?> clazz = Data.class;
				Field field = clazz.getDeclaredField("originalContent");
				field.setAccessible(true); 
                clearOriginalContent(add, field);
            } catch (Exception e) {
    			Logger.getLogger(SubDataSet.class.getName()).log(Level.SEVERE,null,e);
            } 


            createListener();

        	// 'all' is not serialized. It is rebuilt as links to the items in add and modify, and
        	// deleted items are deliberately left out.
        	all = createAllDataSet();
        	Boolean oval = tlReadObject.get();
        	tlReadObject.set(Boolean.TRUE);
            try {
    	        
    	        Enumeration<Data> enumeration = add.elements();
    	        while (enumeration.hasMoreElements()) {
    	            all.addLink(enumeration.nextElement());
    	        }
    	        enumeration = modify.elements();
    	        while (enumeration.hasMoreElements()) {
    	            all.addLink(enumeration.nextElement());
    	        }
    	        
    	        // It is added as a link, not as a child, so that the containers own the items.
    	        addLink(all); // addLink so that serial number ok when loading form XML
    	    	all.freeze = bfreeze;
            } finally {
        		tlReadObject.set(oval);
        	}
        }
    	freeze = bfreeze;
    }
    
    /**
     * Only the three containers are written. readObject rebuilds 'all' and the listeners.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {

        out.writeObject(add);
        out.writeObject(modify);
        out.writeObject(delete);
    }

	@Override
	public void saveDesktop(DesktopOutputStream sos) throws IOException {
		// The order written here is the order loadDesktop reads back.
		sos.writeObject(model);
		super.saveDesktop(sos);
        sos.writeObject(all);
        sos.writeObject(add);
        sos.writeObject(modify);
        sos.writeObject(delete);
	}
	
	private static ThreadLocal<List<Object[]>> tlModel = new ThreadLocal<List<Object[]>>();
	
	/**
	 * Returns false when no loadDesktop is in progress on this thread. The caller then has to run
	 * the task itself.
	 */
	static boolean addTask(DataSet key,Runnable task) {
		List<Object[]> tasks = tlModel.get();
		if(tasks == null) {
			return false;
		}
		tasks.add(new Object[] {key,task});
		return true;
	}
	
	private void runTasks(List<Object[]> tasks) {
		for(Object[] task: tasks) {
			Runnable r = (Runnable)task[1];
			r.run();
		}
	}
	
	
	@Override
	public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
		// A fresh task list is installed for the thread while the model is read. Tasks queued
		// through addTask during that read run after it completes. The previous list is restored
		// in finally, so nested loads each keep their own list.
		List<Object[]> oldTasks = tlModel.get();
		try {
		List<Object[]> tasks = new ArrayList<Object[]>(); 
		tlModel.set(tasks);
		model = (SubDocument)sis.readObject();
		tasks = tlModel.get();
		runTasks(tasks);
		} finally {
			tlModel.set(oldTasks);
		}
		

	        // A model read from the desktop is frozen here, just as in the constructor, unless it
	        // is already frozen.
	        if(model != null) {
	        	// the model is complete, freeze it
	        	if(!model.freeze) {
	        		model.freeze();
	        	}
	        }
		
		// The read order model, super state, all, add, modify, delete must match saveDesktop.
		super.loadDesktop(sis);
        all = (DataSet)sis.readObject();
        add = (DataSet)sis.readObject();
        modify = (DataSet)sis.readObject();
        delete = (DataSet)sis.readObject();
        
        // Listeners are transient, so they are registered again for every entry of 'all'.
        if(all != null) {
	        Enumeration<Data> enumeration = all.elements();
	        while (enumeration.hasMoreElements()) {
	        	Data d = enumeration.nextElement();
	            regListener(d);
	        }
        }
	}


    /**
     * Handles a change to a value under a "keys" set. Returns true when the change was turned into
     * container moves, so that checkModify is skipped. A null old value is never treated as a key.
     * A change that did not stick (the new value differs from the current content) is ignored.
     */
    private boolean checkKeyChange(PropertyChangeEvent evt, Data item) {
        Object eventOldValue = evt.getOldValue();
        Object eventNewValue = evt.getNewValue();
        if(eventOldValue == null)
            return false;// wenn vorher null, dann kann es nie ein key sein.
        if(eventNewValue != null && !eventNewValue.equals(item.getContent()))
            return false;// wenn die Änderung nicht zum Erfolg führt, dann muss nichts weiter gemacht werden.
        List<Object> path = new ArrayList<Object>();
        Data  d = item;
        
        // Walks up from the changed item until it reaches this set or one of its containers. It
        // records the path of names from the item up to the "keys" set.
        while ( d != null && d != this && d != all && d != add && d != modify ) {
            final Data parent = d.getParent();
            if(parent == null)
                return false;
            if(!"keys".equals(parent.getName())) {
                path.add(0, d.getName());
                d = parent;
                continue;
            }
            //folgendes wird gemacht, wenn parent ein keys pfad ist.
            // es ist ein key. jetzt checken, ob es zum Erfolg führt und evtl. nichts machen
            if(parent.getParent() == null )
                return false;
            DataSet subDocument = parent.getParent();
            // Changing the key of an original document counts as delete plus add. A clone gets the
            // old key value back and goes to delete, and the live document moves to add and is
            // linked into 'all'. Every nested SubDataSet then has its items moved to add.
            if(subDocument.getParent() == all || subDocument.getParent() == modify) {
                DataSet oldSubDocument = (DataSet)parent.getParent().clone();
                path.add(0, d.getName());
                path.add(0, "keys");
                // The path is "keys" followed by the names down to the changed item.
                Data childItem = oldSubDocument.getData(path.toArray()); // this should be the key which have been changed
                if(childItem == null) {
                    return false;
                }
                childItem.tryToSetContent(eventOldValue);
                
                modify.removeData(subDocument); // removes the DataSet which is moved
                all.removeData(subDocument);
                add.addData(subDocument);
                all.addLink(subDocument);
                
                delete.addData(oldSubDocument);
                moveAllToAdd(subDocument);
                return true;
            }
            // An added document whose keys are back to their original values and whose old copy
            // sits in delete is restored. The delete entry is dropped, and the document goes back
            // into 'all' as a basic item. If other content still differs, it is instead linked
            // into 'all' and placed in modify.
            if(subDocument.getParent() == add && subDocument.getData("keys").hasOriginalContent() && delete.getData(subDocument.getName()) != null) {
                delete.removeData(delete.getData(subDocument.getName()));
                add.removeData(subDocument);
                if(all.getData(subDocument.getName()) != null)
                    all.removeData(subDocument);
                if(subDocument.hasOriginalContent())
                    all.addData(subDocument);
                else {
                    all.addLink(subDocument);
                    modify.addData(subDocument);
                }
                return true;
            }
            return false;
        }
        return false;
    }
    
    // prüft, ob der übergebene Wert geändert wurde, und markiert das oberste DataSet unterhalb der Container
    // als modifiziert bzw. nimmt die Markierung zurück
    private void checkModify(Data data) {
          // Finds the topmost DataSet below this set's containers and marks it modified or
          // unmodified to match its content. Nothing happens when the change reaches this set
          // directly.
          DataSet root = data.getParent();
          DataSet root1 = null;
          while(root != null && root != this && root != all && root != add && root != modify) {
              root1 = root;
              root = root.getParent();
          }
  
          if(root == null && root1 != all)
              return;
          if(root == this)
              return;
  
          if(root1 != null) {
              if(!root1.hasOriginalContent())
                  modify(root1); 
              else {
                  // modify entfernen
                  unmodify(root1); 
              }   
          }
  
     }
    
    
    /**
     * Looks the SubDocument up under its old hash and re-inserts it under the new one. The name
     * object's hash is set back to oldHash first, because otherwise remove() would search the
     * wrong bucket and miss the entry. On every path the name ends up with newHash. The method
     * returns true only when the entry was found and sd is a link in root rather than a child of
     * it.
     */
    private boolean rehash(SubDocument sd,int oldHash, int newHash, DataSet root, String name) {
    	if(root == null && name == null)
    		return false;
        if(root == null) {
            root = getDataSet(name);
            if(root == null)
            	return false;
        }
    	SubDocument.DataSetImpl dsName = (SubDocument.DataSetImpl)sd.getName();
    	// The name must carry the old hash while the entry is removed.
    	dsName.hash = oldHash;
        if(root.names.remove(dsName) != null) {
        	dsName.hash = newHash;
        	root.names.put(dsName, sd);
        	return sd.getParent() != root;
        }
    	// The entry was not found under the old hash, so only the new hash is stored on the name.
    	dsName.hash = newHash;
    	return false;
    }
    
    /**
     * A link in 'all' means sd is owned by add or modify, so those maps are rehashed as well. A
     * basic child of 'all' is in neither of them. The delete map is always rehashed, because
     * deleted items are never in 'all'.
     */
    protected void rehash(SubDocument sd,int oldHash, int newHash) {
    	if(rehash(sd, oldHash, newHash, all,"all")) {
	    	rehash(sd, oldHash, newHash, add, null);
	    	rehash(sd, oldHash, newHash, modify,null);
    	}
    	rehash(sd, oldHash, newHash, delete,null);
    }


    private void createListener() {
    	
        listener = new PCL();
        pclDataContent = new PropertyChangeListenerProxy("Content",listener);
        pclSDSModified = new PropertyChangeListenerProxy(SUBDATASET_PROPERTY_NAME,listener);
        pclRehash = new PropertyChangeListenerProxy("Rehashing",listener);
    }
    

    /**
     * Only Data that has an ancestor named "keys" gets the vetoable listener.
     */
    private void addVetoableChangeListenerForKey(Data d) {
        Data orgD = d;
        while(d != null && !"keys".equals(d.getName())) {
            d = d.getParent();
        }
        if(d == null)
            return; // it is no keyData
        
        
        // The vetoable listener is created once per instance and shared by all key items.
        if(vetoableListener == null) {
            vetoableListener = new VetoableChangeListener() {

                @Override
				public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
                    
                    // Vetoes a key change that would give the document the same keys as a document
                    // already in 'all'. The keys set is cloned, the new value is applied to the
                    // clone, and the clone is used as the lookup key. Documents outside all, add
                    // and modify are not checked.
                    if(!(evt.getSource() instanceof Data))
                        return;
                    Data item = (Data)evt.getSource();
                    Data myKeysSet = item.getParent();
                    if(myKeysSet == null)
                        return;
                    
                    List<Object> path = new ArrayList<Object>();
                    path.add(0, item.getName());
                    
                    while(myKeysSet != null && !"keys".equals(myKeysSet.getName())) {
                        path.add(0, myKeysSet.getName());
                        myKeysSet = myKeysSet.getParent();
                    }
                    if(myKeysSet == null)
                        return;
                    DataSet sd = myKeysSet.getParent();
                    if(sd == null)
                        return;
                    sd = sd.getParent();
                    if(sd != all && sd != add && sd != modify)
                        return;
                    
                    DataSet newKeys = (DataSet)myKeysSet.clone();
                    Data newItem = newKeys.getData(path.toArray());
                    
                    Util._assert(newItem != null ,"SubDataSet.vetoableListener: key not found");
                    newItem.setContent(evt.getNewValue());
                    if(all.getData(newKeys) != null) {
                        throw new PropertyVetoException("The following item: " + newItem.getName() +" already exists in SubDataSet.", evt);
                    }
                }
                
            };
        }
        // Removing the listener first keeps repeated registration from adding it twice.
        removeVetoableChangeListenerForKey(orgD);
        orgD.addVetoableChangeListener(vetoableListener);
    }
    
    private void removeVetoableChangeListenerForKey(Data d) {
        if(vetoableListener != null)
            d.removeVetoableChangeListener(vetoableListener);
    }
    
    /** 
     * registers the containers add, modify and delete when they are added
     * @param d
     */
    @Override
    public void addData(Data d) {
        Object name = d.getName();
        if(ADD.equals(name)) {
            Util._assert(d instanceof DataSet,"SubDataSet error - use DataSet as parameter of AddData - add");
            if(add != d) {
            	add = (DataSet)d;
                Enumeration<Data> enumeration = add.basicElements(); 
                while(enumeration.hasMoreElements()) {
                    Data item = enumeration.nextElement();
                    regListener(item);
                }
            }
        } else if(MODIFY.equals(name)) {
            Util._assert(d instanceof DataSet,"SubDataSet error - use DataSet as parameter of AddData - modify");
        	if(modify != d) {
        		modify = (DataSet)d;
        		regListener(d);
        	}
        } else if(DELETE.equals(name)) {
            Util._assert(d instanceof DataSet,"SubDataSet error - use DataSet as parameter of AddData - delete");
        	if(delete != d) {
        		delete = (DataSet)d;
        		regListener(d);
        	}
        }
        super.addData(d);
    }

    @Override
    public void addLink(Object name, Data d) {
        if(ALL.equals(name)) {
            Util._assert(d instanceof DataSet,"SubDataSet.addLink error for 'all'");
        	if(all != d) {
        		if(!(d instanceof AllDataSet)) {
        			all = createAllDataSet();
            		all.copyFrom((DataSet)d);
            		d = all;
        		} else {
            		all = (DataSet)d;
        			((AllDataSet)d).adopter = this; 
        		}
        		regListener(all);
        	}
        }
        super.addLink(name, d);
    }
    
    
    
    private AllDataSet createAllDataSet() {
    	return new AllDataSet(this);
    }
    
    /**
     * Container references are cleared so that the clone never shares them with this set. The
     * listeners are new, and the vetoable listener is created again when needed.
     */
    protected Object cloneBasic() {
        Object obj = super.cloneBasic();
        SubDataSet sds = (SubDataSet) obj;
        
        if(model != null) {
            sds.model = model;
        }
        else
            sds.model = null;
        
        sds.createListener();
        sds.vetoableListener = null;
        
        sds.all = null;
        sds.add = null;
        sds.modify = null;
        sds.delete = null;
        
        return sds;
    }
    

    protected void cloneMembersTypeData(IdentityHashMap<Data,Data> h) {
    	super.cloneMembersTypeData(h);
        all = getDataSet("all");
    }


    ////////////////
    // Protokoll der Daten
    /////////////////////////
    
    /** schreibt den Baum in den StringBuilder; ab logLevel 20 zusätzlich den Link-Container all.
    @param tab grad der Einrückung*/

    
    @Override
    public void print(StringBuilder sb,int tab) {
        super.print(sb, tab);
        
        // At logLevel 20 and above, the link container 'all' is printed as well.
        if(logLevel >= 20 && all != null) {
	        printSpace(sb, tab);
	        sb.append("link all {\n");
        	all.print(sb, tab + 2);
	        printSpace(sb, tab);
	        sb.append("}\n");
        }
    }
    
    private static class AllDataSet extends DataSet {
		private static final long serialVersionUID = -698854804887512068L;
		private SubDataSet adopter; 
		
		public AllDataSet() {
		}
		
		public AllDataSet(SubDataSet adopter) {
			super(ALL);
			this.adopter = adopter;
		}
		
		@Override
		protected DataSet getAdopter() {
			return adopter;
		}
		
		@Override
		public void saveDesktop(DesktopOutputStream sos) throws IOException {
			sos.writeObject(adopter);
			super.saveDesktop(sos);
		}
		
		@Override
		public void loadDesktop(DesktopInputStream sis) throws IOException,
				ClassNotFoundException {
			adopter = (SubDataSet)sis.readObject();
			super.loadDesktop(sis);
		}
    }


	@Override
	public DocumentInterface createDocument() {
		return createSubDocument();
	}

	@Override
	public boolean containsDocument(DocumentInterface o) {
		return contains((DataSet)o);
	}

	@Override
	public boolean addDocument(DocumentInterface o) {
		return add((DataSet)o);
	}

	@Override
	public boolean deleteDocument(DocumentInterface o) {
		return delete((DataSet)o);
	}
	
	/**
	 * Every basic item of 'all' becomes a link there and is owned by add. Everything in modify
	 * moves to add. Nested SubDataSets are handled the same way.
	 */
	private void moveAllToAdd() {
		List<Data> v = new ArrayList<Data>();
		Enumeration<Data> enumeration = all.basicElements();
		while (enumeration.hasMoreElements()) {
			v.add(enumeration.nextElement());
		}
		for(Data data: v) {
			all.moveToLinkItems(data);
			add.addData(data);
			if(data instanceof DataSet) {
				moveAllToAdd((DataSet)data);
			}
		}
		v.clear();

		enumeration = modify.basicElements();
		while (enumeration.hasMoreElements()) {
			v.add(enumeration.nextElement());
		}
		for(Data data: v) {
			modify.removeData(data);
			// hat vorher alle DataSets Daten unter modify,
			// ab jetzt, lediglich DataSet unter add
			add.addData(data);
			if(data instanceof DataSet) {
				moveAllToAdd((DataSet)data);
			}
		}
		v.clear();
	}

	/**
	 * Recurses through plain DataSets and applies moveAllToAdd to every SubDataSet found.
	 */
	static void moveAllToAdd(DataSet root) {
		for( int i = 0; i < root.size(); i++ ) {
			Data d = root.getDataAt(i);
			if(d instanceof SubDataSet) {
				SubDataSet sds = (SubDataSet)d;
				sds.moveAllToAdd();
			} else if(d instanceof DataSet) {
				moveAllToAdd((DataSet) d);
			}
		}
	}

    class PCL implements PropertyChangeListener {
        @Override
		public void propertyChange(PropertyChangeEvent evt) {
            Object source = evt.getSource();
            if(source instanceof Data) {
                Data data = (Data)source;
    			String pname = evt.getPropertyName();
    			if("Content".equals(pname)) {
    				if(!checkKeyChange(evt, data))
    					checkModify(data);
                } else if(SUBDATASET_PROPERTY_NAME.equals(pname)) {
                    checkModify(data);
                } else if("Rehashing".equals(pname)) {
					// The source of a "Rehashing" event must be the name of a SubDocument, so its
					// parent is that document.
					int oldHash = (Integer)evt.getOldValue();
					int newHash = (Integer)evt.getNewValue();
					rehash((SubDocument)data.getParent(), oldHash, newHash);
                }
                
            }
        }
    }

    class PCL1 implements PropertyChangeListener {
        @Override
		public void propertyChange(PropertyChangeEvent evt) {
            Object source = evt.getSource();
            if(source instanceof Data) {
                Data data = (Data)source;
                final String pname = evt.getPropertyName();
    			if("Content".equals(pname)) {
                    if(!checkKeyChange(evt, data))
                        checkModify(data);
                } else if(SUBDATASET_PROPERTY_NAME.equals(pname)) {
                    checkModify(data);
                } else if("Rehashing".equals(pname)) {
                }
                
            }
        }
    }

	private static class EnumerationImpl<T extends DataSet> implements Enumeration<T> {
		private final Enumeration<Data> it;
		
		public EnumerationImpl(Enumeration<Data> it) {
			this.it = it;
		}

		
		@Override
		public boolean hasMoreElements() {
			return it.hasMoreElements();
		}

		@SuppressWarnings("unchecked")
		@Override
		public T nextElement() {
			return (T)it.nextElement();
		}
	}


}
