/*
 * A document made of two child sets, keys and normal, where the keys set is also the document's
 * name, so two documents are equal when their key sets are equal. The keys set is a DataSetImpl
 * that listens to itself and to every descendant for added, removed and content events. After each
 * event it recomputes a cached, content-based hash and fires Rehashing when the hash changes.
 * Subclasses fill the document in define(). Name lookups search the document, then normal, then
 * keys.
 */
package so.kernel.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.io.IOException;
import java.util.Enumeration;
import java.util.IdentityHashMap;

import so.kernel.core.interfaces.DocumentInterface;
import so.kernel.core.persistence.DesktopInputStream;


public class SubDocument extends DataSet implements DocumentInterface {

	static final String REHASHING = "Rehashing";
	private static final long serialVersionUID = 7640573280041259646L;

	public SubDocument() {
		super(getDefaultName());
		
		
		init();
	}
	
	private void init(){
		DataSetImpl keys = (DataSetImpl) getName();
		// The keys set's constructor registered it on itself; that registration is dropped while
		// define() fills the document, and addListenerTo at the end puts it back together with
		// listeners on every child added by then.
		keys.removePCL(keys);
		addData(keys);

		DataSet normal = new DataSet("normal");
		addData(normal);
		
		define();
		keys.addListenerTo(keys);
	}
	
	/**
	 * The copy gets a new keys set as its name and reruns init, so it builds its own keys and
	 * normal children and its own define() contents.
	 */
	SubDocument createSubDocument(){
		SubDocument sd = (SubDocument) this.cloneBasic();
		sd.name = getDefaultName();
		sd.init();
		return sd;
	}
	
	private static Object getDefaultName(){
		return new DataSetImpl("keys");
	}

	public boolean equals(Object obj) {
		if(obj instanceof SubDocument){
			SubDocument other = (SubDocument) obj;
			return getName().equals(other.getName());
		}
		return false;
	}

	private boolean guiHasBeenInit = false;	
	boolean guiHasBeenInit() {
		return guiHasBeenInit;
	}
	
	/**
	 * True only when this document's tree GUI init has run and an owning Document exists and also
	 * reports its GUI init done.
	 */
	public boolean isDocumentGUIInitDone() {
		Document doc = getDocument();		
		if(doc == null) return false;
		
		return guiHasBeenInit() && doc.isDocumentGUIInitDone();
	}

	@SuppressWarnings("unchecked")
	public void subDocumentGUIInit() {
		// check accepts every node, and dataGUIInit runs in the after-tree callback, so the whole
		// tree is initialised before the flag is set.
		super.doOnDown(new IdentityHashMap<Data, Data>(), new RunnableOnData(){

			public boolean check(Data data) {
				return true;
			}

			public void applyBeforeTree(Data data) {}
			public void applyAfterTree(Data data) {
				data.dataGUIInit();
			}

		});
		
		guiHasBeenInit = true;
	}
	
	public void define(){}
	
	public void initialize(){}
	
	transient boolean documentInitDone = false;
	public boolean isDocumentInitDone(){
		return documentInitDone;
	}
	
	public DataSet getKeys(){
		return (DataSet) getData("keys");
	}
	
	public void addDataKey(Data data){
		getKeys().addData(data);
	}
	
	public DataSet getNormal(){
		return (DataSet) getData("normal"); 
	}
	
	public void addDataNormal(Data data){
		getNormal().addData(data);		
	}
	

	
	@SuppressWarnings("unchecked")
	public Data findData(Object name){
		Data d = getData(name);
		if(d != null) return d;
		d = getNormal().getData(name);
		if(d != null) return d;
		return getKeys().getData(name);
	}
	
	public DataField findDataField(Object name) {
		return (DataField)findData(name);
	}
	
	public DataSet ds(String name){
		return (DataSet) findData(name);
	}
	
	public DataField de(String name){
		return (DataField) findData(name);
	}
	
	public boolean isChanged() { return true; }

	
	public void addDataTemporal(Data value) {
		getNormal().addLink(value);
	}

	@Override
	public void loadDesktop(DesktopInputStream sis) throws IOException,
			ClassNotFoundException {
		super.loadDesktop(sis);
	}

	/**
	 * A set whose hash tracks its whole subtree. Any add, remove or content event it hears clears
	 * the cache and rebuilds the hash.
	 */
	static class DataSetImpl extends DataSet implements PropertyChangeListener {
		private static final long serialVersionUID = -4505725644111887439L;

		private transient boolean hashComputed = false;
		transient int hash;

		/**
		 * Built lazily, one proxy per event name, each forwarding to this set's propertyChange;
		 * the same three proxies are registered on every node it listens to.
		 */
		private transient PropertyChangeListenerProxy pclDataAdded,
				pclDataRemoved, pclDataContent;

		public DataSetImpl() {
			super();
			addPCL(this);
		}

