/*
 * InnerMail is a mail message built on a DataSet tree. Addresses live in an "addresses" child
 * DataSet that holds one sub-DataSet per address type. The subject, dates, content type and text
 * body are direct DataField children. Attachments are kept in a separate list outside the tree.
 * Most mutators take the writer side of getMutex, capture the old and new values while holding it,
 * release it, and only then fire a property change, so listeners run without the lock. getBytes
 * produces a gzip-compressed desktop stream of the whole mail, and loadMail reverses it.
 * Attachments are persisted after the superclass data, either as a null-terminated sequence or,
 * for Java serialization, as a count followed by the items.
 */
package so.kernel.core.mail;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import so.kernel.Global;
import so.kernel.core.BinderShortcut;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.Mutex;
import so.util.collections.EnumerationIter;

/**
 * Mail message representation
 */
public class InnerMail extends DataSet {
    private static final long serialVersionUID = -5695144400737577082L;

    /**
     * Property name used for every attachment change event; the old and new values are
     * AttachmentItem array snapshots.
     */
    private static final String S_ATTACH = "attach";

    public static final String FROM = "From";
    public static final String TO = "To";
    public static final String CC = "Cc";
    public static final String BCC = "Bcc";
    public static final String SENDER = "Sender";
    public static final String REPLY_TO = "Reply-To";

    /**
     * Name of the child DataSet that groups all address types; it also prefixes address event
     * names, e.g. type "To" fires "addresses_To".
     */
    private static final String ADDRESSES = "addresses";
    private static final String SUBJECT = "Subject";
    private static final String SENT_DATE = "SentDate";
    private static final String RECEIVED_DATE = "ReceivedDate";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT = "content";



    /**
     * Attachments are kept outside the DataSet children, so saveDesktop, loadDesktop, writeObject,
     * readObject and clone each handle them explicitly after the superclass.
     */
    private List<AttachmentItem> attachments = new CopyOnWriteArrayList<AttachmentItem>();

    /**
     * Loads mail from byte array representation
     */
    public static InnerMail loadMail(byte[] data) {
        // Null or empty input yields null rather than an exception; a decoding failure also
        // returns null after logging, as does a decoded object that is not an InnerMail.
        if (data == null || data.length == 0) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        InnerMail mail = null;
        try {
            // Input must be gzip-compressed around a desktop stream, matching what getBytes
            // writes.
            BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(bais));
            DesktopInputStream sis = new DesktopInputStream(bis);
            Object obj = sis.readObject();
            if (obj instanceof InnerMail) {
                mail = (InnerMail) obj;
            }
            sis.close();
        } catch (IOException ex) {
            Logger.getLogger(InnerMail.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(InnerMail.class.getName()).log(Level.SEVERE, null, ex);
        }
        return mail;
    }

    /**
     * Empty mail constuctor
     */
    public InnerMail() {
    }

    /**
     * Mail with messageID constructor
     */
    public InnerMail(String msgId) {
        super(msgId);
    }

    /**
     * Wraps the raw string so it can serve as the entry name; AddressObject equality then compares
     * by the address text.
     */
    private AddressObject convertAddress(String address) {
        return new AddressObject(address);
    }

    /**
     * Collects each child's content as a String in iteration order; a child whose content is not a
     * String makes the cast fail with ClassCastException.
     */
    private static String[] getContents(DataSet root) {
        List<String> v = new ArrayList<String>();
        for (Iterator<Data> it = root.elementsIterator(); it.hasNext();) {
            Data d = it.next();
            v.add((String) d.getContent());
        }
        return v.toArray(new String[v.size()]);
    }

    /**
     * Gets collection of addresses with special type
     */
    protected String[] getAddresses(String type) {
        Mutex mutex = getMutex();
        mutex.enterReader();
        try {
            DataSet ds = (DataSet) getData(ADDRESSES);
            if (ds == null) {
                return null;
            } else {
                ds = (DataSet) ds.getData(type);
                if (ds == null) {
                    return null;
                } else {
                    return getContents(ds);
                }
            }
        } finally {
            mutex.leaveReader();
        }
    }

