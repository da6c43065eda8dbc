package so.kernel.core.interfaces;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;

public interface DocumentInterface {

	/**
	 * Name of the child DataSet holding the key fields; LDocument looks it up by this name, so
	 * renaming breaks getKeys.
	 */
	public static final String KEYS_ID = "keys";

	public static final String NORMAL_ID = "normal";

	/**
	 * Defines the data model of the document.
	 */
	void define();

	/**
	 * Initializes the document implementation.
	 */
	void initialize();

	/**
	 * Returns the set of key fields of the document.
	 */
	DataSet getKeys();

	void addDataKey(Data data);

	/**
	 * Returns the set of ordinary fields of the document.
	 */
	DataSet getNormal();

	void addDataNormal(Data data);

	/** Searching metods. */

	/**
	 * Finds a object into the normal and keys sets of the document.
	 * 
	 * @param name
	 *            The key of the object desired.
	 * @return Retorna el dato buscado o null si no lo encontro.
	 */
	Data getData(Object name);

	/**
	 * Buscar sobre el contenido del documento. Primero debera buscar en el
	 * normal data y luego en el set de keys
	 */
	Data findData(Object name);

	/**
	 * Busqueda de un DataField en un documento
	 */
	DataField findDataField(Object name);

	/** agregador de campos temporales. */
	void addDataTemporal(Data value);
		
}
