/*
 * Keeps a client-side copy of the server's mail folder tree and relays mail and folder operations
 * to the server. A RuleImpl, registered on this object and on its normal DataSet, takes kernel
 * events by id and sends each one to a private handler. Most handlers call MailServices and then
 * apply the result to the Swing model through runEDTTask, runAndWaitEDTTask or invokeLater. The
 * folder shortcuts live in the normal DataSet under their decimal id and are also indexed in the
 * cache for walks by parent. Folders must be loaded before the special-folder shortcuts are set;
 * the inbox and sent checks need those shortcuts.
 */
package so.kernel.core;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import so.kernel.core.cache.Cache;
import so.kernel.core.cache.CacheItem;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.exceptions.ShutdownException;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.mail.MailConstants;
import so.kernel.core.mail.MailDeleteItem;
import so.kernel.core.mail.MailFolderItem;
import so.kernel.core.mail.MailFolderItemSet;
import so.kernel.core.mail.MailItem;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.DispatchThreadInvoker;

/**
 * Folder entries in the normal DataSet are MailShortcut objects named by folder id. The cache's
 * FolderCacheItem entries point at those same shortcuts, and the walks over subfolders use the
 * cache.
 */
public class MailBox extends Folder {

    private static final long serialVersionUID = 7266707257406776888L;

    /**
     * Column keys of the cache; FolderCacheItem.create fills the values in the same order: folder
     * id, parent id, shortcut.
     */
    private static final String C_ID = "id";

    private static final String C_PREVIOUS = "prev";

    private static final String C_MAIL = "mail";

    /**
     * Every event id that RuleImpl.apply handles is attached here. A new handler needs its id
     * added both here and as a case in apply, or the rule never sees the event.
     */
    private static final KernelEvent ALL_NEEDED_EVENTS = new KernelEvent(
	    MailConstants.INTERNAL_FRAME_OPENED).attach(MailConstants.CHECK_MAIL_BOX)
	    .attach(MailConstants.CHECK_SENT_FOLDER).attach(
		    MailConstants.NEW_FOLDER).attach(
		    MailConstants.DELETE_FOLDER).attach(
		    MailConstants.COPY_FOLDER).attach(
		    MailConstants.MOVE_FOLDER).attach(
		    MailConstants.UNDELETE_FOLDER).attach(
		    MailConstants.EMPTY_TRASH).attach(
		    MailConstants.GET_MAILS).attach(MailConstants.GET_MAILS_LIST)
	    .attach(MailConstants.REMOVE_MAILS).attach(MailConstants.MOVE_MAILS)
	    .attach(MailConstants.COPY_MAILS).attach(MailConstants.UNDELETE_MAILS)
	    .attach(MailConstants.SAVE_AS_MAIL).attach(MailConstants.IS_MAIL_CORRECTED)
	    .attach(MailConstants.UPDATE_MAIL).attach(
	    	    MailConstants.CHECK_EXT_MAIL_BOX);

    /**
     * Set once by loadAllFolders so the server is asked for the folder list only once per
     * instance; readObject clears it.
     */
    private transient boolean opened = false;

    /**
     * The special-folder shortcuts stay null until addFolders meets a folder with the matching
     * status. Until then checkMailBox and checkSentFolder return false.
     */
    private transient MailShortcut inbox;

    private transient MailShortcut drafts;

    private transient MailShortcut templates;

    private transient MailShortcut sent;

    private transient MailShortcut trash;

    /**
     * Indexed by id, parent id and shortcut, so getChildren and the subfolder walks can find
     * children by parent id; readObject rebuilds it empty.
     */
    private transient Cache<Object> cache = new Cache<Object>(new String[] {
	    C_ID, C_PREVIOUS, C_MAIL });

    /**
     * The same rule instance is added to this folder and to its normal DataSet, so an event
     * delivered to either one runs the same handlers.
     */
    public MailBox() {
	super("mailbox");
	Rule rule = new RuleImpl();
	addRule(rule, ALL_NEEDED_EVENTS);
	getNormal().addRule(rule, ALL_NEEDED_EVENTS);
    }

    /**
     * Nothing is loaded here; folders arrive from loadAllFolders when the INTERNAL_FRAME_OPENED
     * event is handled.
     */
    @Override
    public void initializeData() {}

    /**
     * True once a load has been started, even if the server call then failed, because opened is
     * set before the remote call.
     */
    public synchronized boolean hasBeenInit() {
	return opened;
    }