    /**
     * Sets addresses of the given type, replacing all previous values.
     * Passing null removes all addresses of that type.
     */
    protected void setAddresses(String type, String[] addresses) {
        // The old and new arrays are snapshots taken under the lock so the event fired afterwards
        // reflects exactly this change.
        String[] oldAddresses;
        String[] newAddresses;
        Mutex mutex = getMutex();
        mutex.enterWriter();
        try {
            // The root and the type container are created on demand, so a first call for a new
            // type builds both levels before adding.
            DataSet root = (DataSet) getData(ADDRESSES);
            if (root == null) {
                root = new DataSet(ADDRESSES);
                addData(root);
            }
            DataSet ds = (DataSet) root.getData(type);
            if (ds == null) {
                ds = new DataSet(type);
                root.addData(ds);
            }
            oldAddresses = getContents(ds);
            // Clearing replaces previous values entirely; a null array therefore leaves an
            // existing but empty container rather than removing it.
            ds.clear();
            if (addresses != null) {
                for (int i = 0; i < addresses.length; i++) {
                    DataField d = new DataFieldImpl(convertAddress(addresses[i]), addresses[i]);
                    // An address is added only when getData finds no entry under its name, so
                    // repeated input such as {"a@x", "a@x"} ends up stored once.
                    if (ds.getData(d.getName()) == null) {
                        ds.addData(d);
                    }
                }
            }
            newAddresses = getContents(ds);
        } finally {
            mutex.leaveWriter();
        }

        // Fired outside the writer lock with a name such as "addresses_Cc".
        firePropertyChange(ADDRESSES + '_' + type, oldAddresses, newAddresses);
    }

    /**
     * Adds addresses of special type
     */
    protected void addAddresses(String type, String[] addresses) {
        // These stay null and no event is fired when the addresses argument is null; the container
        // is still created in that case.
        String[] oldAddresses = null;
        String[] newAddresses = null;
        boolean toFire = false;

        Mutex mutex = getMutex();
        mutex.enterWriter();
        try {
            DataSet root = (DataSet) getData(ADDRESSES);
            if (root == null) {
                root = new DataSet(ADDRESSES);
                addData(root);
            }
            DataSet ds = (DataSet) root.getData(type);
            if (ds == null) {
                ds = new DataSet(type);
                root.addData(ds);
            }
            if (addresses != null) {

                // Existing entries are kept; new ones are appended only if not already present by
                // name, so adding {"b"} to {"a"} gives {"a", "b"}.
                oldAddresses = getContents(ds);

                for (int i = 0; i < addresses.length; i++) {
                    DataField d = new DataFieldImpl(convertAddress(addresses[i]), addresses[i]);
                    if (ds.getData(d.getName()) == null) {
                        ds.addData(d);
                    }
                }

                newAddresses = getContents(ds);

                toFire = true;
            }

        } finally {
            mutex.leaveWriter();
        }

        if (toFire) {
            firePropertyChange(ADDRESSES + '_' + type, oldAddresses, newAddresses);
        }
    }

    /**
     * Gets list of addresses from which mail was sended
     */
    public String[] getFrom() {
        // Falls back to Sender only when no From container exists at all; after setFrom(null) an
        // empty From array is returned and Sender is not consulted.
        String[] addresses = getAddresses(FROM);
        if (addresses == null) {
            addresses = getAddresses(SENDER);
        }
        return addresses;
    }

    /**
     * Sets address from which mail was sended
     */
    public void setFrom(String from) {
        // A null sender becomes a null array, which clears the From container in setAddresses.
        String[] fromAddresses = null;
        if (from != null) {
            fromAddresses = new String[]{from};
        }
        setAddresses(FROM, fromAddresses);
    }

    /**
     * Adds addresses of senders
     */
    public void addFrom(String[] addresses) {
        addAddresses(FROM, addresses);
    }

    /**
     * Gets recipients set with specified it type {@see To}, {@see Cc}, {@see Bcc}
     */
    public String[] getRecipients(String type) {
        // Type is any address type name, normally To, Cc or Bcc; an unknown type simply returns
        // null.
        return getAddresses(type);
    }

