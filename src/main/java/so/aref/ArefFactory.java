package so.aref;

/**
 * Supplied by the cache for a table; the transport uses it to build the content it loads.
 */
public interface ArefFactory {
}
