package so.kernel.core;

import java.rmi.RemoteException;

import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.mail.MailDeleteItem;
import so.kernel.core.mail.MailFolderItem;
import so.kernel.core.mail.MailFolderItemSet;
import so.kernel.core.mail.MailItem;

/** All mail manipulation functions are available over
 * this class.
 */
public final class MailServices
{

	private MailServices() {}

	/** Returns all folders for the current user. */
	public static MailFolderItemSet getMailFolders()
	throws RemoteException, ServerTemporaryOutException
	{

		// Each call fetches the current server connection; remote failures surface as
		// RemoteException or ServerTemporaryOutException.
		return ConnectionToServer.getConnection().getMailFolders();
	}

	/** Checks for new mail in the Inbox folder. */
	public static MailItem[] checkMailBox()
	throws RemoteException, ServerTemporaryOutException
	{

		// Returns whatever the server reports for the Inbox; nothing is cached here.
		return ConnectionToServer.getConnection().checkMailBox();
	}

	/** Checks for new mail in an external mail box. */
	public static void checkExternalMailBox(String emailAccount, Object pass)
	throws RemoteException, ServerTemporaryOutException
	{

		// The password is passed through unchanged as an Object.
		ConnectionToServer.getConnection().checkExternalMailBox(emailAccount, pass);
	}

	/** Returns the sent folder. */
	public static MailItem[] checkSentFolder()
	throws RemoteException, ServerTemporaryOutException
	{

		return ConnectionToServer.getConnection().checkSentFolder();
	}

	/** Empties the trash folder. */
	public static MailFolderItemSet emptyTrash()
	throws RemoteException, ServerTemporaryOutException
	{

		// Returns the folder set as the server gives it back after emptying.
		return ConnectionToServer.getConnection().emptyTrash();
	}

	/** Adds a folder. */
	public static MailFolderItem addFolder(MailFolderItem folder)
	throws RemoteException, ServerTemporaryOutException
	{

		return ConnectionToServer.getConnection().addFolder(folder);
	}

	/** Updates a folder. */
	public static boolean updateFolder(MailFolderItem folder)
	throws RemoteException, ServerTemporaryOutException
	{

		return ConnectionToServer.getConnection().updateFolder(folder);
	}

	/** Copy folder. */
	public static MailFolderItemSet copyFolder(MailFolderItem source,
			MailFolderItem destination) throws RemoteException,
		ServerTemporaryOutException
	{

		// Copy, move, delete and undelete return the resulting folder set so callers can rebuild
		// their view.
		return ConnectionToServer.getConnection().copyFolder(source, destination);
	}

	/** Move folder. */
	public static MailFolderItemSet moveFolder(MailFolderItem source,
			MailFolderItem destination) throws RemoteException,
		ServerTemporaryOutException
	{

		return ConnectionToServer.getConnection().moveFolder(source, destination);
	}

	/** Delete folder. */
	public static MailFolderItemSet deleteFolder(MailFolderItem folder)
	throws RemoteException, ServerTemporaryOutException
	{

		return ConnectionToServer.getConnection().deleteFolder(folder);
	}

	/** Undelete folder. */
	public static MailFolderItemSet undeleteFolder(MailFolderItem folder)
	throws RemoteException, ServerTemporaryOutException
	{

		return ConnectionToServer.getConnection().undeleteFolder(folder);
	}

	/** Send a mail. */
	public static int sendMail(InnerMail mail)
	throws RemoteException, ServerTemporaryOutException
	{

		// The int result is passed through from the server unchanged.
		return ConnectionToServer.getConnection().sendMail(mail);
	}

	/** Returns a mail list. */
	public static MailItem[] getMailList(int folderId)
	throws RemoteException, ServerTemporaryOutException
	{

		return ConnectionToServer.getConnection().getMailList(folderId);
	}

	/** Get multiples mails. */
	public static InnerMail[] getMail(int id[])
	throws RemoteException, ServerTemporaryOutException
	{

		// Ids are sent as given; the order and length of the result depend on the server.
		return ConnectionToServer.getConnection().getMail(id);
	}

	/** Delete an array of mails. */
	public static MailDeleteItem[] deleteMail(int id[])
	throws RemoteException, ServerTemporaryOutException
	{

		return ConnectionToServer.getConnection().deleteMail(id);
	}

	/** Undelete an array of mails. */
	public static MailItem[] undeleteMail(int id[])
	throws RemoteException, ServerTemporaryOutException
	{

		return ConnectionToServer.getConnection().undeleteMail(id);
	}

	/** Moves mails to a specific folder. */
	public static MailItem[] moveMailTo(int id[], int destinationFolder[])
	throws RemoteException, ServerTemporaryOutException
	{

		// Both arrays are sent to the server as given; no length check is done here.
		return ConnectionToServer.getConnection().moveMailTo(id, destinationFolder);
	}

	/** Copies mails to a specific folder. */
	public static MailItem[] copyMailTo(int id[], int destinationFolder[])
	throws RemoteException, ServerTemporaryOutException
	{

		return ConnectionToServer.getConnection().copyMailTo(id, destinationFolder);
	}

	/** Saves a mail. */
	public static MailItem saveAsMail(InnerMail mail, int folder)
	throws RemoteException, ServerTemporaryOutException
	{

		return ConnectionToServer.getConnection().saveAsMail(mail, folder);
	}

	/** Updates a mail. */
	public static Boolean updateMail(InnerMail mail, int folder, int msgId)
	throws RemoteException, ServerTemporaryOutException
	{

		// The boxed result may be null, depending on the server.
		return ConnectionToServer.getConnection().updateMail(mail, folder, msgId);
	}

	/** Sets the unreading flag for a mail. */
	public static void setUnreadFlag(int msgId, boolean unread)
	throws RemoteException, ServerTemporaryOutException
	{

		// Only changes the server flag; local MailItem objects are not updated.
		ConnectionToServer.getConnection().setUnreadFlag(msgId, unread);
	}

}
