/*
 * Models one mail as a SubDocument whose fields are declared in define and keyed by the
 * MailConstants names. Constructors store values through super.findData, and the typed getters
 * read them back the same way. Each setter fires a vetoable change, stores the value, then fires a
 * property change, and skips all three when the value is unchanged. The findData override reads
 * subject, date, text and address fields from an attached InnerMail when there is one, joining
 * address arrays into one string, and otherwise uses the stored fields.
 */
package so.kernel.core.mail;

import java.beans.PropertyVetoException;
import java.util.Date;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.SubDocument;

public class MailItem extends SubDocument {
	
	private static final long serialVersionUID = 4920369861641436697L;
	
	public MailItem() {}
	
	public MailItem(int id, String from, String to, String subject, Date sentDate, int status, int previousFolderId, boolean unread) {
		
		init(id, from, to, subject, sentDate, status, previousFolderId, unread);
		
	}
	
	public MailItem(int id, String from, String to, String subject, Date sentDate,int status, int previousFolderId, boolean unread,
			InnerMail mail) {
		this(id, from, to, subject, sentDate, status, previousFolderId, unread);
		// The InnerMail is stored after the other fields, under MAIL_NAME, through super.findData
		// like the rest.
		Data d = super.findData(MailConstants.MAIL_NAME);
		d.tryToSetOriginalContent(mail);
	}
	
	/**
	 * Every field except unread is set as original content. Unread goes through tryToSetContent
	 * instead, the same call setUnread uses.
	 */
	private void init(int id, String from, String to, String subject, Date sentDate, int status, int previousFolderId, boolean unread) {
		
		Data d = super.findData(MailConstants.ID_NAME);
		d.tryToSetOriginalContent(id);
		d = super.findData(MailConstants.FROM_NAME);
		d.tryToSetOriginalContent(from);
		d = super.findData(MailConstants.TO_NAME);
		d.tryToSetOriginalContent(to);
		d = super.findData(MailConstants.SUBJECT_NAME);
		d.tryToSetOriginalContent(subject);
		d = super.findData(MailConstants.SENT_DATE_NAME);
		d.tryToSetOriginalContent(sentDate);
		d = super.findData(MailConstants.STATUS_NAME);
		d.tryToSetOriginalContent(status);
		d = super.findData(MailConstants.PREVIOUS_FOLDER_ID_NAME);
		d.tryToSetOriginalContent(previousFolderId);
		d = super.findData(MailConstants.UNREAD_NAME);
		d.tryToSetContent(unread);
		
	}

	@Override
	public void define() {
		// id is the only key field. Each name added here must match the names used in init, the
		// getters and findData.
		addDataKey(new DataField(MailConstants.ID_NAME));
		addDataNormal(new DataField(MailConstants.FROM_NAME));
		addDataNormal(new DataField(MailConstants.TO_NAME));
		addDataNormal(new DataField(MailConstants.SUBJECT_NAME));
		addDataNormal(new DataField(MailConstants.SENT_DATE_NAME));
		addDataNormal(new DataField(MailConstants.STATUS_NAME));
		addDataNormal(new DataField(MailConstants.MAIL_NAME));
		addDataNormal(new DataField(MailConstants.PREVIOUS_FOLDER_ID_NAME));
		addDataNormal(new DataField(MailConstants.UNREAD_NAME));
	}

	public boolean isUnread() {
		// The cast to Boolean and the unboxing throw NullPointerException if the field holds null.
		return (Boolean)super.findData(MailConstants.UNREAD_NAME).getContent();
	}
	
	public void setUnread(boolean unread) {
		Data d = super.findData(MailConstants.UNREAD_NAME);
		d.tryToSetContent(unread);
	}

	public int getMsgId() {
		// Reads through Number, so any numeric type stored for the id works. getPreviousFId below
		// casts to Integer instead and needs an Integer stored.
		return ((Number)super.findData(MailConstants.ID_NAME).getContent()).intValue();
	}

	public String getFrom() {
		return (String)super.findData(MailConstants.FROM_NAME).getContent();
	}

	public void setFrom(String value) throws PropertyVetoException {
		Data d = super.findData(MailConstants.FROM_NAME);
		Object oldValue = d.getContent();
		// Null-aware change test: it is true when exactly one side is null, or when both are
		// non-null and unequal. For example, old a and new b fires; old null and new null does
		// not. The vetoable event comes first, so a PropertyVetoException leaves the stored value
		// untouched and fires no property change.
		if(value != null && !value.equals(oldValue) || value == null && oldValue != null) {
			fireVetoableChange(MailConstants.FROM_NAME, oldValue, value);
			d.tryToSetContent(value);
			firePropertyChange(MailConstants.FROM_NAME, oldValue, value);
		}
	}

	public String getTo() {
		return (String)super.findData(MailConstants.TO_NAME).getContent();
	}

	public void setTo(String value) throws PropertyVetoException {
		Data d = super.findData(MailConstants.TO_NAME);
		Object oldValue = d.getContent();
		if(value != null && !value.equals(oldValue) || value == null && oldValue != null) {
			fireVetoableChange(MailConstants.TO_NAME, oldValue, value);
			d.tryToSetContent(value);
			firePropertyChange(MailConstants.TO_NAME, oldValue, value);
		}
	}

	public String getSubject() {
		return (String)super.findData(MailConstants.SUBJECT_NAME).getContent();
	}

	public void setSubject(String value) throws PropertyVetoException {
		Data d = super.findData(MailConstants.SUBJECT_NAME);
		Object oldValue = d.getContent();
		if(value != null && !value.equals(oldValue) || value == null && oldValue != null) {
			fireVetoableChange(MailConstants.SUBJECT_NAME, oldValue, value);
			d.tryToSetContent(value);
			firePropertyChange(MailConstants.SUBJECT_NAME, oldValue, value);
		}
	}

