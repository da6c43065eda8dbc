package so.util.nshaper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class NumericalManagerTest {

    @Test
    void prefixSplitsOffAndRoundTrips() {
        NumericalShapingFragment f = NumericalManager.parse("{Arabic}N10");
        assertEquals("N10", f.getTrailingPattern());
        assertEquals('\u0660', f.getNumericalShape().getZeroChar());
        NumericalShapingFragment again = NumericalManager.parse(f.getNumericalShape().toPattern() + "#0");
        assertEquals('\u0660', again.getNumericalShape().getZeroChar());
        assertEquals("#0", again.getTrailingPattern());
        assertNull(NumericalManager.parse("AN100"));
        assertFalse(NumericalManager.hasNumericalShapingFragment("#,##0.00"));
        assertThrows(IllegalArgumentException.class, () -> NumericalManager.parse("{klingon}N5"));
        assertThrows(IllegalArgumentException.class, () -> NumericalManager.parse("{ethiopic}N5"));
    }

    @Test
    void digitsOfAnyScriptTakeTheTargetScript() {
        NumericalShape arabic = NumericalManager.parse("{arabic}N5").getNumericalShape();
        assertEquals("a\u0661-\u0662\u0660\u0669", NumericalManager.shape("a1-2\u09e69", arabic));
        NumericalShape tamil = NumericalManager.parse("{tamil}N5").getNumericalShape();
        assertEquals("\u0be70\u0be9", NumericalManager.shape("103", tamil));

        StringBuilder seen = new StringBuilder();
        NumericalManager.visit("x70", '\u0966', (pos, orig, modified) -> seen.append(pos).append(orig).append(modified));
        assertEquals("17\u096d20\u0966", seen.toString());
    }
}
