package so.util.nshaper;

import java.io.Serializable;

/** The digits of one script, given by its zero digit; written in a pattern as "{name}". */
public class NumericalShape implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The shaped digit d is zeroChar + d, so the script's nine digits after zero must follow it
     * directly.
     */
    private final char zeroChar;
    private final String name;

    NumericalShape(char zeroChar, String name) {
        this.zeroChar = zeroChar;
        // Kept as written, case included, so toPattern returns the original prefix.
        this.name = name;
    }

    public char getZeroChar() {
        return zeroChar;
    }

    /** The pattern prefix this shape was parsed from. */
    public String toPattern() {
        return "{" + name + "}";
    }
}
