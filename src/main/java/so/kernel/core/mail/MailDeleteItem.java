/*
 * Serializable holder for a deleted mail. The no-argument constructor leaves item null and moved
 * false, while passing a MailItem keeps it and sets moved true.
 */
package so.kernel.core.mail;

import java.io.Serializable;

public class MailDeleteItem implements Serializable {
	
	private static final long serialVersionUID = 6061462570961357015L;
	
	private MailItem item;
	
	private final boolean moved;
	
	public MailDeleteItem() {
		moved = false;
	}
	
	public MailDeleteItem(MailItem item) {
		
		this.item = item;
		
		moved = true;
		
	}
	
	public boolean hasBeenMoved() {
		return this.moved;
	}
	
	public MailItem getItem() {
		return this.item;
	}
}
