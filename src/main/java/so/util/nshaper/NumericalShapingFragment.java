package so.util.nshaper;

/** A pattern split into its shaping prefix and the pattern that follows it. */
public class NumericalShapingFragment {

    private final NumericalShape shape;
    /**
     * Everything after the first '}'; empty when the pattern is only the prefix.
     */
    private final String trailingPattern;

    NumericalShapingFragment(NumericalShape shape, String trailingPattern) {
        this.shape = shape;
        this.trailingPattern = trailingPattern;
    }

    public NumericalShape getNumericalShape() {
        return shape;
    }

    public String getTrailingPattern() {
        return trailingPattern;
    }
}
