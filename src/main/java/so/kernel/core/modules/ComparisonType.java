package so.kernel.core.modules;

/**
 * Comparison of a version against one bound or two. A two-bound type reads as "version op x op
 * versionTo", and its bounds are given low to high.
 */
public enum ComparisonType {

    /**
     * x?xx
     */
    ANY (0),
    /**
     * x > xxx
     */
    GT (1),
    /**
     * x >= xxx
     */
    GE (2),
    /**
     * x = xxx
     */
    EQ (3),
    /**
     * x < xxx
     */
    LT (4),
    /**
     * x <= xxx
     */
    LE (5),
    /**
     * xxx < x < xxx
     */
    GT_LT (6),
    /**
     * xxx < x <= xxx
     */
    GT_LE (7),
    /**
     * xxx <= x < xxx
     */
    GE_LT (8),
    /**
     * xxx <= x <= xxx
     */
    GE_LE (9);
    /**
     * Numeric code of the comparison, kept apart from the ordinal.
     */
    private final int type;

    private ComparisonType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * True when the lower bound matches by equality; for GE this is the only bound.
     */
    public boolean isMinVerIncluded() {
        return (this == GE) || (this == GE_LE) || (this == GE_LT);
    }

    /**
     * True when the upper bound matches by equality; for LE this is the only bound.
     */
    public boolean isMaxVerIncluded() {
        return (this == LE) || (this == GE_LE) || (this == GT_LE);
    }

    /**
     * True only for the four two-bound types, which are also the only ones that use versionTo.
     */
    public boolean hasMaxAndMin() {
        return (this == GT_LE) || (this == GT_LT) || (this == GE_LE) || (this == GE_LT);
    }
}
