package so.kernel.core.interfaces;

import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.SubDataSet;
import so.kernel.core.SubDocument;

/**
 * Adds factory methods that build fields and register them in the keys or normal set of the
 * document.
 */
public interface KDocumentInterface extends DocumentInterface
{
	/** Defines the data model of the document. */
	public void define_DataModel();

	/** Defines the business rules of the document. */
	public void define_DocumentRules(KDocumentInterface theDocument);

	/** Factory methods for key creation. */

	DataField key(String name);

	/**
	 * Registers an existing field as a key and returns that same field.
	 */
	DataField key(DataField df);

	/** Factory methods for DataField creation. */

	DataField add(String name);

	/**
	 * Creates a nested DataSet in the normal part.
	 */
	DataSet seg(String name);

	DataField tmp(String name);

	SubDataSet itm(String name, SubDocument tmpItemModel);

	/**
	 * Lookups follow findData order, so a name in both parts resolves to the normal one.
	 */
	DataSet ds(String name); // finds the DataSet on the document.

	DataField de(String name); // finds the DataField on the document.

}
