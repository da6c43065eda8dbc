/*
 * Integer codes for column value types: 0x01 to 0x0A cover the numeric, boolean and time types,
 * and MIN_VAR_SIZEOF equals STRING (0x20), so a code at or above it is STRING, BYTES, BIG_INT or
 * BIG_DECIMAL.
 */
package so.kernel.core.db;

public final class Types {

    private Types() {
    }

    public static final int BYTE = 0x01;
    public static final int BOOLEAN = 0x02;
    public static final int SHORT = 0x03;
    public static final int INT = 0x04;
    public static final int FLOAT = 0x05;
    public static final int TIME = 0x06;
    public static final int DATE = 0x07;
    public static final int LONG = 0x08;
    public static final int DOUBLE = 0x09;
    public static final int TIMESTAMP = 0x0A;
    public static final int MIN_VAR_SIZEOF=0x20;
    public static final int STRING = 0x20;
    public static final int BYTES = 0x21;
    public static final int BIG_INT = 0x22;
    public static final int BIG_DECIMAL = 0x23;

}