		public DataSetImpl(Object name) {
			super(name);
			addPCL(this);
		}

		void addPCL(final Data data) {
			synchronized (this) {
				if (pclDataAdded == null) {
					pclDataAdded = new PropertyChangeListenerProxy("DataAdded",
							this);
					pclDataRemoved = new PropertyChangeListenerProxy(
							"DataRemoved", this);
					pclDataContent = new PropertyChangeListenerProxy("Content",
							this);
				}
			}

			// For a frozen node, registration is queued through SubDataSet.addTask. If the task is
			// accepted, _addPCL runs later; if not, registration happens at once.
			if (data.freeze) {
				if (SubDataSet.addTask(this, new Runnable() {
					public void run() {
						_addPCL(data);
					}
				}))
					return;
			}

			data.addPropertyChangeListener(pclDataAdded);
			data.addPropertyChangeListener(pclDataRemoved);
			data.addPropertyChangeListener(pclDataContent);
		}
		private void _addPCL(Data data) {
			// Freeze is lifted only around the inner call, so that call registers immediately
			// instead of queueing again, and is then restored.
			boolean oldFreeze = data.freeze;
			data.freeze = false;
			addPCL(data);
			data.freeze = oldFreeze;
		}
		void removePCL(final Data data) {
			if (data.freeze) {
				if (SubDataSet.addTask(this, new Runnable() {
					public void run() {
						_removePCL(data);
					}
				}))
					return;
			}

			data.removePropertyChangeListener(pclDataAdded);
			data.removePropertyChangeListener(pclDataRemoved);
			data.removePropertyChangeListener(pclDataContent);
		}
		private void _removePCL(Data data) {
			boolean oldFreeze = data.freeze;
			data.freeze = false;
			removePCL(data);
			data.freeze = oldFreeze;
		}
		protected Object cloneBasic() {
			SubDocument.DataSetImpl obj = (SubDocument.DataSetImpl) super
					.cloneBasic();
			// Cleared so that addPCL builds fresh proxies forwarding to the clone instead of
			// keeping ones that wrap the source set.
			obj.pclDataAdded   = null;
			obj.pclDataRemoved = null;
			obj.pclDataContent = null;
			obj.addListenerTo(obj);
			return obj;
		}

		public void copyFrom(DataSet source, boolean links) {
			super.copyFrom(source, links);

			// Copying may change the content the cached hash was built from, so the hash is
			// recomputed here and Rehashing fires if it moved.
			this.rehash();
		}

		public boolean equals(Object obj) {
			return _equals(obj);
		}

		private int hash(Object obj) {
			if (obj == null)
				return -237849432;
			return obj.hashCode();
		}

		private int computeHash(Data data) {
			// The sum is order-independent and wraps on int overflow, and a null name or content
			// adds -237849432. Example: a set with null content and one child whose name and
			// content are both null totals hash(name) - 713548296.
			int rval = hash(data.getName()) + hash(data.getContent());
			if (data instanceof DataSet) {
				DataSet ds = (DataSet) data;
				for (Enumeration<Data> elements = ds.basicElements(); elements
						.hasMoreElements();)
					rval += computeHash(elements.nextElement());
			}
			return rval;
		}

		private void computeHash() {
			hash = computeHash(this);
			hashComputed = true;
		}

		public synchronized int hashCode() {
			if (!hashComputed) {
				computeHash();
			}
			return hash;
		}

		private void addListenerTo(Data data) {
			addPCL(data);
			if (data instanceof DataSet) {
				for (Enumeration<Data> elements = ((DataSet) data)
						.basicElements(); elements.hasMoreElements();) {
					addListenerTo(elements.nextElement());
				}
			}
		}

		private void removeListenerFrom(Data data) {
			removePCL(data);
			if (data instanceof DataSet) {
				for (Enumeration<Data> elements = ((DataSet) data)
						.basicElements(); elements.hasMoreElements();)
					removeListenerFrom(elements.nextElement());
			}
		}

		/**
		 * oval is the stale cached value. hashCode recomputes because the flag was just cleared,
		 * and Rehashing fires only when the two values differ.
		 */
		private synchronized void rehash() {
			hashComputed = false;
			int oval = hash;
			int nval = hashCode();
			if (oval != nval)
				firePropertyChange(REHASHING, oval, nval);
		}

		public void propertyChange(PropertyChangeEvent evt) {
			String pname = evt.getPropertyName();
			if ("DataAdded".equals(pname)) {
				// An added subtree gets listeners on every node so that changes deep inside it are
				// heard; a removed subtree loses them.
				addListenerTo((Data) evt.getNewValue());
				rehash();
			} else if ("DataRemoved".equals(pname)) {
				removeListenerFrom((Data) evt.getOldValue());
				rehash();
			} else if ("Content".equals(pname)) {
				rehash();
			}

		}
	}

}
