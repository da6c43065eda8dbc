package so.kernel.core.interfaces;

/**
 * A document that carries its own position inside a numbered set.
 */
public interface KNumberedDocumentInterface extends KDocumentInterface
{

	/** Obtiene el ranking del documento. */
	int getRankOfDocument();

	/**
	 * Setea el Rank con el numero suministrado (sin obligatoriamente modifica
	 * la ubicacion fisica del documento en el set).
	 */
	void setRankOfDocument(int rank);

	/** Retorna true si hubieron cambios. */
	public boolean isChanged();

}