    /**
     * Gets all recipients of the To, Cc and Bcc types in one array
     */
    public String[] getAllRecipients() {
        String[] addressesTo = getRecipients(TO);
        String[] addressesCc = getRecipients(CC);
        String[] addressesBcc = getRecipients(BCC);
        // When neither Cc nor Bcc exists, the To array is returned as is, possibly null, without
        // copying.
        if (addressesCc == null && addressesBcc == null) {
            return addressesTo;
        }
        // Worked example: 2 To, no Cc and 1 Bcc gives size 3; To fills positions 0 and 1 and Bcc
        // fills position 2, in To, Cc, Bcc order.
        int size = (addressesTo != null ? addressesTo.length : 0)
                + (addressesCc != null ? addressesCc.length : 0)
                + (addressesBcc != null ? addressesBcc.length : 0);
        String[] addresses = new String[size];
        int pos = 0;
        if (addressesTo != null) {
            System.arraycopy(addressesTo, 0, addresses, pos, addressesTo.length);
            pos += addressesTo.length;
        }
        if (addressesCc != null) {
            System.arraycopy(addressesCc, 0, addresses, pos, addressesCc.length);
            pos += addressesCc.length;
        }
        if (addressesBcc != null) {
            System.arraycopy(addressesBcc, 0, addresses, pos, addressesBcc.length);
        }
        return addresses;
    }

    /**
     * Sets recipients from specified type
     */
    public void setRecipients(String type, String[] addresses) {
        setAddresses(type, addresses);
    }

    /**
     * Adds recipients to the recipients list with specified type
     */
    public void addRecipients(String type, String[] addresses) {
        addAddresses(type, addresses);
    }

    /**
     * Gets reply addresses. By default (no set addresses) will returns
     * from addresses {@see getFrom}
     */
    public String[] getReplyTo() {
        // Falls back to getFrom, and therefore possibly to Sender, only when no Reply-To container
        // was ever created.
        String[] addresses = getRecipients(REPLY_TO);
        if (addresses == null) {
            addresses = getFrom();
        }
        return addresses;
    }

    /**
     * Sets reply to addresses
     */
    public void setReplyTo(String[] addresses) {
        setAddresses(REPLY_TO, addresses);
    }

    /**
     * Gets message subject if it was set
     */
    public String getSubject() {
        // Reads under the reader lock; null means no Subject field was ever added.
        Mutex mutex = getMutex();
        mutex.enterReader();
        try {
            DataField subject = (DataField) getData(SUBJECT);
            if (subject == null) {
                return null;
            }
            return subject.getContentString();
        } finally {
            mutex.leaveReader();
        }
    }

    /**
     * Sets message subject
     */
    public void setSubject(String subject) {
        String oldSubject = null;
        String newSubject;
        Mutex mutex = getMutex();
        mutex.enterWriter();
        try {
            DataField d = (DataField) getData(SUBJECT);
            if (d == null) {
                // The first call creates the field and leaves oldSubject null; later calls update
                // it in place through tryToSetContent.
                d = new DataField(SUBJECT, subject);
                addData(d);
            } else {
                oldSubject = (String) d.getContent();
                d.tryToSetContent(subject);
            }
            // The new value is read back after the update rather than taken from the argument, so
            // the event reports what the field actually holds.
            newSubject = (String) d.getContent();
        } finally {
            mutex.leaveWriter();
        }

        // The event is fired even when the value did not change.
        firePropertyChange("subject", oldSubject, newSubject);
    }

    /**
     * Gets message sended date if it was set
     */
    public Date getSentDate() {
        Mutex mutex = getMutex();
        mutex.enterReader();
        try {
            Data d = getData(SENT_DATE);
            if (d == null) {
                return null;
            }
            return (Date) d.getContent();
        } finally {
            mutex.leaveReader();
        }
    }

