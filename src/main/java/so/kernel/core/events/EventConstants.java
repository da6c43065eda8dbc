package so.kernel.core.events;

/**
 * Event IDs for the kernel, grouped by purpose. Several values are deliberately shared, so an ID
 * alone does not always identify a single event class; check the constructor that uses it.
 */
public class EventConstants {

	// Internal event IDs

	/** Maximum ID number for internal events (KernelEvent - 1024) */
	public static final int INTERNAL_EVENTS_MAX = 1024;

	/** Minimum ID number for ULA events (ULAEvent - 880) */
	public static final int ULA_EVENT_MIN = 880;

	/** Maximum ID number for ULA events (ULAEvent - 1024) */
	public static final int ULA_EVENT_MAX = 1024;

	/** Maximum ID number for external events (UserEvent - 1073741823) */
	public static final int EXTERNAL_EVENTS_MAX = 1073741823;

	/** This is a base definition of an event.<br>can be used with a listener to catch any event<br>*/
	public static final int EVENT_ANY = 0;

	/** This is a base definition for an event.<br>can be used with a listener to catch no event<br>*/
	public static final int EVENT_IMPOSSIBLE = 1;

	/**
	 * For event to be catch every time 
	 */
	
	public static final int EVENT_EVERY= EVENT_ANY;

	/** utility */
	public static final int VETOABLE_CHANGE_ID = 2;

	/** utility */
	public static final int PROPERTY_CHANGE_ID = 3;

	/** internal data events (FIELD LEVEL) */
	public static final int DATA_CHANGING_ID = 16;

	/** internal data events (FIELD LEVEL) */
	public static final int DATA_CHANGED_ID = 17;

	/** run after the structure has been loaded (now) or rebegin edit (transparent storage) */
	public static final int UPDATE_DATA_ID = 18;

	/** may be called more times */
	public static final int DATA_VERIFY_ID = 19;

	/**
	 * This is called when the data is created, but not initialised yet. The main reason behind this event as usually the data is instantiated, with no
	 * real content as normally there's no data available. This event (see) for a Transparent data will signal an actual data load, and thye data is
	 * rendered and ready to use
	 */
	public static final int DATA_INIT_ID = 20;

	/**
	 * In case something must be returned by the Kernel 
	 */
	public static final int DATA_GUI_INIT_ID = 21;

	/** internal data events (DOCUMENT LEVEL, must return a so.kernel error code) */
	public static final int DOCUMENT_INIT_ID = 48;

	/** internal data events (DOCUMENT LEVEL, must return a so.kernel error code, after DATA_VERIFY listeners has been run) */
	public static final int DOCUMENT_VERIFY_ID = 49;

	/**
	 * Issued on the document when user is trying to send document somewhere (usually server) PrepareDocumentToSendEvent dispatched must implement
	 * FinalVerification
	 */
	public static final int BEFORE_SEND = 49;

	/**
	 * Alias of DOCUMENT_VERIFY_ID
	 */
	public static final int FINAL_VERIFICATION = 49;

	/**
	 * Sits between the DOCUMENT_VERIFY_ID group (49) and FIELD_FINAL_VERIFICATION (51); keep new
	 * document-level IDs in this 48-63 band.
	 */
	public static final int DOCUMENT_GUI_INIT_ID = 50;

	/** Field final verification */
	public static final int FIELD_FINAL_VERIFICATION = 51;

	/** Gain focus */

	public static final int GAIN_FOCUS = 52;

	/** This is dispatched when user is trying to send document somewhere (usually server) */
	public static final int PREPARE_DOCUMENT_TO_SEND_ID = 53;

	/** internal  (DOCUMENT LEVEL, must return a so.kernel error code, after DATA_VERIFY listeners has been run) */
	public static final int DOCUMENT_ALWAYS_VERIFY_ID = 54;

	/**
	 * This is dispatched when system needs user to decide if it wants to save changed document(s), that is document that returned true when
	 * isChanged() was called. Server events are forbidden!
	 * 
	 * @clientcall
	 */
	/** A returned SaveDocumentDecide.NO vetoes the event */
	public static final int ASK_USER_TO_SAVE_ID = 55;

	/** This is dispatched when user tries to sign a document using signing service (Signer)' */
	public static final int SIGN_DOCUMENT_ID = 56;

	/**
	 * This is used to init operation<br>
	 * 
	 * see final action <br>
	 * 
	 * 1. before rules are fired 2. base rule check 3. send documents (dispatch) 4. perform action on server 5. document commit repair
	 */
	
	public static final int START_OPERATION_ID = 80;

	/**
	 * Locks the GUI up. This is used  to notify that
	 * a current operation has started
	 *
	 */

