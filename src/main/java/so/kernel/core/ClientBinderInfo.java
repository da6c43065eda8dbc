package so.kernel.core;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.Util;
import so.kernel.core.cache.Cache;
import so.kernel.core.cache.CacheItem;
import so.kernel.core.callback.NotifyListener;
import so.kernel.core.events.EventConstants;
import so.kernel.core.events.NotifyEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.spi.ClientBinderInfoSpi;
import so.util.DebugOutput;
import so.util.HashMapInt;
import so.util.ObjectPool;
import so.util.collections.EnumerationIter;
import so.util.collections.HashSetInt;
import so.util.jndi.prop.SysPropUtil;

/**
 * Cache for BinderShortcut's attributes.
 */
public final class ClientBinderInfo {

	private static final String BINDER_NAME = "bName", SHORTCUT_ID = "shId",
			BINDER_CLASS_NAME = "bClass";
	private static final boolean APP_DEBUG = false;
	private static final boolean DEBUG = false;
	static int logLevel = DebugOutput.parseLevel(getLogLevel());

	private static String getLogLevel() {
		return SysPropUtil.getProperty("so.kernel.core.ClientBinderInfo.logLevel");
	}
        /**
         * Marker stored in the pool map for a pool name whose class could not be created. It lets
         * later lookups skip the class loading, and it is turned back into null before any caller
         * sees it.
         */
        private static final ObjectPool<Object> NULL = new NullObjectPool(0);
	private static boolean isInstall = false;
	/**
	 * Single instance built when the class loads; its constructor throws if no provider is found,
	 * so a missing provider fails class initialization.
	 */
	private static final ClientBinderInfo instance = new ClientBinderInfo();
	private final ClientBinderInfoSpi spi;

	/**
	 * Uses the first ClientBinderInfoSpi provider that ServiceLoader yields. Any further providers
	 * are ignored. With none, an IllegalStateException is thrown.
	 */
	private ClientBinderInfo() {
		ServiceLoader<ClientBinderInfoSpi> loader = ServiceLoader.load(ClientBinderInfoSpi.class);
		Iterator<ClientBinderInfoSpi> it = loader.iterator();
		ClientBinderInfoSpi _spi = null;
		while (_spi == null && it.hasNext()) {
			_spi = it.next();
		}
		if (_spi == null) {
			throw new IllegalStateException("Cannot inlitialize service. Missing " + ClientBinderInfoSpi.class);
		} else {
			spi = _spi;
		}
	}

	private static ConnectionToServer getConnection() {
		return ConnectionToServer.getConnection();
	}

	/**
	 * One shared listener instance. install() and uninstall() both return it, so callers can
	 * register and later remove the same object.
	 */
	private static NotifyListener listener = new NotifyListener() {
		@Override
		public void notifyClient(NotifyEvent event) {
			ClientBinderInfo.notifyClient(event);
		}
	};

	/**
	 * Receives notify events from the server.
	 *
	 * @param event Event with notice from the server.
	 */
	private synchronized static void notifyClient(NotifyEvent event) {
		String command, type;
		switch (event.getID()) {
			case EventConstants.BGA_NOTIFY:
				command = (String) event.getData().getName();
				// "update" and "insert binder" are accepted but change nothing in the cache.
				if ("update".equals(command)) {
				} else if ("update binder".equals(command)) {
					Object binderName = event.getSource();
					updateBinder(binderName);
				} else if ("delete binder".equals(command)) {
					Object binderName = event.getSource();
					deleteBinder(binderName);
				} else if ("insert binder".equals(command)) {
				} else if ("update template item".equals(event.getSource())) {
					DataSet ds = (DataSet) event.getData();
					BinderShortcut bs = (BinderShortcut) ds;
					clearBinderShortcut(bs);
				} else if ("delete template item".equals(event.getSource())) {
					DataSet ds = (DataSet) event.getData();
					if (ds instanceof BinderShortcut) {
						BinderShortcut bs = (BinderShortcut) ds;
						clearBinderShortcut(bs);
					} else {
						// Without a BinderShortcut, only the first entry of the "keys" data set is
						// read. It is used only when it holds an Integer shortcut id.
						Data data = ds.ds("keys").getDataAt(0);
						Object content = data.getContent();
						if (content instanceof Integer) {
							int id = (Integer) content;
							clearBinderShortcut(id);
						}
					}
				}
				break;
			case EventConstants.USER_CHANGED:
				type = (String) event.getSource();
				if ("access update".equals(type)) {
					clearAll();
				}
				break;
			case EventConstants.BINDER_NOTIFY:
				type = (String) event.getSource();
				if ("update_binder_accesses".equals(type)) {
					String binderName = (String) event.getData().getContent();
					// When the binder was not loaded, updateBinder has already cleared every
					// cache. The "cleanall" entry added to the event data reports that to whoever
					// reads the event afterwards.
					if (!updateBinder(binderName)) {
						DataSet ds = (DataSet) event.getData();
						ds.addData(new Data("cleanall"));
					}
				} else if ("update_binder_name".equals(type)) {
					DataSet root = (DataSet) event.getData();
					String oldName = root.de("OLD").getString("");
					String name = root.de("NAM").getString("");
					changeBinderName(oldName, name);
				} else if ("delete_binder".equals(type)) {
					DataSet root = (DataSet) event.getData();
					String name = root.de("NAM").getString("");
					deleteBinder(name);
				} else if ("updaBSAcc".equals(type)) {
					DataSet ds = (DataSet) event.getData();
					String binderName = (String) ds.getContent();
					Integer id = (Integer) ds.de("ID").getContent();
					updateShortcut(id, binderName);
				} else if ("insBS".equals(type)) {
					DataSet ds = (DataSet) event.getData();
					Integer id = (Integer) ds.de("ID").getContent();
					regBinderShortcut(id);
				} else if ("delBS".equals(type)) {
					DataSet ds = (DataSet) event.getData();
					Integer id = (Integer) ds.de("ID").getContent();
					clearBinderShortcut(id);
				} else if ("moveBS".equals(type)) {
					DataSet ds = (DataSet) event.getData();
					Integer id = (Integer) ds.de("ID").getContent();
					Integer prtId = (Integer) ds.de("PFOLDER").getContent();
					moveShortcut(id, prtId);
				}
		}
	}