    /**
     * Fetches every folder from the server once and adds it to the model, waiting for the EDT so
     * the shortcuts exist before the caller goes on.
     */
    public void loadAllFolders() {
	// Only the flag check is locked, so a second caller returns at once instead of waiting on the
	// remote call. A failed load leaves opened true, and no retry happens.
	synchronized (this) {
	    if (opened)
		return;
	    opened = true;
	}
	try {
		final MailFolderItemSet folders = MailServices.getMailFolders();
	    // This waits rather than queues because apply calls checkMailBox and checkSentFolder next,
	    // and they read the inbox and sent shortcuts that addFolders sets.
	    runAndWaitEDTTask(new Runnable() {
		public void run() {
		    addFolders(folders.okToArray());
		}
	    });
	} catch (RemoteException e) {
	    // A ShutdownException, thrown directly or given as the cause, passes silently; other
	    // remote errors are logged; ServerTemporaryOutException is ignored.
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	} catch (ServerTemporaryOutException e) {}
    }

    /**
     * Holds inbox items fetched before the inbox list was loaded. getAllMail adds them after the
     * list on the EDT and then sets this back to null.
     */
    private MailItem[] checkedItems = null;

    /**
     * With added false, fetches only if nothing is buffered yet and returns true at once
     * otherwise. With added true, needs the inbox folder object. Example: at frame open the inbox
     * is unloaded, so three new items go into checkedItems; the later GET_MAILS_LIST for the inbox
     * adds the list and then those three.
     */
    public synchronized boolean checkMailBox(boolean added) {
	if (this.inbox == null)
	    return false;
	final MailBoxFolder inbox = this.inbox.getFolder();
	if (added && inbox == null)
	    return false;
	if (!added && checkedItems != null)
	    return true;
	MailItem[] items;
	try {
	    items = MailServices.checkMailBox();
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	    return false;
	} catch (ServerTemporaryOutException e) {
	    return false;
	}
	// A loaded inbox gets the new items on the EDT. Otherwise the result replaces any earlier
	// buffer instead of being added to it.
	if (added && inbox.isLoaded()) {
	    final MailItem[] finalItems = items;
	    runEDTTask(new Runnable() {
		public void run() {
		    inbox.addMail(finalItems);
		}
	    });
	} else {
	    checkedItems = items;
	}
	return true;
    }

    /**
     * Acts only on a DataSet named "Passwords". Each child whose name starts with "Acc" and has a
     * non-blank trimmed AccName is checked with its AccPass bytes, or with null when AccPass is
     * absent. A failure on one account is logged and the loop goes on to the next.
     */
    public synchronized void checkExternalMailBox(DataSet ds) {
	if (!("Passwords".equals(ds.getName())))
	    return;
	for (int i = 0; i < ds.size(); i++) {
	    DataSet accounting = ds.getDataSetAt(i);
	    if (!((String) accounting.getName()).startsWith("Acc"))
		continue;
	    Data acc = accounting.getData("AccName");
	    String emailAcc = null;
	    if (acc != null) {
		emailAcc = ((String) acc.getContent()).trim();
	    }
	    if (emailAcc == null || emailAcc.length() <= 0)
		continue;
	    Data passData = accounting.getData("AccPass");
	    byte[] pass = null;
	    if (passData != null) {
		pass = (byte[]) passData.getContent();
	    }
	    try {
		MailServices.checkExternalMailBox(emailAcc, pass);
	    } catch (RemoteException ex) {
		if (!(ex instanceof ShutdownException)
			&& !(ex.getCause() instanceof ShutdownException)) {
		    Logger.getLogger(MailBox.class.getName()).log(
			    Level.SEVERE, null, ex);
		}
	    } catch (ServerTemporaryOutException ex) {}
	}
    }

    /**
     * Works like checkMailBox but keeps no buffer. When the sent folder is not loaded, the fetched
     * items are dropped and only the return value reports whether the server call worked.
     */
    public boolean checkSentFolder(boolean added) {
	if (this.sent == null)
	    return false;
	final MailBoxFolder sent = this.sent.getFolder();
	if (added && sent == null)
	    return false;
	MailItem[] items;
	try {
	    items = MailServices.checkSentFolder();
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	    return false;
	} catch (ServerTemporaryOutException e) {
	    return false;
	}
	if (added && sent.isLoaded()) {
	    final MailItem[] finalItems = items;
	    runEDTTask(new Runnable() {
		public void run() {
		    sent.addMail(finalItems);
		}
	    });
	}
	return true;
    }

    /**
     * The server returns the stored folder item, and that item is what gets added; a null reply
     * adds nothing.
     */
    private void newFolder(MailFolderItem folder) {
	try {
		folder = MailServices.addFolder(folder);
	    if (folder != null) {
		final MailFolderItem finalFolder = folder;
		runEDTTask(new Runnable() {
		    public void run() {
			addFolders(new MailFolderItem[] { finalFolder });
		    }
		});
	    }
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	} catch (ServerTemporaryOutException e) {}
    }

    /**
     * Returns false when the server copied no folder, and apply then consumes the event. The
     * copies are added to the model later on the EDT.
     */
    private boolean copyFolder(MailFolderItem from, MailFolderItem to) {
	try {
		final MailFolderItemSet folders = MailServices.copyFolder(from, to);
	    if (folders == null || folders.sizeOK() <= 0)
		return false;
	    runEDTTask(new Runnable() {
		public void run() {
		    addFolders(folders.okToArray());
		}
	    });
	    return true;
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	    return false;
	} catch (ServerTemporaryOutException e) {
	    return false;
	}
    }

