/*
 * Drives the mail box through kernel events against an in-memory server. Before opening a user's
 * box, a test builds a server for that user, and builds it again to make that user current once
 * more. Mail lists are loaded only by GET_MAILS_LIST and bodies only by GET_MAILS, so each test
 * loads a folder before checking its contents. The checks cover sending, moving, removing,
 * restoring and emptying the trash, folder copy, move, delete and restore, checking for new mail,
 * rejecting a mail without recipients, and drafts.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import so.kernel.core.mail.InnerMail;
import so.kernel.core.mail.MailConstants;
import so.kernel.core.mail.MailFolderItem;
import so.kernel.core.mail.MailItem;
import so.kernel.stubs.InMemoryServer;

class MailBoxTest {

    static {
        // Headless, since the mail box works through the Swing event thread without any real
        // window.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.client", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    /** MailBox hands its updates to the Swing event thread: wait until that thread has run them. */
    private static void fire(MailBox box, Object source, int id) throws Exception {
        // fire must not be called on the event thread itself, because invokeAndWait throws an
        // Error there.
        box.applyEvent(new KernelEvent(source, id));
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    /** A mail box opened as the desktop opens it, for the user whose connection is the current one. */
    private static MailBox open() throws Exception {
        // Opening is signalled with the box as its own event source, which sets the box up with
        // the current user's folders.
        MailBox box = new MailBox();
        fire(box, box, MailConstants.INTERNAL_FRAME_OPENED);
        return box;
    }

    private static MailShortcut folder(MailBox box, String name) {
        // Fails the test unless exactly one folder has the name, so a duplicate name is caught
        // here.
        MailShortcut[] found = box.getFolders(name);
        assertEquals(1, found.length, name);
        return found[0];
    }

    private static List<MailItem> mails(MailShortcut ms) {
        // Reads the folder's normal set as loaded by the last GET_MAILS_LIST; every element is
        // cast to MailItem.
        List<MailItem> items = new ArrayList<MailItem>();
        for (Enumeration<Data> e = ms.getFolder().getNormal().elements(); e.hasMoreElements();) {
            items.add((MailItem) e.nextElement());
        }
        return items;
    }

    /**
     * A one-row selection holding the folder shortcut and the mail item; folderId is added only
     * when a target is given, as for MOVE_MAILS, and left out for removing and restoring.
     */
    private static DataSet[] selection(MailShortcut ms, MailItem mi, Integer targetFolder) {
        DataSet ds = new DataSet("selection");
        ds.addData(new DataField("ms", ms));
        ds.addData(new DataField("mi", mi));
        if (targetFolder != null) {
            ds.addData(new DataField("folderId", targetFolder));
        }
        return new DataSet[] { ds };
    }

    @Test
    void mailSentToAUserReachesTheInboxAndMovesBetweenFolders() throws Exception {
        InMemoryServer alice = new InMemoryServer("alice", 1);
        MailBox aliceBox = open();
        InnerMail mail = new InnerMail();
        mail.setRecipients(InnerMail.TO, new String[] { "bob" });
        mail.setSubject("Minutes");
        mail.setText("See you on Monday");
        mail.attach(new byte[] { 1, 2, 3 }, "application/octet-stream", "agenda.bin");
        // sendMail returns null on success and an error text otherwise.
        assertNull(aliceBox.sendMail(mail));

        InMemoryServer bob = new InMemoryServer("bob", 2);
        MailBox box = open();
        MailShortcut inbox = folder(box, "Inbox");
        // Until the list is fetched, the inbox folder holds no items; the items fetched carry the
        // header only.
        fire(box, inbox, MailConstants.GET_MAILS_LIST);
        List<MailItem> inboxMails = mails(inbox);
        assertEquals(1, inboxMails.size());
        MailItem item = inboxMails.get(0);
        assertEquals("Minutes", item.getSubject());
        assertEquals("alice", item.getFrom());
        assertTrue(item.isUnread());

        // GET_MAILS fills in the body and attachments of the given items.
        fire(box, new MailItem[] { item }, MailConstants.GET_MAILS);
        assertEquals("See you on Monday", item.getMail().getText());
        assertEquals("agenda.bin", item.getMail().getAttachmentAt(0).getFileName());

        // The first two arguments are the new folder's id, 0 here, and its parent id, 0 for a
        // top-level folder.
        fire(box, new MailFolderItem(0, 0, "Projects", true, (byte) 0, 0), MailConstants.NEW_FOLDER);
        MailShortcut projects = folder(box, "Projects");
        MailShortcut trash = folder(box, "Trash");
        // Both target folders are loaded first so their lists show the mails that arrive.
        fire(box, projects, MailConstants.GET_MAILS_LIST);
        fire(box, trash, MailConstants.GET_MAILS_LIST);
        fire(box, selection(inbox, item, projects.getFolderItem().getId()), MailConstants.MOVE_MAILS);
        assertTrue(mails(inbox).isEmpty());
        item = mails(projects).get(0);
        assertEquals("Minutes", item.getSubject());

        fire(box, selection(projects, item, null), MailConstants.REMOVE_MAILS);
        assertTrue(mails(projects).isEmpty());
        item = mails(trash).get(0);
        // Removing moves the mail to the trash and records the folder it came from, which undelete
        // uses to put it back.
        assertEquals(projects.getFolderItem().getId(), item.getPreviousFId());

        fire(box, selection(trash, item, null), MailConstants.UNDELETE_MAILS);
        assertTrue(mails(trash).isEmpty());
        item = mails(projects).get(0);

        fire(box, selection(projects, item, null), MailConstants.REMOVE_MAILS);
        // Emptying the trash deletes on the server as well, so the server lists for both the trash
        // and the projects folder are empty.
        fire(box, box, MailConstants.EMPTY_TRASH);
        assertTrue(mails(trash).isEmpty());
        assertEquals(0, MailServices.getMailList(trash.getFolderItem().getId()).length);
        assertEquals(0, MailServices.getMailList(projects.getFolderItem().getId()).length);
    }

    @Test
    void foldersAreMadeCopiedMovedDeletedAndRestored() throws Exception {
        InMemoryServer carol = new InMemoryServer("carol", 3);
        MailBox box = open();
        int inbox = folder(box, "Inbox").getFolderItem().getId();
        int trash = folder(box, "Trash").getFolderItem().getId();
        fire(box, new MailFolderItem(0, 0, "Work", true, (byte) 0, 0), MailConstants.NEW_FOLDER);
        MailFolderItem work = folder(box, "Work").getFolderItem();
        fire(box, new MailFolderItem(0, work.getId(), "Reports", true, (byte) 0, 0), MailConstants.NEW_FOLDER);
        MailFolderItem reports = folder(box, "Reports").getFolderItem();
        assertEquals(work.getId(), reports.getParent());

        // Renamed only on the server: the box's own view keeps the old name, so the one Office it
        // shows after the copy is the copy.
        assertTrue(MailServices.updateFolder(new MailFolderItem(work.getId(), 0, "Office", true, (byte) 0, 0)));
        assertTrue(MailServices.getMailFolders().ok().stream().anyMatch(f -> f.getName().equals("Office")));

        // The array holds the source folder first and the target second; the copy takes the child
        // Reports along.
        fire(box, new MailFolderItem[] { work, folder(box, "Inbox").getFolderItem() }, MailConstants.COPY_FOLDER);
        MailFolderItem copy = folder(box, "Office").getFolderItem();
        assertEquals(inbox, copy.getParent());
        assertEquals(List.of("Reports"), box.getChildren(copy.getId()).stream().map(f -> f.getName()).toList());

        KernelEvent intoItself = new KernelEvent(new MailFolderItem[] { work, reports }, MailConstants.MOVE_FOLDER);
        box.applyEvent(intoItself);
        // Moving a folder into its own child is refused, and the event comes back consumed.
        assertTrue(intoItself.isConsumed());

        fire(box, new MailFolderItem[] { reports, folder(box, "Inbox").getFolderItem() }, MailConstants.MOVE_FOLDER);
        // After the move the box no longer knows the folder under its old id, and the inbox lists
        // it beside the copy.
        assertNull(box.getFolder(reports.getId()));
        assertTrue(box.getChildren(work.getId()).isEmpty());
        assertEquals(List.of("Office", "Reports"), box.getChildren(inbox).stream().map(f -> f.getName()).sorted().toList());

        fire(box, box.getFolder(work.getId()), MailConstants.DELETE_FOLDER);
        // The first delete moves the folder into the trash; undelete restores it to the top level
        // with parent 0.
        assertEquals(trash, box.getFolder(work.getId()).getFolderItem().getParent());
        fire(box, box.getFolder(work.getId()), MailConstants.UNDELETE_FOLDER);
        assertEquals(0, box.getFolder(work.getId()).getFolderItem().getParent());
        fire(box, box.getFolder(work.getId()), MailConstants.DELETE_FOLDER);
        // A second delete, now from the trash, removes the folder for good, both from the box and
        // on the server.
        fire(box, box.getFolder(work.getId()), MailConstants.DELETE_FOLDER);
        assertNull(box.getFolder(work.getId()));
        assertTrue(MailServices.getMailFolders().ok().stream().noneMatch(f -> f.getId() == work.getId()));
    }

    @Test
    void newMailShowsOnCheck() throws Exception {
        InMemoryServer dave = new InMemoryServer("dave", 4);
        MailBox daveBox = open();
        MailShortcut inbox = folder(daveBox, "Inbox");
        fire(daveBox, inbox, MailConstants.GET_MAILS_LIST);
        assertTrue(mails(inbox).isEmpty());

        InMemoryServer erin = new InMemoryServer("erin", 5);
        MailBox erinBox = open();
        MailShortcut sent = folder(erinBox, "Sent");
        fire(erinBox, sent, MailConstants.GET_MAILS_LIST);
        InnerMail mail = new InnerMail();
        mail.setRecipients(InnerMail.CC, new String[] { "dave" });
        mail.setSubject("Lunch");
        assertNull(erinBox.sendMail(mail));
        // The sent folder shows the new mail only after this check.
        fire(erinBox, erinBox, MailConstants.CHECK_SENT_FOLDER);
        assertEquals("Lunch", mails(sent).get(0).getSubject());

        // Building the recipient's server again makes that connection current before the
        // recipient's box checks for mail.
        dave = new InMemoryServer("dave", 4);
        fire(daveBox, daveBox, MailConstants.CHECK_MAIL_BOX);
        assertEquals("Lunch", mails(inbox).get(0).getSubject());
    }

    @Test
    void aMailWithoutRecipientsIsNeitherSentNorPassed() throws Exception {
        InMemoryServer frank = new InMemoryServer("frank", 6);
        MailBox box = open();
        InnerMail mail = new InnerMail();
        mail.setText("nobody reads this");
        assertEquals("No recipients entered!", box.sendMail(mail));
        // Nothing reached the sent folder, so the rejected mail was not sent.
        assertEquals(0, MailServices.checkSentFolder().length);

        DataSet check = new DataSet("check");
        check.addData(new DataField("mail", mail));
        // The check writes an error list and a warning list into the given DataSet, next to the
        // mail it was given.
        fire(box, check, MailConstants.IS_MAIL_CORRECTED);
        assertTrue(((List<?>) check.getValue("error")).contains("To: Missing recipients."));
        assertEquals(List.of("Subject: Missing subject."), check.getValue("warning"));
    }

    @Test
    void aDraftIsSavedAndUpdated() throws Exception {
        InMemoryServer gina = new InMemoryServer("gina", 7);
        MailBox box = open();
        MailShortcut drafts = folder(box, "Drafts");
        fire(box, drafts, MailConstants.GET_MAILS_LIST);
        InnerMail draft = new InnerMail();
        draft.setSubject("Plan");
        draft.setText("first words");
        // The field's name is the target folder and its value the mail to store.
        fire(box, new DataField("Drafts", draft), MailConstants.SAVE_AS_MAIL);
        MailItem item = mails(drafts).get(0);
        assertEquals("Plan", item.getSubject());

        draft.setText("second thoughts");
        DataSet update = new DataSet("update");
        update.addData(new DataField("ms", drafts));
        update.addData(new DataField("mi", item));
        update.addData(new DataField("mail", draft));
        // The update names the folder, the existing item and the changed mail; fetching the item
        // again shows the new text.
        fire(box, update, MailConstants.UPDATE_MAIL);
        fire(box, new MailItem[] { item }, MailConstants.GET_MAILS);
        assertEquals("second thoughts", item.getMail().getText());
    }
}