	public static final int GUI_LOCK_ID = 81;

	/**
	 * This is done when the operation is done, it is required to partially unlock
	 * the gui if an operation has been started. A finally branch must be made
	 * with the call inside, otherwise the GUI might lock up (still work
	 * but no user can input locks up as inactive )
	 */

	public static final int OPERATION_DONE_ID = 82;

	/**
	 * Reponse stays the same format as Reply. Return this instead of job done when there was a client side error in commit local
	 */

	public static final int ERROR_IN_COMMIT_OPERATION_ID = 83;

	/** Command to unlock GUI unconditionally */

	public static final int GUI_FULL_UNLOCK_ID = 84;

	/** Command to unlock GUI partially */

	public static final int GUI_PART_UNLOCK_ID = 85;

	/**
	 * 
	 * Close Document message is not a server side event:
	 * 
	 */

	public static final int DO_CLOSE_ID = 86;

	/**
	 * IDs 80 to 88 form the operation lifecycle band; a new operation event should take 89 or
	 * above, below READ_REQUESTED's band.
	 */
	public static final int SUB_DOCUMENT_INIT_ID = 87;

	/**
	 * Last ID of the operation band; 89 to 95 are still free before the REPLY group starts at 96.
	 */
	public static final int CALLBACK_EVENT_ID = 88;

	/**
	 * Starts the 256+ GUI and focus band, well above the data and operation IDs but still under
	 * ULA_EVENT_MIN (880).
	 */
	public static final int FOCUS_CHANGED_ID = 256;

	/*
	 * These events are sent when a document is manually by the provider "closed". Usually these documents close themselves
	 * The event is sent to clients who have the doc. and is meant
	 * to handle clearing a doc from the GUI. GUI might have to be unlocked, order must be: CLOSING, CLOSED OR CLOSE regardless, BAG does all this for
	 * the end user
	 */
	public static final int DOCUMENT_CLOSED = 257;

	/**
	 * Paired with DOCUMENT_DEACTIVATED; both sit next to DOCUMENT_CLOSED so document-state
	 * listeners can test a small range.
	 */
	public static final int DOCUMENT_ACTIVATED = 258;

	/**
	 * Note that 272 and the GUI_FORM_GAIN_FOCUS group (260+) follow out of numeric order; check
	 * for collisions before adding an ID here.
	 */
	public static final int DOCUMENT_DEACTIVATED = 259;

	/**
	 * Placed out of order among the GUI IDs; 272 does not clash with 260-263 or 288-304.
	 */
	public static final int VISUAL_FACET_INTERNAL_ERROR = 272;

	/** This is used to notify the GUI that the Form that contains this Binder (the User Interface) has been activated and is the "current" form */

	public static final int GUI_FORM_GAIN_FOCUS = 260;

	/**
	 * Page counterpart of GUI_FORM_GAIN_FOCUS (260).
	 */
	public static final int GUI_PAGE_GAIN_FOCUS = 261;

	/** This is used to notify the GUI that the Form that contains this Binder (the User Interface) has been resized */
	public static final int GUI_VISUAL_BINDER_RESIZED = 262;

	/** This is used to notify the GUI that the Page that contains this Designer has been resized */
	public static final int GUI_VISUAL_PAGE_RESIZED = 263;

	/** Notify the GUI of all the possible changes in the UI once a Binder has been opened. TO BE DEFINED. */
	public static final int GUI_VISUAL_BINDER_OPENED = 288;

	/** Notify the GUI of all the possible changes in the UI once a Binder is CLOSING and it's about to be closed. TO BE DEFINED. */
	public static final int GUI_VISUAL_BINDER_CLOSING = 289;

	/** Notify the GUI of all the possible changes in the UI once a Binder has been finally CLOSED. TO BE DEFINED. */
	public static final int GUI_VISUAL_BINDER_CLOSED = 290;

	/** Notify the GUI of all the possible changes in the UI once a Binder has been iconified. TO BE DEFINED. */
	public static final int GUI_VISUAL_BINDER_ICONIFIED = 291;

	/** Notify the GUI of all the possible changes in the UI once a Binder has been deIconified. TO BE DEFINED. */
	public static final int GUI_VISUAL_BINDER_DEICONIFIED = 292;

	/** Notify the GUI of all the possible changes in the UI once a Binder has been activated. TO BE DEFINED. */
	public static final int GUI_VISUAL_BINDER_ACTIVATED = 293;

	/** Notify the GUI of all the possible changes in the UI once a Binder has been deactivated. TO BE DEFINED. */
	public static final int GUI_VISUAL_BINDER_DEACTIVATED = 294;