    /**
     * Folders in the ok part of the result go through addFolders; folders in the no part, if any,
     * are removed. A false result makes apply consume the event.
     */
    private boolean moveFolder(MailFolderItem from, MailFolderItem to) {
	try {
		final MailFolderItemSet folders = MailServices.moveFolder(from, to);
	    if (folders == null || folders.sizeOK() <= 0)
		return false;
	    runEDTTask(new Runnable() {
		public void run() {
		    addFolders(folders.okToArray());
		    if (folders.sizeNO() > 0)
			removeFolders(folders.noToArray());
		}
	    });
	    return true;
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	    return false;
	} catch (ServerTemporaryOutException e) {
	    return false;
	}
    }

    /**
     * In the server's reply, the ok part holds folders that were deleted and are removed. The no
     * part holds folders that still exist with new data and go through updateFolders, which
     * re-adds any folder whose parent changed.
     */
    private void deleteFolder(MailShortcut shortcut) {
	MailFolderItem folder = shortcut.getFolderItem();
	try {
		final MailFolderItemSet folders = MailServices.deleteFolder(folder);
	    if (folders != null) {
		runEDTTask(new Runnable() {
		    public void run() {
			MailFolderItem[] deleted = folders.okToArray();
			MailFolderItem[] moved = folders.noToArray();
			if (deleted.length > 0)
			    removeFolders(deleted);
			if (moved.length > 0)
			    updateFolders(moved);
		    }
		});
	    }
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	} catch (ServerTemporaryOutException e) {}
    }

