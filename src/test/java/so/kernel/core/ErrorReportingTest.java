/*
 * Checks two error paths on the client. A messenger subclass records which dialog it would open,
 * and the first test feeds it server rule errors, strings, integers and remote failures after a
 * Java serialization round trip, checking whether each becomes a field error in the message
 * container or a dialog. The second test drives ErrorPrintStream, which passes plain text through,
 * opens a dialog on a stack trace and queues later traces; its dialogCreating flag and
 * pendingErrors list are static, so their state carries over within the test.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import so.i18n.IntlObj;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerRuleException;

class ErrorReportingTest {

    static {
        // Headless mode makes the dialog the error stream opens fail with HeadlessException on the
        // event thread, which the second test expects.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    /**
     * A minimal document with the key ID and the fields QTY and NOTE; defineDOM has to run before
     * its fields can be looked up with de, and lng builds a text key for a property under the name
     * Order.
     */
    public static class Order extends KDocument {
        public Order() {
            super("Order");
        }

        @Override
        public void define_DataModel() {
            key("ID");
            add("QTY");
            add("NOTE");
        }

        static IntlObj lng(String property) {
            return new IntlObj("Order", property);
        }
    }

    /** The application's messenger: records what it would show. */
    static class Messenger extends AbstractServerErrorMessenger {
        /**
         * One entry per dialog the messenger would show, in call order; the tests read it by
         * index.
         */
        final List<String> shown = new ArrayList<>();

        Messenger(Binder b) {
            setBinder(b);
        }

        @Override
        protected boolean processingHandleErrorObject(Object obj) {
            if (obj instanceof Integer) {
                shown.add("own " + obj);
                return true;
            }
            return false;
        }

        @Override
        protected void processMessageDialog(IntlObj msg) {
            shown.add("message " + msg.getKey());
        }

        @Override
        protected void processUnknownServerErrorDialog(int numberOfErrors, String msg) {
            shown.add("errors " + numberOfErrors + " " + msg);
        }

        @Override
        protected void processUnknownServerWarningDialog(String msg) {
            shown.add("warning " + msg);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T wire(T o) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ObjectOutputStream oo = new ObjectOutputStream(bo)) {
            oo.writeObject(o);
        }
        try (ObjectInputStream oi = new ObjectInputStream(new java.io.ByteArrayInputStream(bo.toByteArray()))) {
            return (T) oi.readObject();
        }
    }

    @Test
    void serverErrorsBecomeFieldErrorsOrMessages() throws Exception {
        Order doc = new Order();
        doc.defineDOM();
        ListMessageContainer mc = new ListMessageContainer();
        doc.setMessageContainer(mc);

        // the server's copy of the document names the failing field
        Order onServer = new Order();
        onServer.defineDOM();
        // The error names QTY on a separate server-side copy of the document, not on the client's
        // own instance.
        ServerRuleException sre = new ServerRuleException(onServer.de("QTY"), "qty.tooBig", null);
        // The rule exception sits two RemoteExceptions deep, so the messenger has to look through
        // the cause chain to find it.
        RemoteException wrapped = wire(new RemoteException("commit", new RemoteException("rule", sre)));

        Messenger m = new Messenger(doc);
        assertTrue(m.handleErrorObject(wrapped));
        assertTrue(doc.hasErrors());
        assertEquals(1, mc.getMessageSize());
        assertTrue(mc.getMessageAt(0).isError());
        // The message's destination equals the client document's own QTY field, even though the
        // error carried the other copy's field.
        assertEquals(doc.de("QTY"), mc.getMessageDestinationAt(0));
        assertEquals("qty.tooBig", ((IntlObj) mc.getMessageAt(0).getMessage()).getKey());
        // An error that lands on a field opens no dialog.
        assertTrue(m.shown.isEmpty());

        // an error on no field of this document: the errors dialog
        ServerRuleException nowhere = new ServerRuleException(new ServerEvent.ErrorItem(null, "bad {0}", null, new Object[] {"x"}));
        assertTrue(m.handleErrorObject(nowhere));
        assertEquals(1, m.shown.size());
        assertTrue(m.shown.get(0).startsWith("errors 1 <html>"), m.shown.get(0));

        // a text from the server, the application's own object, a plain remote failure
        assertTrue(m.handleErrorObject("server.down"));
        assertEquals("message server.down", m.shown.get(1));
        assertTrue(m.handleErrorObject(42));
        assertEquals("own 42", m.shown.get(2));
        // A RemoteException whose cause is not a rule error becomes a warning whose text includes
        // the cause's message.
        assertTrue(m.handleErrorObject(new RemoteException("outer", new java.io.IOException("link lost"))));
        assertTrue(m.shown.get(3).startsWith("warning ") && m.shown.get(3).contains("link lost"), m.shown.get(3));

        // unknown server error objects are not handled
        assertFalse(m.handleErrorObject(new IllegalStateException("local")));
        assertFalse(m.handleErrorObject(new Object()));
        assertEquals(4, m.shown.size());
    }

    @Test
    void errorStreamPassesTextAndCatchesStackTraces() throws Exception {
        // headless, the dialog that the stream opens fails on the event thread: collect that
        List<Throwable> onEdt = new ArrayList<>();
        // Collects exceptions that escape any thread, including the failed dialog on the Swing
        // event thread.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> onEdt.add(e));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The last argument false turns dump off, so frames after the first line of a trace are
        // not written to the wrapped stream.
        PrintStream eps = new ErrorPrintStream(new PrintStream(bo, true, StandardCharsets.US_ASCII), "Errors", false);
        eps.println("plain line");
        assertEquals("plain line" + System.lineSeparator(), bo.toString(StandardCharsets.US_ASCII));
        // Plain text leaves the static dialog flag false.
        assertFalse(ErrorPrintStream.dialogCreating);

        // a stack trace opens the dialog; without dump the frames after the first are kept back
        Exception ex = new IllegalStateException("boom");
        ex.printStackTrace(eps);
        eps.println("after");
        String out = bo.toString(StandardCharsets.US_ASCII);
        assertTrue(out.contains("java.lang.IllegalStateException: boom"), out);
        assertTrue(out.endsWith("after" + System.lineSeparator()), out);
        // The second frame of the trace is absent from the output, which shows the frames were
        // held back.
        assertFalse(out.contains(ex.getStackTrace()[1].toString()), out);
        assertTrue(ErrorPrintStream.dialogCreating);
        // An empty runnable waited for on the event thread lets every earlier event finish first,
        // so the dialog's failure is recorded before the checks below.
        javax.swing.SwingUtilities.invokeAndWait(() -> { });
        assertTrue(onEdt.get(0) instanceof java.awt.HeadlessException);
        assertTrue(java.util.Arrays.stream(onEdt.get(0).getStackTrace())
                .anyMatch(f -> f.getClassName().endsWith("ErrorPrintStream$InfoDialog")));

        // a second trace while the dialog is (being) shown is queued for "Next"
        new RuntimeException("second").printStackTrace(eps);
        eps.println("end");
        // pendingErrors is shared with the event thread, so it is read under its own lock.
        synchronized (ErrorPrintStream.pendingErrors) {
            assertEquals(1, ErrorPrintStream.pendingErrors.size());
            assertTrue(ErrorPrintStream.pendingErrors.get(0).contains("second"));
        }

        // with dump on, the trace itself passes through
        ByteArrayOutputStream bo2 = new ByteArrayOutputStream();
        // The two-argument constructor leaves dump on, so the full trace, including the second
        // frame, reaches the wrapped stream.
        PrintStream dumping = new ErrorPrintStream(new PrintStream(bo2, true, StandardCharsets.US_ASCII), "Errors");
        ex.printStackTrace(dumping);
        assertTrue(bo2.toString(StandardCharsets.US_ASCII).contains(ex.getStackTrace()[1].toString()));
    }
}
