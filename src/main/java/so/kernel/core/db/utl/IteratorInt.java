/*
 * Iterates primitive ints, so callers avoid boxing each element.
 */
package so.kernel.core.db.utl;

public interface IteratorInt {
	boolean hasNext();

	int next();

	void remove();
}
