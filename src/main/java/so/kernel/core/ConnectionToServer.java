package so.kernel.core;

import java.rmi.RemoteException;
import java.util.Locale;

import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.ht.HTResponse;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.mail.MailDeleteItem;
import so.kernel.core.mail.MailFolderItem;
import so.kernel.core.mail.MailFolderItemSet;
import so.kernel.core.mail.MailItem;
import so.kernel.core.notary.SignatureInfo;
import so.kernel.core.notary.SignatureRecord;
import so.util.WeakCollection;

/**
 * This class is the main client access point to the server capabilities.
 *
 */
public abstract class ConnectionToServer {

    /**
     * Holds connections weakly, so a connection nobody references can drop out of the pool.
     */
    private static final WeakCollection<ConnectionToServer> CONNECTIONS = new WeakCollection<ConnectionToServer>();

    /**
     * Extracts a connection from the pool of existing connections
     *
     * @return the last registered connection that is still alive or
     * {@code null} if there is none.
     */
    public static ConnectionToServer getConnection() {
        ConnectionToServer connection = null;
        synchronized (CONNECTIONS) {
            for (int i = 0; i < CONNECTIONS.size(); i++) {
                ConnectionToServer o = CONNECTIONS.get(i);
                if (null != o) {
                    connection = o;
                }
            }
        }
        return connection;
    }

    /**
     * Registers this instance of {@link ConnectionToServer} in the global
     * connection pool, so it could be used later directly without any reference
     * to its instance.
     */
    protected ConnectionToServer() {
        synchronized (CONNECTIONS) {
            CONNECTIONS.add(this);
        }
    }

    /**
     * Gets the name of the server provides service for this connection.
     *
     * @return String server name
     */
    public abstract String getServerName();

    /**
     * Checks whether this connection to the server is still valid.
     *
     * @return {@code true} if this connection is valid, {@code false} otherwise
     */
    public abstract boolean isConnected();

    /**
     * Checks whether the server is aware of the client user login
     *
     * @return {@code true} iff there is previous successful login code call
     * from remote side on the connected server
     */
    public abstract boolean isLogin();

    /**
     * Returns user name for this connection.
     *
     * @return User name that this connection uses for login the server or blank
     * string if connection has not performed login procedure yet. To check the
     * current login status use method {@code isLogin()}.
     */
    public abstract String getUserName();

    /**
     * Tells the user that what the corresponded BinderId of the current client
     * connection.
     *
     * @return current user BinderId
     */
    public abstract Integer getUserId();

    /**
     * Retrieves the corresponded user biometrics info for the biometrics
     * authentication.
     *
     * @return biometrics info binary data
     */
    public abstract byte[] getUserBiometricsInfo(int binderId) throws RemoteException, ServerTemporaryOutException;

    /**
     * Returns simple structure that contains some info about desktops available
     * for the current desktop.
     *
     * @return simple structure that contains some info about desktops on the
     * corresponded server
     */
    public abstract DesktopInfo getDesktopInfo();

    /**
     * Saves the application preferences for the current logged user
     *
     * @param aaid is the ID of some registered application
     * @param prefVal is the preference value represented as a byte array
     * @return {@code true} if save operation done successfully or
     * {@code false} otherwise
     *
     */
    public abstract boolean saveAppPreferences(int aaid, String appName, byte[] prefVal) throws RemoteException, ServerTemporaryOutException;

    /**
     * Loads the application preference value
     *
     * @param aaid is the ID of some registered application
     * @param defaultValue is the default preference value for initial save on
     * the client side (optional, can be {@code null})
     * @return byte array of the saved preference value or {@code defaultValue}
     * for special case when there is no record for the requested preference
     * found
     *
     */
    public abstract byte[] loadAppPreferences(int aaid, String appName, byte[] defaultValue) throws RemoteException, ServerTemporaryOutException;

    /**
     * Loads a resource bundle from the server.
     *
     * @param name the base name of the bundle
     * @param locale the locale for which a bundle is desired
     * @param oldgv the version of the bundle held on the client side
     * @return serialized bundle data
     */
    public abstract byte[] getBundle(String name, Locale locale, byte[] oldgv) throws RemoteException, ServerTemporaryOutException;

