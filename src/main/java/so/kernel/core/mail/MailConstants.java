/*
 * Holds the constants the mail module shares: the string keys MailItem uses to store and look up
 * its data fields, two interface operations with their labels, numeric action codes, the default
 * folder names, and byte bit flags that combine into a folder status. MailFolderItem tests single
 * bits of its status against these flags, so each flag must stay a distinct power of two. Send
 * results use the same bit scheme in an int, with zero meaning success.
 */
package so.kernel.core.mail;

public final class MailConstants {
    
    private MailConstants() {
        
    }
    
    /*  STRING CONSTANTS */
    
    public static final String NAME = "mailbox";
    /**
     * MailItem uses these keys both in define and in every lookup, so a name changed here changes
     * the field everywhere. Its findData override also compares names against the literals text,
     * cc and bcc, which are not listed here.
     */
    public static final String ID_NAME = "id";
    public static final String FROM_NAME = "from";
    public static final String TO_NAME = "to";
    public static final String SUBJECT_NAME = "subject";
    public static final String SENT_DATE_NAME = "sentDate";
    public static final String STATUS_NAME = "status";
    public static final String MAIL_NAME = "mail";
    public static final String PREVIOUS_FOLDER_ID_NAME = "previousFId";
    public static final String UNREAD_NAME = "unread";
    public static final String MAIL_MESSAGES = "MailMessages";
    public static final String ADDED_MAILS = "addMails";
    public static final String ADDED_MAIL = "addMail";
    public static final String EMPTY_FOLDER = "emptyFolder";
    public static final String UPDATED_FOLDER = "updatedFolder";
    public static final String REMOVED_MAIL = "removedMail";
    public static final String FOLDERS = "folders";
    public static final String ADDED_FOLDERS = "addedFolders";
    public static final String REMOVED_FOLDERS = "removedFolders";
    public static final String UPDATED_FOLDERS = "updatedFolders";
    
    /* INTERFACE OPERATION INFO */
    
    public static final int CHECK_MAILBOX_OPERATION_ID = 257;
    /**
     * Each operation id sits beside its display name. 257 and 258 stay below the range from 1025
     * up that the receiver action codes use.
     */
    public static final String CHECK_MAILBOX_OPERATION_NAME = "check mail box";
    
    public static final int SEND_MAIL_OPERATION_ID = 258;
    public static final String SEND_MAIL_OPERATION_NAME = "send mail";
    
    /*  RECEIVER ACTION */
    
    public static final int CHECK_MAIL_BOX = 1025;
    public static final int EMPTY_TRASH = 1026;
    public static final int CHECK_SENT_FOLDER = 1027;
    public static final int CHECK_EXT_MAIL_BOX = 1028; //EXTERNAL
    public static final int GET_FOLDERS = 1034;
    public static final int NEW_FOLDER = 1035;
    public static final int DELETE_FOLDER = 1036;
    public static final int UNDELETE_FOLDER = 1037;
    public static final int COPY_FOLDER = 1038;
    public static final int MOVE_FOLDER = 1039;
    public static final int SEND_MAIL = 1044;
    public static final int GET_MAILS_LIST = 1045;
    public static final int GET_MAILS = 1046;
    public static final int REMOVE_MAILS = 1047;
    public static final int MOVE_MAILS = 1048;
    public static final int COPY_MAILS = 1049;
    public static final int SAVE_AS_MAIL = 1050;
    public static final int UPDATE_MAIL = 1051;
    public static final int UNDELETE_MAILS = 1052;
    public static final int INTERNAL_FRAME_OPENED = 1054;
    public static final int IS_MAIL_CORRECTED = 1074;
    
    /* MODULE CONSTANTS */
    public static final String INBOX = "Inbox";
    public static final String DRAFTS = "Drafts";
    public static final String TEMPLATES = "Templates";
    public static final String SENT = "Sent";
    public static final String TRASH = "Trash";
    
    /**
     * Single-bit flags, one per power of two from 1 to 64, so several can be ORed into one byte.
     * 64 is the highest bit that keeps a byte positive, and a constant of 128 would not fit a
     * byte.
     */
    public static final byte INBOX_FOLDER = 1;
    public static final byte SENT_FOLDER = 2;
    public static final byte TRASH_FOLDER = 4;
    public static final byte EDIT_POSSIBLE = 8;
    public static final byte REMOVE_AFTER_EDIT = 16;
    public static final byte SHOW_TO_FIELD = 32;
    public static final byte MOVE_IMPOSSIBLE = 64;
    
