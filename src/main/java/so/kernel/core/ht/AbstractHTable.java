/*
 * Keeps one table's current snapshot (`now`) and a sorted map of other snapshots keyed by
 * `DateInterval`, and persists their metadata to `mainFile`. The file is gzip-compressed Java
 * serialization holding the hash, column names, types, subclass info, sortable indices, then one
 * record per snapshot. The constructor reloads that file, and every change rewrites it in full
 * through `saveSnapshots`. Changes take the write lock of `lock` and lookups take its read lock.
 * One shared daemon worker, `SAVER`, runs queued table saves and retries snapshot removals that
 * failed the first time.
 */
package so.kernel.core.ht;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import so.kernel.core.db.TableDef;
import so.util.concurrent.LockExecutor;

public abstract class AbstractHTable {

	static final boolean DEBUG = false;
	/**
	 * One instance is shared by every table; its constructor starts the worker thread as soon as
	 * this class is initialized.
	 */
	static final SaveTask SAVER = new SaveTask();
	/**
	 * Both queues are guarded by this object's monitor; `run` loops forever, taking one item at a
	 * time from `next`.
	 */
	static class SaveTask implements Runnable {
		
		/**
		 * Tables waiting to be rewritten; `addSave` skips a table already queued, so repeated
		 * requests before the worker reaches it collapse into one write.
		 */
		private final List<AbstractHTable> saveQueue = new ArrayList<AbstractHTable>();
		/**
		 * Snapshots whose `remove()` returned false; unlike the save queue, the same snapshot may
		 * be queued more than once.
		 */
		private final List<AbstractSnapshot> removeQueue = new ArrayList<AbstractSnapshot>();
		
		// alternates between the two queues when both have work
		private boolean saveTurn = true;
		
		SaveTask() {
			// A daemon thread, so it never keeps the JVM running at exit.
			Thread t = new Thread(this, "SH Save Task");
			t.setDaemon(true);
			t.start();
		}
		
		void addSave(AbstractHTable ht) {
			synchronized (this) {
				if (!saveQueue.contains(ht)) {
					saveQueue.add(ht);
					// Wakes a worker blocked in `next()` or in the one-second wait in `run`.
					notifyAll();
				}
			}
		}
		
		void addRemove(AbstractSnapshot sh) {
			synchronized (this) {
				removeQueue.add(sh);
				notifyAll();
			}
		}
		
		/**
		 * Blocks until either queue has work, swallowing interrupts and waiting again. With one
		 * queue empty it takes from the other; with both busy `saveTurn` picks and flips each
		 * time. Example: saves [A,B], removes [x] gives A, then x, then B.
		 */
		private synchronized Object next() {
			while (saveQueue.isEmpty() && removeQueue.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException ex) {
					//DO NOTHING
				}
			}
			Object retval;
			if (saveQueue.isEmpty() || removeQueue.isEmpty()) {
				if (!saveQueue.isEmpty()) {
					retval = saveQueue.remove(0);
					saveTurn = false;
				} else {
					retval =  removeQueue.remove(0);
					saveTurn = true;
				}
			} else {
				if (saveTurn) {
					retval = saveQueue.remove(0);
					saveTurn = false;
				} else {
					retval =  removeQueue.remove(0);
					saveTurn = true;
				}
			}
			return retval;
		}

