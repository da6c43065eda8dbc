/*
 * Runs one order through a kernel document against an in-memory server. Order declares the fields,
 * a LINES list of Line sub-documents and two rules: CUSTOMER is checked on verification, and a
 * change of ID fires event READ_ORDER for CUSTOMER and AMOUNT. Messages keeps each reported
 * message as one array entry, marks entries for an event per clean destination, later removes the
 * marked ones, and keeps destination counters and message types in step. main registers the
 * server's answer to READ_ORDER, builds documents through open and prints the outcome of each
 * step.
 */
package so.kernel.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import so.kernel.core.KDocument;
import so.kernel.core.KSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Message;
import so.kernel.core.MessageContainer;
import so.kernel.core.MessageDestination;
import so.kernel.core.Operation;
import so.kernel.core.SubDataSet;
import so.kernel.core.SubDocument;
import so.kernel.core.Transaction;
import so.kernel.core.events.special.MessageContainerListener;
import so.kernel.core.interfaces.KDocumentInterface;
import so.kernel.core.rules.KR_DataMandatory;
import so.kernel.core.rules.KR_DocumentRead;
import so.kernel.stubs.InMemoryServer;

/**
 * The library's example, doing the caller's part: define and fill a document, open the stand-in
 * server, start a transaction, verify, commit, and read the stored content back into a second
 * document through a middle event.
 */
public class OrderExample {