	/**
	 * Create and ionitialize instance of this Class.
	 *
	 * @return NotifyListener for the server notices
	 */
	public synchronized static NotifyListener install() {
		// Installing twice is rejected. Only the caches of the current user, as returned by the
		// provider, are emptied.
		Util._assert(!isInstall, "BinderInfo already are installed!");
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		userCache.cache.clear();
		userCache.binderNames.clear();
		userCache.shortcuts.clear();
		userCache.binderClasses.clear();

		isInstall = true;
		return listener;
	}

	/**
	 * Cleans and destroys the instance of this Class.
	 *
	 * @return NotifyListener for the server notices
	 */
	public synchronized static NotifyListener uninstall() {
		// Mirror of install(): it requires a prior install and empties the current user's caches.
		Util._assert(isInstall, "BinderInfo are not installed!");
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		userCache.cache.clear();
		userCache.binderNames.clear();
		userCache.shortcuts.clear();
		userCache.binderClasses.clear();

		isInstall = false;
		return listener;
	}

	/**
	 * This method cleans the cache from all information.
	 */
	private synchronized static void clearAll() {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		userCache.cache.clear();
		userCache.binderNames.clear();
		userCache.shortcuts.clear();
		userCache.binderClasses.clear();
	}

	/**
	 * If the name of the Binder is changed this method will be called.
	 * <br>
	 * If the specific Binder is not loaded, this method do nothing.
	 *
	 * @param oldName Binder's old name.
	 * @param name Binder's new name.
	 */
	private static void changeBinderName(String oldName, String name) {

		UserCache userCache = instance.spi.getCacheForCurrentUser();

		try {
			// Update BinderItem
			BinderItem bItem = userCache.binderNames.get(oldName);
			if (bItem == null) {
				return;
			}
			bItem.binderName = name;
			// The map is keyed by name, so the item is moved under the new key rather than updated
			// in place.
			userCache.binderNames.remove(oldName);
			userCache.binderNames.put(name, bItem);
			bItem.binderName = name;
			// Update current access rights
			Enumeration<Integer> it = getAllShortcutIds(oldName);
			while (it.hasMoreElements()) {
				Integer iid = it.nextElement();
				ShortcutItem sItem = userCache.shortcuts.get(iid);
				if (sItem != null) {
					// Dropping the cached access rights makes the next check reload them from the
					// server.
					sItem.accesses = null;
					// update finder
					BinderShortcut finder = sItem.pattern;
					if (finder != null) {
						Data data = finder.getData("binderName");
						data.tryToSetContent(name);
					}
				}
			}

			// Update Cache
			List<CacheItem<Object>> items = new ArrayList<CacheItem<Object>>();
			Enumeration<CacheItem<Object>> itt = userCache.cache.get(BINDER_NAME, oldName);
			while (itt.hasMoreElements()) {
				CacheItem<Object> ci = itt.nextElement();
				items.add(ci);
			}
			for (CacheItem<Object> ci : items) {
				userCache.cache.remove(ci);
				Object binderClassName = ci.get(BINDER_CLASS_NAME);
				Object id = ci.get(SHORTCUT_ID);
				// Cache entries are immutable here. Each one is replaced by a copy that carries
				// the new name and the same shortcut id and class name.
				CacheItem<Object> item = new CacheItem<Object>(new String[]{BINDER_NAME, SHORTCUT_ID, BINDER_CLASS_NAME}, new Object[]{name,
							id, binderClassName});
				userCache.cache.put(item);
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * If the Binder operations or accesses are changed then this method will be
	 * called.
	 * <br>
	 * If the specific Binder operations are not loaded, this method cleans all
	 * cached information.
	 *
	 * @param binderName Binder's name.
	 * @return False if the Binder was not loaded and all cached information was cleaned.
	 */
	private static boolean updateBinder(Object binderName) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();

		try {
			// clear BinderItem
			BinderItem bItem = userCache.binderNames.get(binderName);
			// A binder that is not in the map cannot be reset selectively, so everything is
			// dropped instead.
			if (bItem == null) {
				clearAll();
				return false;
			}
			// Null means "not loaded". The getters reload these values on their next call.
			bItem.operations = null;
			bItem.roleOpAccesses = null;
			// clear current access rights
			Enumeration<Integer> it = getAllShortcutIds(binderName);
			while (it.hasMoreElements()) {
				Integer iid = it.nextElement();
				ShortcutItem sItem = userCache.shortcuts.get(iid);
				if (sItem != null) {
					sItem.accesses = null;
				}
			}
		} catch (Throwable e) {
			throw e;
		}
		return true;
	}

	/**
	 * When the specific Binder is deleted, this method must be called.
	 * <br>
	 * If the specific Binder is not loaded, this method do nothing except update
	 * Cache.
	 *
	 * @param binderName Binder's name.
	 */
	private static void deleteBinder(Object binderName) {

		UserCache userCache = instance.spi.getCacheForCurrentUser();
		List<CacheItem<Object>> items = new ArrayList<CacheItem<Object>>();
		Enumeration<CacheItem<Object>> it = userCache.cache.get(BINDER_NAME, binderName);
		while (it.hasMoreElements()) {
			CacheItem<Object> ci = it.nextElement();
			String binderClassName = (String) ci.get(BINDER_CLASS_NAME);
			if (binderClassName != null) {
				// The class item is dropped even if other binders share the class. It is simply
				// rebuilt on the next lookup.
				userCache.binderClasses.remove(binderClassName);
			}
			Integer id = (Integer) ci.get(SHORTCUT_ID);
			if (id != null) {
				userCache.shortcuts.remove(id);
			}
			// Entries are removed only after the enumeration ends, for the same reason as in
			// changeBinderName.
			items.add(ci);
		}
		for (CacheItem<Object> ci : items) {
			userCache.cache.remove(ci);
		}
	}

	/**
	 * If the update of the BinderShortcut is occur then this method will be
	 * called.
	 * <br>
	 * Drops the cached shortcut and registers it again.
	 *
	 * @param shortcutId BinderShortcut identifier.
	 * @param binderName Binder's name.
	 */
	private static void updateShortcut(Integer shortcutId, String binderName) {

		UserCache userCache = instance.spi.getCacheForCurrentUser();

		try {
			// clear ShortcutItem
			ShortcutItem sItem = userCache.shortcuts.get(shortcutId);
			if (sItem != null) {
				userCache.shortcuts.remove(shortcutId);
			}
			// Runs after the removal, so the containsKey short-cut in regBinderShortcut does not
			// return the stale entry.
			regBinderShortcut(shortcutId);
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * If the BinderShortcut is moved then this method will be called.
	 * <br>
	 * Drops the cached shortcut and registers it again.
	 *
	 * @param shortcutId BinderShortcut identifier.
	 * @param prtId Identifier of the new parent folder.
	 */
	private static void moveShortcut(Integer shortcutId, Integer prtId) {

		UserCache userCache = instance.spi.getCacheForCurrentUser();

		try {
			// clear ShortcutItem
			ShortcutItem sItem = userCache.shortcuts.get(shortcutId);
			if (sItem != null) {
				userCache.shortcuts.remove(shortcutId);
			}
			regBinderShortcut(shortcutId);
		} catch (Throwable e) {
			throw e;
		}
	}

        /**
         * Returns an instance only when the named class extends so.kernel.client.pool.VDPool. The
         * superclass chain is compared by name, so VDPool itself never has to be loaded here.
         */
        private static ObjectPool<?> createPool(String className) {
		ObjectPool<?> pool = null;
		try {
                        // A missing class is the normal case for a binder without a pool and is
                        // not logged. Any other failure is logged and yields null.
                        Class<?> clazz = Class.forName(className);
                        Class<?> current = clazz;
                        while(current != null && !current.getName().equals("so.kernel.client.pool.VDPool")){
                            current = current.getSuperclass();
                        }
                        if(current != null){
                            pool = (ObjectPool<?>) clazz.newInstance();         
                        }
		} catch (ClassNotFoundException ex) {
                    //pool is not used
                } catch (Throwable ex) {
			Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.SEVERE, null, ex);
		}
                return pool; 
        }

        /**
         * The pool is built when it is requested (toBeInstall) or when the shortcut property
         * "PreLoaded" equals "yes", ignoring case.
         */
        private synchronized static ObjectPool<?> createPool(BinderShortcut shortcut, boolean toBeInstall){
		String vdClass = shortcut.getVisualBinderClassName();
                String toBeLoaded = shortcut.getProperty("PreLoaded");
                ObjectPool<?> pool = createPool(vdClass, toBeInstall || "yes".equalsIgnoreCase(toBeLoaded));
                // Auto-fill is switched on only for pools built eagerly during registration
                // because of "PreLoaded". A pool built on request keeps its default.
                if(pool != null && !toBeInstall && "yes".equalsIgnoreCase(toBeLoaded)){
                    pool.setAutoFill(true);
                }
                return pool;
	}
        

        /**
         * Pools are cached per user under the visual class name plus "Pool". For example, class
         * a.B maps to the pool a.BPool.
         */
        private synchronized static ObjectPool<?> createPool(String vdClass, boolean toBeInstall ){
                UserCache userCache = instance.spi.getCacheForCurrentUser();
		String poolName = vdClass + "Pool";
		ObjectPool<?> o = userCache.pools.get(poolName);
		// With toBeInstall false, only an existing pool is returned and nothing new is created.
		if (o == null && toBeInstall) {
			ObjectPool<?> pool = createPool(poolName);
			if (pool != null) {
				userCache.pools.put(poolName, pool);
			} else {
				// A failed creation stores the NULL marker, so the class is not probed again for
				// this user.
				userCache.pools.put(poolName, NULL);
			}
			o = pool;
		}
		// Callers never receive the marker. They get null instead.
		if (o == NULL) {
			o = null;
		}
                return o;
        }

	/**
	 * This method updates all information on access rights, except information on
	 * finder, associate with the specific BinderShortcut.
	 *
	 * @param shortcutId BinderShortcut identifier.
	 * @return False if the specific BinderShortcut is not accessable.
	 */
	public synchronized static boolean regBinderShortcut(int shortcutId) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		// already registered, no server call needed
		if (userCache.shortcuts.containsKey(shortcutId)) {
			return true;
		}

		try {
			ConnectionToServer connection = getConnection();
			if (connection == null) {
				return false;
			}

			BinderShortcut shortcut = connection.getBinderShortcut(shortcutId);

			if (!regBinderShortcut(shortcut)) {
				return false;
			}

			return true;

		} catch (RemoteException ex) {
			return false;
		} catch (ServerTemporaryOutException ex) {
			return false;
		}
	}


	/**
	 * Registers a shortcut the caller already holds. The class item is resolved first, so a class
	 * that cannot be loaded leaves no partial entries behind.
	 */
	static synchronized boolean regBinderShortcut(BinderShortcut shortcut) {
		if (shortcut == null) {
			return false;
		}
		int shortcutId = shortcut.getShortcutId();

		UserCache userCache = instance.spi.getCacheForCurrentUser();

		// already registered
		if (userCache.shortcuts.containsKey(shortcutId)) {
			return true;
		}

		String binderClassName = shortcut.getBinderClassName();

		// Class items are shared by every shortcut of the same binder class.
		BinderClassItem cItem = userCache.binderClasses.get(binderClassName);
		if (cItem == null) {
			try {
				cItem = new BinderClassItem(binderClassName);
			} catch (ClassNotFoundException ex) {
				Logger.getLogger(ClientBinderInfo.class.getName())
						.log(Level.SEVERE, null, ex);
				Logger.getLogger(ClientBinderInfo.class.getName())
						.log(Level.FINEST,
								"ClientBinderInfo: Error in DL - cannot load accesses for shortcut: {0}",
								binderClassName);
				return false;
			}

			// Rejects classes that are Binder or Document themselves or that do not extend either.
			// They are not cached, so each later registration tries again.
			if (!cItem.isCorectLoad()) {
				return false;
			}

			userCache.binderClasses.put(binderClassName, cItem);
		}

		Object binderName = shortcut.getBinderName();

		// An existing BinderItem is reused, so its already loaded operations survive. A new one
		// takes its operations from the shortcut.
		BinderItem bItem = userCache.binderNames.get(binderName);
		if (bItem == null) {
			bItem = new BinderItem(binderName, shortcut);
			userCache.binderNames.put(binderName, bItem);
		}

		// Building the ShortcutItem strips accesses and operations from the shortcut object. The
		// shortcut must not be relied on for them after this call.
		ShortcutItem sItem = new ShortcutItem(shortcutId, bItem, cItem, shortcut);
		if (sItem != null) {
			userCache.shortcuts.put(shortcutId, sItem);
		}


		// One cache row per shortcut, which ties the binder name, the shortcut id and the class
		// name together for the lookups below.
		CacheItem<Object> item = new CacheItem<>(
				new String[]{BINDER_NAME, SHORTCUT_ID, BINDER_CLASS_NAME},
				new Object[]{binderName, shortcutId, binderClassName});

		userCache.cache.put(item);

                // Creates the pool only when the shortcut is marked "PreLoaded". Otherwise this
                // just looks up an existing pool.
                createPool(shortcut, false);
                    
		return true;
	}

	/**
	 * Drops one shortcut and its cache rows. The binder and class items stay cached. An unknown id
	 * is a no-op.
	 */
	static synchronized void clearBinderShortcut(BinderShortcut shortcut) {
		if (shortcut == null) {
			return;
		}
		int shortcutId = shortcut.getShortcutId();
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		ShortcutItem sItem = userCache.shortcuts.get(shortcutId);
		if (sItem == null) {
			return;
		}
		userCache.shortcuts.remove(shortcutId);

		Enumeration<CacheItem<Object>> it = userCache.cache.get(SHORTCUT_ID, shortcutId);
		while (it.hasMoreElements()) {
			CacheItem<Object> ci = it.nextElement();
			userCache.cache.remove(ci);
		}

	}

	/**
	 * Clears internal cache by BinderShortcut identifier.
	 *
	 * @param shortcutId Shortcut identifier.
	 *
	 */
	static synchronized void clearBinderShortcut(int shortcutId) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		ShortcutItem sItem = userCache.shortcuts.get(shortcutId);
		if (sItem == null) {
			return;
		}
		userCache.shortcuts.remove(shortcutId);

		Enumeration<CacheItem<Object>> it = userCache.cache.get(SHORTCUT_ID, shortcutId);
		while (it.hasMoreElements()) {
			CacheItem<Object> ci = it.nextElement();
			userCache.cache.remove(ci);
		}

	}

	/**
	 * Creates BinderShortcut which contains all information except BinderKey and
	 * accesses from the pattern.
	 *
	 * @param shortcutId BinderShortcut identifier.
	 * @return New BinderShortcut instance or null.
	 */
	public static BinderShortcut createBinderShortcut(int shortcutId) {

		UserCache userCache = instance.spi.getCacheForCurrentUser();
		ShortcutItem sItem;
		// The lookup and a possible registration happen under the class lock, so two threads
		// cannot register the same id twice. The clone is made outside the lock.
		synchronized (ClientBinderInfo.class) {
			sItem = userCache.shortcuts.get(shortcutId);
			if (sItem == null) {
				if (!regBinderShortcut(shortcutId)) {
					return null;
				}
				sItem = userCache.shortcuts.get(shortcutId);
			}
		}
		// The clone lacks the accesses and operations that registration removed from the pattern.
		BinderShortcut bs = sItem.createBinderShortcut();

		return bs;
	}

	/**
	 * Creates BinderShortcut which is similar to pattern, except BinderKey and
	 * accesses from pattern.
	 *
	 * @param shortcutId BinderShortcut identifier.
	 * @param keys Contains Binder key values.
	 * @return New BinderShortcut instance or null.
	 */
	public static BinderShortcut createBinderShortcut(int shortcutId, DataSet keys) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();

		ShortcutItem sItem;
		synchronized (ClientBinderInfo.class) {
			sItem = userCache.shortcuts.get(shortcutId);
			if (sItem == null) {
				if (!regBinderShortcut(shortcutId)) {
					return null;
				}
				sItem = userCache.shortcuts.get(shortcutId);
			}
		}
		BinderShortcut bs = sItem.createBinderShortcut(keys);

		return bs;
	}

