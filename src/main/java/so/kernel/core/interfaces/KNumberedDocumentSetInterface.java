package so.kernel.core.interfaces;

/**
 * A set whose documents are addressed by rank, from 1 up to countDocuments.
 */
public interface KNumberedDocumentSetInterface extends DocumentSetInterface
{

	/**
	 * Obtiene la cantidad de documentos que contiene el set.
	 * 
	 * @return Retorna el total de documentos contenidos en el set.
	 */
	int countDocuments();

	// Retorna el documento ubicado en el lugar rank. Documentos se numeran
	// empiezan por 1. El documento esta entre
	// 1 y count.
	KNumberedDocumentInterface getDocumentRank(int rank);

	// se borra por numero no por documento.
	boolean deleteDocument(int rank);

	/**
	 * Returns the rank actually used, which may differ from the one requested after clamping.
	 */
	int insertDocumentAt(KNumberedDocumentInterface ins, int rank);

}