    static {
        // These are set in the static initializer, so they are in place once the class is
        // initialized, before main creates any kernel object.
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    /** The middle event that reads an order by its ID. */
    static final int READ_ORDER = 1001;

    public static class Line extends KSubDocument {
        @Override
        public void define_DataModel() {
            key("NO");
            add("ITEM");
            add("QTY");
        }
    }

    public static class Order extends KDocument {
        public Order() {
            super("Order");
        }

        @Override
        public void define_DataModel() {
            key(add("ID"));
            add("CUSTOMER");
            add("AMOUNT");
            itm("LINES", new Line());
        }

        @Override
        public void define_DocumentRules(KDocumentInterface doc) {
            // The shared mandatory rule is attached to DATA_VERIFY, so documentVerify is the step
            // that checks it; main calls documentVerify once before and once after CUSTOMER is
            // set.
            de("CUSTOMER").addRule(KR_DataMandatory.sharedInstance(), KernelEventConstants.DATA_VERIFY);
            // Attached to DATA_CHANGED of ID, with the event READ_ORDER and the field names
            // CUSTOMER and AMOUNT; main's second document sets only ID and then reads those two
            // fields.
            de("ID").addRule(new KR_DocumentRead(this, READ_ORDER, new String[] {"CUSTOMER", "AMOUNT"}),
                    KernelEventConstants.DATA_CHANGED);
        }
    }

    /** The caller's message panel, reduced to a list of messages. */
    static class Messages extends MessageContainer {
        /** Each entry: {destination, message, event, marked for clearing, destination cleared by}. */
        private final List<Object[]> entries = new ArrayList<Object[]>();

        @Override
        public void addMessageContainerListener(MessageContainerListener mcl) {
        }

        @Override
        public void removeMessageContainerListener(MessageContainerListener mcl) {
        }

        @Override
        protected void addMessage(MessageDestination dest, Message message, MessageDestination source, KernelEvent evt) {
            // The clean destination is the source when one is given, else the destination itself.
            // Its use counter is raised here and lowered again in remove, so each stored entry
            // holds one count on e[4].
            MessageDestination clean = source != null ? source : dest;
            entries.add(new Object[] {dest, message, evt, Boolean.FALSE, clean});
            clean.incUsedAsCleanDest();
            // Recomputed after the add, so the destination sees the highest type over all its
            // entries, including the new one.
            dest.messageTypeChanged(highestMessageType(dest));
        }

        /**
         * Copies one array slot of every entry into a new list, so the enumerations handed out are
         * snapshots that later adds or removals do not change.
         */
        private List<Object> column(int i) {
            List<Object> l = new ArrayList<Object>();
            for (Object[] e : entries) {
                l.add(e[i]);
            }
            return l;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Enumeration<Message> getMessages() {
            // The raw cast is needed because the column list is typed as Object.
            return (Enumeration) Collections.enumeration(column(1));
        }

        @Override
        public Message getMessageAt(int position) {
            return (Message) entries.get(position)[1];
        }

        @Override
        public int getMessageSize() {
            return entries.size();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Enumeration<MessageDestination> getMessageDestinations() {
            return (Enumeration) Collections.enumeration(column(0));
        }

        @Override
        public MessageDestination getMessageDestinationAt(int position) {
            return (MessageDestination) entries.get(position)[0];
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Enumeration<KernelEvent> getMessageEvents() {
            return (Enumeration) Collections.enumeration(column(2));
        }

        @Override
        public KernelEvent getMessageEventAt(int position) {
            return (KernelEvent) entries.get(position)[2];
        }

        /**
         * Destinations match when their shadow sources are the same object, so two destination
         * objects sharing one shadow source count as one.
         */
        private static boolean same(Object dest, MessageDestination md) {
            return ((MessageDestination) dest).getShadowSource() == md.getShadowSource();
        }

        private void remove(Object[] e) {
            // Object[] has identity equality, so only this exact entry is removed, even if another
            // entry has the same contents.
            entries.remove(e);
            ((MessageDestination) e[4]).decUsedAsCleanDest();
            ((MessageDestination) e[0]).messageTypeChanged(highestMessageType((MessageDestination) e[0]));
        }

        @Override
        protected void clearMessages1(KernelEvent evt) {
            // Iterates over a copy because remove changes entries; removing from the list being
            // iterated would throw ConcurrentModificationException.
            for (Object[] e : new ArrayList<Object[]>(entries)) {
                // Only entries already marked by clearMessages0(md, evt) are removed, and only
                // when their event contains evt; entries without an event are never removed here.
                if (e[3] == Boolean.TRUE && e[2] != null && ((KernelEvent) e[2]).hasEvent(evt)) {
                    remove(e);
                }
            }
        }

        @Override
        protected void clearMessages0(MessageDestination md) {
            for (Object[] e : new ArrayList<Object[]>(entries)) {
                if (same(e[0], md)) {
                    remove(e);
                }
            }
        }

        @Override
        protected void clearMessages0(MessageDestination md, KernelEvent evt) {
            // Marks entries without removing them. The match is on the clean destination in e[4],
            // not on the message's destination, and marked entries wait for clearMessages1 with a
            // matching event. Iterating entries directly is fine because the loop only writes
            // e[3].
            for (Object[] e : entries) {
                if (same(e[4], md) && e[2] != null && ((KernelEvent) e[2]).hasEvent(evt)) {
                    e[3] = Boolean.TRUE;
                }
            }
        }

        @Override
        public void ignoreWarning(int index) {
            getMessageAt(index).setIgnoredWarning(true);
        }

        @Override
        public void clearInformation(int index) {
            // Removes the entry whatever its message type; an index out of range throws from the
            // list.
            remove(entries.get(index));
        }

        @Override
        public void resetIgnoredWarnings() {
            // Only clears each message's ignored flag; every entry stays in the list.
            for (Object[] e : entries) {
                ((Message) e[1]).setIgnoredWarning(false);
            }
        }

        @Override
        public boolean hasErrors() {
            // True only when the highest type across all entries equals Message.ERROR.
            return highestMessageType() == Message.ERROR;
        }

        @Override
        public boolean hasMessages() {
            return !entries.isEmpty();
        }

        @Override
        public int highestMessageType() {
            // Starts from Message.NOTHING and keeps the maximum getType value, so an empty list,
            // or a destination with no entries in the overload below, yields NOTHING.
            int t = Message.NOTHING;
            for (Object[] e : entries) {
                t = Math.max(t, ((Message) e[1]).getType());
            }
            return t;
        }

        @Override
        public int highestMessageType(MessageDestination md) {
            int t = Message.NOTHING;
            for (Object[] e : entries) {
                if (same(e[0], md)) {
                    t = Math.max(t, ((Message) e[1]).getType());
                }
            }
            return t;
        }

        @Override
        public String toString() {
            List<Object> texts = new ArrayList<Object>();
            for (Object m : column(1)) {
                texts.add(((Message) m).getMessage());
            }
            return texts.toString();
        }
    }

    /** A defined document whose transaction, for the operation given, goes to the server. */
    static Order open(InMemoryServer server, int transactionId, Operation op, Messages messages) throws Exception {
        // The document is defined and initialized before the message container and transaction are
        // attached. The transaction carries the operation and the document's name, and the server
        // is registered as its listener.
        Order doc = new Order();
        doc.defineDOM();
        doc.initialize();
        doc.setMessageContainer(messages);
        Transaction t = new Transaction(transactionId, 0, 0, op, doc.getName(), null, 0);
        t.addTransactionListener(server);
        doc.setTransaction(t);
        return doc;
    }

    public static void main(String[] args) throws Exception {
        InMemoryServer server = new InMemoryServer("demo", 1);
        // Registers the server's answer to READ_ORDER as a read of the "Order" document; the ID
        // rule of the second document fires that event.
        server.answer(READ_ORDER, InMemoryServer.Question.READ, "Order");

        Operation create = new Operation(Operation.CREATE_OPERATION_ID, Operation.CREATE_OPERATION_NAME);
        Messages messages = new Messages();
        Order order = open(server, 1, create, messages);
        // The key is set through getKeys before startTransaction, and the printed true means the
        // returned object carries no exception.
        order.getKeys().de("ID").setString("2024-001");
        System.out.println("start transaction: " + (order.getTransaction().startTransaction(order).getException() == null));

        order.de("AMOUNT").setInteger(250);
        SubDataSet lines = (SubDataSet) order.ds("LINES");
        // The line is created from the data set, filled, and only then added to it.
        SubDocument line = lines.createSubDocument();
        line.de("NO").setInteger(1);
        line.de("ITEM").setString("bolts");
        line.de("QTY").setInteger(100);
        lines.add(line);

        // Both verifications print their result together with the current contents of the one
        // Messages object passed to open.
        System.out.println("verify without CUSTOMER: " + order.documentVerify() + " " + messages);
        order.de("CUSTOMER").setString("ACME Ltd");
        System.out.println("verify with CUSTOMER: " + order.documentVerify() + " " + messages);
        // After process, the committed values are read through getNormal, and countAll gives the
        // number of lines in LINES, here 1.
        System.out.println("commit: " + order.process(create) + ", committed " + order.getNormal().getValue("CUSTOMER")
                + ", " + order.getNormal().getValue("AMOUNT") + ", " + lines.countAll() + " line(s)");

        Operation view = new Operation(Operation.VIEW_OPERATION_ID, Operation.VIEW_OPERATION_NAME);
        // A view-operation document with its own Messages and transaction id 2. Only ID is set,
        // and the printed CUSTOMER and AMOUNT come from the READ_ORDER rule fired by that change.
        Order copy = open(server, 2, view, new Messages());
        copy.de("ID").setString("2024-001");
        System.out.println("read back: " + copy.de("CUSTOMER").getContent() + ", " + copy.de("AMOUNT").getContent());
    }
}
