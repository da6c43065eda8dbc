/*
 * Checks that a DataVerifierRule wrapping the application's SharedDataVerifier rejects values
 * missing from reference, historical and aref tables. A shared InMemoryServer is filled once
 * before all tests. Each verifying test builds an Invoice whose parent shortcut and transaction
 * operation map the table ids to the names the model and verifier use, attaches one rule to every
 * field on DATA_VERIFY, fills the fields and verifies. The last test reads a found reference row
 * directly through the current verifier factory.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import so.kernel.stubs.InMemoryServer;

/** Fields verified against reference, historical and aref tables by an application's verifier. */
class TableVerifierTest {

    static {
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.client", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
        // The aref cache and transport are chosen by class name through these properties, with the
        // four kernel modes disabled.
        System.setProperty("so.kernel.core.aref.cache.spi", "so.kernel.core.aref.spi.MemoryCacheSpi");
        System.setProperty("so.kernel.core.aref.transport.spi", "so.kernel.core.aref.spi.ServerTransportSpi");
    }

    /**
     * Server table ids; invoice ties each to a name through the operation's addEventID.
     */
    private static final int COUNTRIES = 501;
    private static final int RATES = 502;
    private static final int CODES = 503;
    private static final int AREF_RATES = 504;
    /**
     * Validity bounds of the historical rows; the tests need FEB to fall at or after JAN and
     * before MAR, where USD holds and GBP does not yet.
     */
    private static final Date JAN = new Date(1704067200000L); // 2024-01-01
    private static final Date MAR = new Date(1709251200000L); // 2024-03-01
    private static final Date FEB = new Date(1706745600000L); // 2024-02-01
    /**
     * The order matches the values given to fill and the order of the expected messages.
     */
    private static final String[] FIELDS = {"COUNTRY", "CURRENCY", "CODE", "AREF_CURRENCY"};

    /** The application's verifier: each field's value must be in its table (the rates at FEB). */
    static class InTables extends SharedDataVerifier {
        @Override
        public void verifyData(Data d) {
            Object v = d.getContent();
            if ("COUNTRY".equals(d.getName()) && !getReferenceVerifier().contains("COUNTRIES", "CODE", v)) {
                setError((DataField) d, "unknown country");
            } else if ("CURRENCY".equals(d.getName()) && !getHTVerifier().contains("rates", FEB, "CUR", v)) {
                setError((DataField) d, "no rate at the date");
            } else if ("CODE".equals(d.getName()) && !getARefVerifier().containsRef("CODES", "code", v)) {
                setError((DataField) d, "unknown code");
            } else if ("AREF_CURRENCY".equals(d.getName()) && !getARefVerifier().containsHT("AREF_RATES", FEB, "CUR", v)) {
                setError((DataField) d, "no aref rate at the date");
            }
        }
    }

    public static class Invoice extends KDocument {
        public Invoice() {
            super("Invoice");
        }

        @Override
        public void define_DataModel() {
            key("ID");
            for (String field : FIELDS) {
                add(field);
            }
        }

        @Override
        public void define_ReferenceModel() {
            define_Ref("COUNTRIES");
        }

        @Override
        public void define_HistorizeModel() {
            // Binds the model name rates, used by the verifier, to RATES, the name the operation
            // gives the historical table.
            define_Ht("rates", "RATES");
        }
    }