	/** Notify the GUI of all the possible changes in the UI once a Designer has been LINKED to a Form and a Page */
	public static final int GUI_VISUAL_DESIGNER_LINKPAGE = 295;

	/** Notify the GUI of all the possible changes in the UI once a Designer has been SETUP with a Page */
	public static final int GUI_VISUAL_DESIGNER_SET_PAGE = 296;

	/** Notify the GUI of all the possible changes in the UI once a Designer has been associated to another Designer */
	public static final int GUI_VISUAL_DESIGNER_SET_DESIGNER = 297;

	/** Notify the GUI of all the possible changes in the UI once a Linker has been LINKED to a Designer */
	public static final int GUI_VISUAL_DESIGNER_SET_LINKFIELD = 304;

	/*
	 *  When the server on one side wants the clients to get data,
	 *  it may send a READ_REQUESTED to a document link.
	 */
	public static final int READ_REQUESTED = 64;

	/**
	 * The 64-72 request band covers CRUD, find and lock requests; CREATE/UPDATE/FIND_PROCESSED are
	 * the answers to the matching requests.
	 */
	public static final int CREATE_REQUESTED = 65;

	/**
	 * Paired with UPDATE_PROCESSED (69).
	 */
	public static final int UPDATE_REQUESTED = 66;

	/**
	 * No matching DELETE_PROCESSED exists in this band.
	 */
	public static final int DELETE_REQUESTED = 67;

	/**
	 * Answer to CREATE_REQUESTED (65).
	 */
	public static final int CREATE_PROCESSED = 68;

	/**
	 * Answer to UPDATE_REQUESTED (66).
	 */
	public static final int UPDATE_PROCESSED = 69;

	/**
	 * Answer to a find; 71 and 72 below cover locking.
	 */
	public static final int FIND_PROCESSED = 70;

	/**
	 * Lock requests come after the processed answers, so the band is not ordered request/answer.
	 */
	public static final int UNLOCK_REQUESTED = 71;

	/**
	 * Highest ID of the request band; 73 to 95 are free until REPLY.
	 */
	public static final int LOCK_REQUESTED = 72;

	/*
	 * The result of a READ_REQUEST EVENT can be a REPLY, or a
	 * SERVER_RULE_EXCEPTION
	 */
	public static final int REPLY = 96;

	/**
	 * Alternative result of a READ_REQUESTED, alongside REPLY (96).
	 */
	public static final int SERVER_RULE_EXCEPTION = 97;

	/**
	 * Used by QueryDelayedEvent.
	 */
	public static final int QUERY_DELAYED = 98;

	/**
	 * Follows QUERY_DELAYED; 100 and 101 are unused before CLIENT_TRANSACTION_ERROR_EVENT.
	 */
	public static final int QUERY_STOPPED = 99;

	/*
	 *  Sent from Client to server to imply a processing of a client side transaction error. 
	 */
	public static final int CLIENT_TRANSACTION_ERROR_EVENT = 102;

	/**
	 * Single mail ID; 113 to 127 are free before the finder band.
	 */
	public static final int SEND_MAIL_ID = 112;

	/**
	 * Finder band 128-130; PREPARE_ATTACHED_FINDER_ID is used by PrepareAttachedFinderEvent.
	 */
	public static final int FINDER_ENTRY_RECEIVING_ID = 128;

	/**
	 * Middle of the finder band.
	 */
	public static final int ATTACHED_FINDER_IMPORT_ID = 129;

	/**
	 * Used by PrepareAttachedFinderEvent.
	 */
	public static final int PREPARE_ATTACHED_FINDER_ID = 130;

	// --- Message Notifications ---

	public static final int BGA_NOTIFY = 1;

	/**
	 * The notification IDs below restart at 1 and overlap the event IDs above (BGA_NOTIFY equals
	 * EVENT_IMPOSSIBLE, USER_CHANGED equals VETOABLE_CHANGE_ID); they must only be compared within
	 * the notification context.
	 */
	public static final int USER_CHANGED = 2;

	/**
	 * Overlaps PROPERTY_CHANGE_ID (3); see the note on USER_CHANGED.
	 */
	public static final int MAIL_BOX_NOTIFY = 3;

	/**
	 * Notification ID, not an event ID.
	 */
	public static final int REFERENCE_CHANGE_NOTIFY = 4;

	/**
	 * Notification ID, not an event ID.
	 */
	public static final int BINDER_NOTIFY = 5;

	/**
	 * Notification ID, not an event ID.
	 */
	public static final int RESOURCE_BUNDLER_NOTIFY = 6;

	/**
	 * Notification ID, not an event ID.
	 */
	public static final int HT_CHANGE_NOTIFY = 7;