    /**
     * Checks the user's access rights for the specified secured remote object
     * with the associated ACCESSCLASSID for the particular operations set
     *
     */
    public abstract boolean[] checkAccessRight(Object objACID, int bnAccess, int[] ops) throws RemoteException, ServerTemporaryOutException;

    /**
     * Applies the event stored in the ServerEvent entity to the specified
     * remote object and returns the resulting ServerEvent.
     *
     * @throws ServerTemporaryOutException
     */
    public abstract ServerEvent applyEvent(Object source, int type, ServerEvent se) throws RemoteException, ServerTemporaryOutException;

    /**
     * Applies <code>KernelEvent</code> sent from a client application to the
     * specified <code>sessionId</code>
     *
     * @param sessionId
     * @param event
     * @throws RemoteException
     * @throws ServerTemporaryOutException
     */
    public abstract KernelEvent applyClientEvent(String sessionId, final KernelEvent event) throws RemoteException, ServerTemporaryOutException;

    /**
     * @param t {@link Transaction} or <code>null</code> for new transaction
     * @param event
     * @throws RemoteException
     * @throws ServerTemporaryOutException
     */
    public abstract KernelEvent applyClientEvent(Transaction t, final KernelEvent event) throws RemoteException, ServerTemporaryOutException;

    /**
     * Returns the binder shortcut by it's Id. This method intend to use on
     * client side to obtain read-only copy of binder shortcut info
     *
     * @param bssmid is the shortcut's Id number
     * @return BinderShortcut instance containing info about shortcut
     *
     */
    public abstract BinderShortcut getBinderShortcut(int bssmid) throws RemoteException, ServerTemporaryOutException;

    /**
     * Returns the current valid set of operations for the specified object
     * list.
     *
     * @param objectIds is the object list for which the valid operations should
     * be returned
     * @throws ServerTemporaryOutException
     */
    public abstract Operations getValidOperations(Object objectIds) throws RemoteException, ServerTemporaryOutException;

    /**
     * Tells this server associated to this connection about the closing some
     * document stored on that server and related to the specified event.
     *
     * @param eventSrc is event source related to the closed document
     * @param docId is the document Id
     * @param docTypeId is the document type id
     * @throws java.rmi.RemoteException
     * @throws ServerTemporaryOutException
     */
    public abstract void documentClosed(Object eventSrc, Integer docId, Integer docTypeId) throws RemoteException, ServerTemporaryOutException;

    /**
     * Returns the signature information for the requested signature record
     *
     * @param sr
     * @return SignatureInfo
     * @throws RemoteException
     * @throws ServerTemporaryOutException
     */
    public abstract SignatureInfo getSignatureInfo(SignatureRecord sr) throws RemoteException, ServerTemporaryOutException;


    /**
     * Returns the DocStatus table
     *
     * @return String[] with DocStatus table
     *
     * @throws RemoteException
     * @throws ServerTemporaryOutException
     */
    public abstract String[] getStatuses(Object eventSrc) throws RemoteException, ServerTemporaryOutException;

    /**
     * Throws RemoteException or ServerTemporaryOutException on a failed server call.
     */
    public abstract int[][] getRoleAccesses(Object src) throws RemoteException, ServerTemporaryOutException;

    /**
     * Loads the content of the requested tables.
     *
     * @param in serialized request containing requested tables classid & ids;
     * @return serialized byte array with the loaded content.
     *
     * @throws java.rmi.RemoteException
     * @throws ServerTemporaryOutException
     */
    public abstract byte[] loadTableContent(byte[] in) throws RemoteException, ServerTemporaryOutException;

    /**
     * Loads the column infos of the requested tables.
     *
     * @param in serialized request containing requested tables classid & ids;
     * @return serialized byte array with the loaded content.
     *
     * @throws java.rmi.RemoteException
     * @throws ServerTemporaryOutException
     */
    public abstract byte[] loadTableInfo(byte[] in) throws RemoteException, ServerTemporaryOutException;

