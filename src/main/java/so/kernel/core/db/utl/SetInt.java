/*
 * A CollectionInt subtype that adds no methods of its own.
 */
package so.kernel.core.db.utl;

public interface SetInt extends CollectionInt {
}
