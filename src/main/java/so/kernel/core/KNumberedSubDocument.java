package so.kernel.core;

import so.kernel.core.interfaces.KNumberedDocumentInterface;

/** Abstract class for numbered document.
 * A Numbered Document is a special document, which contains a special manually 
 * pastable key (RNK) that refers to the number of the row in parent DataSet.
 * 
 * 
 */
public abstract class KNumberedSubDocument extends KSubDocument implements KNumberedDocumentInterface {

    private static final long serialVersionUID = 1072956450358171874L;

    /**
     * Special name of the numero field.
     */
    public final static String RNK = "RNK";

    /** Contruct document.
     * 
     */
    public KNumberedSubDocument(){    
    }

    /**
     * @return true if a document can be considered as empty.
     */
    abstract public boolean isEmpty();

    @Override
    public void define(){
        // RNK is declared first as a key with manual paste, so every numbered document has it
        // before any subclass fields are added.
        key(RNK).setPasteManually();
        define_DataModel();//definition des champs propre aux documents.
    }

    @Override
    public int getRankOfDocument() {
        // A missing or unset rank reads as 0, which getDocument treats as not found.
        return getKeys().de(RNK).getInt(0);
    }

    @Override
    public void setRankOfDocument(int rank) {
        // tryToSetContent changes a key, which can trigger a rehash in the owning
        // KNumberedSubDataSet.
        getKeys().de(RNK).tryToSetContent(rank);
    }
    
    /** If row has no changed at all.
     * use this function to check if data are modified.
     * @return true if the normal part of this document still has its original content.
     */
    @Override
    public boolean hasOriginalContent(){
        // Only the normal part is compared, so a change of rank alone does not count as a
        // modification.
        return getNormal().hasOriginalContent();
    }
    /** opposite of hasOriginalContent().
     * @return true to check if a row is modified.
     */
    @Override
    public boolean isChanged(){
        return !hasOriginalContent();
    }
}