    public static final byte INBOX_STATUS = INBOX_FOLDER;
    /**
     * Worked value: 8 | 32 | 16 | 64 = 120. That is still within the byte range of -128 to 127,
     * which is why the int result of the OR can be assigned to a byte constant without a cast.
     */
    public static final byte DRAFTS_STATUS = EDIT_POSSIBLE | SHOW_TO_FIELD | REMOVE_AFTER_EDIT | MOVE_IMPOSSIBLE;
    /**
     * Equals 32 | 8 | 64 = 104. Unlike Drafts, it leaves out REMOVE_AFTER_EDIT.
     */
    public static final byte TEMPLATES_STATUS = SHOW_TO_FIELD | EDIT_POSSIBLE | MOVE_IMPOSSIBLE;
    /**
     * Equals 32 | 2 | 64 = 98, so a folder with this status reports true from both isSentFolder
     * and isShowToField.
     */
    public static final byte SENT_STATUS = SHOW_TO_FIELD | SENT_FOLDER | MOVE_IMPOSSIBLE;
    public static final byte TRASH_STATUS = TRASH_FOLDER;
    
    /**
     * Zero means success and each failure is its own bit (1, 2, 4), so results can be combined and
     * tested with a mask. For example, SEND_MAIL_ERROR | SEND_MAIL_NOT_RECEIVERS is 3.
     */
    public static final int SEND_MAIL_OK = 0;
    public static final int SEND_MAIL_ERROR = 1;
    public static final int SEND_MAIL_NOT_RECEIVERS = 1 << 1;
    public static final int SEND_MAIL_ERROR_IN_SAVE = 1 << 2;
    
    
    /* GROUP and LIST MAIL */
    public static final String MAIL_GROUP_PREFIX = "%";
    public static final String MAIL_LIST_SUFIX = "#";
    
    /* MAIL_BOXES */
    public static final String MAIL_BOT_TEMPLATE = "MAIL_BOT_TEMPLATE";
    /**
     * Each key is spelled exactly like its constant name, so the constant and the literal string
     * give the same key.
     */
    public static final String INVALID_RECIEVER_TEMPLATE = "INVALID_RECIEVER_TEMPLATE";
    public static final String SKIPED_LARGE_MAIL_SUBJECT = "SKIPED_LARGE_MAIL_SUBJECT";
    public static final String SKIPED_LARGE_MAIL_MESSAGE = "SKIPED_LARGE_MAIL_MESSAGE";
    public static final String LOGIN_FAILURE_SUBJECT = "LOGIN_FAILURE_SUBJECT";
    public static final String LOGIN_FAILURE_MESSAGE = "LOGIN_FAILURE_MESSAGE";
    public static final String LOGIN_FAILURE_REASON_1 = "LOGIN_FAILURE_REASON_1";
    public static final String LOGIN_FAILURE_REASON_2 = "LOGIN_FAILURE_REASON_2";
    public static final String LOGIN_FAILURE_REASON_3 = "LOGIN_FAILURE_REASON_3";
    public static final String LOGIN_FAILURE_REASON_4 = "LOGIN_FAILURE_REASON_4";
    public static final String LOGIN_FAILURE_REASON_5 = "LOGIN_FAILURE_REASON_5";
    public static final String LOGIN_FAILURE_REASON_6 = "LOGIN_FAILURE_REASON_6";
    public static final String LOGIN_FAILURE_REASON_7 = "LOGIN_FAILURE_REASON_7";
    public static final String LOGIN_FAILURE_REASON_8 = "LOGIN_FAILURE_REASON_8";
    public static final String LOGIN_FAILURE_REASON_9 = "LOGIN_FAILURE_REASON_9";
    public static final String LOGIN_FAILURE_REASON_10 = "LOGIN_FAILURE_REASON_10";
    public static final String EXTERNAL_MAIL_REJECTED_SUBJECT = "EXTERNAL_MAIL_REJECTED_SUBJECT";
    public static final String EXTERNAL_MAIL_REJECTED_MESSAGE = "EXTERNAL_MAIL_REJECTED_MESSAGE";
    
    
}