    /**
     * Runs the task directly on the EDT, because invokeAndWait throws an Error there, and also
     * when DispatchThreadInvoker.isLockedOnTreeLock() is true. Otherwise it blocks until the EDT
     * has run the task, and interruption or task failure is only logged.
     */
    private void runAndWaitEDTTask(Runnable run) {
	if (DispatchThreadInvoker.isLockedOnTreeLock() || SwingUtilities.isEventDispatchThread()) {
	    run.run();
	} else {
	    try {
		SwingUtilities.invokeAndWait(run);
	    } catch (InterruptedException ex) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE, null, ex);
	    } catch (InvocationTargetException ex) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE, null, ex.getTargetException());
	    }
	}
    }

    /**
     * Off the EDT the task is only queued, so code after this call must not rely on its effect.
     */
    private void runEDTTask(Runnable run) {
	if (SwingUtilities.isEventDispatchThread()) {
	    run.run();
	} else {
	    SwingUtilities.invokeLater(run);
	}
    }

    /**
     * Only the ok part of the reply is used; those folders go through updateFolders, which
     * re-parents them when their parent id changed.
     */
    private void undeleteFolder(MailShortcut shortcut) {
	MailFolderItem folder = shortcut.getFolderItem();
	try {
		final MailFolderItemSet folders = MailServices.undeleteFolder(folder);
	    if (folders != null) {
		runEDTTask(new Runnable() {
		    public void run() {
			MailFolderItem[] moved = folders.okToArray();
			if (moved.length > 0)
			    updateFolders(moved);
		    }
		});
	    }
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	} catch (ServerTemporaryOutException e) {}
    }

    /**
     * After folders are removed or updated, the trash shortcut's mail is cleared on the EDT, which
     * needs trash to have been set by addFolders.
     */
    private void emptyTrash() {
	try {
		final MailFolderItemSet folders = MailServices.emptyTrash();
	    if (folders != null) {
		runEDTTask(new Runnable() {
		    public void run() {
			MailFolderItem[] deleted = folders.okToArray();
			MailFolderItem[] moved = folders.noToArray();
			if (deleted.length > 0)
			    removeFolders(deleted);
			if (moved.length > 0)
			    updateFolders(moved);
			trash.emptyMail();
		    }
		});
	    }
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	} catch (ServerTemporaryOutException e) {}
    }

    /**
     * The given shortcut must be registered, or getFolder returns null and the next call fails.
     * The result is null when no folder is registered under the parent id.
     */
    public MailShortcut getParentFolder(MailShortcut folder) {
	int folderId = folder.getFolderItem().getId();
	MailShortcut from = getFolder(folderId);
	folderId = from.getFolderItem().getParent();
	return getFolder(folderId);
    }

    /**
     * Depth-first walk over the cache's parent index that returns every descendant but not the
     * folder itself. Example: with 1 having children 2 and 3, and 2 having child 4,
     * getSubFolders(1) gives 2, 3, then 4. The parent links must form a tree, because a cycle
     * would keep the stack from emptying.
     */
    public synchronized List<MailFolderItem> getSubFolders(int id) {
	List<MailFolderItem> v = new ArrayList<MailFolderItem>();
	Integer iid = id;
	Stack<Integer> stack = new Stack<Integer>();
	stack.push(iid);
	while (!stack.isEmpty()) {
	    iid = stack.pop();
	    Enumeration<CacheItem<Object>> elements = cache.get(C_PREVIOUS, iid);
	    while (elements.hasMoreElements()) {
		FolderCacheItem item = (FolderCacheItem) elements
			.nextElement();
		stack.push(item.getId());
		MailShortcut ms = item.getMail();
		v.add(ms.getFolderItem());
	    }
	}
	return v;
    }

    /**
     * Only direct children, found by a single lookup of the parent index.
     */
    public synchronized List<MailFolderItem> getChildren(int id) {
	List<MailFolderItem> v = new ArrayList<MailFolderItem>();
	Integer iid = id;
	Enumeration<CacheItem<Object>> elements = cache.get(C_PREVIOUS, iid);
	while (elements.hasMoreElements()) {
	    FolderCacheItem item = (FolderCacheItem) elements.nextElement();
	    MailShortcut ms = item.getMail();
	    v.add(ms.getFolderItem());
	}
	return v;
    }

    /**
     * Uses the same walk as getSubFolders but sets the flag on descendants only; callers set the
     * folder's own item separately.
     */
    private synchronized void setExistsForAllSubFolders(int id, boolean exists) {
	Integer iid = id;
	Stack<Integer> stack = new Stack<Integer>();
	stack.push(iid);
	while (!stack.isEmpty()) {
	    iid = stack.pop();
	    Enumeration<CacheItem<Object>> elements = cache.get(C_PREVIOUS, iid);
	    while (elements.hasMoreElements()) {
		FolderCacheItem item = (FolderCacheItem) elements
			.nextElement();
		stack.push(item.getId());
		item.setExists(exists);
	    }
	}
    }

    /**
     * Adds or refreshes folders from server items and fires addedFolders with the shortcuts that
     * were new to the normal DataSet. A known id reuses its cached shortcut instead of building a
     * new one.
     */
    private synchronized void addFolders(MailFolderItem[] folders) {
	DataSet normal = getNormal();
	List<MailShortcut> v = new ArrayList<MailShortcut>();
	for (MailFolderItem folder : folders) {
	    int id = folder.getId();
	    Integer iid = id;
	    int parent = folder.getParent();
	    Integer iparent = parent;
	    FolderCacheItem item = (FolderCacheItem) cache.getFirstItem(C_ID,
		    iid);
	    boolean exists = true;
	    MailShortcut ms;
	    if (item == null) {
		ms = new MailShortcut(folder);
		item = new FolderCacheItem(ms);
		cache.put(item);
	    } else {
		ms = item.getMail();
	    }
	    // Parent id 0 counts as top level, and so does a parent missing from the cache; both keep
	    // exists true. A parent must therefore come before its children in the array if they are
	    // to inherit its flag.
	    if (parent != 0) {
		FolderCacheItem pItem = (FolderCacheItem) cache.getFirstItem(
			C_ID, iparent);
		if (pItem != null) {
		    exists = pItem.isExists();
		}
	    }
	    // status codes of the special folders
	    switch (folder.getStatus()) {
	    case MailConstants.INBOX_STATUS:
		inbox = ms;
		break;
	    case MailConstants.DRAFTS_STATUS:
		drafts = ms;
		break;
	    case MailConstants.TEMPLATES_STATUS:
		templates = ms;
		break;
	    case MailConstants.SENT_STATUS:
		sent = ms;
		break;
	    case MailConstants.TRASH_STATUS:
		trash = ms;
		break;
	    }
	    // Cached descendants take the flag before the folder's own item, so adding a folder under
	    // a removed parent marks its whole subtree as not existing.
	    setExistsForAllSubFolders(id, exists);
	    item.setExists(exists);
	    String name = Integer.toString(id);
	    // Example: folder 42 is stored under the name "42". A folder already present is not
	    // re-added and not announced again.
	    if (normal.getData(name) == null) {
		addDataNormal(ms);
		v.add(ms);
	    }
	}
	if (!v.isEmpty()) {
	    MailShortcut[] mss = v.toArray(new MailShortcut[v.size()]);
	    firePropertyChange("addedFolders", null, mss);
	}
    }

    /**
     * A folder whose parent changed is removed and added again so its cache entry gets the new
     * parent id. A folder with the same parent is updated in place and announced in
     * updatedFolders, and an unknown folder is simply added.
     */
    private void updateFolders(MailFolderItem[] folders) {
	DataSet normal = getNormal();
	List<MailShortcut> v = new ArrayList<MailShortcut>();
	for (MailFolderItem folder : folders) {
	    int id = folder.getId();
	    String name = Integer.toString(id);
	    MailShortcut ms = (MailShortcut) normal.getData(name);
	    if (ms != null) {
		MailFolderItem mfi = ms.getFolderItem();
		if (mfi.getParent() != folder.getParent()) {
		    removeFolders(new MailFolderItem[] { mfi });
		    addFolders(new MailFolderItem[] { folder });
		} else {
		    v.add(ms);
		    ms.updateFolder(folder);
		}
	    } else {
		addFolders(new MailFolderItem[] { folder });
	    }
	}
	if (!v.isEmpty()) {
	    MailShortcut[] mss = v.toArray(new MailShortcut[v.size()]);
	    firePropertyChange("updatedFolders", mss, null);
	}
    }

    /**
     * Marks all descendants as not existing and drops the folder's cache item in every case. The
     * entry is taken out of the normal DataSet and announced only when isRemovable() is true;
     * descendants stay registered.
     */
    private void removeFolders(MailFolderItem[] folders) {
	DataSet normal = getNormal();
	List<MailShortcut> v = new ArrayList<MailShortcut>();
	for (MailFolderItem folder : folders) {
	    int id = folder.getId();
	    FolderCacheItem item = (FolderCacheItem) cache.getFirstItem(C_ID,
		    Integer.valueOf(id));
	    setExistsForAllSubFolders(id, false);
	    String name = Integer.toString(id);
	    MailShortcut ms = (MailShortcut) normal.getData(name);
	    if (ms != null) {
		MailFolderItem mfi = ms.getFolderItem();
		if (mfi.isRemovable()) {
		    normal.removeData(ms);
		    v.add(ms);
		}
	    }
	    if (item != null) {
		cache.remove(item);
	    }
	}
	if (!v.isEmpty()) {
	    MailShortcut[] mss = v.toArray(new MailShortcut[v.size()]);
	    firePropertyChange("removedFolders", mss, null);
	}
    }

    /**
     * Does nothing for a folder already loaded or when the server returns no list. For the inbox,
     * any buffered checkedItems are added after the list exactly once.
     */
    private synchronized void getAllMail(final MailShortcut ms) {
	final MailBoxFolder folder = ms.getFolder();
	if (folder.isLoaded())
	    return;
	MailFolderItem mfi = ms.getFolderItem();
	MailItem[] items;
	try {
	    items = MailServices.getMailList(mfi.getId());
	    if (items == null)
		return;
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	    return;
	} catch (ServerTemporaryOutException e) {
	    return;
	}
	final MailItem[] finalItems = items;
	runEDTTask(new Runnable() {
	    public void run() {
		folder.addMail(finalItems);
		if (ms == inbox && checkedItems != null) {
		    folder.addMail(checkedItems);
		    checkedItems = null;
		}
	    }
	});
    }

    /**
     * Message ids are sent in the same order as the items, and each returned mail is matched to
     * its item by index. A null result or a null entry leaves that item as it is, and a vetoed
     * setMail is ignored.
     */
    private void getMail(MailItem[] mi) {
	int[] ids = new int[mi.length];
	for (int i = 0; i < mi.length; i++) {
	    ids[i] = mi[i].getMsgId();
	}
	InnerMail[] mail = getMail(ids);
	if (mail == null)
	    return;
	for (int i = 0; i < mi.length; i++) {
	    if (mail[i] != null) {
		try {
		    mi[i].setMail(mail[i]);
		} catch (PropertyVetoException e) {}
	    }
	}
    }

    /**
     * Returns null on any remote or temporary-out failure, and getMail(MailItem[]) then stops.
     */
    private InnerMail[] getMail(int[] id) {
	try {
	    return MailServices.getMail(id);
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	} catch (ServerTemporaryOutException e) {}
	return null;
    }

    /**
     * Boxes the id and looks it up by its decimal string name, the key addFolders uses.
     */
    public MailShortcut getFolder(int folderId) {
	return getFolder(Integer.valueOf(folderId));
    }

    public MailShortcut getFolder(Integer folderId) {
	String name = folderId.toString();
	return (MailShortcut) getNormal().getData(name);
    }

    /**
     * Linear scan that matches display names exactly. Several folders may share a name, and no
     * match gives an empty array, not null.
     */
    public MailShortcut[] getFolders(String folderName) {
	Enumeration<Data> elements = getNormal().elements();
	List<MailShortcut> v = new ArrayList<MailShortcut>();
	while (elements.hasMoreElements()) {
	    MailShortcut ms = (MailShortcut) elements.nextElement();
	    MailFolderItem mfi = ms.getFolderItem();
	    if (mfi.getName().equals(folderName)) {
		v.add(ms);
	    }
	}
	return v.toArray(new MailShortcut[v.size()]);
    }

    /**
     * Returns null when the server reports SEND_MAIL_OK, and otherwise a text for the user. A
     * shutdown gets its own message and is not logged.
     */
    public String sendMail(InnerMail mail) {
	String message = null;
	try {
		int errorCode = MailServices.sendMail(mail);
	    switch (errorCode) {
	    case MailConstants.SEND_MAIL_OK:
		break;
	    case MailConstants.SEND_MAIL_NOT_RECEIVERS:
		message = "No recipients entered!";
		break;
	    default:
		message = "The mail hasn't been sent.";
	    }
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
		message = "TCP connection error.";
	    } else {
		message = "The SOClass Server is shutting down.";
	    }
	} catch (ServerTemporaryOutException e) {
	    message = "Server temporary out!";
	}
	return message;
    }

    /**
     * Each DataSet supplies "mi" (the item) and "ms" (its folder shortcut), and the server's
     * results line up with it by index. A null result skips that entry. A moved result takes the
     * old item out of its folder and adds the returned item to trash.
     */
    private void removeMail(final DataSet[] ds) {
	try {
	    int[] msgids = new int[ds.length];
	    for (int i = 0; i < ds.length; i++) {
		MailItem mi = (MailItem) ds[i].getValue("mi");
		msgids[i] = mi.getMsgId();
	    }
	    final MailDeleteItem[] rslt = MailServices.deleteMail(msgids);
	    Runnable run = new Runnable() {
		public void run() {
		    for (int i = 0; i < ds.length; i++) {
			if (rslt[i] == null)
			    continue;
			MailShortcut ms = (MailShortcut) ds[i].getValue("ms");
			MailItem mi = (MailItem) ds[i].getValue("mi");
			if (!rslt[i].hasBeenMoved()) {
			    MailBoxFolder folder = ms.getFolder();
			    folder.removeMail(mi);
			} else {
			    MailBoxFolder folder = ms.getFolder();
			    folder.removeMail(mi);
			    mi = rslt[i].getItem();
			    folder = trash.getFolder();
			    folder.addMail(mi);
			}
		    }
		}
	    };
	    // Queued with invokeLater even when called on the EDT, so the model changes after this
	    // method returns.
	    SwingUtilities.invokeLater(run);
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	} catch (ServerTemporaryOutException e) {}
    }

    /**
     * Each entry also carries "folderId", the target. The returned item goes into the target's
     * folder after the original leaves its source, and a null result skips that entry.
     */
    private void moveMail(final DataSet[] ds) {
	try {
	    int[] msgids = new int[ds.length];
	    int[] folderids = new int[ds.length];
	    for (int i = 0; i < ds.length; i++) {
		MailItem mi = (MailItem) ds[i].getValue("mi");
		msgids[i] = mi.getMsgId();
		Integer folderId = (Integer) ds[i].getValue("folderId");
		folderids[i] = folderId.intValue();
	    }
	    final MailItem[] items = MailServices.moveMailTo(msgids, folderids);
	    Runnable run = new Runnable() {
		public void run() {
		    for (int i = 0; i < ds.length; i++) {
			if (items[i] == null)
			    continue;
			MailItem mi = (MailItem) ds[i].getValue("mi");
			MailShortcut ms = (MailShortcut) ds[i].getValue("ms");
			MailBoxFolder mbf = ms.getFolder();
			mbf.removeMail(mi);
			Integer folderId = (Integer) ds[i].getValue("folderId");
			ms = getFolder(folderId);
			mbf = ms.getFolder();
			mbf.addMail(items[i]);
		    }
		}
	    };
	    SwingUtilities.invokeLater(run);
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	} catch (ServerTemporaryOutException e) {}
    }

    /**
     * The source folder is left unchanged; each non-null returned copy is added to the folder
     * looked up from "folderId".
     */
    private void copyMail(final DataSet[] ds) {
	try {
	    int[] msgids = new int[ds.length];
	    int[] folderids = new int[ds.length];
	    for (int i = 0; i < ds.length; i++) {
		MailItem mi = (MailItem) ds[i].getValue("mi");
		msgids[i] = mi.getMsgId();
		Integer folderId = (Integer) ds[i].getValue("folderId");
		folderids[i] = folderId.intValue();
	    }
	    final MailItem[] items = MailServices.copyMailTo(msgids, folderids);
	    Runnable run = new Runnable() {
		public void run() {
		    for (int i = 0; i < ds.length; i++) {
			if (items[i] == null)
			    continue;
			MailShortcut ms = (MailShortcut) ds[i].getValue("ms");
			Integer folderId = (Integer) ds[i].getValue("folderId");
			ms = getFolder(folderId);
			MailBoxFolder mbf = ms.getFolder();
			mbf.addMail(items[i]);
		    }
		}
	    };
	    SwingUtilities.invokeLater(run);
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	} catch (ServerTemporaryOutException e) {}
    }

    /**
     * Each restored item goes back to the folder given by its previous folder id, or to the inbox
     * when that folder is no longer registered.
     */
    private void undeleteMail(final DataSet[] ds) {
	try {
	    int[] ids = new int[ds.length];
	    for (int i = 0; i < ds.length; i++) {
		MailItem mi = (MailItem) ds[i].getValue("mi");
		ids[i] = mi.getMsgId();
	    }
	    final MailItem[] items = MailServices.undeleteMail(ids);
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    for (int i = 0; i < ds.length; i++) {
			if (items[i] == null)
			    continue;
			MailItem mi = (MailItem) ds[i].getValue("mi");
			MailShortcut ms = (MailShortcut) ds[i].getValue("ms");
			MailBoxFolder folder = ms.getFolder();
			folder.removeMail(mi);
			ms = getFolder(mi.getPreviousFId());
			if (ms == null) {
			    ms = inbox;
			}
			folder = ms.getFolder();
			folder.addMail(items[i]);
		    }
		}
	    });
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	} catch (ServerTemporaryOutException e) {}
    }

    /**
     * The Data name is a folder display name, and the first folder with that name gets the mail;
     * when no folder matches, nothing is saved.
     */
    private void saveMail(Data data) {
	try {
	    String folderName = (String) data.getName();
	    final InnerMail mail = (InnerMail) data.getContent();
	    MailShortcut[] mss = getFolders(folderName);
	    if (mss == null || mss.length <= 0)
		return;
		final MailShortcut ms = mss[0];
	    MailFolderItem mfi = ms.getFolderItem();
	    final MailItem item = MailServices.saveAsMail(mail, mfi.getId());
	    if (item != null) {
		runEDTTask(new Runnable() {
		    public void run() {
			MailBoxFolder mbf = ms.getFolder();
			mbf.addMail(item);
		    }
		});
	    }
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	} catch (ServerTemporaryOutException e) {}
    }

    /**
     * Adds an "error" list and a "warning" list to the DataSet only when they have entries.
     * Example: a mail with only Cc recipients gets one error for the empty To list, while a mail
     * with no recipients gets the same error text twice.
     */
    private void checkForCorrection(DataSet ds) {
	Data d = ds.getData("mail");
	if (d == null)
	    return;
	InnerMail mail = (InnerMail) d.getContent();
	List<String> err = new ArrayList<String>();
	List<String> wrn = new ArrayList<String>();
	String strs[] = mail.getAllRecipients();
	String subject;
	if (strs == null || strs.length == 0) {
	    err.add("To: Missing recipients.");
	}
	strs = mail.getRecipients("To");
	if (strs == null || strs.length == 0) {
	    err.add("To: Missing recipients.");
	}
	subject = mail.getSubject();
	if (subject == null || subject.length() == 0) {
	    wrn.add("Subject: Missing subject.");
	}
	if (!err.isEmpty()) {
	    ds.addData(new DataField("error", err));
	}
	if (!wrn.isEmpty()) {
	    ds.addData(new DataField("warning", wrn));
	}
    }

    /**
     * Needs "ms", "mi" and "mail" entries with non-null content; if any is missing it returns
     * without calling the server. The server gets the folder id and message id.
     */
    private void updateMail(DataSet ds) {
	try {
	    Data d = ds.getData("ms");
	    MailShortcut ms;
	    if (d == null || (ms = ((MailShortcut) d.getContent())) == null)
		return;
	    d = ds.getData("mi");
	    MailItem mi;
	    if (d == null || (mi = ((MailItem) d.getContent())) == null)
		return;
	    d = ds.getData("mail");
	    InnerMail mail;
	    if (d == null || (mail = ((InnerMail) d.getContent())) == null)
		return;
	    MailFolderItem mfi = ms.getFolderItem();
	    MailServices.updateMail(mail, mfi.getId(), mi.getMsgId());
	} catch (RemoteException e) {
	    if (!(e instanceof ShutdownException)
		    && !(e.getCause() instanceof ShutdownException)) {
		Logger.getLogger(MailBox.class.getName()).log(Level.SEVERE,
			null, e);
	    }
	} catch (ServerTemporaryOutException e) {}
    }

    /**
     * Sends the event to the server with the parent shortcut's id, or 0 when there is none, and
     * points the reply back at its own source.
     */
    protected ServerEvent callApplyEvent(Object binderType, ServerEvent e)
	    throws RemoteException, ServerTemporaryOutException {
	int shortcutId = 0;
	BinderShortcut parentShortcut = getParentShortcut();
	if (parentShortcut != null) {
	    shortcutId = parentShortcut.getShortcutId();
	}
	ConnectionToServer connection = ConnectionToServer.getConnection();
	e = connection.applyEvent(binderType, shortcutId, e);
	if (e != null) {
	    e.newDestination(e.getSource());
	}
	return e;
    }

    /**
     * Starts a new thread for every call, so handlers that block on remote calls do not hold the
     * caller's thread.
     */
    public void applyEventNewThread(final KernelEvent evt) {
	new Thread() {
	    public void run() {
		applyEvent(evt);
	    }
	}.start();
    }

    /**
     * Only the parent shortcut is saved; folders and mail are fetched from the server again after
     * loading.
     */
    public void saveDesktop(DesktopOutputStream sos) throws IOException {
	sos.writeObject(getParentShortcut());
    }

    public void loadDesktop(DesktopInputStream sis) throws IOException,
	    ClassNotFoundException {
	setParentShortcut((BinderShortcut) sis.readObject());
    }

    /**
     * Transient state is rebuilt after deserialization: the load flag is cleared, the special
     * shortcuts are set to null, and the cache is empty, so folders load again on the next frame
     * open.
     */
    private void readObject(ObjectInputStream in) throws IOException,
	    ClassNotFoundException {
	in.defaultReadObject();
	opened = false;
	inbox = drafts = templates = sent = trash = null;
	cache = new Cache<Object>(new String[] { C_ID, C_PREVIOUS, C_MAIL });
    }

    /**
     * Cache entry for one folder. The exists flag is kept outside the indexed values and is false
     * until addFolders or setExistsForAllSubFolders sets it.
     */
    static class FolderCacheItem extends CacheItem<Object> {

	private static final long serialVersionUID = -6215661034302787467L;

	/**
	 * Fills the values in the column order given to the superclass: id, parent id, shortcut.
	 */
	private static Object[] create(MailShortcut ms) {
	    Object[] rslt = new Object[3];
	    MailFolderItem folder = ms.getFolderItem();
	    rslt[0] = Integer.valueOf(folder.getId());
	    rslt[1] = Integer.valueOf(folder.getParent());
	    rslt[2] = ms;
	    return rslt;
	}

	private boolean exists = false;

	FolderCacheItem(MailShortcut ms) {
	    super(new String[] { C_ID, C_PREVIOUS, C_MAIL }, create(ms));
	}

	/**
	 * Reads with the same literal keys as the C_ID, C_PREVIOUS and C_MAIL columns.
	 */
	public int getId() {
	    return ((Integer) get("id")).intValue();
	}

	public int getParent() {
	    return ((Integer) get("prev")).intValue();
	}

	public MailShortcut getMail() {
	    return (MailShortcut) get("mail");
	}

	public boolean isExists() {
	    return exists;
	}

	public void setExists(boolean exists) {
	    this.exists = exists;
	}

    }

    /**
     * Casts the event source to the type each id expects, so a sender has to supply exactly that
     * type.
     */
    private class RuleImpl extends Rule {

	protected void apply(KernelEvent event) {
	    final int id = event.getID();
	    switch (id) {
	    // Folders load first so the inbox and sent shortcuts exist before the two checks buffer or
	    // fetch their items.
	    case MailConstants.INTERNAL_FRAME_OPENED:
		loadAllFolders();
		checkMailBox(false);
		checkSentFolder(false);
		break;
	    case MailConstants.CHECK_MAIL_BOX:
		checkMailBox(true);
		break;
	    case MailConstants.CHECK_SENT_FOLDER:
		checkSentFolder(true);
		break;
	    case MailConstants.GET_MAILS_LIST:
		getAllMail((MailShortcut) event.getSource());
		break;
	    case MailConstants.GET_MAILS:
		getMail((MailItem[]) event.getSource());
		break;
	    case MailConstants.REMOVE_MAILS:
		removeMail((DataSet[]) event.getSource());
		break;
	    case MailConstants.COPY_MAILS:
		copyMail((DataSet[]) event.getSource());
		break;
	    case MailConstants.MOVE_MAILS:
		moveMail((DataSet[]) event.getSource());
		break;
	    case MailConstants.UNDELETE_MAILS:
		undeleteMail((DataSet[]) event.getSource());
		break;
	    case MailConstants.NEW_FOLDER:
		newFolder((MailFolderItem) event.getSource());
		break;
	    case MailConstants.DELETE_FOLDER:
		deleteFolder((MailShortcut) event.getSource());
		break;
	    // The source is a two-element array of source and destination folders. A failed copy
	    // consumes the event, so later handlers do not act on it.
	    case MailConstants.COPY_FOLDER: {
		MailFolderItem from = ((MailFolderItem[]) event.getSource())[0];
		MailFolderItem dest = ((MailFolderItem[]) event.getSource())[1];
		if (!copyFolder(from, dest)) {
		    event.consume();
		}
		break;
	    }
	    case MailConstants.MOVE_FOLDER: {
		MailFolderItem from = ((MailFolderItem[]) event.getSource())[0];
		MailFolderItem dest = ((MailFolderItem[]) event.getSource())[1];
		if (!moveFolder(from, dest)) {
		    event.consume();
		}
		break;
	    }
	    case MailConstants.UNDELETE_FOLDER:
		undeleteFolder((MailShortcut) event.getSource());
		break;
	    case MailConstants.EMPTY_TRASH:
		emptyTrash();
		break;
	    case MailConstants.SAVE_AS_MAIL:
		saveMail((Data) event.getSource());
		break;
	    case MailConstants.UPDATE_MAIL:
		updateMail((DataSet) event.getSource());
		break;
	    case MailConstants.IS_MAIL_CORRECTED:
		checkForCorrection((DataSet) event.getSource());
		break;
	    case MailConstants.CHECK_EXT_MAIL_BOX:
		checkExternalMailBox((DataSet) event.getSource());
		break;
	    }
	}

    }

}