    /**
     * Sets message sended date
     */
    public void setSentDate(Date date) {

        // toFire stays false only when clearing a date that was never set, so that call fires no
        // event.
        Object oldValue = null;
        Object newValue = null;
        boolean toFire = false;

        Mutex mutex = getMutex();
        mutex.enterWriter();
        try {
            Date oldDate = null;
            Data d = getData(SENT_DATE);
            // A null date removes the field entirely instead of storing null, so getSentDate then
            // returns null because the field is absent.
            if (date == null) {
                if (d != null) {
                    removeData(d);
                    // Content is read after removal; the detached field still holds the old date
                    // for the event.
                    oldValue = d.getContent();
                    toFire = true;
                }
            } else {
                if (d == null) {
                    d = new DataField(SENT_DATE, date);
                    addData(d);
                } else {
                    oldDate = (Date) d.getContent();
                    d.tryToSetContent(date);
                }
                // oldDate is non-null only when an existing field was updated; a newly created
                // field reports null as its old value.
                oldValue = oldDate;
                newValue = d.getContent();
                toFire = true;
            }
        } finally {
            mutex.leaveWriter();
        }

        if (toFire) {
            firePropertyChange("sentDate", oldValue, newValue);
        }
    }

    /**
     * Gets message received date if it was set
     */
    public Date getReceivedDate() {
        Mutex mutex = getMutex();
        mutex.enterReader();
        try {
            Data d = getData(RECEIVED_DATE);
            if (d == null) {
                return null;
            }
            return (Date) d.getContent();
        } finally {
            mutex.leaveReader();
        }
    }

    /**
     * Sets message received date (server side only)
     */
    public void setReceivedDate(Date date) {
        // Outside server mode the call is silently ignored and no event is fired.
        if (!Global.isServer()) {
            return;
        }

        Date oldDate = null;
        Object newDate = null;
        Mutex mutex = getMutex();
        mutex.enterWriter();
        try {
            Data d = getData(RECEIVED_DATE);
            // Unlike setSentDate, a null date is stored as field content rather than removing the
            // field.
            if (d == null) {
                d = new DataField(RECEIVED_DATE, date);
                addData(d);
            } else {
                oldDate = (Date) d.getContent();
                d.tryToSetContent(date);
            }
            newDate = d.getContent();
        } finally {
            mutex.leaveWriter();
        }

        firePropertyChange("receiveddate", oldDate, newDate);
    }

    /**
     * Gets message content type
     */
    public String getContentType() {
        Mutex mutex = getMutex();
        mutex.enterReader();
        try {
            Data d = getData(CONTENT_TYPE);
            if (d == null) {
                // With no Content-Type field the reported type defaults to text/plain.
                return "text/plain";
            }
            return (String) d.getContent();
        } finally {
            mutex.leaveReader();
        }
    }

    /**
     * Sets message content type (server side only)
     */
    public void setContentType(String contentType) {
        // Server mode only; on clients the content type cannot be changed and getContentType keeps
        // its prior or default value.
        if (!Global.isServer()) {
            return;
        }

        String newContent;
        Mutex mutex = getMutex();
        mutex.enterWriter();
        String oldContentType = null;
        try {
            Data newContentType = getData(CONTENT_TYPE);
            if (newContentType == null) {
                newContentType = new DataField(CONTENT_TYPE, contentType);
                addData(newContentType);
            } else {
                oldContentType = (String) newContentType.getContent();
                newContentType.tryToSetContent(contentType);
            }
            newContent = (String) newContentType.getContent();
        } finally {
            mutex.leaveWriter();
        }


        // The event is fired even when the type is unchanged, using old null for a newly created
        // field.
        firePropertyChange("contenttype", oldContentType, newContent);
    }

    /**
     * Gets mail message ID
     */
    public String getMessageID() {
        // The message ID is the DataSet name given to the constructor; the cast assumes that name
        // is a String.
        return (String) getName();
    }

    /**
     * Sets mail mession text content
     */
    public void setText(String text) {
        setText(text, null);
    }