		@Override
		public void run() {
			while (true) {
				Object o = next();
				// A failed removal is retried; a successful one queues its table so the file stops
				// listing the removed snapshot.
				if (o instanceof AbstractSnapshot) {
					AbstractSnapshot sh = (AbstractSnapshot) o;
					if (sh.remove()) {
						addSave(sh.getTable());
					} else {
						synchronized (this) {
							// Waits only when nothing else is queued, pausing up to one second
							// before the retry; any `addSave` or `addRemove` notify ends the wait
							// early.
							if (saveQueue.isEmpty() && removeQueue.isEmpty()) {
								try {
									wait(1000L);
								} catch (InterruptedException ex) {
								}
							}
							addRemove(sh);
						}
					}
				} else
				if (o instanceof AbstractHTable) {
					AbstractHTable ht = (AbstractHTable) o;
					// Calls the outer class's private method, which takes that table's write lock
					// itself.
					ht.saveSnapshots();
				}
			}
		}
	}
	
	/**
	 * Identifies this table to `AbstractHTables` when the earliest-accessed snapshot is reported.
	 */
	private int		htId;
	private File	mainFile;
	// set when the main file could not be read: it is then not written over, and keeps its data
	private boolean	loadFailed;
	
	/**
	 * Column names in file order; after a load `types` has exactly one entry per name.
	 */
	protected List<String>	columns = new ArrayList<String>();
	/**
	 * Indices of sortable columns, written to the file as a count followed by the indices.
	 */
	protected int[]			sortable;
	protected int[]			types;
	protected TableDef		def;
	protected byte[]		hash;
	
	/**
	 * The current snapshot, held outside `snapshots` and written as the file's first record.
	 */
	protected AbstractSnapshot								now;
	/**
	 * Ordered by `DateIntervalComparator.COMP`; each key is its snapshot's own interval.
	 */
	private final SortedMap<DateInterval, AbstractSnapshot>	snapshots = new TreeMap<DateInterval, AbstractSnapshot>(DateIntervalComparator.COMP);
	
	protected final ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Both executors wrap the same `lock`, so tasks passed to `runRead` and `runWrite` exclude
	 * each other just as the methods below do.
	 */
	private final LockExecutor readLock = LockExecutor.newCurrentThreadLockExecutor(lock.readLock());
	private final LockExecutor writeLock = LockExecutor.newCurrentThreadLockExecutor(lock.writeLock());

	/**
	 * Leaves `htId` and `mainFile` unset and loads nothing.
	 */
	AbstractHTable() {
	}

	protected AbstractHTable(int htId, File mainFile) {
		this.htId = htId;
		this.mainFile = mainFile;
		// Runs during construction, so the abstract `loadInfo` and `createSnapshot` are called
		// before any subclass constructor body or field initializer has run.
		this.loadSnapshots();
	}

	protected abstract void loadInfo(ObjectInputStream in) throws IOException, ClassNotFoundException;
	
	protected abstract void saveInfo(ObjectOutputStream out) throws IOException;
	
	protected abstract AbstractSnapshot createSnapshot(DateInterval interval);
	
	protected abstract AbstractSnapshot createSnapshot(DateInterval interval, Date lastAccessed);
	
	protected abstract void refreshNowSh();
	
	protected abstract void createInfo();
	
	public <V> Future<V> runRead(Callable<V> task) {
		return readLock.exec(task);
	}
	
	public void runRead(Runnable task) {
		readLock.exec(task);
	}
	
	public <V> Future<V> runWrite(Callable<V> task) {
		return writeLock.exec(task);
	}
	
	public void runWrite(Runnable task) {
		writeLock.exec(task);
	}
	
	/**
	 * Logs at FINEST and always returns true, so a call can sit inside a boolean expression.
	 */
	private boolean debug(String msg) {
		Logger.getLogger(AbstractHTable.class.getName()).log(Level.FINEST, msg);
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private void loadSnapshots() {
		if (!mainFile.exists()) {
			return;
		}
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mainFile);
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(fis)));
			loadTableInfo(in);
			loadInfo(in);
			
			loadSortable(in);
			
			AbstractSnapshot shLongestAgoAccessed = null;
			Date dLongestAgoAccessed = null;
			
			Date start = (Date)in.readObject();
			// A null start means the file was saved with no current snapshot.
			if (start != null) {
				Date end = (Date)in.readObject();
				Date lastAccessed = (Date)in.readObject();
				boolean loaded = in.readBoolean();
				DateInterval interval = new DateInterval(start, end);
				Date cdate = new Date();
				// Becomes `now` only if the current time is after start and before end (a null end
				// is unbounded); otherwise it becomes a map entry stamped with the current time.
				// Example: start one hour ago, end null gives `now`.
				if (start.before(cdate) && (end == null || end.after(cdate))) {
					now = this.createSnapshot(interval);
					if (loaded) {
						now.setLoaded(true);
					} else {
						// An unloaded snapshot is removed and dropped; the result of `remove()` is
						// not checked here.
						now.remove();
						now = null;
					}
				} else {
					AbstractSnapshot sh = this.createSnapshot(interval, new Date());
					if (loaded) {
						sh.setLoaded(true);
						snapshots.put(interval, sh);
						shLongestAgoAccessed = sh;
						dLongestAgoAccessed = sh.getLastAccessed();
					} else {
						sh.remove();
					}
				}
			}
			
			// The remaining records run until the null start that `saveSnapshots` writes last.
			start = (Date)in.readObject();
			while (start != null) {
				Date end = (Date)in.readObject();
				Date lastAccessed = (Date)in.readObject();
				boolean loaded = in.readBoolean();
				DateInterval interval = new DateInterval(start, end);
				AbstractSnapshot sh = this.createSnapshot(interval, lastAccessed);
				if (loaded) {
					sh.setLoaded(true);
					// A loaded record whose interval equals `DateInterval.getTemp()` becomes `now`
					// instead of a map entry.
					if (!interval.equals(DateInterval.getTemp())) {
						snapshots.put(interval, sh);
						// Entries without an access time are stamped first, so the earliest-access
						// comparison below never sees null.
						if (sh.getLastAccessed() == null) {
							sh.setAccessedTime();
						}
						if (dLongestAgoAccessed == null || dLongestAgoAccessed.after(sh.getLastAccessed())) {
							shLongestAgoAccessed = sh;
							dLongestAgoAccessed = sh.getLastAccessed();
						}
					} else {
						now = sh;
					}
				} else {
					sh.remove();
				}
				start = (Date)in.readObject();
			}
			
			// Reported only when at least one loaded map entry was found.
			if (shLongestAgoAccessed != null) {
				AbstractHTables.addLongestAgoAccessed(htId, shLongestAgoAccessed);
			}
		} catch (IOException ex) {
			loadFailed = true;
			Logger.getLogger(AbstractHTable.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ClassNotFoundException ex) {
			loadFailed = true;
			Logger.getLogger(AbstractHTable.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					Logger.getLogger(AbstractHTable.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadTableInfo(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The hash comes first, then column names up to a null, then one int type per name read,
		// so the type count is derived from the name count.
		hash = (byte[]) in.readObject();
		String str = (String) in.readObject();
		while (str != null) {
			columns.add(str);
			str = (String) in.readObject();
		}
		types = new int[columns.size()];
		for (int i=0; i<types.length; i++) {
			types[i] = in.readInt();
		}
	}
	
	private void loadSortable(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int sortableLength = in.readInt();
		// A count outside 0..columns.size() is treated as a corrupt file, and the resulting
		// IOException sets `loadFailed`.
		if (sortableLength < 0 || sortableLength > columns.size()) {
			throw new IOException("Wrong file format: ");
		}
		sortable = new int[sortableLength];
		for (int i=0; i<sortableLength; i++) {
			sortable[i] = in.readInt();
		}
		// A count of 0 builds the `TableDef` without sortable flags; otherwise indices become one
		// flag per column, and out-of-range indices are ignored. Example: 4 columns with [0,2]
		// give {true,false,true,false}.
		if (sortableLength == 0) {
			def = new TableDef(columns.toArray(new String[columns.size()]), types);
		} else {
			// This local array shadows the field; `this.sortable` below is the int index array.
			boolean[] sortable = new boolean[types.length];
			for (int i=0; i<sortableLength; i++) {
				if (this.sortable[i] >= 0 && this.sortable[i] < sortable.length) {
					sortable[this.sortable[i]] = true;
				}
			}
			def = new TableDef(columns.toArray(new String[columns.size()]), types, sortable);
		}
	}
	
	private void saveSnapshots() {
		// After a failed load the unreadable file is left as it is.
		if (loadFailed) {
			return;
		}
		// The lock is reentrant, so callers already holding the write lock may call this method.
		lock.writeLock().lock();
		FileOutputStream fos = null;
		try {
			// Opening the stream truncates the file; the whole table is rewritten each time.
			fos = new FileOutputStream(mainFile);
			BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos));
			ObjectOutputStream out = new ObjectOutputStream(bos);
			saveTableInfo(out);
			saveInfo(out);
			
			saveSortable(out);

			if (now != null) {
				out.writeObject(now.getInterval().getStart());
				out.writeObject(now.getInterval().getEnd());
				// The current snapshot's record always carries a null access time.
				out.writeObject(null);
				out.writeBoolean(now.isLoaded());
			} else {
				out.writeObject(null);
			}
			AbstractSnapshot shLongestAgoAccessed = null;
			Date dLongestAgoAccessed = null;
			for (Map.Entry<DateInterval, AbstractSnapshot> entry : snapshots.entrySet()) {
				DateInterval key = entry.getKey();
				AbstractSnapshot sh = entry.getValue();
				out.writeObject(key.getStart());
				out.writeObject(key.getEnd());
				if (sh.getLastAccessed() == null) {
					sh.setAccessedTime();
				}
				out.writeObject(sh.getLastAccessed());
				out.writeBoolean(sh.isLoaded());
				// The first entry is always taken; a later one replaces it only if it is not in
				// use and was accessed earlier. An empty map reports null.
				if (dLongestAgoAccessed == null || (!sh.isUsing() && dLongestAgoAccessed.after(sh.getLastAccessed()))) {
					shLongestAgoAccessed = sh;
					dLongestAgoAccessed = sh.getLastAccessed();
				}
			}
			AbstractHTables.addLongestAgoAccessed(htId, shLongestAgoAccessed);
			
			// Write ending
			out.writeObject(null);
			// Closing the object stream also finishes the gzip trailer and closes `fos`; clearing
			// `fos` stops the finally block from closing it again.
			out.close();
			fos = null;
		} catch (IOException ex) {
			Logger.getLogger(AbstractHTable.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			lock.writeLock().unlock();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					Logger.getLogger(AbstractHTable.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}
	
	private void saveTableInfo(ObjectOutputStream out) throws IOException {
		out.writeObject(hash);
		for (String colName : columns) {
			out.writeObject(colName);
		}
		// The null ends the name list that `loadTableInfo` reads; types follow with no count.
		out.writeObject(null);
		if (types != null) {
			for (int i=0; i<types.length; i++) {
				out.writeInt(types[i]);
			}
		}
	}
	
	private void saveSortable(ObjectOutputStream out) throws IOException {
		if (sortable != null) {
			out.writeInt(sortable.length);
			for (int i=0; i<sortable.length; i++) {
				out.writeInt(sortable[i]);
			}
		} else {
			// A null index array is stored as count 0, which loading reads as no sortable columns.
			out.writeInt(0);
		}
	}
	
	/**
	 * Перед вызовом должен быть обязательно захвачен LOCK !!!!
	 * 
	 * @param sh
	 */
	protected void remove(AbstractSnapshot sh) {
		// When `sh` is `now`, `now` is cleared before `refreshNowSh` runs. A snapshot found in
		// neither place is ignored. If `sh.remove()` fails, `SAVER` retries it and then saves this
		// table.
		if (sh == now) {
			now = null;
			refreshNowSh();
			if (!sh.remove()) {
				SAVER.addRemove(sh);
			}
		} else if (snapshots.containsKey(sh.getInterval())) {
			snapshots.remove(sh.getInterval());
			if (!sh.remove()) {
				SAVER.addRemove(sh);
			}
		}
	}
	
	public void setHash(byte[] hash) {
		synchronized (this) {
			// Stores a copy, so later changes to the caller's array do not affect it; null is
			// allowed.
			this.hash = hash != null ? hash.clone() : null;
		}
	}

	/**
	 * Converts the boolean flags into ascending column indices, capped at `columns.length`
	 * entries. Example: flags {false,true,true} with 3 columns give [1,2]. Then it rebuilds `def`,
	 * calls `createInfo` and saves.
	 */
	public void setColumns(String[] columns, int[] types, boolean[] sortable) {
		lock.writeLock().lock();
		try {
			this.columns.clear();
			this.columns.addAll(Arrays.asList(columns));
			this.types = types.clone();

			int len=0;
			for (int i=0; i<sortable.length; i++) if (sortable[i]) len++;
			if (len >= columns.length) len = columns.length;
			this.sortable = new int[len];
			int j=0;
			for (int i=0; i<sortable.length && j<len; i++) {
				if (sortable[i]) {
					this.sortable[j++] = i;
				}
			}
			def = new TableDef(columns, types, sortable);
			this.createInfo();
			
			saveSnapshots();
		} finally {
			lock.writeLock().unlock();
		}
	}

	public int getId() {
		return htId;
	}

	public byte[] getHash() {
		return hash != null ? hash.clone() : null;
	}
	
	public TableDef getTableDef() {
		return def;
	}
	
	public AbstractSnapshot addNow(Date start, Date end) {
		return this.addNow(new DateInterval(start, end));
	}
	
	public AbstractSnapshot addNow(DateInterval interval) {
		// Only an interval equal to `DateInterval.getTemp()` can become `now`; any other interval
		// is stored as an ordinary snapshot.
		if (!interval.equals(DateInterval.getTemp())) {
			return this.addSnapshot(interval);
		}
		lock.writeLock().lock();
		try {
			if (now != null) {
				DateInterval oldInterval = now.getInterval();
				if (oldInterval.equals(interval)) {
					return now;
				}
				// An old `now` that overlaps or is covered by the new interval is removed;
				// otherwise it moves into the map with a fresh access time.
				if (oldInterval.isInterweaving(interval) || oldInterval.isSubinterval(interval)) {
					remove(now);
				} else {
					now.setAccessedTime();
					snapshots.put(oldInterval, now);
				}
			}
			// Probes the map with `getTemp` one millisecond after the new start; the hit is
			// promoted only if its interval matches exactly.
			AbstractSnapshot sh = snapshots.get(DateInterval.getTemp(new Date(interval.getStart().getTime() + 1L)));
			if (sh != null) {
				DateInterval di = sh.getInterval();
				if (di.equals(interval)) {
					snapshots.remove(di);
					now = sh;
					this.saveSnapshots();
					return now;
				}
			}
			SortedMap<DateInterval, AbstractSnapshot> subMap = DateInterval.subMap(snapshots, interval.getStart(), interval.getEnd());
			if (!subMap.isEmpty()) {
				Iterator<DateInterval> iter = subMap.keySet().iterator();
				while (iter.hasNext()) {
					DateInterval di = iter.next();
					// Entries returned by `subMap` for the range are dropped through its iterator,
					// except those that only touch the new interval at a boundary.
					if (!((di.getEnd() != null && di.getEnd().equals(interval.getStart()))
							|| (interval.getEnd() != null && di.getStart().equals(interval.getEnd())))) {
						iter.remove();
					}
				}
			}
			now = this.createSnapshot(interval);
			this.saveSnapshots();
			return now;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	public AbstractSnapshot addSnapshot(Date start, Date end) {
		return this.addSnapshot(new DateInterval(start, end));
	}
	
	public AbstractSnapshot addSnapshot(DateInterval interval) {
		// Fast path under the read lock. It must be released first, because a
		// `ReentrantReadWriteLock` read lock cannot be upgraded to the write lock.
		lock.readLock().lock();
		try {
			AbstractSnapshot sh = snapshots.get(interval);
			if (sh != null) {
				return sh;
			}
		} finally {
			lock.readLock().unlock();
		}
		
		lock.writeLock().lock();
		try {
			SortedMap<DateInterval, AbstractSnapshot> sub = DateInterval.subMap(snapshots, interval.getStart(), interval.getEnd());
			if (!sub.isEmpty()) {
				// Victims are collected first because `remove(sh)` changes the map behind the
				// sub-map being iterated.
				List<AbstractSnapshot> toRemove = new ArrayList<AbstractSnapshot>();
				for (Map.Entry<DateInterval, AbstractSnapshot> entry : sub.entrySet()) {
					DateInterval interval1 = entry.getKey();
					if (interval.isSubinterval(interval1) || interval.isInterweaving(interval1)) {
						toRemove.add(entry.getValue());
					}
				}
				for (AbstractSnapshot sh : toRemove) {
					remove(sh);
				}
			}
			if (now != null) {
				DateInterval nowInterval = now.getInterval();
				if (nowInterval.isInterweaving(interval) || nowInterval.isSubinterval(interval)) {
					remove(now);
				}
			}
			// New snapshots start with the current time as their access time.
			AbstractSnapshot sh = this.createSnapshot(interval, new Date());
			snapshots.put(interval, sh);
			this.saveSnapshots();
			return sh;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	public AbstractSnapshot getSnapshot() {
		lock.readLock().lock();
		try {
			// Returns at once if `now` already has the `getTemp()` interval. Otherwise a matching
			// map entry is promoted, and the old `now` returns to the map. The result may be null
			// or a non-matching `now` when nothing matches.
			if (now != null && now.getInterval().equals(DateInterval.getTemp())) {
				return now;
			}
		} finally {
			lock.readLock().unlock();
		}
		lock.writeLock().lock();
		try {
			AbstractSnapshot sh = snapshots.get(DateInterval.getTemp());
			if (sh != null) {
				snapshots.remove(sh.getInterval());
				if (now != null) {
					now.setAccessedTime();
					snapshots.put(now.getInterval(), now);
				}
				now = sh;
				this.saveSnapshots();
			}
			return now;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	public AbstractSnapshot getSnapshot(Date time) {
		lock.readLock().lock();
		try {
			DateInterval di = DateInterval.getTemp(time);
			// `now` is checked before the map; null is returned when neither matches.
			if (now != null && now.getInterval().equals(di)) {
				return now;
			}
			return snapshots.get(di);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	public Iterator<AbstractSnapshot> getSnapshots() {
		lock.readLock().lock();
		try {
			// Copied under the read lock, so the iterator needs no lock and does not see later
			// changes.
			return new ArrayList<AbstractSnapshot>(snapshots.values()).iterator();
		} finally {
			lock.readLock().unlock();
		}
	}
	
	public Iterator<DateInterval> getIntervals() {
		lock.readLock().lock();
		try {
			return new ArrayList<DateInterval>(snapshots.keySet()).iterator();
		} finally {
			lock.readLock().unlock();
		}
	}
	
	public Iterator<DateInterval> getIntervals(final DateInterval interval) {
		lock.readLock().lock();
		try {
			Date start = interval.getStart();
			// The end is pushed one millisecond later before the range lookup; an open end stays
			// null.
			Date end = interval.getEnd() == null ? null : new Date(interval.getEnd().getTime() + 1L);
			final SortedMap<DateInterval, AbstractSnapshot> subMap = DateInterval.subMap(snapshots, start, end);
			final Iterator<DateInterval> iter = new ArrayList<DateInterval>(subMap.keySet()).iterator();
			return new Iterator<DateInterval>() {

				DateInterval di;
				
				@Override
				public boolean hasNext() {
					// Consumes copied keys until one does more than touch the query's start or
					// end, and keeps it in `di` for `next()`.
					while (iter.hasNext()) {
						di = iter.next();
						if (!(((di.getEnd() != null && di.getEnd().equals(interval.getStart())))
								|| (interval.getEnd() != null && interval.getEnd().equals(di.getStart())))) {
							return true;
						}
					}
					di = null;
					return false;
				}

				@Override
				public DateInterval next() {
					if (di == null) {
						this.hasNext();
					}
					if (di == null) {
						throw new NoSuchElementException();
					}
					return di;
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException("The Iterator is read only.");
				}
				
			};
		} finally {
			lock.readLock().unlock();
		}
	}

	public int getColumnsCount() {
		return columns.size();
	}

	public String getColumnName(int index) {
		return columns.get(index);
	}

	public int[] getSortable() {
		return sortable != null ? sortable.clone() : null;
	}
	
	protected void reset(boolean save) {
		// The caller must hold the write lock; each snapshot goes through `remove(sh)`, so failed
		// removals are queued to `SAVER`.
		if (now != null) {
			remove(now);
		}
		// copy first: remove(sh) modifies the snapshots map
		Iterator<AbstractSnapshot> iter = new ArrayList<AbstractSnapshot>(snapshots.values()).iterator();
		while (iter.hasNext()) {
			AbstractSnapshot sh = iter.next();
			this.remove(sh);
		}
		snapshots.clear();
		// With `save` false the file is not rewritten; `remove()` uses this.
		if (save) {
			this.saveSnapshots();
		}
	}

	public void reset() {
		lock.writeLock().lock();
		try {
			// Leaves a file listing no snapshots.
			this.reset(true);
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	public void remove() {
		lock.writeLock().lock();
		try {
			this.reset(false);
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	public void removeSnapshot(AbstractSnapshot sh) {
		lock.writeLock().lock();
		try {
			remove(sh);
			this.saveSnapshots();
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	protected void refresh(AbstractSnapshot sh) {
		lock.writeLock().lock();
		try {
			// Only the current snapshot triggers `refreshNowSh`, but the file is saved for any
			// snapshot.
			if (sh == now) {
				this.refreshNowSh();
			}
			this.saveSnapshots();
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Обновляет данные о снимке, который был давно использован
	 */
	void findAndAddLongestAgoAccessed() {
		// Picks the map entry with the earliest access time under the read lock and reports it
		// after releasing the lock. Unlike `saveSnapshots`, it ignores `isUsing`, and it reports
		// null for an empty map.
		AbstractSnapshot found = null;
		lock.readLock().lock();
		try {
			for (Iterator<AbstractSnapshot> iter=snapshots.values().iterator(); iter.hasNext();) {
				AbstractSnapshot sh = iter.next();
				if (found == null || found.getLastAccessed().after(sh.getLastAccessed())) {
					found = sh;
				}
			}
		} finally {
			lock.readLock().unlock();
		}
		if (found != null) {
			AbstractHTables.addLongestAgoAccessed(htId, found);
		} else {
			AbstractHTables.addLongestAgoAccessed(htId, (AbstractSnapshot) null);
		}
	}
}
