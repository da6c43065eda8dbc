/*
 * Exercises how rules and listeners on a DataField react to content changes: order by layer and by
 * registration, nesting tracked by EventStack, consumption, vetoes, message clearing, twinned key
 * fields, asynchronous rules with wait events, and Log output. Most tests build a fresh Order
 * through Order.create with its own ListMessageContainer, register rules for event ids, change a
 * field and then check what was recorded, the field's state or the container. Recorder is the
 * shared probe: it checks that the event being applied is the top of EventStack and logs the stack
 * depth with the event id.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import so.kernel.core.events.EventConstants;
import so.kernel.core.events.special.DataListener;

/** Rules, events and listeners on data. */
class RulesTest {

    static {
        // Set in a static initializer so they exist before any test in this class builds a
        // document; only the client mode is active.
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    /** A rule that records "name:eventId:stackSize" and may run an action. */
    static class Recorder extends Rule {
        final List<String> log;
        final String name;

        Recorder(List<String> log, String name) {
            this.log = log;
            this.name = name;
        }

        @Override
        protected void apply(KernelEvent e) {
            assertSame(e, EventStack.peek());
            // The stack size gives the nesting depth: 1 for an event raised by the test's own
            // setter, 2 for one raised from inside another rule.
            log.add(name + ":" + e.getID() + ":" + EventStack.size());
        }
    }

    /** A document whose key K is a twin of the normal field CODE. */
    public static class Coded extends KDocument {
        private static final long serialVersionUID = 1L;

        public Coded() {
            super("Coded");
        }

        @Override
        public void define_DataModel() {
            // The normal field CODE is itself passed to key, which gives the keys a separate CODE
            // field that mirrors it, as twinsMirror checks.
            key(add("CODE"));
        }
    }

    @Test
    void rulesEventsAndListeners() throws Exception {
        Order o = Order.create(new ListMessageContainer());
        DataField customer = o.de("CUSTOMER");
        DataField city = o.ds("ADDR").de("CITY");
        List<String> log = new ArrayList<>();
        customer.addRule(new Recorder(log, "changed") {
            @Override
            protected void apply(KernelEvent e) {
                super.apply(e);
                // Setting CITY from inside CUSTOMER's DATA_CHANGED rule raises CITY's change one
                // level deeper, hence city:17:2.
                city.setString("city of " + ((DataField) e.getSource()).getString());
            }
        }, KernelEventConstants.DATA_CHANGED);
        customer.addRule(new Recorder(log, "verify"), KernelEventConstants.DATA_VERIFY);
        city.addRule(new Recorder(log, "city"), KernelEventConstants.DATA_CHANGED);
        // Refuses only the value bad; the veto stops the change before the content changes or the
        // property listener hears of it.
        customer.addVetoableChangeListener(evt -> {
            if ("bad".equals(evt.getNewValue())) {
                throw new PropertyVetoException("bad", evt);
            }
        });
        List<PropertyChangeEvent> changes = new ArrayList<>();
        customer.addPropertyChangeListener(evt -> {
            // Only content changes are kept, so other property events on the field do not affect
            // the count.
            if (Data.DATA_CONTENT_PROPERTY.equals(evt.getPropertyName())) {
                changes.add(evt);
            }
        });

        assertTrue(customer.setString("ACME"));
        assertEquals("city of ACME", city.getString());
        // the nested change of CITY runs inside the CUSTOMER change; CITY's verify is not logged
        assertEquals(List.of("changed:17:1", "city:17:2", "verify:19:1"), log);
        assertEquals(1, changes.size());
        assertEquals("ACME", changes.get(0).getNewValue());

        // The same veto shows up two ways: setString reports it by returning false, setContent
        // throws PropertyVetoException.
        assertFalse(customer.setString("bad"));
        assertThrows(PropertyVetoException.class, () -> customer.setContent("bad"));
        assertEquals("ACME", customer.getString());
        assertEquals(1, changes.size());
        // No event is left on EventStack after the vetoed changes.
        assertEquals(0, EventStack.size());
    }

    @Test
    void ruleLayersOrderAndConsume() {
        Order o = Order.create(new ListMessageContainer());
        DataField f = o.de("CUSTOMER");
        List<String> log = new ArrayList<>();
        f.addRule(new Recorder(log, "a"), KernelEventConstants.DATA_CHANGED, MetaRule.DEFAULT_LAYER);
        f.addRule(new Recorder(log, "b"), KernelEventConstants.DATA_CHANGED, MetaRule.DEFAULT_LAYER);
        f.addRule(new Recorder(log, "top"), KernelEventConstants.DATA_CHANGED, MetaRule.ALWAYS_TOP);
        f.addRule(new Recorder(log, "bottom"), KernelEventConstants.DATA_CHANGED, MetaRule.ALWAYS_BOTTOM);
        // EVENT_ANY at layer 50 hears every event; the log puts layer 50 after ALWAYS_TOP and
        // before DEFAULT_LAYER.
        f.addRule(new Recorder(log, "any"), EventConstants.EVENT_ANY, 50);
        assertEquals(6, f.countRules(), "five here and the mandatory rule of Order");
        f.setString("x");
        // lower layer first; within a layer the last registered runs first; id 0 takes every event
        // (16 changing, 17 changed, 19 verify, 3 the error status change)
        assertEquals(List.of("any:16:1", "top:17:1", "any:17:1", "b:17:1", "a:17:1", "bottom:17:1", "any:19:1", "any:3:1"), log);

        log.clear();
        // Consuming at layer 60 stops the later DATA_CHANGED rules b, a and bottom, while top and
        // any, which ran before it, still log and the verify event 19 is still raised; event 3
        // does not appear this time.
        f.addRule(new Rule() {
            @Override
            protected void apply(KernelEvent e) {
                e.consume();
            }
        }, KernelEventConstants.DATA_CHANGED, 60);
        f.setString("y");
        assertEquals(List.of("any:16:1", "top:17:1", "any:17:1", "any:19:1"), log);
    }

    @Test
    void dataListenerHearsMessageClearing() throws Exception {
        ListMessageContainer mc = new ListMessageContainer();
        Order o = Order.create(mc);
        DataField customer = o.de("CUSTOMER");
        // CUSTOMER is empty, so the mandatory rule fails and leaves an error message that the
        // listener later sees cleared.
        assertFalse(o.documentVerify());
        assertEquals(Data.ErrorStatus.ERROR, customer.getErrorStatus());
        List<String> heard = new ArrayList<>();
        // The field offers each of its events 16, 17 and 19 first to prepareMessageToClear, with
        // itself as the data, then to clearMessage; both return true.
        customer.addDataListener(new DataListener() {
            @Override
            public boolean prepareMessageToClear(Data ds, KernelEvent msg) {
                heard.add("prepare:" + msg.getID() + ":" + (ds == customer));
                return true;
            }

            @Override
            public boolean clearMessage(KernelEvent msg) {
                heard.add("clear:" + msg.getID());
                return true;
            }
        });
        customer.setString("ACME");
        assertEquals(List.of("prepare:16:true", "clear:16", "prepare:17:true", "clear:17", "prepare:19:true", "clear:19"), heard);
        // After the valid value the field is CORRECT and no container text names CUSTOMER any
        // more.
        assertEquals(Data.ErrorStatus.CORRECT, customer.getErrorStatus());
        assertFalse(mc.texts().toString().contains("CUSTOMER"), mc.texts().toString());
    }

    @Test
    void twinsMirror() {
        Coded c = new Coded();
        c.defineDOM();
        c.initialize();
        DataField code = c.getNormal().de("CODE");
        DataField key = c.getKeys().de("CODE");
        // Key and normal field are separate objects, yet content set on either, and the enabled
        // state of the normal one, show up on the other.
        assertNotSame(code, key);
        code.setString("A");
        assertEquals("A", key.getString());
        key.setString("B");
        assertEquals("B", code.getString());
        code.setEnabled(false);
        assertFalse(key.isEnabled());
    }

    @Test
    @Timeout(20)
    void asynchronousRulePerformsOnAnotherThreadAndReportsLater() throws Exception {
        ListMessageContainer mc = new ListMessageContainer();
        Order o = Order.create(mc);
        DataField f = o.de("CUSTOMER");
        List<String> seen = new ArrayList<>();
        Thread caller = Thread.currentThread();
        // perform runs on a thread other than the caller's and reports its error through
        // setErrorLater rather than setError.
        AsynchronousRule rule = new AsynchronousRule() {
            @Override
            protected void perform(KernelEvent e) {
                synchronized (seen) {
                    seen.add(f.getString() + ":" + (Thread.currentThread() != caller));
                }
                setErrorLater(f, "checked later");
            }
        };
        f.addRule(rule, KernelEventConstants.DATA_CHANGED);
        // the wait is on another field: CUSTOMER stays locked while its own events run
        rule.addWaitEvent(o.de("AMOUNT"), KernelEventConstants.DATA_VERIFY);
        f.setString("ACME");
        // Setting AMOUNT raises its DATA_VERIFY, which waits for the rule; once setInteger
        // returns, the run has recorded ACME and its later error is in the container with CUSTOMER
        // in ERROR.
        o.de("AMOUNT").setInteger(3);
        assertEquals(List.of("ACME:true"), seen);
        assertEquals(List.of("checked later"), mc.texts());
        assertEquals(Data.ErrorStatus.ERROR, f.getErrorStatus());
    }

    /**
     * The timeout runs on a separate thread, so a wait that never ends fails the test rather than
     * hanging it.
     */
    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void asynchronousRuleActivatedByItsWorkerDuringAWaitStillEndsTheWait() throws Exception {
        Order o = Order.create(new ListMessageContainer());
        DataField f = o.de("CUSTOMER");
        List<String> seen = new ArrayList<>();
        Thread caller = Thread.currentThread();
        // The worker reacts to A by setting B itself once the caller is blocked in the wait, so
        // the rule is activated again from its own thread during the wait; the wait must still end
        // after the run that sees B.
        AsynchronousRule rule = new AsynchronousRule() {
            @Override
            protected void perform(KernelEvent e) {
                synchronized (seen) {
                    seen.add(f.getString());
                }
                if ("A".equals(f.getString())) {
                    // the caller waits for this rule before the worker activates it again
                    while (caller.getState() != Thread.State.WAITING) {
                        Thread.onSpinWait();
                    }
                    f.setString("B");
                }
            }
        };
        f.addRule(rule, KernelEventConstants.DATA_CHANGED);
        rule.addWaitEvent(o.de("AMOUNT"), KernelEventConstants.DATA_VERIFY);
        f.setString("A");
        o.de("AMOUNT").setInteger(3);
        assertEquals(List.of("A", "B"), seen);
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void singleThreadAsynchronousRuleRestartedTwiceWhileBusyRunsAgain() throws Exception {
        Order o = Order.create(new ListMessageContainer());
        DataField f = o.de("CUSTOMER");
        CountDownLatch busy = new CountDownLatch(1);
        List<String> seen = new ArrayList<>();
        // perform blocks on the latch, so the changes to B and C arrive while the run for A is
        // still busy.
        AsynchronousRule rule = new AsynchronousRule() {
            @Override
            protected void perform(KernelEvent e) {
                try {
                    busy.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                synchronized (seen) {
                    seen.add(f.getString());
                }
            }
        };
        // The rule is attached only through these events, not through addRule; finalization and
        // activation both use CUSTOMER's DATA_CHANGED.
        rule.addFinalizationEvent(f, KernelEventConstants.DATA_CHANGED);
        rule.addActivationEvent(f, KernelEventConstants.DATA_CHANGED);
        rule.addWaitEvent(o.de("AMOUNT"), KernelEventConstants.DATA_VERIFY);
        f.setString("A");
        f.setString("B");
        f.setString("C");
        busy.countDown();
        o.de("AMOUNT").setInteger(3);
        // Only the last recorded value is fixed: whatever runs come between, the final one must
        // see C.
        assertEquals("C", seen.get(seen.size() - 1));
    }

    @Test
    void logPrintsEventsAndRules() {
        Order o = Order.create(new ListMessageContainer());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The two log flags are combined with a bitwise or; disable sits in finally so logging
        // stops even if the setter throws.
        Log.enable(new PrintStream(bytes, true), Log.DATA_EVENT_LOG | Log.RULE_LOG);
        try {
            o.de("AMOUNT").setInteger(3);
        } finally {
            Log.disable();
        }
        String out = bytes.toString();
        // Data are named in the log by the path document.part.field.
        assertTrue(out.contains("on data 'Order.normal.AMOUNT"), out);
        assertTrue(out.contains("Apply rule '"), out);
    }
}
