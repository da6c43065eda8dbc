/*
 * Declares a remote (RMI) service covering session checks and logoff, searches, preferences and
 * desktop storage, transactions, document and reference-table loading, mail, signatures and
 * workflow queries. Because it extends Remote, every method declares RemoteException, and each
 * argument or result passed across must be serializable or itself remote. Many operations come
 * twice: once with typed objects and once as a variant that takes and returns byte arrays, often
 * marked by a trailing 1 in the name.
 */
package so.kernel.core;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import so.kernel.core.events.ServerEvent;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.mail.MailDeleteItem;
import so.kernel.core.mail.MailFolderItem;
import so.kernel.core.mail.MailFolderItemSet;
import so.kernel.core.mail.MailItem;
import so.kernel.core.notary.CertPaths;
import so.kernel.core.notary.Certificates;
import so.kernel.core.notary.SignatureInfo;
import so.kernel.core.notary.SignatureRecord;
import so.kernel.core.notary.Signatures;
import so.kernel.core.search.DetailInfo;
import so.kernel.core.search.ResultItem;
import so.kernel.core.search.ResultPage;
import so.kernel.core.search.SearchCriteria;

public interface BrokerHandler extends Remote {
	
	/**
	 * There are two check overloads: this one takes a UserId and answers with a boolean, while the
	 * one taking a long lastCheckTime returns a long.
	 */
	public boolean check(UserId userInfo) throws RemoteException;
	
	public byte[] checkUA(UserId user, Transaction tr) throws RemoteException;
		
	public Object getCallbackWildcard() throws RemoteException;
	
	public boolean logoff() throws RemoteException;
	
	public Integer getId() throws RemoteException;
	
	public String getUserName() throws RemoteException;
	
	/**
	 * There are three find overloads: an Object class with an operation and SearchCriteria, a
	 * byte[] class name with an operation, and a paged form that returns a ResultPage.
	 */
	public Object find(Object clazz, int operation, SearchCriteria criteria) throws RemoteException;
	
	public Object find(byte[] clazzName, int operation) throws RemoteException;
	
	/**
	 * Preferences travel as opaque byte arrays keyed by an int Id and a name; loadAppPreferences
	 * also receives a defaultValue array.
	 */
	public void saveAppPreferences(int Id, String name, byte[] serializedData) throws RemoteException;
	
	public byte[] loadAppPreferences(int Id, String name, byte[] defaultValue) throws RemoteException;
	
	/**
	 * saveDesktop takes a whole DesktopRecord, while loadDesktop takes a member id and a byte
	 * array and returns a DesktopRecord.
	 */
	public void saveDesktop(DesktopRecord desktopRecord) throws RemoteException;
	
	public DesktopRecord loadDesktop(int memberId, byte desktopRecord[]) throws RemoteException;
	
	public DesktopInfo getDesktopInfo() throws RemoteException;
	
	/**
	 * getValidOperations returns typed Operations; getValidOperations1 takes the same argument but
	 * returns a byte array.
	 */
	public Operations getValidOperations(Object remoteReference) throws RemoteException;

	public byte[] getValidOperations1(Object remoteReference) throws RemoteException;
	
	/**
	 * The typed applyEvent takes a ServerEvent with an event id. Its byte[] overload passes the
	 * remote reference itself as bytes and sends no event object.
	 */
	public ServerEvent applyEvent (Object remoteReference ,int eventId,ServerEvent event) throws RemoteException;
	
	public byte[] applyEvent (byte[] remoteReference ,int eventId) throws RemoteException;
	
	/**
	 * Takes an access right and an array of roles, and answers with an array of booleans.
	 */
	public boolean[] checkAccessRight(Object remoteReference,int accessRight,int[] roles) throws RemoteException;
	
	public BinderShortcut getBinderShortcut(int id) throws RemoteException;
	
	public ReferenceObject[] getAvailableReferenceTables() throws RemoteException;
	
	/**
	 * Overload of check by time: takes the caller's last check time as a long and returns a long.
	 */
	public long check(long lastCheckTime) throws RemoteException;
	
	public void documentClosed(Object object,Integer id, Integer open) throws RemoteException;
	
	
	/*
	 * GESTIONE TRANSAZIONI
	 */
	
