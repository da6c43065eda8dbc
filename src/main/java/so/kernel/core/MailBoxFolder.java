package so.kernel.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import so.kernel.core.mail.MailFolderItem;
import so.kernel.core.mail.MailItem;
import so.kernel.core.persistence.DesktopInputStream;

/** This class is the Desktop specific representation of a MailFolderItem.
 * The content of this folder is not known until it is loaded the first time.
 * @see so.kernel.core.mail.MailFolderItem
 */
public class MailBoxFolder extends Folder
{

	/**
	 * Fixed stream identifier; changing it makes previously serialized folders unreadable.
	 */
	private static final long serialVersionUID = 4728922811728013802L;

	private MailFolderItem folder;

	/**
	 * Transient so a deserialized folder starts unloaded and falls back to the item counts until
	 * mail is added again.
	 */
	private transient boolean loaded = false;

	/** Constructs a new MailBoxFolder. */
	public MailBoxFolder()
	{

		this("MailBoxFolder");
	}

	public MailBoxFolder(String name)
	{

		super(name);
	}

	/** Creates a new MailBoxFolder from a MailFolderItem. */
	public MailBoxFolder(MailFolderItem folder)
	{

		this(folder.getName());
		this.folder = folder;
	}

	/** Returns the number of mail in this folder. */
	public int getMailCount()
	{

		// Before the first load the local set is empty, so the count comes from the item;
		// afterwards it comes from the local entries.
		if (loaded)
		{
			DataSet normal = getNormal();
			return normal.getSize();
		}
		else
			return folder.getMailCount();
	}

	/** Returns the number of unread mail in this folder. */
	public int getUnreadMailCount()
	{

		// Unloaded folders report the item's count; loaded ones count unread entries locally.
		if (!loaded)
		{
			return folder.getUnreadMailCount();
		}
		else
		{
			DataSet normal = getNormal();
			int count = 0;
			Enumeration<Data> _enum = normal.elements();
			while (_enum.hasMoreElements())
			{
				// Every entry in the normal set is assumed to be a MailItem; any other Data here
				// throws ClassCastException.
				MailItem mi = (MailItem) _enum.nextElement();
				if (mi.isUnread())
					count++;
			}

			return count;
		}
	}

	/** No data for initialization. */
	public void initializeData() {}

	/** Returns the original MailFolderItem that was used for creating
	 * this folder. */
	public MailFolderItem getFolderItem()
	{

		return folder;
	}

	/** Returns wether this folder is loaded. */
	public boolean isLoaded()
	{

		return loaded;
	}

	void setLoaded(boolean loaded)
	{

		this.loaded = loaded;
	}

	/** Called when there was a status change in the visual representation
	 * of a MailFolderItem.
	 */
	public synchronized void updateFolder()
	{

		// Old and new values differ on purpose so the change event always fires.
		firePropertyChange("updatedFolder", Boolean.TRUE, Boolean.FALSE);
	}

	/** Adds an array of MailItems to the folder. */
	public synchronized void addMail(MailItem mis[])
	{

		DataSet normal = getNormal();
		List<MailItem> v = new ArrayList<>();
		// A null array adds nothing but still marks the folder loaded.
		for (int i = 0; mis != null && i < mis.length; i++)
		{
			MailItem mi = mis[i];
			// Items are matched by name; a name already present is skipped, so duplicates in the
			// input are added once.
			if (normal.getData(mi.getName()) == null)
			{
				// A clone is stored, so later changes to the caller's item do not reach the
				// folder.
				mi = (MailItem) mi.clone();
				normal.addData(mi);
				v.add(mi);
			}
		}

		// Set even when nothing was added, so an empty server answer still counts as a completed
		// load.
		loaded = true;
		// Listeners get one batch event with only the newly added clones, and none when nothing
		// was new.
		if (!v.isEmpty())
		{
			MailItem mis2[] = v.toArray(new MailItem[v.size()]);
			firePropertyChange("addMails", null, mis2);
		}
	}

	/** Adds all MailItems from a DataSet. */
	public synchronized void addMail(DataSet root)
	{

		DataSet normal = getNormal();
		// Every element of root must be a MailItem, or the cast below fails.
		Enumeration<Data> _enum = root.elements();
		List<MailItem> v = new ArrayList<>();
		while (_enum.hasMoreElements())
		{
			MailItem mi = (MailItem) _enum.nextElement();
			if (normal.getData(mi.getName()) == null)
			{
				mi = (MailItem) mi.clone();
				normal.addData(mi);
				v.add(mi);
			}
		}

		loaded = true;
		if (!v.isEmpty())
		{
			MailItem mis[] = v.toArray(new MailItem[v.size()]);
			firePropertyChange("addMails", null, mis);
		}
	}

	/** Deletes all MailItems from this folder. */
	public synchronized void emptyMail()
	{

		getNormal().clear();
		// Fired after clearing, with differing values so listeners always see it; the loaded flag
		// is left as is.
		firePropertyChange("emptyFolder", Boolean.TRUE, Boolean.FALSE);
	}

	/** Removes a MailItem from this folder. */
	public synchronized void removeMail(MailItem mi)
	{

		DataSet normal = getNormal();
		// Compares by identity, so only the exact stored clone is removed; an equal item from
		// elsewhere is ignored.
		if (normal.getData(mi.getName()) == mi)
		{
			normal.removeData(mi);
			firePropertyChange("removedMail", mi, null);
		}
	}

	/** Adds another MailItem to this folder. */
	public synchronized void addMail(MailItem mi)
	{

		// Ignored until the folder is loaded, so a single mail cannot make a partial content look
		// complete.
		if (loaded)
		{
			DataSet normal = getNormal();
			if (normal.getData(mi.getName()) == null)
			{
				mi = (MailItem) mi.clone();
				normal.addData(mi);
			}
			// Fired even for a duplicate name; then it carries the caller's item, not the stored
			// one.
			firePropertyChange("addMail", null, mi);
		}
	}

	/** Loads the folder and keeps only the drawer shortcuts of its content. */
	public void loadDesktop(DesktopInputStream sis)
			throws IOException, ClassNotFoundException
	{

		super.loadDesktop(sis);

		// Content is dropped after loading; mail is fetched again rather than restored.
		tryToSetContent(null);

		// Entries are collected first and removed afterwards so the set is not changed while it is
		// enumerated.
		List<Data> v = new ArrayList<>();
		DataSet normal = getNormal();
		Enumeration<Data> _enum = normal.elements();
		while (_enum.hasMoreElements())
		{
			Data d = _enum.nextElement();
			if (!(d instanceof DrawerShortcut))
				v.add(d);
		}

		for (Data d : v)
		{
			normal.removeData(d);
		}
	}

	// read object for restoring the correct status
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{

		in.defaultReadObject();
		// The loaded state never survives deserialization.
		loaded = false;
	}

}
