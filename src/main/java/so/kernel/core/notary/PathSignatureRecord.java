/*
 * Implemented by signature records that carry a Path of Info entries.
 */
package so.kernel.core.notary;

public interface PathSignatureRecord {
	
	Path getPath();

}