	public byte[] beginTransaction(byte wildcards[]) throws RemoteException;
	
	/**
	 * createTransaction returns the Transaction that the typed startTransaction,
	 * checkAccessRightGCF, applyMiddleEvent, commitTransaction, rollbackTransaction,
	 * cancelTransaction and checkTransaction then take as their first argument.
	 */
	public Transaction createTransaction(Object remoteReference,int transactionOperation,String operation,DataSet info) throws RemoteException;
	
	/**
	 * Each typed transaction call has a byte[] twin that takes a single tool array;
	 * cancelTransaction's twin returns nothing and checkTransaction's returns a boolean.
	 */
	public byte[] createTransaction(byte tool[]) throws RemoteException;
	
	public DataSet startTransaction(Transaction transaction,DataSet toolBox) throws RemoteException;
	
	public byte[] startTransaction(byte tool[]) throws RemoteException;

	public boolean[] checkAccessRightGCF(Transaction transaction,int roles[]) throws RemoteException;

	public ServerEvent applyMiddleEvent(Transaction transaction,ServerEvent event) throws RemoteException;
	
	public byte[] applyMiddleEvent(byte tool[]) throws RemoteException;
	
	public byte[] loadResultItem(byte tool[]) throws RemoteException;
	
	/**
	 * Besides the transaction and toolBox, commit takes a token string and a Signatures object; it
	 * returns a ServerEvent, as rollback does.
	 */
	public ServerEvent commitTransaction(Transaction transaction,DataSet toolBox,String token,Signatures cf) throws RemoteException;
	
	public byte[] commitTransaction(byte tool[]) throws RemoteException;
	
	public ServerEvent rollbackTransaction(Transaction transaction,DataSet toolBox) throws RemoteException;
	
	public byte[] rollbackTransaction(byte tool[]) throws RemoteException;
	
	public void cancelTransaction(Transaction transaction) throws RemoteException;
	
	public void cancelTransaction(byte tool[]) throws RemoteException;
	
	public boolean checkTransaction(Transaction transaction) throws RemoteException;
	
	public boolean checkTransaction(byte tool[]) throws RemoteException;

	/**
	 * Takes no arguments, so which transactions it removes is decided entirely by the
	 * implementation.
	 */
	public void zapZombieTransactions() throws RemoteException;

	public LinkedFieldFindInfo getFindInfo(Object remoteReference,LinkedFieldKeyInfo keyInfo) throws RemoteException;
	

	/*
	 * OPERAZIONI RELATIVE AI DOCUMENTI DPS
	 */
	
	public String[] getAccessedStatuses(Object remoteReference,LinkedFieldKeyInfo keyInfo) throws RemoteException;
	
	/**
	 * Two performAttachedFinder overloads exist: a DataSet filter returns a DataSet, while a
	 * SearchCriteria query returns a plain Object.
	 */
	public DataSet performAttachedFinder(Object remoteReference,LinkedFieldKeyInfo keyInfo,DataSet filterCondition) throws RemoteException;
	
	public Object performAttachedFinder(Object remoteReference,LinkedFieldKeyInfo keyInfo,SearchCriteria private_query) throws RemoteException;
	
	public Object getLinkedFieldContent(Object remoteReference,LinkedFieldKeyInfo keyInfo,DataSet queryCondition) throws RemoteException;	
	
	/**
	 * Returns the tree as an array of BinderShortcut; getDocLibraryTree1 is the byte[] form and,
	 * unlike this method, takes a tool array.
	 */
	public BinderShortcut [] getDocLibraryTree() throws RemoteException;
	
	public byte[] getDocLibraryTree1(byte tool[]) throws RemoteException;
	
	
	/*
	 * OPERAZIONI RELATIVE AGLI SHARED DOCUMENT 
	 */
	
	public Object loadReferenceTableEditor (Object remoteReference) throws RemoteException;
	
	/**
	 * loadDetailInfo, loadVersion, loadVersionAvailabilities, refreshItem and
	 * getAccessedOperations each pair a typed call keyed by a remote reference with a byte[]
	 * overload; only loadVersionAvailabilities returns boolean[] in both forms.
	 */
	public DetailInfo loadDetailInfo(Object remoteReference,int dettaglio,DataSet prec) throws RemoteException;
	