    /**
     * The mail operations below are protected and reached only through subclasses or this package.
     */
    protected abstract MailFolderItemSet getMailFolders() throws RemoteException, ServerTemporaryOutException;

    protected abstract MailItem[] checkMailBox() throws RemoteException, ServerTemporaryOutException;

    protected abstract void checkExternalMailBox(String service, Object parameter) throws RemoteException, ServerTemporaryOutException;

    protected abstract MailItem[] checkSentFolder() throws RemoteException, ServerTemporaryOutException;

    protected abstract MailFolderItemSet emptyTrash() throws RemoteException, ServerTemporaryOutException;

    protected abstract MailFolderItem addFolder(MailFolderItem fi) throws RemoteException, ServerTemporaryOutException;

    protected abstract boolean updateFolder(MailFolderItem fi) throws RemoteException, ServerTemporaryOutException;

    protected abstract MailFolderItemSet copyFolder(MailFolderItem source, MailFolderItem target) throws RemoteException, ServerTemporaryOutException;

    protected abstract MailFolderItemSet moveFolder(MailFolderItem source, MailFolderItem target) throws RemoteException, ServerTemporaryOutException;

    protected abstract MailFolderItemSet deleteFolder(MailFolderItem fi) throws RemoteException, ServerTemporaryOutException;

    protected abstract MailFolderItemSet undeleteFolder(MailFolderItem fi) throws RemoteException, ServerTemporaryOutException;

    protected abstract int sendMail(InnerMail im) throws RemoteException, ServerTemporaryOutException;

    protected abstract MailItem[] getMailList(int aaid) throws RemoteException, ServerTemporaryOutException;

    protected abstract InnerMail[] getMail(int[] list) throws RemoteException, ServerTemporaryOutException;

    protected abstract MailDeleteItem[] deleteMail(int[] list) throws RemoteException, ServerTemporaryOutException;

    protected abstract MailItem[] undeleteMail(int[] list) throws RemoteException, ServerTemporaryOutException;

    protected abstract MailItem[] moveMailTo(int[] source, int[] target) throws RemoteException, ServerTemporaryOutException;

    protected abstract MailItem[] copyMailTo(int[] source, int[] target) throws RemoteException, ServerTemporaryOutException;

    protected abstract MailItem saveAsMail(InnerMail im, int fldid) throws RemoteException, ServerTemporaryOutException;

    protected abstract Boolean updateMail(InnerMail im, int targetFolderId, int id) throws RemoteException, ServerTemporaryOutException;

    protected abstract void setUnreadFlag(int aaid, boolean unread) throws RemoteException, ServerTemporaryOutException;

    /**
     * We can get all the NAMES by the given IDs.
     *
     * @return array which size is table classId array size.
     */
    public abstract Object[] loadReferenceInfo(Object eventSrc, int tableClassid, Integer[] ids) throws RemoteException, ServerTemporaryOutException;

    /**
     * We can get all the object by the given IDs.
     *
     * @return array which size is table classId array size.
     */
    public abstract Object[] loadReferenceObject(Object eventSrc, int tableClassid, Integer[] idList, Object[] authenticationContext) throws RemoteException, ServerTemporaryOutException;

    /**
     * We can get all the NAMES by the given IDs.
     *
     * @param eventSrc
     * @param tableClassId
     * @param ids
     * @throws RemoteException
     * @throws ServerTemporaryOutException
     * @see HTResponse
     */
    public abstract HTResponse[] loadHTInfo(Object eventSrc, int tableClassId, Integer[] ids) throws RemoteException, ServerTemporaryOutException;

    /**
     * We can get all the table content by the given IDs.
     *
     * @param eventSrc
     * @param tableClassId
     * @param ids
     * @param queries
     * @throws RemoteException
     * @throws ServerTemporaryOutException
     * @see HTResponse
     */
    public abstract HTResponse[] loadHTTableInfo(Object eventSrc, int tableClassId, Integer[] ids, byte[][] queries) throws RemoteException, ServerTemporaryOutException;
}
