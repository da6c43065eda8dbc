package so.util.nshaper;

/** Something that shapes the digits it writes; null when it keeps them as they are. */
public interface NumericalShapeProvider {

    /**
     * Check for null before NumericalManager.shape, which calls getZeroChar on it.
     */
    NumericalShape getNumericalShape();
}
