/*
 * Builds the test document used by the rule and sub-document tests: key ID, normal fields CUSTOMER
 * and AMOUNT, a segment ADDR holding CITY, a row set LINES of Line and a numbered row set NOTES of
 * Note. define_DataModel lays out that structure and define_DocumentRules attaches DATA_VERIFY
 * rules. create runs defineDOM, then initialize, then setMessageContainer, so errors set by the
 * rules land in the caller's container.
 */
package so.kernel.core;

import so.kernel.core.interfaces.KDocumentInterface;
import so.kernel.core.rules.KR_DataMandatory;

/** The application's document used by the document model tests: keys, fields, a segment, rows. */
public class Order extends KDocument {

    private static final long serialVersionUID = 1L;

    /** A row of LINES: its QTY must be positive. */
    public static class Line extends KSubDocument {
        private static final long serialVersionUID = 1L;

        @Override
        public void define_DataModel() {
            key("NO");
            add("QTY");
        }

        @Override
        public void define_DocumentRules(KDocumentInterface doc) {
            de("QTY").addRule(new Rule() {
                @Override
                protected void apply(KernelEvent e) {
                    // Zero and negative values both fail; SubDocumentTest sets QTY to 0 and then
                    // finds the field in ERROR with this text in the container.
                    if (e.getDataField().getInt(0) <= 0) {
                        setError(e.getDataField(), "QTY must be > 0");
                    }
                }
            }, KernelEventConstants.DATA_VERIFY);
        }
    }

    /** A numbered row of NOTES (key RNK); empty without TEXT. */
    public static class Note extends KNumberedSubDocument {
        private static final long serialVersionUID = 1L;

        @Override
        public void define_DataModel() {
            add("TEXT");
        }

        @Override
        public boolean isEmpty() {
            // A row counts as empty only while TEXT has null content; SubDocumentTest relies on
            // this when trim drops the rank left without text.
            return de("TEXT").getContent() == null;
        }
    }

    public Order() {
        super("Order");
    }

    @Override
    public void define_DataModel() {
        key("ID");
        add("CUSTOMER");
        add("AMOUNT");
        seg("ADDR").add("CITY");
        itm("LINES", new Line());
        numberedItm("NOTES", new Note());
    }

    @Override
    public void define_DocumentRules(KDocumentInterface doc) {
        // One shared mandatory rule instance; with CUSTOMER empty, documentVerify fails, which
        // RulesTest checks.
        de("CUSTOMER").addRule(KR_DataMandatory.sharedInstance(), KernelEventConstants.DATA_VERIFY);
        de("AMOUNT").addRule(new Rule() {
            @Override
            protected void apply(KernelEvent e) {
                if (e.getDataField().getInt(0) <= 0) {
                    setError(e.getDataField(), "AMOUNT must be > 0");
                }
            }
        }, KernelEventConstants.DATA_VERIFY);
    }

    /** A defined and initialized order with the given container. */
    static Order create(MessageContainer mc) {
        Order o = new Order();
        o.defineDOM();
        o.initialize();
        o.setMessageContainer(mc);
        return o;
    }
}