    /**
     * Sets text mail message content with specifed text encoding
     */
    public void setText(String text, String charset) {
        // This method and getText access the field without taking the mutex, unlike the other
        // accessors.
        Data d = getData(CONTENT);
        // The body is stored as a three-element array of text, the fixed "text/plain" type and the
        // charset, which may be null; getText reads index 0.
        String[] value = new String[]{text, "text/plain", charset};
        String[] oldValue = null;
        if (d == null) {
            addData(new DataField(CONTENT, value));
        } else {
            oldValue = (String[]) d.getContent();
            d.tryToSetContent(value);
        }

        // The old value is the previous array, or null when the content field is first created.
        firePropertyChange("content", oldValue, value);
    }

    /**
     * Gets mail message text content
     */
    public String getText() {
        Data d = getData(CONTENT);
        if (d == null) {
            return null;
        }

        // The cast assumes the content was stored by setText as a String array.
        String[] value = (String[]) d.getContent();
        if (value == null) {
            return null;
        }
        return value[0];
    }

    /**
     * Adds attachment to mail message
     */
    public void attach(Object attach) {
        attach(attach, null, null);
    }

    /**
     * Adds attachment to mail message with mime code representation
     */
    public void attach(Object attach, String mimeCode) {
        attach(attach, mimeCode, null);
    }

    /**
     * Adds attachment to mail message with mime code representation and
     * file name
     */
    public void attach(Object attach, String mimeCode, String fileName) {
        AttachmentItem[] oldValue;
        AttachmentItem[] newValue;
        Mutex mutex = getMutex();
        mutex.enterWriter();
        try {
            // The snapshots taken before and after the add become the old and new values of the
            // attach event.
            oldValue = attachments.toArray(new AttachmentItem[attachments.size()]);
            AttachmentItem item = new AttachmentItem(attach, mimeCode, fileName);
            attachments.add(item);
            newValue = attachments.toArray(new AttachmentItem[attachments.size()]);
        } finally {
            mutex.leaveWriter();
        }

        firePropertyChange(S_ATTACH, oldValue, newValue);
    }

    /**
     * Gets number of attachmentd in the mail message
     */
    public int getAttachmentCount() {
        return attachments.size();
    }

    /**
     * Gets attachment by it number
     */
    public AttachmentItem getAttachmentAt(int index) {
        // Indexes follow insertion order; an out-of-range index throws from the list.
        return attachments.get(index);
    }

    /**
     * Gets attachments enumeration
     */
    public Enumeration<AttachmentItem> getAttachments() {
        // Wraps the list iterator as an Enumeration.
        return new EnumerationIter(attachments.iterator());
    }

    /**
     * Gets all attachments in the array
     */
    public AttachmentItem[] attachemtsToArray() {
        return attachments.toArray(new AttachmentItem[attachments.size()]);
    }

    /**
     * Removes all attachments
     */
    public void removeAllAttachments() {
        AttachmentItem[] oldValue;
        AttachmentItem[] newValue;
        Mutex mutex = getMutex();
        mutex.enterWriter();
        try {
            // Snapshot taken before clearing; the new value is a fresh empty array built after the
            // lock is released.
            oldValue = attachments.toArray(new AttachmentItem[attachments.size()]);
            attachments.clear();
        } finally {
            mutex.leaveWriter();
        }

        newValue = new AttachmentItem[0];

        firePropertyChange(S_ATTACH, oldValue, newValue);
    }

    /**
     * Removes attachment from mail message and returns true if this
     * element was in the attachments collection
     */
    public boolean removeAttachment(AttachmentItem item) {
        AttachmentItem[] oldValue;
        AttachmentItem[] newValue;
        Mutex mutex = getMutex();
        mutex.enterWriter();
        try {
            oldValue = attachments.toArray(new AttachmentItem[attachments.size()]);
            // When the item is absent, the method returns false from inside the try, so the
            // finally still releases the lock and no event is fired.
            boolean rslt = attachments.remove(item);
            if (!rslt) {
                return rslt;
            }
            newValue = attachments.toArray(new AttachmentItem[attachments.size()]);
        } finally {
            mutex.leaveWriter();
        }


        firePropertyChange(S_ATTACH, oldValue, newValue);

        return true;
    }