	public byte[] loadDetailInfo(byte tool[]) throws RemoteException;

	public DataSet loadVersion(Object remoteReference, int wfId, DataSet prec,int version) throws RemoteException;
	
	public byte[] loadVersion(byte tool[]) throws RemoteException;
	
	public boolean[] loadVersionAvailabilities(Object remoteReference, int wfId, DataSet prec,int ids[]) throws RemoteException;
	
	public boolean[] loadVersionAvailabilities(byte tool[]) throws RemoteException;
	
	public ResultItem refreshItem(Object remoteReference,int operation, SearchCriteria newQuery, DataSet queryItem) throws RemoteException;	
	
	public byte[] refreshItem(byte tool[]) throws RemoteException;
	
	public AbstractOperation[] getAccessedOperations(Object remoteReference,int wf,DataSet returnData) throws RemoteException;
	
	public byte[] getAccessedOperations(byte emptyReturnToolBox[]) throws RemoteException;
	
	
	/*
	 * OPERAZIONI RELATIVE AL MAIL
	 */
	
	public MailFolderItemSet getMailFolders() throws RemoteException;
	
	/**
	 * Mail reads pair a typed result with a 1-suffixed byte[] result: getMailFolders,
	 * checkMailBox, checkSentFolder, emptyTrash, getMailList and getMail.
	 */
	public byte[] getMailFolders1() throws RemoteException;
	
	public MailItem[] checkMailBox() throws RemoteException;
	
	public byte[] checkMailBox1() throws RemoteException;
	
	/**
	 * Returns nothing; it takes a mailbox name and a client callback object.
	 */
	public void checkExternalMailBox(String mailBoxName,Object clientCallBack) throws RemoteException;
	
	public MailItem[] checkSentFolder() throws RemoteException;
	
	public byte[] checkSentFolder1() throws RemoteException;
	
	public MailFolderItemSet emptyTrash() throws RemoteException;
	
	public byte[] emptyTrash1() throws RemoteException;

	public MailFolderItem addFolder(MailFolderItem newFolder) throws RemoteException;
	
	public boolean updateFolder(MailFolderItem folder) throws RemoteException;
	
	/**
	 * Moving, copying, deleting and undeleting a folder each return a MailFolderItemSet, whereas
	 * addFolder returns a single MailFolderItem and updateFolder a boolean.
	 */
	public MailFolderItemSet moveFolder(MailFolderItem movedItem,MailFolderItem discardedFolder) throws RemoteException;
	
	public MailFolderItemSet copyFolder(MailFolderItem originalItem,MailFolderItem destinedFolder) throws RemoteException;
	
	public MailFolderItemSet deleteFolder(MailFolderItem discardedFolder) throws RemoteException;
	
	public MailFolderItemSet undeleteFolder(MailFolderItem recoveredFolder) throws RemoteException;
	
	/**
	 * sendMail accepts either an InnerMail or a byte array and returns an int in both cases.
	 */
	public int sendMail(InnerMail molloks) throws RemoteException;
	
	public int sendMail(byte[] molloks) throws RemoteException;
	
	public MailItem[] getMailList(int Id) throws RemoteException;
	
	public byte[] getMailList1(int Id) throws RemoteException;
	
	public InnerMail[] getMail(int IDs[]) throws RemoteException;
	
	public byte[] getMail1(int IDs[]) throws RemoteException;
	
	/**
	 * Mail operations act on arrays of int ids; moveMailTo and copyMailTo also take an int array
	 * of destination folders.
	 */
	public MailDeleteItem[] deleteMail(int ids[]) throws RemoteException;
	
	public MailItem[] undeleteMail(int ids[]) throws RemoteException;
	
	public MailItem[] moveMailTo(int ids[],int dstFolders[]) throws RemoteException;
	
	public MailItem[] copyMailTo(int ids[],int dstFolders[]) throws RemoteException;
	
	public MailItem saveAsMail(InnerMail newMail,int dstFolderId) throws RemoteException;
	
	public Boolean updateMail(InnerMail updatedMail,int ARGTYPE,int id) throws RemoteException;
	
	public void setUnreadFlag(int id,boolean flag) throws RemoteException;
	
	// FINE GESTIONE MAIL

