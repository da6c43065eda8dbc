package so.kernel.core;

import java.io.IOException;
import java.io.ObjectInputStream;

import so.kernel.core.events.EventConstants;
import so.kernel.core.interfaces.DocumentInterface;
import so.kernel.core.interfaces.KDocumentInterface;

/**
 * Base document for all business document. to be clerear, a SubDocument is a
 * part of the full {@link Document} which is composed of 3 {@link SubDocument}
 * called the keys, the normals, and the temporals.
 * <p> This docuement represents a subpart of the master one (the item)
 * this structure si serialisable and thus only non transiant field to be described
 * here after.
 */
public class KSubDocument extends SubDocument implements KDocumentInterface {
    
    private static final long serialVersionUID = 4438921811724075937L;
    
    public KSubDocument(){
        setItemNotInitialized(true);
    }

    /** override this to provide your key and any internals technical field.
     */
    @Override
    public void define() {
        define_DataModel();//definition des champs propre aux documents.
    }
    
    /**
     * define your field here.
     */
    @Override
    public void define_DataModel(){
    }

    @Override
    public void initialize(){
        define_ClientBusinessRule();
    }

    /**
     * override this to define the client business rules of the document.
     */
    public void define_ClientBusinessRule() {
    }

    /**
     * use this methode to describe doocument field.
     * @param name
     * @return
     */
    @Override
    public DataField key(String name) {
        DataField myKey = new DataField(name);
        addDataKey(myKey);
        return myKey;
    }

    /**
     * use this to include an external field as local document field.
     * @param key
     * @return
     */
    @Override
    public DataField key(DataField key) {
        // Builds a dotted path from the field up to the keys or normal set of this document, for
        // example "seg.field".
        DataSet keys = getKeys();
        DataSet normal = getNormal();
        StringBuilder sb = new StringBuilder();
        sb.append(key.getName());
        Data d = key.getParent();
        while (d != null) {
            if (d == keys || d == normal) {
                break;
            } else {
                sb.insert(0, '.');
                sb.insert(0, d.getName());
                d = d.getParent();
            }
        }
        // A field already among the keys is returned as is. Otherwise a local key copy is added
        // under the path and twinned with the source.
        if (d == keys) {
            return key;
        } else {
            DataField data = new DataField(key.getName());
            keys.addData(sb.toString(), data);
            key.addTwin(data);
            return data;
        }
    }

    /** Enregistre le champs nouveau sans autre traitement.
     * Cette méthode rend le champs une propriété de cet objet.
     * @param name nom du champs à créer
     * @return Local DataField named.
     */
    @Override
    public DataField add(String name){
        DataField df = new DataField(name);
        addDataNormal(df);
        return df;
    }

    /** segmete le document pour le suite avec de grandes listes.
     */
    @Override
    public DataSet seg(String name) {
        DataSet dataSet = new DataSet(name);
        addDataNormal(dataSet);
        return dataSet;
    }

    /** temporal field of this document.
     * @param name nom du champs temporaire.
     * @return le Local DataSet.
     */
    @Override
    public DataField tmp(String name) {
        DataField tmp = new DataField(name);
        addDataTemporal(tmp);
        return tmp;
    }

    /**
     * @param name
     * @param subDocument
     * @return
     */
    @Override
    public SubDataSet itm(String name, SubDocument subDocument) {
        SubDataSet sds = new SubDataSet(name, subDocument);
        addDataNormal(sds);
        return sds;
    }

    /**
     * create a kSubDataSet.
     * @param name
     * @param subDocument
     * @return 
     */
    @Override
    public KNumberedSubDataSet numberedItm(String name, KNumberedSubDocument subDocument) {
        KNumberedSubDataSet sds = new KNumberedSubDataSet(name, subDocument);
        addDataNormal(sds);
        return sds;
    }

    /** voit si les règles sont definie ou non.
     * @return true if defien docment rule is done yet.
     */
    public boolean isDefineDocumentRulesDone() {
        return !isItemNotInitialized();
    }

    /** Définit les callback dans les champs.
     * définit les callback de cette sous partie.
     * Done only once, when the document init is done and the item is not yet initialized.
     * @param parent : father document which link instance, not persistent info.
     * @see DocumentInterface#isDocumentInitDone
     */
    final void defineDocumentRules(DocumentInterface parent) {
        // Runs only once: it needs a parent, finished document init, and a still uninitialized
        // item, and marks the item initialized at the end.
        if (parent==null||!isDocumentInitDone()||!isItemNotInitialized()){
           return;
        }
        if(parent instanceof KDocumentInterface){
            define_DocumentRules((KDocumentInterface)parent);
        }
        fire(new KernelEvent(this, EventConstants.SUB_DOCUMENT_INIT_ID));
        setItemNotInitialized(false);
    }
    
    /** override this to define the rules linked to the parent document.
     * @param parent 
     */
    @Override
    public void define_DocumentRules(KDocumentInterface parent){
    }
    
    private void readObject(java.io.ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Deserialized documents must define their rules again, since the parent link is not
        // persistent.
        setItemNotInitialized(true);
    }
}