	public java.util.Date getSentDate() {
		return (java.util.Date)super.findData(MailConstants.SENT_DATE_NAME).getContent();
	}

	public void setSentDate(java.util.Date value) throws PropertyVetoException {
		Data d = super.findData(MailConstants.SENT_DATE_NAME);
		Object oldValue = d.getContent();
		if(value != null && !value.equals(oldValue) || value == null && oldValue != null) {
			fireVetoableChange(MailConstants.SENT_DATE_NAME, oldValue, value);
			d.tryToSetContent(value);
			firePropertyChange(MailConstants.SENT_DATE_NAME, oldValue, value);
		}
	}

	public int getStatus() {
		return ((Number)super.findData(MailConstants.STATUS_NAME).getContent()).intValue();
	}

	public void setStatus(int iValue) throws PropertyVetoException {
		
		// Autoboxing gives an Integer that is never null, so only the equals test can decide. An
		// old value stored as another Number type, such as a Long, compares unequal and fires
		// events.
		Object value = iValue;
		
		Data d = super.findData(MailConstants.STATUS_NAME);
		Object oldValue = d.getContent();
                boolean condition = value != null && !value.equals(oldValue);
                condition = condition || value == null && oldValue != null;
                
		if(condition) {
			fireVetoableChange(MailConstants.STATUS_NAME, oldValue, value);
			d.tryToSetContent(value);
			firePropertyChange(MailConstants.STATUS_NAME, oldValue, value);
		}
	}

	public int getPreviousFId() {
		return ((Integer)super.findData(MailConstants.PREVIOUS_FOLDER_ID_NAME).getContent()).intValue();
	}

	public void setPreviousFId(int iValue) throws PropertyVetoException {
		
		Object value = iValue;
		
		Data d = super.findData(MailConstants.PREVIOUS_FOLDER_ID_NAME);
		Object oldValue = d.getContent();
                
                boolean condition = value != null && !value.equals(oldValue);
                condition = condition || value == null && oldValue != null;
                
		if(condition) {
			fireVetoableChange(MailConstants.PREVIOUS_FOLDER_ID_NAME, oldValue, value);
			d.tryToSetContent(value);
			firePropertyChange(MailConstants.PREVIOUS_FOLDER_ID_NAME, oldValue, value);
		}
	}
	
	public InnerMail getMail() {
		return (InnerMail)super.findData(MailConstants.MAIL_NAME).getContent();
	}
	
	public void setMail(InnerMail value) throws PropertyVetoException {
		Data d = super.findData(MailConstants.MAIL_NAME);
		Object oldValue = d.getContent();
                
                // Compares with InnerMail.equals, so passing an equal but distinct object fires no
                // events.
                boolean condition = value != null && !value.equals(oldValue);
                condition = condition || value == null && oldValue != null;
                
		if(condition) {
			fireVetoableChange(MailConstants.MAIL_NAME, oldValue, value);
			d.tryToSetContent(value);
			firePropertyChange(MailConstants.MAIL_NAME, oldValue, value);
		}
	}
        
        /**
         * getMail and the typed getters call super.findData, not this method. That keeps getMail
         * from recursing into this override, and it means getSubject and the like return the
         * stored fields even when a mail is attached.
         */
        @Override
	public Data findData(Object name) {
		InnerMail mail = getMail();
		Data d = null;
		Object value = null;
		if(mail != null) {
			// Each mail-backed name gets a new DataField holding the mail's current value, even
			// when that value is null.
			if(MailConstants.SUBJECT_NAME.equals(name)) {
				
				value = mail.getSubject();
				d = new DataField(name, value);
				
			} else if(MailConstants.SENT_DATE_NAME.equals(name)) {
				
				value = mail.getSentDate();
				d = new DataField(name, value);
				
			} else if("text".equals(name)) {
				
				value = mail.getText();
				d = new DataField(name, value);
				
			}
			else {
				
				// address records which of from, to, cc or bcc matched, as 1 to 4. 0 means none
				// did, and the name falls through to the stored fields.
				int address = 0;
				
				if(MailConstants.FROM_NAME.equals(name)) {
					address = 1;
				}
				else {
					if(MailConstants.TO_NAME.equals(name)) {
						address = 2;
					}
					else {
						if("cc".equals(name)) {
							address = 3;
						}
						else {
							if("bcc".equals(name)) {
								address = 4;
							}
						}
					}
				}
				
				if(address != 0) {
					
					switch(address) {
						case 1:
							// The result of every branch is cast to String[] below, so each of
							// these calls must yield a String array or null.
							value = mail.getFrom(); break;
						case 2:
							value = mail.getRecipients("To"); break;
						case 3:
							value = mail.getRecipients("Cc"); break;
						case 4:
							value = mail.getRecipients("Bcc"); break;
					}
					
					// address lists are shown as one comma separated string
					if(value != null) {
						StringBuilder sb = new StringBuilder();
						String[] names = (String[])value;
						// For example, the array a, b becomes a , b. A single entry comes out
						// alone, and an empty array gives an empty string.
						for(int i = 0; i < names.length; i++) {
							if(i > 0) {
								sb.append(" , ");
							}
							sb.append(names[i]);
						}
						value = sb.toString();
					}
					
					d = new DataField(name, value);
					
				}
				
			}
		}
		// Reached when no mail is attached or the name is not one of the seven handled above.
		if(d == null) {
			d = super.findData(name);
		}
		return d;
	}
}