    @BeforeAll
    static void server() {
        InMemoryServer server = new InMemoryServer("anna", 7);
        Properties names = new Properties();
        names.setProperty("name", "NAME");
        // The model column name maps to the server column NAME, which is how the found row reports
        // column 1 as name.
        server.putReferenceTable("Invoices", COUNTRIES, 31, names, new String[] {"CODE", "NAME"},
                new Object[][] {{"FR", "France"}, {"DE", "Germany"}});
        server.putHistoricalTable("Invoices", RATES, 32, new Properties(), new String[] {"CUR", "RATE"});
        server.addHistoricalRow("Invoices", RATES, JAN, MAR, "USD", 1.08);
        // GBP has no end, USD ends at MAR.
        server.addHistoricalRow("Invoices", RATES, MAR, null, "GBP", 0.85);
        Properties substitute = new Properties();
        substitute.setProperty("code", "CODE");
        // The substitution lets the verifier ask for column code, stored as CODE; the flag is
        // false for this table, whose rows have no dates, and true for AREF_RATES, whose rows
        // carry them.
        server.putArefTable("Invoices", CODES, 33, false, substitute, "CODE", "NAME");
        server.addArefRow(33, null, null, "A1", "first");
        server.addArefRow(33, null, null, "B2", "second");
        server.putArefTable("Invoices", AREF_RATES, 34, true, new Properties(), "CUR", "RATE");
        server.addArefRow(34, JAN, MAR, "USD", 1.08);
        server.addArefRow(34, MAR, null, "GBP", 0.85);
    }

    /** An invoice of the binder whose operation (the transaction's) names the tables; its fields have the rule. */
    private static Invoice invoice(ListMessageContainer messages) {
        Invoice doc = new Invoice();
        doc.defineDOM();
        doc.setMessageContainer(messages);
        doc.setParentShortcut(new BinderShortcut("invoices", "Invoices", null, null, null, new DataSet("keys"), null, "invoices", 5, 0));
        Operation op = new Operation(1, "open");
        op.addEventID(COUNTRIES, "COUNTRIES");
        op.addEventID(RATES, "RATES");
        op.addEventID(CODES, "CODES");
        op.addEventID(AREF_RATES, "AREF_RATES");
        doc.setTransaction(new Transaction(1, 0, 0, op, "Invoices", null, 5));
        // One rule instance serves all four fields.
        DataVerifierRule rule = new DataVerifierRule(new InTables());
        for (String field : FIELDS) {
            doc.getNormal().getData(field).addRule(rule, KernelEventConstants.DATA_VERIFY);
        }
        return doc;
    }

    private static void fill(Invoice doc, Object... values) throws Exception {
        for (int i = 0; i < FIELDS.length; i++) {
            // Values are read by position against FIELDS, so callers pass four of them.
            doc.getNormal().getData(FIELDS[i]).setContent(values[i]);
        }
    }

    @Test
    void valuesInTheTablesPass() throws Exception {
        ListMessageContainer messages = new ListMessageContainer();
        Invoice doc = invoice(messages);
        // Every value is present: DE as a country, USD with a rate and an aref rate at FEB, B2 as
        // a code.
        fill(doc, "DE", "USD", "B2", "USD");
        assertTrue(doc.documentVerify());
        assertEquals(List.of(), messages.texts());
    }

    @Test
    void valuesNotInTheTablesAreErrors() throws Exception {
        ListMessageContainer messages = new ListMessageContainer();
        Invoice doc = invoice(messages);
        // GBP is a rate now, but not at the verifier's date
        fill(doc, "IT", "GBP", "C3", "GBP");
        assertFalse(doc.documentVerify());
        // One message per field arrives, in FIELDS order, and each field is left in ERROR.
        assertEquals(List.of("unknown country", "no rate at the date", "unknown code", "no aref rate at the date"), messages.texts());
        for (String field : FIELDS) {
            assertEquals(Data.ErrorStatus.ERROR, doc.getNormal().getData(field).getErrorStatus(), field);
        }
    }

    @Test
    void aFoundRowIsReadByTheModelsColumnNames() {
        ReferenceVerifier verifier = ReferenceVerifier.ReferenceVerifierFactory.getCurrentFactory().getVerifier(invoice(new ListMessageContainer()));
        // The row is looked up by CODE and read at index 1 or by the model name.
        ReferenceVerifier.Row row = verifier.find("COUNTRIES", "CODE", "DE").next();
        assertEquals("name", row.getColumnName(1));
        assertEquals("Germany", row.get(1));
        assertEquals("Germany", row.get("name"));
    }
}
