/*
 * Declares an empty marker interface with no methods.
 */
package so.kernel.core.persistence;

public interface NonPersistent {
}
