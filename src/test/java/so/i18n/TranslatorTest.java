package so.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class TranslatorTest {

    @Test
    void producedTextsAreRecognisedAndUnknownOnesKeptAsTheSameInstance() {
        Translator t = Translator.getTranslator();
        // no bundle "Desktop" exists: the key is its own translation
        String error = IntlObj.createMessage("Desktop", "Error");
        assertEquals("Error", error);
        assertEquals(new IntlObj("Desktop", "Error"), t.getIntlObj(error));
        assertEquals("Desktop", t.getBase(error));
        assertSame(error, t.translateOld(error));

        String unknown = new String("never translated");
        assertNull(t.getIntlObj(unknown));
        assertNull(t.getBase(unknown));
        assertSame(unknown, t.translateOld(unknown));

        // a formatted message is recognised too, and its IntlObj formats it again
        String msg = IntlFormat.createMessage("Desktop", "{0}: {1}", new Object[]{new IntlObj("Desktop", "Warning"), "x"});
        assertEquals("Warning: x", msg);
        assertEquals(msg, t.getIntlObj(msg).toString());
        assertEquals("Name, input required",
                IntlFormat.createIntlMessageObject("KRules", "{0}, input required", new Object[]{"Name"}).getTranslation());
    }
}
