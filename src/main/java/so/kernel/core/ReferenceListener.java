package so.kernel.core;

/**
 *
 * Interfejs do powiadamiania o nowo
 * uzyskanych referencjach
 * */
public interface ReferenceListener {

	/** Metoda wywoływana po uzyskaniu
	 * nowej referencji.
	 *
	 * @param name nazwa nowej referencji
	 * @param reference nowa referencja
	 */
	public abstract void newReferenceObtained(Object name,
			TableEditor reference);

}
