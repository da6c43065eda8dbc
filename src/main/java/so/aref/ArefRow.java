package so.aref;

/**
 * A whole row of a reference or historized table, as found by the verifiers.
 */
public interface ArefRow {
}
