package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** J12: verify a document and collect its messages. */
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

        assertFalse(o.documentVerify());
        assertTrue(o.hasErrors());
        assertEquals(Data.ErrorStatus.ERROR, o.de("CUSTOMER").getErrorStatus());
        assertEquals(Data.ErrorStatus.ERROR, o.de("AMOUNT").getErrorStatus());
        List<String> texts = mc.texts();
        assertEquals(2, texts.size(), texts.toString());
        assertTrue(texts.contains("AMOUNT must be > 0"), texts.toString());

        o.de("CUSTOMER").setString("ACME");
        o.de("AMOUNT").setInteger(5);
        assertEquals(Data.ErrorStatus.CORRECT, o.de("CUSTOMER").getErrorStatus());
        assertTrue(o.documentVerify(), mc.texts().toString());
        assertTrue(o.finalVerification());
        assertFalse(o.hasErrors());
    }
}
