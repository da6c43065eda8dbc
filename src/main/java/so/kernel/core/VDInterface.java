package so.kernel.core;

/**
 * Gives a Data field access to its Document and to F1 help.
 */
public interface VDInterface {
      
    /**
     * Metoda wywołująca hint dla klawisza VK_F1
     * @param focused bieżący obiekt Data
     * @param hint hint
     */
    void setHelp(Data focused, String hint);

    /**
     * Gets a Document.
     * @return Document
     */
    Document getDocument();
}
