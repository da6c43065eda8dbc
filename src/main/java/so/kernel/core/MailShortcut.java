package so.kernel.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Locale;

import so.i18n.IntlObj;
import so.i18n.MultiLinguisticListener;
import so.i18n.Translator;
import so.kernel.core.mail.MailConstants;
import so.kernel.core.mail.MailFolderItem;

/** This class represents a MailShortcut as an item in
 * the desktop.
 * @see so.kernel.core.DrawerShortcut
 */
public class MailShortcut extends BinderShortcut
{

	private static final long serialVersionUID = 5747751527095755168L;

	private MailFolderItem item;
	private MailBoxFolder folder;

	/** Create a new MailShortcut from a MailFolderItem. */
	public MailShortcut(MailFolderItem item)
	{

		// The folder id as text becomes the shortcut name and the keys set holds the same id.
		super(Integer.toString(item.getId()), "MailFolder",
				"so.kernel.core.MailBoxFolder",
				"so.kernel.client.ClientMailBox",
				"so.kernel.client.VisualMailBox",
				createKey(item), (String) null, item.getName());
		this.item = item;
		folder = new MailBoxFolder(item);
		initI18N();
	}

	/** Creates a new MailShortcut without binder classes.
	 * A new MailBoxFolder is created from the item.
	 * @see so.kernel.core.MailBoxFolder
	 */
	public MailShortcut(MailFolderItem item, MailBoxFolder folder)
	{

		// Binder classes are null, and the passed folder is ignored; a new MailBoxFolder is built
		// from the item.
		super(Integer.toString(item.getId()), "MailFolder", (String) null,
				(String) null, (String) null,
				createKey(item), (String) null, item.getName());
		this.item = item;
		this.folder = new MailBoxFolder(item);
		initI18N();
	}

	// creates the keys data set
	private static DataSet createKey(MailFolderItem item)
	{

		// Named "keys" so MailFolderShortcut accepts it.
		DataSet keys = new DataSet("keys");
		keys.addData(new DataField("id", item.getId()));
		return keys;
	}

	private void initI18N()
	{

		int status = item.getStatus();
		boolean flag = false;
		switch (status)
		{
			// A folder is translated only when its status and its name both match a system folder.
			case MailConstants.INBOX_STATUS:
				if ("Inbox".equals(item.getName()))
					flag = true;
				break;
			case MailConstants.SENT_STATUS:
				if ("Sent".equals(item.getName()))
					flag = true;
				break;
			case MailConstants.TRASH_STATUS:
				if ("Trash".equals(item.getName()))
					flag = true;
				break;
			case MailConstants.TEMPLATES_STATUS:
				if ("Templates".equals(item.getName()))
					flag = true;
				break;
			case MailConstants.DRAFTS_STATUS:
				if ("Drafts".equals(item.getName()))
					flag = true;
				break;
		}

		if (flag) // need to do translation
		{
			// The translated name is used as the description, and a listener keeps it current on
			// language changes.
			String str = lng(item.getName());
			if (str.equals(item.getName()))
			{

				setDescription("");
			}
			setDescription(str);
			listener = new MultiLinguisticListenerImpl();
			Translator.getTranslator().addMultiLinguisticListener(listener);
		}

	}

	/** Returns the MailFolderItem. */
	public MailFolderItem getFolderItem()
	{

		return item;
	}

	/** Returns the underlying MailBoxFolder. */
	public MailBoxFolder getFolder()
	{

		return folder;
	}

	/** Deletes all mail from this mail folder. */
	public void emptyMail()
	{

		folder.emptyMail();
	}

	/** Updates the mail folder. */
	public void updateFolder(MailFolderItem item)
	{

		// A rename replaces the description and the folder object; the old folder's loaded content
		// is not carried over.
		if (!item.getName().equals(this.item.getName()))
		{
			setDescription(item.getName());
			folder = new MailBoxFolder(item);
		}
		this.item = item;
		// Notification goes to the current folder, which after a rename is the new one.
		folder.updateFolder();
	}

	private class MultiLinguisticListenerImpl implements MultiLinguisticListener
	{
		public void languageChanged(Locale newLocale)
		{

			String str = getDescription();
			// Translation works from the current description text.
			str = Translator.getTranslator().translateOld(str);
			setDescription(str);
		}
	};

	/**
	 * Transient and cleared on read, so a deserialized shortcut is no longer registered for
	 * language changes.
	 */
	private transient MultiLinguisticListener listener;

	// read object for restoring the correct status
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{

		in.defaultReadObject();
		listener = null;
	}

	/** Helper translate method for reducing overhead. */
	public static String lng(String property)
	{

		return IntlObj.createMessage("Mail", property);
	}

}