    /**
     * Removes attachment by it given number
     */
    public void removeAttachmentAt(int index) {
        AttachmentItem[] oldValue;
        AttachmentItem[] newValue;
        Mutex mutex = getMutex();
        mutex.enterWriter();
        try {
            oldValue = attachments.toArray(new AttachmentItem[attachments.size()]);
            // An out-of-range index throws here; the finally releases the lock and the event is
            // skipped.
            attachments.remove(index);
            newValue = attachments.toArray(new AttachmentItem[attachments.size()]);
        } finally {
            mutex.leaveWriter();
        }

        firePropertyChange(S_ATTACH, oldValue, newValue);
    }

    /**
     * Gets full text collection
     */
    public List<String> getFullTextLikeVector() {
        // The first element is this mail's own text, possibly null, followed depth-first by the
        // texts of nested InnerMail attachments; other attachments add nothing.
        List<String> v = new ArrayList<String>();
        v.add(getText());
        for (AttachmentItem item : attachments) {
            if (item.getAttachment() instanceof InnerMail) {
                InnerMail inner = (InnerMail) item.getAttachment();
                v.addAll(inner.getFullTextLikeVector());
            }
        }
        return v;
    }

    /**
     * Get full text array with all nested attachments
     * {@see getFullAttachments}
     */
    public String[] getFullText() {
        List<String> v = getFullTextLikeVector();
        return v.toArray(new String[v.size()]);
    }

    /**
     * Flattens the hierarchy: a nested mail is replaced by its own leaf attachments and never
     * appears itself, e.g. [file1, mailB] with mailB holding [file2] gives [file1, file2].
     */
    private List<AttachmentItem> getFullAttachments1() {
        List<AttachmentItem> v = new ArrayList<AttachmentItem>();
        for (AttachmentItem item : attachments) {
            // if attached object was from mail we need to get it attachmentes
            if (item.getAttachment() instanceof InnerMail) {
                InnerMail inner = (InnerMail) item.getAttachment();
                v.addAll(inner.getFullAttachments1());
            } else {
                v.add(item);
            }
        }
        return v;
    }

    /**
     * Gets all attachments from hierarchy inner mails. In this case nested
     * mails and it attachmens will be as one block.
     */
    public AttachmentItem[] getFullAttachments() {
        List<AttachmentItem> v = getFullAttachments1();
        return v.toArray(new AttachmentItem[v.size()]);
    }

    @Override
    public void saveDesktop(DesktopOutputStream sos) throws IOException {
        // The superclass writes first and the attachments follow; loadDesktop reads in the same
        // order.
        super.saveDesktop(sos);
        for (AttachmentItem attachmentItem : attachments) {
            sos.writeObject(attachmentItem);
        }
        // A trailing null marks the end of the attachment sequence for loadDesktop.
        sos.writeObject(null);
    }

    @Override
    public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
        super.loadDesktop(sis);
        // Existing attachments are discarded so a reload does not append to stale entries.
        attachments.clear();
        Object o = sis.readObject();
        // Reads items until the null terminator written by saveDesktop; a non-AttachmentItem
        // object here fails the cast.
        while (o != null) {
            attachments.add((AttachmentItem) o);
            o = sis.readObject();
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        Mutex mutex = getMutex();
        mutex.enterReader();
        try {
            // Java serialization writes the count first, then each item under the reader lock;
            // readObject must mirror this exact order.
            out.writeInt(attachments.size());
            for (AttachmentItem attachmentItem : attachments) {
                out.writeObject(attachmentItem);
            }
        } finally {
            mutex.leaveReader();
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The list is rebuilt from scratch because the field initializer does not run during
        // deserialization.
        attachments = new ArrayList<AttachmentItem>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            attachments.add((AttachmentItem) in.readObject());
        }
    }

    public byte[] getBytes() {
        try {
            // Two passes are made: the mail is first written to a byte buffer through
            // DesktopOutputStream, and those bytes are then gzip-compressed into a second buffer,
            // which is the format loadMail expects.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DesktopOutputStream sos = new DesktopOutputStream(baos);
            sos.writeObject(this);
            sos.close();
            byte[] b = baos.toByteArray();
            ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
            BufferedOutputStream gZipOS = new BufferedOutputStream(new GZIPOutputStream(baos1));
            gZipOS.write(b, 0, b.length);
            // Closing the gzip stream flushes the buffer and writes the gzip trailer, so the bytes
            // must be taken only after close.
            gZipOS.close();
            return baos1.toByteArray();
        } catch (IOException ex) {
            Logger.getLogger(InnerMail.class.getName()).log(Level.SEVERE, null, ex);
            // Errors are logged and reported as null, so callers must check the result before
            // storing it.
            return null;
        }
    }