	/**
	 * Notification ID, not an event ID.
	 */
	public static final int AREF_CHANGE_NOTIFY = 8;

	/**
	 * Last of the 1-9 run; the external mail IDs then jump to 25.
	 */
	public static final int MEID_CHANGED = 9;

	/**
	 * Overlaps no event ID in use, but stays in the notification numbering.
	 */
	public static final int EXTMAIL_BAD_LOGIN = 25;

	/**
	 * Notification ID paired with EXTMAIL_BAD_LOGIN.
	 */
	public static final int EXTMAIL_CONNECTION_FAILED = 26;

	/**
	 * Highest notification ID shown here.
	 */
	public static final int MAIL_ROLE_NOTIFY = 27;

	/**
	 * IMPORT example:
	 *<code>
     <src> Doc.blockEvents();<br>
     <src> ResultEvent re=conn.dispatchEvent(new ImportEvent(doc,true,true)); // onlyread XML<br>
     <src> vector.clear();<br>
     <src> vector.put(v[0],"ONLYREAD XML IMPORT"); <br>
     <src> vector.unlock();<br>
     <src> vector.put(v[1],re.getXMLData()); <br>
     <src> Doc.clear();<br>
     <src>Doc.unblockEvents();<br><br>

     <src>Doc.blockEvents();<br>
     <src>ResultEvent re=conn.dispatchEvent(new ImportEvent(doc,true,false)); // onlyread XML<br>
     <src>vector.clear();<br>
     <src>vector.put(v[0],"XML IMPORT"); <br>
     <src>                    vector.unlock();<br>
     <src>                    vector.put(v[1],re.getXMLData()); <br>
     <src>                    Doc.clear();<br>
     <src>           Doc.unblockEvents();<br>
                  <br>
     <src>            <br>
     <src>                    Doc.blockEvents();<br>
     <src>                    ResultEvent re=conn.dispatchEvent(new ImportEvent(doc,true,false),doc.getXMLSpecFactory().getXmlInputStream()); // onlyread XML<br>
     <src>                    vector.clear();<br>
     <src>                    vector.put(v[0],"XML LIVE IMPORT"); <br>
     <src>                    vector.unlock();<br>
     <src>                    vector.put(v[1],re.getXMLData()); <br>
     <src>                    String xmlSt=re.getXMLData().toString();<br>
	 *</code>
	 */

	public static final int IMPORT_EVENT_ID = 144;

	/**
	 * EXPORT example
	 * <code>
     <src> Doc.blockEvents();<br>
     <src>ResultEvent re=conn.dispatchEvent(new ExportEvent(doc,true)); // clipboard XML<br>
     <src>ResultEvent re=conn.dispatchEvent(new ExportEvent(doc,new ByteArrayOutputStream())); // onlyread XML<br>
     <src>vector.clear();<br>
     <src>vector.put(v[0],"CLIPBOARD XML EXPORT"); <br>
     <src>                    vector.unlock();<br>
     <src>                    vector.put(v[1],re.getXMLData()); <br>
     <src>                    Doc.clear();<br>
     <src>           Doc.unblockEvents();<br>
                  <br>
     <src>                    <br>
     <src>                    Doc.blockEvents();<br>
     <src>                    ResultEvent re=conn.dispatchEvent(new ExportEvent(doc,new ByteArrayOutputStream())); // onlyread XML<br>
     <src>                    vector.clear();<br>
     <src>                    vector.put(v[0],"onlyread XML EXPORT"); <br>
     <src>                    vector.unlock();<br>
     <src>                    vector.put(v[1],re.getXMLData()); <br>
     <src>                    Doc.clear();<br>
     <src>           Doc.unblockEvents();<br>
	 * </code>
	 */
	public static final int EXPORT_EVENT_ID = 145;

	/**
	 * This is dispatched right after a new document has been imported from its XML representation and before it is used.
	 */
	public static final int DOCUMENT_IMPORTED_EVENT_ID = 146;

	/**
	 * This is dispatched to allow a server to gracefully shut down. Actual shut down action must be done via ServerShutdownEvent so.kernel.core.ServerField
	 * must exist to receive it
	 */

	public static final int SERVER_SHUTDOWN = 147;

	/**
	 * HTE IDs start at 151; 148 to 150 are unused after SERVER_SHUTDOWN.
	 */
	public static final int HTE_CELL_VERIFY = 151;

	/**
	 * Follows HTE_CELL_VERIFY.
	 */
	public static final int HTE_CELL_VALIDATE = 152;

	/**
	 * Highest ID in this file below INTERNAL_EVENTS_MAX.
	 */
	public static final int HTE_FINAL_VERIFY = 153;

}