	/**
	 * Returns all Binder's names.
	 *
	 * @return Enumeration of the Binder's names
	 */
	public static Enumeration<Object> getBinderNames() {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		// The enumerations below are views over concurrent maps. They may or may not reflect
		// changes made while iterating.
		return new EnumerationIter<Object>(userCache.binderNames.keySet().iterator());
	}

	/**
	 * Returns all shortcut identifieres.
	 *
	 * @return Enumeration of the java.lang.Integer
	 */
	public static Enumeration<Integer> getShortcutIds() {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		return new EnumerationIter<Integer>(userCache.shortcuts.keySet().iterator());
	}

	/**
	 * Returns all Binder's class names.
	 *
	 * @return Enumeration of the java.lang.String
	 */
	public static Enumeration<String> getBinderClassNames() {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		return new EnumerationIter<String>(userCache.binderClasses.keySet().iterator());
	}

	/**
	 * Returns Binder's key for the BinderShortcut.
	 *
	 * @param shortcutId BinderShortcut identifier.
	 * @return Binder's key or null.
	 */
	public static Object getBinderName(int shortcutId) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		ShortcutItem sItem;
		synchronized (ClientBinderInfo.class) {
			sItem = userCache.shortcuts.get(shortcutId);
			if (sItem == null) {
				if (!regBinderShortcut(shortcutId)) {
					return null;
				}
				sItem = userCache.shortcuts.get(shortcutId);
			}
		}
		Object binderName = sItem.getBinderName();

