/*
 * Six comparison kinds for checkVersion, each carrying a fixed integer code returned by type().
 */
package so.kernel.core.persistence;

public enum ComparisonType {
    
    /** Comparision is equal to. */
    EQ(1),
    NE(6),
    LE(3),
    LT(2),
    GE(5),
    GT(4);
    
    private final int type;
    private ComparisonType(int type) {
        this.type = type;
    }
    
    public int type() {
        return type;
    }
    
}
