/*
 * Keeps two lists of folders, ok and no, and takes a folder out of one list when it is added to
 * the other. Every public method locks on this object, and the read methods return copies, so
 * callers never hold the live lists. Matching goes through MailFolderItem.equals, so folders are
 * compared by id.
 */
package so.kernel.core.mail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MailFolderItemSet implements Serializable {
	
	private static final long serialVersionUID = 7297288363374313945L;
	
	/**
	 * The add and set methods take a folder out of the other list before adding it, but they do
	 * not check for a copy already in the same list.
	 */
	private final List<MailFolderItem> ok = new ArrayList<MailFolderItem>();
	
	private final List<MailFolderItem> no = new ArrayList<MailFolderItem>();
	
	public MailFolderItemSet() {}
	
	/**
	 * Unlike the other methods, the constructors take no lock.
	 */
	public MailFolderItemSet(MailFolderItem[] ok, MailFolderItem[] no) {
		setOK(ok);
		setNO(no);
	}
	
	public MailFolderItemSet(Collection<MailFolderItem> ok, Collection<MailFolderItem> no) {
		setOK(ok);
		setNO(no);
	}
	
	
	/**
	 * setOK runs before setNO, so a folder passed in both ends up only in no. With id 5 in both,
	 * setOK puts it in ok, then setNO clears no and addNOItem moves it out of ok.
	 */
	public void set(MailFolderItem[] ok, MailFolderItem[] no) {
		synchronized(this) {
			setOK(ok);
			setNO(no);
		}
	}

	public void set(Collection<MailFolderItem> ok, Collection<MailFolderItem> no) {
		synchronized(this) {
			setOK(ok);
			setNO(no);
		}
	}


	/**
	 * This array form moves each folder through addOKItem, which drops only the first matching
	 * entry from no. The collection form below drops every matching entry at once.
	 */
	public void setOK(MailFolderItem[] folders) {
		synchronized(this) {
			ok.clear();
			for(int i = 0; i < folders.length; i++) {
				addOKItem(folders[i]);
			}
		}
	}


	public void setOK(Collection<MailFolderItem> folders) {
		synchronized(this) {
			ok.clear();
			no.removeAll(folders);
			ok.addAll(folders);
		}
	}

	public void setNO(MailFolderItem[] folders) {
		synchronized(this) {
			no.clear();
			for(int i = 0; i < folders.length; i++) {
				addNOItem(folders[i]);
			}
		}
	}

	public void setNO(Collection<MailFolderItem> folders) {
		synchronized(this) {
			no.clear();
			ok.removeAll(folders);
			no.addAll(folders);
		}
	}

	public void addOKItem(MailFolderItem folder) {
		synchronized(this) {
			no.remove(folder);
			ok.add(folder);
		}
	}
	
	public void addOKItem(Collection<MailFolderItem> folders) {
		synchronized(this) {
			// Removes from the caller's collection any folder already in ok, so the passed
			// collection is changed and must be modifiable. Only the remaining folders are then
			// taken out of no and appended.
			folders.removeAll(ok);
			no.removeAll(folders);
			ok.addAll(folders);
		}
	}

	public void addNOItem(MailFolderItem folder) {
		synchronized(this) {
			ok.remove(folder);
			no.add(folder);
		}
	}

	public void addNOItem(Collection<MailFolderItem> folders) {
		synchronized(this) {
			// Mirrors the ok version: the caller's collection loses folders already in no.
			folders.removeAll(no);
			ok.removeAll(folders);
			no.addAll(folders);
		}
	}

	public void removeOKItem(MailFolderItem folder) {
		synchronized(this) {
			ok.remove(folder);
		}
	}

	public void removeOKItem(Collection<MailFolderItem> folders) {
		synchronized(this) {
			ok.removeAll(folders);
		}
	}


	public void removeNOItem(MailFolderItem folder) {
		synchronized(this) {
			no.remove(folder);
		}
	}

	public void removeNOItem(Collection<MailFolderItem> folders) {
		synchronized(this) {
			no.removeAll(folders);
		}
	}
	
	/**
	 * List.remove takes out only the first matching entry in each list.
	 */
	public void removeItem(MailFolderItem folder) {
		synchronized(this) {
			ok.remove(folder);
			no.remove(folder);
		}
	}
	
	public void removeItem(Collection<MailFolderItem> folders) {
		synchronized(this) {
			ok.removeAll(folders);
			no.removeAll(folders);
		}
	}


	/**
	 * The copy is taken under the lock, so later changes to the set do not show in the returned
	 * list, and changes to that list do not reach the set.
	 */
	public List<MailFolderItem> ok() {
		synchronized(this) {
			return new ArrayList<MailFolderItem>(ok);
		}
	}
	
	public int sizeOK() {
		synchronized(this) {
			return ok.size();
		}
	}

	public List<MailFolderItem> no() {
		synchronized(this) {
			return new ArrayList<MailFolderItem>(no);
		}
	}
	
	public int sizeNO() {
		synchronized(this) {
			return no.size();
		}
	}
	
	public MailFolderItem[] okToArray() {
		synchronized(this) {
			return ok.toArray(new MailFolderItem[ok.size()]);
		}
	}
	
	public MailFolderItem[] noToArray() {
		synchronized(this) {
			return no.toArray(new MailFolderItem[no.size()]);
		}
	}

}