	public String [] supportedLng() throws RemoteException;
	
	public Map<String,Object> getLicenseInfo() throws RemoteException;

	public Map<String,String> getModuleVersions() throws RemoteException;
	
	/**
	 * Paged find overload that takes page bounds, a page size, an order field and a reverse flag,
	 * and returns a ResultPage.
	 */
	public ResultPage find(Object remoteReference,int operation, SearchCriteria criteria, int fromPage,int toPage,int resultPerPage,String orderField,boolean reverse) throws RemoteException;
	
	//signature api
	public Certificates getCertificates() throws RemoteException;
	
	public CertPaths getCertPaths() throws RemoteException;
	
	/**
	 * Takes a SignatureRecord and returns a SignatureInfo; getCertificates and getCertPaths take
	 * no arguments.
	 */
	public SignatureInfo getSignatureInfo(SignatureRecord signatureRecord) throws RemoteException;
	
	//wfapi
	public String[] getStatuses(Object remoteReference) throws RemoteException;
	
	/**
	 * Returns a two-dimensional int array for a remote reference, alongside getStatuses, which
	 * returns strings.
	 */
	public int[][] getRoleAccesses(Object remoteReference) throws RemoteException;
	
	/**
	 * Takes an array of BinderShortcut and an Operation, and returns an Object array.
	 */
	public Object [] remoteProcessOperation (BinderShortcut[] alienBS,Operation alienOp) throws RemoteException;
	
	/*
	 * GESTIONE ReferenceObject
	 */
	
	public byte[] loadReferenceInfo(byte[] emptyfilter) throws RemoteException;
	
	/**
	 * loadReferenceInfo and loadReferenceObject each have a byte[] form and a typed form keyed by
	 * a remote reference that returns an Object array.
	 */
	public Object[] loadReferenceInfo(Object remoteReference, int id, Integer[] fields) throws RemoteException;
	
	public byte[] loadReferenceObject(byte[] serializedData) throws RemoteException;
	
	public Object[] loadReferenceObject(Object remoteReference, int wfId, Integer[] ids, Object[] fieldValues) throws RemoteException;
	
	// GESTIONE HT e Utilities
	
	public byte[] loadHTInfo(byte []serializedQuery) throws RemoteException;
	
	/**
	 * loadHTInfo and loadHTTableInfo, like loadTableInfo and loadTableContent, take and return
	 * only byte arrays.
	 */
	public byte[] loadHTTableInfo(byte []serializedQuery) throws RemoteException;
	
	
	
	
	/**
	 * Takes a SingleRemoteRequest and returns a SingleRemoteResponse in a single call.
	 */
	public SingleRemoteResponse singleClientInit(SingleRemoteRequest sRr) throws RemoteException;
	
	/*
	 * GESTIONI DI LINKLIST E TABLE DI REFERENCE OBJECT 
	 */
	
	public byte[] loadTableInfo(byte []serializedQuery) throws RemoteException;

	public byte[] loadTableContent(byte []serializedQuery) throws RemoteException;
	
	/**
	 * startListenTo and stopListenTo take the same pair of id and salt.
	 */
	public void startListenTo(String id,int salt) throws RemoteException;
	
	public void stopListenTo(String id,int salt) throws RemoteException;
	
	public Number[] getIED(String userName,DataSet[] dataToReceive,boolean salt) throws RemoteException;
	
	/**
	 * getIED has a typed form returning a Number array and a byte[] form; both take a boolean
	 * salt.
	 */
	public byte[] getIED(byte[] emptyBlumBlum,boolean salt) throws RemoteException;

	//gestione notifiche da new Client
	public KernelEvent applyClientEvent(String objLabel,KernelEvent clientEvent) throws RemoteException;
	
	/**
	 * Second applyClientEvent overload, keyed by a Transaction instead of a String label; both
	 * return a KernelEvent.
	 */
	public KernelEvent applyClientEvent(Transaction transaction,KernelEvent clientEvent) throws RemoteException;
	
	/**
	 * Takes a String key and returns a plain Object.
	 */
	public Object getJNDIResponse(String key) throws RemoteException;
	
	//gestione riconoscimento biometrico
	public byte[] getUserBiometricsInfo(int uRes) throws RemoteException;
	
}
