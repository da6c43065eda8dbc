/*
 * Serializable description of one mail folder: id, parent id, name, whether it can be removed, a
 * previous id and a byte status. The status is a bit set built from the MailConstants flags, and
 * each isX method tests one bit. A folder given DRAFTS_STATUS (120) therefore reports edit
 * possible, remove after edit, show To field and move impossible all at once. Only the mail count
 * and the unread count can change after construction.
 */
package so.kernel.core.mail;

import java.io.Serializable;

public class MailFolderItem implements Serializable {
	
	private static final long serialVersionUID = 734502978570304061L;
	
	private final int id;
	
	private final int parent;
	
	private final String name;
	
	private final boolean removable;
	
	private final byte status;
	
	private final int previous;
	
	private int unreadMailCount = 0;
	
	private int mailCount = 0;
	
	public MailFolderItem(int id, int parent, String name, boolean removable, byte status, int previous) {
		
		this.id = id;
		
		this.parent = parent;
		
		this.name = name;
		
		this.removable = removable;
		
		this.status = status;
		
		this.previous = previous;
		
	}

	public int getId() {
		return this.id;
	}
	
	public int getParent() {
		return this.parent;
	}
	
	public String getName() {
		return this.name;
	}
	
	public boolean isRemovable() {
		return this. removable;
	}
	
	public byte getStatus() {
		return this.status;
	}
	
	public boolean isInbox() {
		return (this.status & MailConstants.INBOX_FOLDER) != 0;
	}
	
	public boolean isSentFolder() {
		return (this.status & MailConstants.SENT_FOLDER) != 0;
	}
	
	public boolean isTrashFolder() {
		return (this.status & MailConstants.TRASH_FOLDER) != 0;
	}
	
	public boolean isEditPossible() {
		return (this.status & MailConstants.EDIT_POSSIBLE) != 0;
	}
	
	public boolean isRemoveAfterEdit() {
		return (this.status & MailConstants.REMOVE_AFTER_EDIT) != 0;
	}
	
	public boolean isShowToField() {
		return (this.status & MailConstants.SHOW_TO_FIELD) != 0;
	}
	
	
	/**
	 * Reads the MOVE_IMPOSSIBLE bit (64). DRAFTS_STATUS, TEMPLATES_STATUS and SENT_STATUS set it;
	 * INBOX_STATUS and TRASH_STATUS do not.
	 */
	public boolean isMoveFromTrashImossible() {
		return (this.status & MailConstants.MOVE_IMPOSSIBLE) != 0;
	}
	
	public int getPrevious() {
		return this.previous;
	}
	
	public int getUnreadMailCount() {
		return this.unreadMailCount;
	}
	
	public void setUnreadMailCount(int value) {
		this.unreadMailCount = value;
	}
	
	public int getMailCount() {
		return this.mailCount;
	}
	
	public void setMailCount(int value) {
		this.mailCount = value;
	}
	
	/**
	 * Identity is the id alone, so two folders with the same id but different names or counts are
	 * equal. MailFolderItemSet's remove and removeAll calls match folders through this.
	 */
	public int hashCode() {
            return this.id;
	}
	
	public boolean equals(Object o) {
            if(o instanceof MailFolderItem) {
                MailFolderItem item = (MailFolderItem)o;
				return item.id == this.id;
            }
            return false;
	}
	
	/**
	 * Leaves out previous and both counts.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("{{");
		sb.append("class=").append(getClass()).append("}");
		sb.append("{id=").append(id).append("}");
		sb.append("{name=").append(name).append("}");
		sb.append("{parent=").append(parent).append("}");
		sb.append("{removable=").append(removable).append("}");
		sb.append("{status=").append(status).append("}");
		sb.append("}");
		return sb.toString();
	}


}
