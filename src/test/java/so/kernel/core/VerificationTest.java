/*
 * Verifies Order documents and collects their messages in a ListMessageContainer. The test cases
 * cover mandatory fields, warnings, vetoes by document rules, and the kernel rules for years,
 * reference mapping, sub-document rows and trimming before send. Each test attaches a rule to a
 * field or set for an event and triggers it, either by setting content or by firing the event. It
 * then reads error status, message texts or row counts.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import so.kernel.core.events.EventConstants;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.kernel.core.rules.KR_AddRemoveSubDocumentRule;
import so.kernel.core.rules.KR_DataMandatory;
import so.kernel.core.rules.KR_NDSDSTrim;
import so.kernel.core.rules.KR_NumberedSubDocumentManager;
import so.kernel.core.rules.KR_ReferenceConnector;
import so.kernel.core.rules.KR_ValidYear;

/** Verify a document and collect its messages. */
class VerificationTest {

    static {
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    @Test
    void documentVerifyFailsOnEmptyMandatoryFieldThenPasses() throws Exception {
        ListMessageContainer mc = new ListMessageContainer();
        Order o = Order.create(mc);
        o.getKeys().de("ID").setString("42");

        // Only the key is set, so CUSTOMER and AMOUNT both fail and exactly two messages are
        // collected.
        assertFalse(o.documentVerify());
        assertTrue(o.hasErrors());
        assertEquals(Data.ErrorStatus.ERROR, o.de("CUSTOMER").getErrorStatus());
        assertEquals(Data.ErrorStatus.ERROR, o.de("AMOUNT").getErrorStatus());
        List<String> texts = mc.texts();
        assertEquals(2, texts.size(), texts.toString());
        assertTrue(texts.contains("AMOUNT must be > 0"), texts.toString());

        o.de("CUSTOMER").setString("ACME");
        o.de("AMOUNT").setInteger(5);
        // Setting content verifies the field again, so its status turns CORRECT at once.
        assertEquals(Data.ErrorStatus.CORRECT, o.de("CUSTOMER").getErrorStatus());
        assertTrue(o.documentVerify(), mc.texts().toString());
        // finalVerification is a separate pass. It passes here because no rule vetoes it.
        assertTrue(o.finalVerification());
        assertFalse(o.hasErrors());
    }

    @Test
    void warningsDoNotFailAndDocumentRulesCanVeto() {
        ListMessageContainer mc = new ListMessageContainer();
        Order o = Order.create(mc);
        o.de("CUSTOMER").setString("ACME");
        o.de("AMOUNT").setInteger(2);
        DataField note = o.add("REMARK");
        note.setHumanName("Remark");
        // The warning variant of the mandatory rule leaves documentVerify true. Its message starts
        // with the human name "Remark".
        note.addRule(KR_DataMandatory.sharedInstanceForWarning(), KernelEventConstants.DATA_VERIFY);
        assertTrue(o.documentVerify());
        assertEquals(Message.WARNING, mc.highestMessageType());
        assertTrue(mc.texts().get(0).startsWith("Remark"), mc.texts().toString());

        KernelEvent[] seen = new KernelEvent[1];
        o.addRule(new Rule() {
            @Override
            protected void apply(KernelEvent e) {
                seen[0] = e;
                // The rule consumes the event only during final verification, so documentVerify
                // passes while finalVerification fails.
                if (EventStack.isFinalVerify()) {
                    e.consume();
                }
            }
        }, KernelEventConstants.DOCUMENT_VERIFY);
        assertTrue(o.documentVerify());
        assertEquals(KernelEventConstants.DOCUMENT_VERIFY.getID(), seen[0].getID());
        assertFalse(o.finalVerification(), "a rule consumed the verify event of the final verification");
    }

    @Test
    void validYear() {
        ListMessageContainer mc = new ListMessageContainer();
        Order o = Order.create(mc);
        DataField year = o.add("YEAR");
        year.addRule(new KR_ValidYear(), KernelEventConstants.DATA_VERIFY);
        // A one-digit or two-digit year is completed in the 2000s: "7" becomes 2007 and 99 becomes
        // 2099.
        year.setString("7");
        assertEquals("2007", year.getString());
        year.setInteger(99);
        assertEquals(2099, year.getInt());
        year.setInteger(1999);
        assertEquals(Data.ErrorStatus.CORRECT, year.getErrorStatus());
        year.setInteger(1850);
        // 1850 is rejected with the message "YEAR, incorrect". A later correct value clears the
        // message list.
        assertEquals(Data.ErrorStatus.ERROR, year.getErrorStatus());
        assertEquals(List.of("YEAR, incorrect"), mc.texts());
        year.setString("abc");
        assertEquals(Data.ErrorStatus.ERROR, year.getErrorStatus());
        year.setString("1984");
        assertEquals(Data.ErrorStatus.CORRECT, year.getErrorStatus());
        assertEquals(List.of(), mc.texts());
    }

    @Test
    void referenceConnectorMapsAndRejects() {
        ListMessageContainer mc = new ListMessageContainer();
        Order o = Order.create(mc);
        DataField name = o.tmp("COLOR_NAME");
        DataField code = o.add("COLOR");
        // The arrays pair up by position: "red" maps to 1 and "green" to 2. Any other name raises
        // the message given last.
        KR_ReferenceConnector connector = new KR_ReferenceConnector(name, code, new Object[] {"red", "green"},
                new Object[] {1, 2}, "unknown colour");
        name.addRule(connector, KernelEventConstants.DATA_VERIFY);
        name.setString("green");
        assertEquals(2, code.getInt());
        name.setString("blue");
        assertEquals(List.of("unknown colour"), mc.texts());
        assertEquals(Data.ErrorStatus.ERROR, name.getErrorStatus());
        // A rejected name leaves the code at its last valid value, 2.
        assertEquals(2, code.getInt());
        name.setString("red");
        assertEquals(1, code.getInt());
        assertEquals(List.of(), mc.texts());
    }

    @Test
    void collectionRules() {
        Order o = Order.create(new ListMessageContainer());
        SubDataSet lines = (SubDataSet) o.ds("LINES");
        // Event 1001 adds a row copied from the event's source document, and 1002 removes the
        // source row.
        lines.addRules(new KR_AddRemoveSubDocumentRule(lines, 1001, 1002), new int[] {1001, 1002});
        Order.Line proto = new Order.Line();
        proto.getKeys().de("NO").setInteger(4);
        proto.de("QTY").setInteger(8);
        lines.fire(new KernelEvent(proto, 1001));
        assertEquals(1, lines.countAll());
        SubDocument added = (SubDocument) lines.getAllAt(0);
        assertEquals(8, added.de("QTY").getInt());
        lines.fire(new KernelEvent(added, 1002));
        // When the only row is removed, an empty row takes its place, so the count stays at 1.
        assertEquals(1, lines.countAll(), "the last row is replaced by an empty one");
        assertNull(((SubDocument) lines.getAllAt(0)).de("QTY").getContent());

        KNumberedSubDataSet notes = (KNumberedSubDataSet) o.ds("NOTES");
        // Event 1003 adds a numbered row, and 1004 removes the source row and renumbers the rest.
        // This is why the row marked "kept" moves from number 2 to number 1.
        notes.addRules(new KR_NumberedSubDocumentManager(notes, 1003, 1004), new int[] {1003, 1004});
        notes.fire(new KernelEvent(notes, 1003));
        notes.fire(new KernelEvent(notes, 1003));
        assertEquals(2, notes.countDocuments());
        notes.getDocument(2).de("TEXT").setString("kept");
        notes.fire(new KernelEvent(notes.getDocument(1), 1004));
        assertEquals(1, notes.countDocuments());
        assertEquals("kept", notes.getDocument(1).de("TEXT").getString());
        notes.fire(new KernelEvent(notes.getDocument(1), 1004));
        assertEquals(1, notes.countDocuments(), "the last numbered row is replaced by an empty one");

        notes.addDocument().de("TEXT").setString("x");
        o.addRule(new KR_NDSDSTrim(), EventConstants.PREPARE_DOCUMENT_TO_SEND_ID);
        PrepareDocumentToSendEvent send = new PrepareDocumentToSendEvent(o, null);
        o.fire(send);
        assertTrue(send.isHaveResult());
        // The result is a copy: the sent NOTES holds only the "x" row, renumbered as 1, while the
        // document keeps both rows.
        KNumberedSubDataSet sent = (KNumberedSubDataSet) send.getResult().ds("normal").getData("NOTES");
        assertEquals(1, sent.countDocuments());
        assertEquals("x", sent.getDocument(1).de("TEXT").getString());
        assertEquals(2, notes.countDocuments(), "the document itself keeps its empty row");
    }
}
