/*
 * Keeps a DataSet of eight named fields mirrored against an InnerMail: initBase copies every field
 * out of the mail, and updateMail writes the enabled fields back into it. Attachment changes go
 * through attach and the remove methods, which change the mail first and then reload only the
 * attachment field. The mail can be swapped through setMail, which first lets vetoable listeners
 * object, then moves the internal listener to the new mail, reloads the fields and announces the
 * change. The field names double as keys into the DataSet and, for To, Cc and Bcc, as the
 * recipient type passed to the mail.
 */
package so.kernel.core.mail;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.util.Arrays;
import java.util.List;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.util.DebugOutput;

/**
 * Model of the InnerMail {@link InnerMail} defines by {@link #getDateSet()}
 */
public class MailModel {

    /**
     * Order matters: each position must match the *_INDEX constant below, since setBase and
     * updateMail look a name up with indexOf and switch on the result, e.g. "Cc" sits at position
     * 2, which is CC_INDEX.
     */
    private static final List<String> FIELDS = Arrays.asList(new String[]{"From", "To", "Cc", "Bcc", "subject", "sentDate", "content", "attachment"});
    private static final int FROM_INDEX = 0;
    private static final int TO_INDEX = 1;
    private static final int CC_INDEX = 2;
    private static final int BCC_INDEX = 3;
    private static final int SUBJECT_INDEX = 4;
    private static final int SEND_DATE_INDEX = 5;
    private static final int CONTENT_INDEX = 6;
    private static final int ATTACHMENT_INDEX = 7;
    /**
     * Listeners added through the public add methods; setMail fires its "mail" event on both, the
     * vetoable one first.
     */
    protected PropertyChangeSupport changes;
    protected VetoableChangeSupport vetos;
    private InnerMail mail;
    private DataSet base;
    private final PropertyChangeListener baseListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
        }
    };
    /**
     * Registered on the current mail only; setMail removes it from the old mail before adding it
     * to the new one.
     */
    private final PropertyChangeListener mailListener;

    public MailModel() {
        this.changes = new PropertyChangeSupport(this);
        this.vetos = new VetoableChangeSupport(this);
        this.mailListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
            }
        };
        // Runs after both listeners exist, since the field-initialised baseListener is set before
        // the constructor body, so every DataField gets a non-null listener.
        this.base = this.createBaseDataSet();
    }

    /**
     * The mail must not be null, as the listener is added to it directly; for an empty model use
     * the no-argument constructor and setMail.
     */
    public MailModel(InnerMail m) {
        this();
        this.mail = m;
        this.mail.addPropertyChangeListener(this.mailListener);
        // Loads every field from the mail, so the DataSet is complete right after construction.
        this.initBase();
    }

    private DataSet createBaseDataSet() {
        DataSet rval = new DataSet();
        for (String name : FIELDS) {
            Data d = new DataField(name);
            d.addPropertyChangeListener(this.baseListener);
            rval.addData(d);
        }
        return rval;
    }

    public DataSet getDateSet() {
        return this.base;
    }

    public void attach(Object attach) {
        attach(attach, null, null);
    }

    public void attach(Object attach, String mimeCode) {
        attach(attach, mimeCode, null);
    }

    /**
     * The mail update and the attachment reload share one lock on this model, so no other call
     * locked on it can run between them; with no mail nothing changes and only a debug line is
     * printed.
     */
    public void attach(Object attach, String mimeCode, String fileName) {
        if (mail != null) {
            synchronized (this) {
                mail.attach(attach, mimeCode, fileName);
                setBase(FIELDS.get(ATTACHMENT_INDEX));
            }
        } else {
            DebugOutput.print(">+< MailModel.attach - mail=null");
        }
    }

    public void removeAttachment(InnerMail.AttachmentItem item) {
        if (mail != null) {
            synchronized (this) {
                // The field is reloaded only when the mail reports that it actually removed the
                // item.
                if (mail.removeAttachment(item)) {
                    setBase(FIELDS.get(ATTACHMENT_INDEX));
                }
            }
        } else {
            DebugOutput.print(">+< MailModel.attach - mail=null");
        }
    }

    public void removeAttachments(InnerMail.AttachmentItem[] items) {
        if (mail != null) {
            synchronized (this) {
                boolean hasBeenRemoved = false;
                for (int i = 0; (items != null) && (i < items.length); i++) {
                    // The call stands before || so every item is tried; written the other way
                    // round, short-circuiting would skip the remaining items after the first
                    // success. A null array skips the loop and leaves the field untouched.
                    hasBeenRemoved = mail.removeAttachment(items[i]) || hasBeenRemoved;
                }
                if (hasBeenRemoved) {
                    setBase(FIELDS.get(ATTACHMENT_INDEX));
                }
            }
        } else {
            DebugOutput.print(">+< MailModel.attach - mail=null");
        }
    }

    /**
     * Reloads all eight fields in FIELDS order; setMail calls it after switching mail, and with a
     * null mail every field is set to null.
     */
    protected void initBase() {
        for (String name : FIELDS) {
            this.setBase(name);
        }
    }

    private void setBase(String name) {
        // The position picks which mail getter supplies the value; for To, Cc and Bcc the field
        // name itself, e.g. "Bcc", is the recipient type asked for.
        int index = FIELDS.indexOf(name);
        Object value = null;
        if (mail != null) {
            switch (index) {
                case FROM_INDEX:
                    value = MailUtilities.convertMailAddresses(mail.getFrom());
                    break;
                case TO_INDEX:
                case CC_INDEX:
                case BCC_INDEX:
                    value = MailUtilities.convertMailAddresses(mail.getRecipients(name));
                    break;
                case SUBJECT_INDEX:
                    value = mail.getSubject();
                    break;
                case SEND_DATE_INDEX:
                    value = mail.getSentDate();
                    break;
                case CONTENT_INDEX:
                    value = mail.getText();
                    break;
                case ATTACHMENT_INDEX: {
                    // The array is wrapped as a List so the field holds a list of AttachmentItem;
                    // a null array leaves the value null.
                    InnerMail.AttachmentItem[] o = mail.getFullAttachments();
                    if (o != null) {
                        value = Arrays.asList(o);
                    }
                    break;
                }
            }
        }
        setBase(name, value);
    }

    private void setBase(String name, Object value) {
        Data d = this.base.getData(name);
        if (d != null) {
            // The field is enabled just for the write and its earlier enabled state is put back
            // afterwards, so loading from the mail never changes whether the field is enabled.
            boolean enabled = d.isEnabled();
            d.setEnabled(true);
            d.tryToSetContent(value);
            d.setEnabled(enabled);
        }
    }

    /**
     * The reverse of initBase: copies field contents into the mail, but only for fields whose Data
     * is enabled; with no mail it returns at once.
     */
    public void updateMail() {
        if (mail == null) {
            return;
        }
        for (String name : FIELDS) {
            this.updateMail(name);
        }
    }

    private void updateMail(String name) {
        Data d = this.base.getData(name);
        if ((d != null) && (d.isEnabled())) {
            int index = FIELDS.indexOf(name);
            Object value = d.getContent();
            switch (index) {
                case FROM_INDEX:
                    // Senders are cleared first, so a null field or one with no parsed address
                    // ends with no sender rather than the previous one; the content must be a
                    // String or the cast fails.
                    mail.setFrom(null);
                    if (value != null) {
                        String[] addresses = MailUtilities.convertToMailAddresses((String) value);
                        if ((addresses != null) && (addresses.length > 0)) {
                            mail.addFrom(addresses);
                        }
                    }
                    break;
                case TO_INDEX:
                case CC_INDEX:
                case BCC_INDEX:
                    mail.setRecipients(name, (String[]) null);
                    if (value != null) {
                        String[] addresses = MailUtilities.convertToMailAddresses((String) value);
                        if ((addresses != null) && (addresses.length > 0)) {
                            mail.addRecipients(name, addresses);
                        }
                    }
                    break;
                case SUBJECT_INDEX:
                    mail.setSubject((String) value);
                    break;
                // Sent date and attachments are not written back here; attachments change only
                // through attach and the remove methods.
                case SEND_DATE_INDEX:
                    break;
                case CONTENT_INDEX:
                    mail.setText((String) value);
                    break;
                case ATTACHMENT_INDEX:
                    break;
            }
        }

    }

    public InnerMail getMail() {
        return this.mail;
    }

    /**
     * Firing the veto before any change means a PropertyVetoException leaves the old mail, its
     * listener and the fields as they were; passing the current mail again does nothing.
     */
    public void setMail(InnerMail m) throws PropertyVetoException {
        if (m != this.mail) {
            this.vetos.fireVetoableChange("mail", this.mail, m);
            InnerMail temp = this.mail;
            if (this.mail != null) {
                this.mail.removePropertyChangeListener(this.mailListener);
            }
            this.mail = m;
            if (m != null) {
                m.addPropertyChangeListener(this.mailListener);
            }
            // Fields are reloaded before the "mail" event fires, so listeners already see the data
            // of the new mail.
            initBase();
            changes.firePropertyChange("mail", temp, m);
        }

    }

    /// Property Change Support
    /**
     * Removes a property change listener to this mail model.
     *
     * @param listener The listener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    /**
     * Adds a property change listener to this mail model.
     *
     * @param listener The listener that wants to be notified
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    /// Veto Change Support
    /**
     * Unregisters a change listener to this mail model.
     *
     * @param listener The listener to be removed
     */
    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        vetos.removeVetoableChangeListener(listener);
    }

    /**
     * Registers a change listener to this mail model.
     *
     * @param listener The listener that wants to be notified
     */
    public void addVetoableChangeListener(VetoableChangeListener listener) {
        vetos.addVetoableChangeListener(listener);
    }
}
