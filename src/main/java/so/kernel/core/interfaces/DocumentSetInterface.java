package so.kernel.core.interfaces;

import java.util.Enumeration;

import so.kernel.core.DataSet;

/**
 * {@link DocumentSetInterface} defines a common interface for sets of
 * documents.
 *
 */
public interface DocumentSetInterface
{

	/**
	 * Creates a Document according with the model of the set.
	 */
	DocumentInterface createDocument();

	/**
	 * Enumerates the documents of the set.
	 */
	<T extends DataSet> Enumeration<T> getAllElements();

	/** deletes first coincidence of document. */
	boolean deleteDocument(DocumentInterface d);

	/**
	 * Adds the received document to the set.
	 */
	boolean addDocument(DocumentInterface ind);

	/**
	 * True when the given document is held by the set; implementations may compare by position
	 * rather than by equality.
	 */
	boolean containsDocument(DocumentInterface indocument);

	void clear();

}
