/*
 * Tests InnerMail round trips. A mail with a sender, TO and CC recipients, a subject, text, a file
 * attachment and a document attachment is turned into bytes, loaded back and compared field by
 * field. A second test feeds AttachedFile a stream whose available() is always 0 and checks that
 * no byte is lost. A third checks that MailModel joins recipients into one string and splits
 * edited text back into recipient arrays on updateMail.
 */
package so.kernel.core.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.kernel.core.BinderShortcut;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.search.ResultItem;

class InnerMailTest {

    static {
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.client", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    @Test
    void aComposedMailWithAttachmentsComesBackFromItsBytes(@TempDir Path dir) throws Exception {
        // The line is 18 bytes long, so 500 copies make a 9000-byte report.
        byte[] report = "quarterly figures\n".repeat(500).getBytes(StandardCharsets.UTF_8);
        File file = Files.write(dir.resolve("report.txt"), report).toFile();
        AttachedFile attachedFile = new AttachedFile("text/plain", file);
        DataSet keys = new DataSet("keys");
        keys.addData(new DataField("ID", 42));
        ResultItem found = new ResultItem();
        found.addViewableData("NAME", "Order 42");
        // The document attachment has a null first argument and a shortcut whose keys hold ID 42
        // and whose last argument is the description read back later. The ResultItem carries NAME.
        AttachedDocument attachedDocument = new AttachedDocument(null,
                new BinderShortcut("42", "Order", null, null, null, keys, null, "Order 42"), found);

        InnerMail mail = new InnerMail();
        mail.setFrom("alice");
        mail.setRecipients(InnerMail.TO, new String[] { "bob", "carol" });
        mail.setRecipients(InnerMail.CC, new String[] { "dave" });
        mail.setSubject("Figures");
        mail.setText("Attached are the figures and the order.");
        // The file attachment passes its file name; the document attachment uses the two-argument
        // form with no name.
        mail.attach(attachedFile.getObject(), attachedFile.getMime(), attachedFile.getFileName());
        mail.attach(attachedDocument.getObject(), attachedDocument.getMime());

        InnerMail back = InnerMail.loadMail(mail.getBytes());
        assertArrayEquals(new String[] { "alice" }, back.getFrom());
        // Recipients are compared as sets, because the round trip is not expected to keep their
        // order.
        assertEquals(Set.of("bob", "carol"), Set.of(back.getRecipients(InnerMail.TO)));
        // getAllRecipients gives the TO and CC addresses together: bob, carol and dave.
        assertEquals(Set.of("bob", "carol", "dave"), Set.of(back.getAllRecipients()));
        assertEquals("Figures", back.getSubject());
        assertEquals("Attached are the figures and the order.", back.getText());
        assertEquals(2, back.getAttachmentCount());
        InnerMail.AttachmentItem file2 = back.getAttachmentAt(0);
        assertEquals("report.txt", file2.getFileName());
        // An AttachedFile is rebuilt from the loaded mime code, name and raw bytes, so its content
        // can be compared byte for byte with the 9000 original bytes.
        assertArrayEquals(report, new AttachedFile(file2.getMimeCode(), file2.getFileName(), (byte[]) file2.getAttachment()).getBytes());
        AttachedDocument document2 = (AttachedDocument) back.getAttachmentAt(1).getAttachment();
        assertEquals(attachedDocument.getMime(), back.getAttachmentAt(1).getMimeCode());
        assertEquals("Order 42", document2.getShortcut().getDescription());
        assertEquals(42, document2.getShortcut().getKeys().getValue("ID"));
        assertEquals("Order 42", document2.getItem().getData("NAME"));
    }

    @Test
    void anAttachmentFromAStreamKeepsEveryByte() throws Exception {
        // The line is 19 bytes long, so 1000 copies give 19000 bytes, far more than one small read
        // would fetch.
        byte[] data = "line of the report\n".repeat(1000).getBytes(StandardCharsets.UTF_8);
        // a stream that tells nothing of what it has left: available() stays 0
        InputStream in = new InputStream() {
            int i;

            @Override
            public int read() {
                // The & 0xff masking keeps read() within 0..255, so a 0xFF byte is not taken as
                // the -1 end of stream.
                return i < data.length ? data[i++] & 0xff : -1;
            }
        };
        assertArrayEquals(data, new AttachedFile("text/plain", in).getBytes());
    }

    @Test
    void theMailModelJoinsAndSplitsAddressLists() throws Exception {
        InnerMail mail = new InnerMail();
        mail.setRecipients(InnerMail.TO, new String[] { "bob", "carol" });
        MailModel model = new MailModel(mail);
        // an address list is a set: its order is the store's
        assertEquals(Set.of("bob", "carol"), Set.of(((String) model.getDateSet().getValue("To")).split(" , ")));

        // The text has spaces around the comma and an empty trailing entry. The asserts below show
        // that splitting trims the names and drops the empty one, leaving dave and erin.
        model.getDateSet().getData("To").tryToSetContent("dave,erin , ");
        model.getDateSet().getData("Cc").tryToSetContent("frank");
        // updateMail copies the model's fields back into the mail given to the constructor;
        // without this call the mail would still list bob and carol.
        model.updateMail();
        assertEquals(Set.of("dave", "erin"), Set.of(mail.getRecipients(InnerMail.TO)));
        assertArrayEquals(new String[] { "frank" }, mail.getRecipients(InnerMail.CC));
    }
}
