/*
 * Lets an object hand over its enclosing object for writing first.
 */
package so.kernel.core.persistence;

public interface InsideClass {

	Object getOutside();
}