		return binderName;
	}

	/**
	 * Returns all names for the binder class name.
	 *
	 * @param binderClassName Binder's class name.
	 * @return All names for the binder class name.
	 */
	public static Enumeration<Object> getBinderNames(java.lang.String binderClassName) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		// Only binder names already registered through a shortcut are returned. The server is
		// never asked.
		return userCache.cache.getOnlyField(BINDER_CLASS_NAME, binderClassName, BINDER_NAME);
	}

	/**
	 * Returns all shortcut identifieres.
	 *
	 * @param binderName Binder's identifier.
	 * @return All shortcut identifieres.
	 */
	public static Enumeration<Integer> getAllShortcutIds(Object binderName) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		return userCache.cache.getOnlyField(BINDER_NAME, binderName, SHORTCUT_ID);
	}

	/**
	 * Returns all possible shortcut identifieres for specific class.
	 *
	 * @param className Binder's class name.
	 * @return All shortcut identifieres.
	 */
	public static Enumeration<Integer> getAllShortcutIdsForClass(String className) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		return userCache.cache.getOnlyField(BINDER_CLASS_NAME, className, SHORTCUT_ID);
	}

	/**
	 * Returns all class names for the binder name.
	 *
	 * @param binderName Binder's identifier.
	 * @return All class names for the binder name.
	 */
	public static Enumeration<String> getAllBinderClassNames(Object binderName) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		return userCache.cache.getOnlyField(BINDER_NAME, binderName, BINDER_CLASS_NAME);
	}

	/**
	 * Returns all class names for the binder name (but only one name).
	 *
	 * @param shortcutId Shortcut(Binder) identifier.
	 * @return Class name or null.
	 */
	public static String getAllBinderClassNames(int shortcutId) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		ShortcutItem sItem;
		synchronized (ClientBinderInfo.class) {
			sItem = userCache.shortcuts.get(shortcutId);
			if (sItem == null) {
				if (!regBinderShortcut(shortcutId)) {
					return null;
				}
				sItem = userCache.shortcuts.get(shortcutId);
			}
		}
		String domClassName = sItem.getBinderClassName();

		return domClassName;
	}

        /**
         * An unknown name gets an empty BinderItem, so the statuses are loaded lazily from the
         * server.
         */
        public static String[] getStatuses(Object binderName) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		BinderItem bItem;
		synchronized (ClientBinderInfo.class) {
			bItem = userCache.binderNames.get(binderName);
			if (bItem == null) {
				bItem = new BinderItem(binderName);
				userCache.binderNames.put(binderName, bItem);
			}
		}
		String[] statuses = bItem.getStatuses();

		return statuses;
        }

	/**
	 * Returns current Binder operations. If current operations are not loaded
	 * then load it from the server.
	 *
	 * @param binderName Binder's key.
	 * @return Operations instance or null.
	 */
	public static Operations getValidOperations(Object binderName) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		BinderItem bItem;
		synchronized (ClientBinderInfo.class) {
			bItem = userCache.binderNames.get(binderName);
			if (bItem == null) {
				bItem = new BinderItem(binderName);
				userCache.binderNames.put(binderName, bItem);
			}
		}
		Operations ops = bItem.getOperations();

		return ops;
	}

	/**
	 * Returns current shortcut operations. If current operations are not loaded
	 * then load it from the server.
	 *
	 * @param shortcutId BinderShortcut identifier..
	 * @return Operations instance or null.
	 */
	public static Operations getValidOperations(int shortcutId) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		ShortcutItem sItem;
		synchronized (ClientBinderInfo.class) {
			sItem = userCache.shortcuts.get(shortcutId);
			if (sItem == null) {
				if (!regBinderShortcut(shortcutId)) {
					return null;
				}
				sItem = userCache.shortcuts.get(shortcutId);
			}
		}
		Operations ops = sItem.getOperations();

		return ops;
	}

	/**
	 * Returns current operations. If current operations are not loaded then load
	 * it from the server.
	 *
	 * @param shortcut BinderShortcut.
	 * @return Operations instance or null.
	 */
	public static Operations getValidOperations(BinderShortcut shortcut) {
		return getValidOperations(shortcut.getBinderName());
	}

	/**
	 * Returns current finder information for the shortcut. If current information
	 * are not loaded then load it.
	 *
	 * @param shortcutId BinderShortcut identifier.
	 * @return FinderInfo instance or null.
	 */
	public static FinderInfo getFinderInfo(int shortcutId) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		ShortcutItem sItem;
		synchronized (ClientBinderInfo.class) {
			sItem = userCache.shortcuts.get(shortcutId);
			if (sItem == null) {
				if (!regBinderShortcut(shortcutId)) {
					return null;
				}
				sItem = userCache.shortcuts.get(shortcutId);
			}
		}
		FinderInfo info = sItem.getFinderInfo();

		return info;
	}

	/**
	 * Returns current finder information for the shortcut. If current information
	 * are not loaded then load it.
	 *
	 * @param shortcut BinderShortcut.
	 * @return FinderInfo instance or null.
	 */
	public static FinderInfo getFinderInfo(BinderShortcut shortcut) {
		return getFinderInfo(shortcut.getShortcutId());
	}

	/**
	 * Returns current finder information. If current information is not loaded
	 * then load it.
	 *
	 * @param binderClassName Binder¦s class name.
	 * @return FinderInfo instance or null.
	 */
	public static FinderInfo getFinderInfo(String binderClassName) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		BinderClassItem cItem;
		synchronized (ClientBinderInfo.class) {
			cItem = userCache.binderClasses.get(binderClassName);
			if (cItem == null) {
				try {
					cItem = new BinderClassItem(binderClassName);
				} catch (ClassNotFoundException ex) {
					Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.SEVERE, null, ex);
				}
				if (cItem == null || !cItem.isCorectLoad()) {
					return null;
				}
				if (cItem != null) {
					userCache.binderClasses.put(binderClassName, cItem);
				}
			}
		}
		FinderInfo info = cItem.getFinderInfo();

		return info;
	}

	/**
	 * Returns current finder information. If current information is not loaded
	 * then load it.
	 *
	 * @param binderClass Binder¦s class.
	 * @return FinderInfo instance or null.
	 */
	public static FinderInfo getFindItems(Class<? extends Binder> binderClass) {

		UserCache userCache = instance.spi.getCacheForCurrentUser();

		BinderClassItem cItem;
		synchronized (ClientBinderInfo.class) {
			cItem = userCache.binderClasses.get(binderClass.getName());
			if (cItem == null) {
				cItem = new BinderClassItem(binderClass);
				if (!cItem.isCorectLoad()) {
					return null;
				}
				userCache.binderClasses.put(binderClass.getName(), cItem);
			}
		}

		return cItem.getFinderInfo();
	}

	/**
	 * Checks user access rights to perform specific operation with the Binder.
	 *
	 * @param shortcutId BinderShortcut identifier.
	 * @param opId Operation identifier.
	 * @return True if client has rights to perform the specific operation with
	 * the Binder.
	 */
	public static boolean checkAccessRight(int shortcutId, int opId) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		ShortcutItem sItem;
		synchronized (ClientBinderInfo.class) {
			sItem = userCache.shortcuts.get(shortcutId);
			if (sItem == null) {
				if (!regBinderShortcut(shortcutId)) {
					return false;
				}
				sItem = userCache.shortcuts.get(shortcutId);
			}
		}
		boolean rslt = sItem.checkAccessRight(opId);

		return rslt;
	}

	/**
	 * Checks user access rights to perform specific operation with the Binder.
	 *
	 * @param shortcut BinderShortcut.
	 * @param opId Operation identifier.
	 * @return True if client has rights to perform the specific operation with
	 * the Binder.
	 */
	public static boolean checkAccessRight(BinderShortcut shortcut, int opId) {
		return checkAccessRight(shortcut.getShortcutId(), opId);
	}

	/**
	 * Checks user access rights to perform specific operation with the Binder.
	 *
	 * @param shortcutId BinderShortcut identifier.
	 * @param opId Array op operation identifiers.
	 * @return True if client has rights to perform the specific operation with
	 * the Binder.
	 */
	public static boolean[] checkAccessRight(int shortcutId, int[] opId) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();

		ShortcutItem sItem;
		synchronized (ClientBinderInfo.class) {
			sItem = userCache.shortcuts.get(shortcutId);
			if (sItem == null) {
				if (!regBinderShortcut(shortcutId)) {
					return null;
				}
				sItem = userCache.shortcuts.get(shortcutId);
			}
		}
		boolean[] rslt = sItem.checkAccessRight(opId);

		return rslt;
	}

	/**
	 * Checks user access rights to perform specific operation with the Binder.
	 *
	 * @param shortcut BinderShortcut.
	 * @param opId Array op operation identifiers.
	 * @return True if client has rights to perform the specific operation with
	 * the Binder.
	 */
	public static boolean[] checkAccessRight(BinderShortcut shortcut, int[] opId) {
		boolean[] rslt = checkAccessRight(shortcut.getShortcutId(), opId);

		return rslt;
	}

	/**
	 * Checks operations where access rights have been via other roles and not
	 * actually.
	 *
	 * @param binderName Binder's key.
	 * @param roleId Active role ID.
	 * @param opId Array op operation identifiers.
	 * @return True if client has not rights to perform the specific operation with
	 * the Binder via other role.
	 */
	public static boolean[] checkRole(Object binderName, int roleId, final int[] opId) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		BinderItem bItem;
		synchronized (ClientBinderInfo.class) {
			bItem = userCache.binderNames.get(binderName);
			if (bItem == null) {
				bItem = new BinderItem(binderName);
				userCache.binderNames.put(binderName, bItem);
			}
		}
		RoleOpAccesses roleAccesses = bItem.getRoleAccesses();
		final boolean[] rslt = roleAccesses.accessable(roleId, opId);

		return rslt;
	}

	/**
	 * Row i of the result answers roleId[i] for every entry of opId.
	 */
	public static boolean[][] checkRole(Object binderName, final int[] roleId, final int[] opId) {
		UserCache userCache = instance.spi.getCacheForCurrentUser();
		BinderItem bItem;
		synchronized (ClientBinderInfo.class) {
			bItem = userCache.binderNames.get(binderName);
			if (bItem == null) {
				bItem = new BinderItem(binderName);
				userCache.binderNames.put(binderName, bItem);
			}
		}
		RoleOpAccesses roleAccesses = bItem.getRoleAccesses();
		final boolean[][] rslt = new boolean[roleId.length][];
		for (int i = 0; i < rslt.length; i++) {
			rslt[i] = roleAccesses.accessable(roleId[i], opId);
		}

		return rslt;
	}
        
	/**
	 * Asking for a pool may create one, unlike registration, which only creates pools for
	 * "PreLoaded" shortcuts.
	 */
	public static ObjectPool<?> getPool(BinderShortcut shortcut) {
            ObjectPool<?> pool = null;
            synchronized (ClientBinderInfo.class) {
                Object o = createPool(shortcut, true);
                if (o != null) {
                    pool = (ObjectPool<?>) o;
                }
            }
            return pool;
	}        

	/**
	 * Returns only the real pools of the current user. NULL markers are skipped.
	 */
	public synchronized static List<ObjectPool<?>> getPools() {
		List<ObjectPool<?>> v = new ArrayList<ObjectPool<?>>();
                UserCache userCache = instance.spi.getCacheForCurrentUser();
		Iterator<ObjectPool<?>> iterator = userCache.pools.values().iterator();
		while (iterator.hasNext()) {
			ObjectPool<?> o = iterator.next();
			if(o != NULL) {
				v.add(o);
			}
		}
		return v;
	}
        
	/**
	 * Per-user state supplied by the provider. The cache indexes rows by binder name, shortcut id
	 * and class name, and the maps hold the lazily loaded details.
	 */
	public static class UserCache {

		private Cache<Object> cache = new Cache<Object>(new String[]{BINDER_NAME, SHORTCUT_ID, BINDER_CLASS_NAME});
		private Map<Object, BinderItem> binderNames = new ConcurrentHashMap<Object, BinderItem>();
		private Map<Integer, ShortcutItem> shortcuts = new ConcurrentHashMap<Integer, ShortcutItem>();
		private Map<String, BinderClassItem> binderClasses = new ConcurrentHashMap<String, BinderClassItem>();
		private Map<String, ObjectPool<?>> pools = new ConcurrentHashMap<String, ObjectPool<?>>();
	}

	/**
	 * Contains information about specific Binder.
	 */
	private static class BinderItem {

		private Object binderName;
		private Operations operations = null;
		private String[] statuses = null;
		private RoleOpAccesses roleOpAccesses = null;

		BinderItem(Object binderName) {
			this.binderName = binderName;
		}

		BinderItem(Object binderName, BinderShortcut shortcut) {
			this(binderName);
			// Operations already carried by the shortcut are taken over, which saves one server
			// call.
			operations = shortcut.getOperationsInternal();
		}

		private Object getBinderName() {
			return binderName;
		}

		private synchronized Operations getOperations() {
			if (operations == null) {
				loadOperations();
			}
			return operations;
		}

		/**
		 * On a missing connection or any error, operations stay null, so the next getOperations
		 * call tries again.
		 */
		private void loadOperations() {
			try {
				ConnectionToServer connection = getConnection();
				if (connection != null) {
					operations = connection.getValidOperations(binderName);
				}
			} catch (RemoteException ex) {
				Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.FINEST, null, ex);
				Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.WARNING, "Error in BinderItem.loadOperations {0}", ex.getMessage());
			} catch (ServerTemporaryOutException ex) {
				// do nothing
			}
			if (operations == null) {
				Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.INFO, "Wrong operations binderName = {0}", binderName);
			}
		}

		private synchronized String[] getStatuses() {
			if (statuses == null) {
				loadStatuses();
			}
			return statuses;
		}

		private void loadStatuses() {
			try {
				ConnectionToServer connection = getConnection();
				if (connection != null) {
					statuses = connection.getStatuses(binderName);
					// A null reply is stored as an empty array, so an empty answer is not fetched
					// again. Without a connection the value stays null and is retried.
					if (statuses == null) {
						statuses = new String[0];
					}
				}
			} catch (RemoteException ex) {
				Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.FINEST, null, ex);
				Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.WARNING, "Error in BinderItem.loadStatuses {0}", ex.getMessage());
			} catch (ServerTemporaryOutException ex) {
				// do nothing
			}
			if (statuses == null) {
				Thread.dumpStack();
			}
		}

		private synchronized RoleOpAccesses getRoleAccesses() {
			if (roleOpAccesses == null) {
				loadRoleAccesses();
			}
			// A failed load leaves roleOpAccesses null; the check then sees no access and the next
			// one loads again.
			return roleOpAccesses != null ? roleOpAccesses : new RoleOpAccesses();
		}

		private void loadRoleAccesses() {
			try {
				ConnectionToServer connection = getConnection();
				if (connection != null) {
					int[][] roleAccesses = connection.getRoleAccesses(binderName);
					roleOpAccesses = new RoleOpAccesses();
					// Each row is a pair: index 0 is the role id and index 1 is the operation id.
					if (roleAccesses != null && roleAccesses.length > 0) {
						for (int[] roleAccess : roleAccesses) {
							roleOpAccesses.add(roleAccess[0], roleAccess[1]);
						}
					}

				}
			} catch (RemoteException ex) {
				Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.FINEST, null, ex);
				Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.WARNING, "Error in BinderItem.loadStatuses {0}", ex.getMessage());
			} catch (ServerTemporaryOutException ex) {
				// do nothing
			}
		}
	}

	/**
	 * Contains information about specific class of Binder.
	 */
	private static class BinderClassItem {

		private boolean folder = false;
		private FinderInfo finderInfo = null;
		private Class<? extends Binder> binderClass = null;
		private boolean isLoaded = false;

		BinderClassItem(String binderClassName) throws ClassNotFoundException {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Binder> bc = (Class<? extends Binder>) Class.forName(binderClassName);
				setBinderClass(bc);
			} catch (ExceptionInInitializerError ex) {
				Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.SEVERE, null, ex.getException());
			} catch (LinkageError ex) {
				Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		private boolean isCorectLoad() {
			return binderClass != null;
		}

		BinderClassItem(Class<? extends Binder> binderClass) {
			setBinderClass(binderClass);
		}

		/**
		 * Walks up to the nearest Document or Binder ancestor. The class is accepted only when it
		 * is a proper subclass. It counts as a folder when the ancestor reached is Binder rather
		 * than Document.
		 */
		private void setBinderClass(Class<? extends Binder> binderClass) {
			Class<?> cl = binderClass;
			while (cl != null && !Document.class.equals(cl) && !Binder.class.equals(cl)) {
				cl = cl.getSuperclass();
			}
			if (cl == null || binderClass == cl) {
				return;
			}
			folder = !Document.class.equals(cl);
			this.binderClass = binderClass;
		}

		private String getBinderClassName() {
			return binderClass != null ? binderClass.getName() : null;
		}

		/**
		 * Creates a throwaway instance just to read its finder info. Only Document subclasses have
		 * one.
		 */
		private void load() {
			if (binderClass == null) {
				return;
			}
			try {
				Binder binder = binderClass.newInstance();
				if (binder instanceof Document) {
					Document doc = (Document) binder;
					finderInfo = doc.getFinderInfo();
				} else {
					finderInfo = null;
				}
				// isLoaded is set only on success, so a failed instantiation is retried on the
				// next request.
				isLoaded = true;
				return;
			} catch (InstantiationException ex) {
				Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IllegalAccessException ex) {
				Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.SEVERE, null, ex);
			}
			finderInfo = null;
		}

		private synchronized FinderInfo getFinderInfo() {
			// Folders never load, so their finder info is always null.
			if (!folder && !isLoaded) {
				load();
			}
			return finderInfo;
		}
	}

	/**
	 * Contains information about shortcut and it's security access rights.
	 */
	private static class ShortcutItem {

		private final int shortcutId;
		private final BinderItem binderItem;
		private final BinderClassItem classItem;
		private final BinderShortcut pattern;
		private Operations accesses = null;

		ShortcutItem(int shortcutId, BinderItem binderItem, BinderClassItem classItem, BinderShortcut pattern) {
			this.shortcutId = shortcutId;
			this.binderItem = binderItem;
			this.classItem = classItem;
			this.pattern = pattern;
			// Access ids sent with the shortcut are turned into Operation objects. Ids unknown to
			// the binder's operations are dropped.
			List<Integer> lAccesses = pattern.getAccesses();
			Operations ops = lAccesses != null && !lAccesses.isEmpty() ? getOperations() : null;
			if (ops != null) {
				accesses = new Operations();
				for (Integer opId : lAccesses) {
					Operation op = ops.getOperation(opId);
					if (op != null) {
						accesses.add(op);
					}
				}
			}
			// Clearing these fields means clones made from the pattern do not carry access rights.
			// Rights are read from accesses instead.
			pattern.setAccesses((HashSetInt) null);
			pattern.setOperations(null);
		}

		private Object getBinderName() {
			return binderItem.getBinderName();
		}

		private Operations getOperations() {
			return binderItem.getOperations();
		}

		private String getBinderClassName() {
			return classItem.getBinderClassName();
		}

		private FinderInfo getFinderInfo() {
			return classItem.getFinderInfo();
		}

		private BinderShortcut createBinderShortcut() {
			return (BinderShortcut) pattern.clone();
		}

		private BinderShortcut createBinderShortcut(DataSet keys) {
			BinderShortcut shortcut = (BinderShortcut) pattern.clone();
			DataSet ds = shortcut.getKeys();
			ds.copyFrom(keys);
			return shortcut;
		}

		/**
		 * Asks the server for rights on every operation of the binder. Reply index i answers
		 * operations[i], so both arrays must stay in the same order.
		 */
		private boolean load() {
			Operations ops = getOperations();
			if (ops == null) {
				return false;
			}
			Operation[] operations = ops.getOperations();
			int[] opsId = new int[operations.length];
			for (int i = 0; i < operations.length; i++) {
				opsId[i] = operations[i].getID();
			}
			try {
				ConnectionToServer connection = getConnection();
				if (connection == null) {
					return false;
				}
				boolean[] opsA = connection.checkAccessRight(getBinderName(), shortcutId, opsId);
				if (opsA == null) {
					return false;
				}
				// accesses is set only after the server replies. A failure leaves it null, so the
				// next check loads it again.
				accesses = new Operations();
				for (int i = 0; i < opsA.length; i++) {
					if (opsA[i]) {
						accesses.add(operations[i]);
					}
				}
				// A library operation is removed again when any of its deny roles is held for this
				// binder. This applies to single operations and to those inside library operation
				// classes.
				if (accesses.size() > 0) {
					// drop library operations granted through a denied role
					RoleOpManager roleManager = RoleOpManager.getInstance();
					Operation op;
					OperationClass oc;
					for (AbstractOperation ao : ops) {
						if (ao instanceof Operation) {
							op = (Operation) ao;
							if (op.inLibrary()) {
								if (accesses.contains(op)) {
									int[] denyRoles = op.denyRolesArray();
									if (denyRoles != null && denyRoles.length > 0) {
										if (roleManager.accessedAnyRole(binderItem.binderName, op, denyRoles)) {
											accesses.remove(ao);
										}
									}
								}
							}
						} else {
							oc = (OperationClass) ao;
							if (oc.inLibrary()) {
								for (Operation _op : oc.getOperations()) {
									if (accesses.contains(_op)) {
										int[] denyRoles = _op.denyRolesArray();
										if (denyRoles != null && denyRoles.length > 0) {
											if (roleManager.accessedAnyRole(binderItem.binderName, _op, denyRoles)) {
												accesses.remove(_op);
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (RemoteException ex) {
				Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.SEVERE, null, ex);
				accesses = null;
				return false;
			} catch (ServerTemporaryOutException ex) {
				accesses = null;
				return false;
			}
			return true;
		}

		private synchronized boolean checkAccessRight(int opId) {
			if (accesses == null && !load()) {
				return false;
			}
			return accesses.contains(opId);
		}

		/**
		 * The set is cloned under the lock, so the membership checks run without holding it while
		 * a concurrent reset or load can still swap accesses.
		 */
		private boolean[] checkAccessRight(int[] opId) {
			boolean[] b = new boolean[opId.length];
			for (int i = 0; i < b.length; i++) {
				b[i] = false;
			}
			Operations lAccesses;
			synchronized (this) {
				if (accesses == null && !load()) {
					return null;
				}
				lAccesses = (Operations) accesses.clone();
			}
			for (int i = 0; i < b.length; i++) {
				b[i] = lAccesses.contains(opId[i]);
			}
			return b;
		}
	}
        
        /**
         * Exists only to serve as the NULL marker. It is never used as a real pool, so its factory
         * methods simply throw.
         */
        private static class NullObjectPool extends ObjectPool<Object> {

            NullObjectPool(int initialCapacity) {
                super(initialCapacity);
            }

            @Override
            protected Object create() {
               throw new UnsupportedOperationException("Not supported yet."); 
            }

            @Override
            protected boolean validate(Object o) {
               throw new UnsupportedOperationException("Not supported yet."); 
            }

            @Override
            protected boolean invalidate(Object o) {
               throw new UnsupportedOperationException("Not supported yet."); 
            }

            @Override
            protected void expire(Object o) {
               throw new UnsupportedOperationException("Not supported yet."); 
            }

            @Override
            protected void initialized() {
            }
            
        }        

	/**
	 * Maps a role id to the set of operation ids that role grants for one binder.
	 */
	private static final class RoleOpAccesses {

		private final HashMapInt<HashSetInt> roles;

		RoleOpAccesses() {
			roles = new HashMapInt<HashSetInt>();
		}

		private void add(int roleId, int opId) {
			HashSetInt ops = roles.get(roleId);
			if (ops == null) {
				ops = new HashSetInt();
				roles.put(roleId, ops);
			}
			ops.add(opId);
		}

		private void set(int roleId, int[] opIds) {
			HashSetInt ops = new HashSetInt();
			for (int opId : opIds) {
				ops.add(opId);
			}
			roles.put(roleId, ops);
		}

		boolean accessable(int roleId, int opId) {
			HashSetInt ops = roles.get(roleId);
			return ops != null && ops.contains(opId);
		}

		/**
		 * Any role missing from the table gives an all-false array of the same length as opIds.
		 */
		boolean[] accessable(int roleId, int[] opIds) {
			boolean[] rval = new boolean[opIds.length];
			for (int i = 0; i < rval.length; i++) {
				rval[i] = false;
			}
			HashSetInt ops = roles.get(roleId);
			if (ops == null) {
				return rval;
			}
			for (int i = 0; i < opIds.length; i++) {
				rval[i] = ops.contains(opIds[i]);
			}
			return rval;
		}
	}

}
