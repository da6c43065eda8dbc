package so.kernel.core.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * A decimal format whose parse gives java.math.BigDecimal values, so no digits are lost.
 */
public class BigDecimalFormat extends DecimalFormat {
    private static final long serialVersionUID = 1L;

    public BigDecimalFormat(String pattern) {
        super(pattern);
        // By default DecimalFormat parses to Long or Double, so "0.1" would become the double
        // nearest 0.1 rather than exactly 0.1.
        setParseBigDecimal(true);
    }

    public BigDecimalFormat(String pattern, DecimalFormatSymbols symbols) {
        super(pattern, symbols);
        // Set in both constructors, since the superclass default is false.
        setParseBigDecimal(true);
    }
}