    @Override
    protected Object clone(boolean links) {
        Object o = super.clone(links);
        InnerMail message = (InnerMail) o;
        // The clone gets its own list, so adding or removing attachments on either copy does not
        // affect the other.
        message.attachments = new ArrayList<AttachmentItem>();
        for (AttachmentItem item : attachments) {
            // Each item is copied with Object.clone, so the copies share the attach, mimeCode and
            // fileName references with the originals.
            message.attachments.add((AttachmentItem) item.clone());
        }
        return o;
    }

    /**
     * An attachment entry bound to its enclosing mail through getParent; attach may be any object,
     * including a nested InnerMail, which the full-text and full-attachment walks recurse into.
     */
    public class AttachmentItem implements DesktopObject, Cloneable, java.io.Serializable {

        private static final long serialVersionUID = -7983913473505043757L;
        Object attach;
        String mimeCode;
        String fileName;

        public AttachmentItem() {
        }

        AttachmentItem(Object attach, String mimeCode, String fileName) {
            this.attach = attach;
            this.mimeCode = mimeCode;
            this.fileName = fileName;
        }

        public Object getAttachment() {
            return attach;
        }

        public String getMimeCode() {
            return mimeCode;
        }

        public String getFileName() {
            return fileName;
        }

        @Override
        public String toString() {
            // Display text is chosen in order: the BinderShortcut description, then a non-null
            // Data name, then the file name, and finally the literal "<null>".
            if (attach instanceof BinderShortcut) {
                BinderShortcut bs = (BinderShortcut) attach;
                return bs.getDescription();
            }
            if (attach instanceof Data) {
                Object name = ((Data) attach).getName();
                if (name != null) {
                    return name.toString();
                }
            }
            if (fileName == null) {
                return "<null>";
            }
            return fileName;
        }

        public InnerMail getParent() {
            return InnerMail.this;
        }

        @Override
        public void saveDesktop(DesktopOutputStream sos) throws IOException {
            // The write order of attach, mimeCode and fileName must match the read order in
            // loadDesktop.
            sos.writeObject(attach);
            sos.writeObject(mimeCode);
            sos.writeObject(fileName);
        }

        @Override
        public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
            attach = sis.readObject();
            mimeCode = (String) sis.readObject();
            fileName = (String) sis.readObject();
        }

        @Override
        public Object clone() {
            try {
                // Returns null if cloning is refused, which the enclosing mail's clone would then
                // add to its list.
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * Address wrapper used as a data name, so equal addresses are stored
     * only once inside the container
     */
    public static class AddressObject implements Serializable {

        private static final long serialVersionUID = 7642161740705591218L;
        private final String address;

        public AddressObject(String address) {
            this.address = address;
        }

        @Override
        public int hashCode() {
            // Hashes the address text the same way String does, so an AddressObject and its plain
            // string land in the same bucket.
            return address != null ? address.hashCode() : 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null) {
                // Delegates to the other object's equals with the raw text: for two wrappers of
                // "a", y.equals("a") becomes "a".equals("a") and is true; a null address never
                // matches another wrapper.
                return obj.equals(this.address);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return address;
        }
    }

    /**
     * Field type used for address entries, with the AddressObject as name and the raw string as
     * content.
     */
    private static class DataFieldImpl extends DataField {

        private static final long serialVersionUID = 5912846062441002467L;

        DataFieldImpl() {
            super();
        }

        DataFieldImpl(Object name) {
            super(name);
        }

        DataFieldImpl(Object name, Object value) {
            super(name, value);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is routed to the inherited _equals helper instead of the default DataField
            // equals.
            return _equals(obj);
        }
    }
}
