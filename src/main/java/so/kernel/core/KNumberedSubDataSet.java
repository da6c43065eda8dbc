package so.kernel.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import so.kernel.Util;
import so.kernel.core.interfaces.DocumentInterface;
import so.kernel.core.interfaces.KNumberedDocumentInterface;
import so.kernel.core.interfaces.KNumberedDocumentSetInterface;
import so.kernel.core.persistence.DesktopInputStream;

/** Special kind of SubDataSet for {@link DataSet} of {@link KNumberedSubDocument}.
 * This class is a set on KNumbered SubDocument.<br>
 * This is the serilizable part of the data node persitent structure.<br>
 * This class implement a method at() which add more item if there is few
 * of them.
 * 
 * @see so.kernel.core.KNumberedSubDocument
 * @see so.kernel.core.DataSet
 */
public class KNumberedSubDataSet extends SubDataSet implements KNumberedDocumentSetInterface{
    
    private static final long serialVersionUID = 4365544856229624916L;

    // This is not described, and must not so that 
    // it is deleted during document copy
    transient private List<KNumberedSubDocument> ranks = new ArrayList<KNumberedSubDocument>();
    transient private Boolean blockReshing;  

    /**
     * default constructor.
     */
    public KNumberedSubDataSet(){
            super();
    }

    /**
     * Default Constructor.
     */
    public KNumberedSubDataSet(Object name, KNumberedSubDocument model){
        this(name, model, true);
    }
    
    /** simple constructor.
     * @param name
     * @param isClientPart  
     */
    public KNumberedSubDataSet(Object name, boolean isClientPart){
        this(name, null, isClientPart);
    }
    
    /** master constructor.
     * @param name
     * @param model
     * @param isClientPart  
     */
    public KNumberedSubDataSet(Object name, KNumberedSubDocument model, boolean isClientPart){
        super(name, model, isClientPart);
    }

    @Override
    public SubDocument createSubDocument() {
        SubDocument subDocument = super.createSubDocument();
        if(subDocument instanceof KNumberedSubDocument){
            return subDocument;
        }
        Util._assert(SubDocument.class.equals(subDocument.getClass()));
        return new KNumberedSubDocument(){
            @Override
            public boolean isEmpty() {
                Util._assert(false);
                return false;
            }
        };
    }

    @Override
    public int countDocuments() {
        return countAll();
    }

    /** retourne le n-ieme document de cet arbre de document.
     * Si le rang est connu mais que le document n'existe pas encore,
     * un document par defaut est cree et ajoute a cet arbre.<br>
     * Pour ajoute un nouveau document en fin de liste, il fait utilise la méthode at ou addDocument.
     * @param rank rang du document à chercher
     * @return le document a retourne, null si non trouve.
     * @see at
     * @see addDocument
     */
    public synchronized KNumberedSubDocument getDocument(int rank){
        KNumberedSubDocument doc = null;
        synchronized (ranks) {
            if(rank > 0 && rank <= ranks.size()){
                doc = ranks.get(rank-1);
                if(doc==null){
                    //creation d'un doucment 
                    doc = (KNumberedSubDocument) createSubDocument();
                    doc.setRankOfDocument(rank);
                    this.add(doc);
                }
                // A mismatch means the rank list and the documents' RNK keys have drifted apart;
                // this is treated as fatal instead of returning the wrong row.
                if(doc.getRankOfDocument()!=rank){
                    throw new IllegalStateException("Panik: Wrong Ranks list");
                }
            }
        }
        return doc;
    }

    @Override
    public KNumberedDocumentInterface getDocumentRank(int rank) {
        return getDocument(rank);
    }

    /** similaire a getDocument, mais ajout le rang
     * si est inexistant, en plus des eventuels savant.
     * @param rank
     * @return
     */
    public synchronized KNumberedSubDocument at(int rank){ 
        if(rank<1){
            return null;
        }
        //ICI certainement optimisable....
        synchronized (ranks) {
            // Appends default documents until the count reaches rank, so at(5) on a set of 2
            // creates ranks 3, 4 and 5. The lock on ranks keeps another thread from appending in
            // between.
            while(rank > countDocuments()) {
               addDocument();
            }
            return getDocument(rank);
        }
    }
    
    /** Add a new document to this list.
     * @return the last document of the list.
     */
    public synchronized KNumberedSubDocument addDocument() {
        KNumberedSubDocument doc = (KNumberedSubDocument)createSubDocument();
        synchronized (ranks) {
            // The rank is taken as count+1 under the lock, so two concurrent appends cannot get
            // the same rank.
            doc.setRankOfDocument(countDocuments()+1);
            this.add(doc);
        }
        return doc;
    }
    
    @Override
    public synchronized boolean addDocument(DocumentInterface o) {
        synchronized (ranks) {
            ((KNumberedDocumentInterface)o).setRankOfDocument(countDocuments()+1);
            return super.addDocument(o);
        }
    }
    
    @Override
    public synchronized boolean add(DataSet data_new){
        synchronized (ranks) {
            if(data_new instanceof KNumberedSubDocument){
                boolean toAddRank = true;
                KNumberedSubDocument sd = (KNumberedSubDocument) data_new;
                int rank = sd.getRankOfDocument();
                rank--;
                // rank is now 0-based. A slot already holding a document is left as is; only an
                // empty slot or a rank past the end is recorded.
                if(rank < ranks.size()){
                    toAddRank = ranks.get(rank)==null;
                }
                if(toAddRank){
                    addRank(sd.getRankOfDocument(), sd);
                }
            }
            return super.add(data_new);
        }
    }
    /** Supprime un @{linkplain SubDocument} precis sue base de son rang.
     * ceci revient a specifier le document lui-meme d'une manieres un
     * peu obscure.
     * @param rank the rank of the document to delete, started by 1.
     * @return true if delete was ok , false if not.
     */
    @Override
    public synchronized boolean deleteDocument(int rank){
        synchronized (ranks) {
            if(rank <1 || rank > countDocuments()){
                return false;
            }
            KNumberedSubDocument doc = getDocument(rank);//fonction lourde !
            if(!super.delete(doc)){
                return false;
            }
            //now I must re_hash next doc.
            blockReshing = Boolean.FALSE;
            boolean b = false;
            try {
                // The bound is count+2 because the deleted document is already gone, so the last
                // old rank is count+1; deleting rank 2 of 4 renumbers 3 to 2 and 4 to 3.
                for (int i = rank+1; i < countDocuments()+2; i++) {
                    b = true;
                    KNumberedSubDocument docToRenumber = getDocument(i);
                    docToRenumber.setRankOfDocument(i-1);
                }
                // The ranks list still holds the deleted document at its old index; removing it
                // shifts the later entries down to match their new RNK values.
                deleteRank(rank, doc);
                //suppress all same other nodes
                if(!Boolean.TRUE.equals(blockReshing)){
                    if(b){
                        reinitHahsMap();
                    }
                }
            } finally {
                blockReshing = null;
            }
            return true;
        }
    }
    /**
     * The rank is read and the delete done under one lock so the rank cannot change in between.
     */
    public synchronized boolean deleteDocument(KNumberedSubDocument doc) {
        synchronized (ranks) {
            int rank = doc.getRankOfDocument();
            return deleteDocument(rank);
        }
    }
    @Override
    public boolean deleteDocument(DocumentInterface doc) {
        return deleteDocument((KNumberedSubDocument)doc);
    }
    
    @Override
    public synchronized boolean delete(DataSet data) {
        // Anything that is not a numbered document is refused, since ranks have to stay consistent
        // with the documents.
        if(data instanceof KNumberedSubDocument){
            return deleteDocument(((KNumberedSubDocument)data).getRankOfDocument());
        }
        return false;
    }
    
    /** Insert default document at rank specified.
     * @param rank
     * @return inserted document
     * @see insertDocumentAt(KNumberedDocumentInterface, int)
     */
    public KNumberedSubDocument insertDocumentAt(int rank){
        KNumberedSubDocument insertedDoc = (KNumberedSubDocument)createSubDocument();
        insertDocumentAt(insertedDoc, rank);
        return insertedDoc;
    }
    /** Insert the specified document at a rank.
     * @param document the document to insert.
     * @param rank
     */
    @Override
    public synchronized int insertDocumentAt(KNumberedDocumentInterface document, int rank){
        // Ranks are clamped to 1..count+1, so a rank of 0 inserts at the top and a rank of 99 on 3
        // documents inserts at 4. The clamped rank is returned.
        if(rank < 1){
            rank = 1; //Auto adapt to top.
        }
        synchronized (ranks) {
            if(rank > this.countDocuments()){
                rank = this.countDocuments()+1;
            }
            blockReshing = Boolean.FALSE;
            try {
                // for each rank after this position do a rehash ....
                boolean b = false;
                // Renumbers from the end downward so that no two documents share a rank while the
                // keys are being rewritten.
                for (int i = this.countDocuments(); i >= rank; i--) {
                    b = true;
                    KNumberedSubDocument docToRenumber = getDocument(i);
                    docToRenumber.setRankOfDocument(i+1);
                }
                if(!Boolean.TRUE.equals(blockReshing)){
                    if(b){
                        reinitHahsMap();
                    }
                }
                // now insert document at rank.
                document.setRankOfDocument(rank);
                super.addDocument(document);
                // insertRank shifts the list with add(index), unlike addRank, which overwrites a
                // slot.
                insertRank(rank, (KNumberedSubDocument) document);
            } finally {
                blockReshing = null;
            }
            return rank;
        }
    }

    /**
     * 
     * @param doc 
     * @return document (create if no exists)
     */
    public KNumberedSubDocument insertDocumentBefore(KNumberedDocumentInterface doc){
        // Inserts a new default document at doc's rank, which pushes doc down one place.
        return insertDocumentAt(doc.getRankOfDocument());
    }

    /**
     * 
     * @param doc 
     * @return document (create if no exists)
     */
    public KNumberedSubDocument insertDocumentAfter(KNumberedDocumentInterface doc){
        return insertDocumentAt(doc.getRankOfDocument()+1);
    }
    
    /**
     * Suppress all empty documents of this list.
     */
    public void trim(){
        List<KNumberedSubDocument> toDelete = new ArrayList<KNumberedSubDocument>();
        // Collected from the highest rank down, so each deletion only renumbers documents already
        // handled and the ranks still to be deleted stay valid.
        for(int i = this.countDocuments(); i>0; i--){
            KNumberedSubDocument doc = getDocument(i);
            if(doc.isEmpty()){
                toDelete.add(doc);
            }
        }
        // reversed document order here
        for (KNumberedSubDocument doc : toDelete) {
            deleteDocument(doc);
        }
    }
    
    //<editor-fold defaultstate="collapsed" desc="Updaction des rangs associes">
    @Override
    protected Object cloneBasic(){
        KNumberedSubDataSet rval = (KNumberedSubDataSet) super.cloneBasic();
        // The clone must not share the rank list or the reentrancy flag with the original; both
        // are rebuilt from its own documents.
        rval.ranks = new ArrayList<KNumberedSubDocument>();
        rval.blockReshing = null;
        return rval;
    }
    
    /**
     * @param source
     * @param links 
     */
    @Override
    public void copyFrom(DataSet source, boolean links){
        super.copyFrom(source, links);
        reinitRanks();
    }
    
    @Override
    protected Data cloneThisMemberTypeData(IdentityHashMap<Data,Data> h){
        Data rval = super.cloneThisMemberTypeData(h);
        ((KNumberedSubDataSet)rval).reinitRanks();
        return rval;
    }

    @Override
    protected Object clone(boolean links) {
        KNumberedSubDataSet rval = (KNumberedSubDataSet) super.clone(links);
        if(links){
            rval.reinitRanks();
        }
        return rval;
    }
    
    /**
     * The stream body is not read here; ranks is transient and is rebuilt from the documents once
     * they are loaded.
     */
    private void readObject(java.io.ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        ranks = new ArrayList<KNumberedSubDocument>(); 
        reinitRanks();
    }
    
    @Override
    public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
        super.loadDesktop(sis);
        reinitRanks();
    }
    
    /**
     * Moves every entry into a new HashMap so that lookups follow the documents' changed key
     * hashes.
     */
    private void reinitHashMap(DataSet root){
        if(root==null){
            return;
        }
        Map<Object,Data> lNames = root.names;
        root.names = new HashMap<Object, Data>();
        for (Map.Entry<Object,Data> e : lNames.entrySet()) {
            //re hash.
            root.names.put(e.getKey(), e.getValue());
        }
        lNames.clear();
    }
    /** reorganise the hash map, refactor the hash indexer of this object.
     */
    private void reinitHahsMap(){
        reinitHashMap(getDataSet("all"));
        reinitHashMap(getDataSet("add"));
        reinitHashMap(getDataSet("modify"));
        reinitHashMap(getDataSet("delete"));
    }

    /** find previous rank for doc.
     * @param doc
     * @param rank 
     * @return -1 if not found or the rank found.
     */
    private int findPrevRankOfDocument(KNumberedSubDocument doc, int rank){
        // Tries rank-1 and rank+1 first (0-based rank-2 and rank) because a rank usually moves by
        // one; otherwise it scans. The result is 1-based, or -1.
        rank -=2;
        if(rank >=0 && rank <ranks.size()){
            if(ranks.get(rank)==doc){
                return rank+1;
            }
        }
        rank +=2;
        if(rank<ranks.size()){
            if(ranks.get(rank)==doc){
                return rank+1;
            }
        }
        int rval = -1;
        for (int i = 0; rval==-1 && i < ranks.size(); i++) {
            if(ranks.get(i)==doc){
                rval = i+1;
            }
        }
        return rval;
    }
    
    /** Automatic mis a jour du hash d'indexage..
     * @param sd
     * @param oldHash
     * @param newHash
     */
    @Override
    protected synchronized void rehash(SubDocument sd, int oldHash, int newHash) {
        super.rehash(sd, oldHash, newHash);
        synchronized (ranks) {
            // While a renumbering loop is running, only records that a key changed; the caller
            // rebuilds the maps afterward.
            if(blockReshing!=null){
                blockReshing = true;
            } else if(sd instanceof KNumberedSubDocument){
                KNumberedSubDocument doc = (KNumberedSubDocument) sd;
                int rank = doc.getRankOfDocument();
                // we need to find previous rank for this doc 
                int oldRank = findPrevRankOfDocument(doc, rank);
                // The document left its old slot. A default document is put there so the rank
                // sequence keeps no gap.
                if(oldRank!=-1){
                    // we found old rank.
                    ranks.set(oldRank-1, null);
                    // we add default doc.
                    KNumberedSubDocument sd1 = (KNumberedSubDocument) createSubDocument();
                    sd1.setRankOfDocument(oldRank);
                    add(sd1);
                }
                addRank(rank, (KNumberedSubDocument) sd);
            }
        }
    }
    
    @Override
    public void clear(){
        super.clear();
        ranks.clear();
    }
    
    /** Reinitialise les rang.
     */
    void reinitRanks() {
        synchronized (ranks) {
            ranks.clear();
            DataSet all = getDataSet("all");
            if(all!=null){
                Enumeration<Data> _enum = all.elementsPos();
                while(_enum.hasMoreElements()){
                // Every document in "all" is assumed to be numbered; any other type throws
                // ClassCastException.
                KNumberedSubDocument sd = (KNumberedSubDocument) _enum.nextElement();
                    int rank = sd.getRankOfDocument();
                    addRank(rank, sd);
                }
            }
        }
    }
    /** methode auxilliaire d'ajout de doc dans la liste des rank.
     * (utilise dans la methode de rehashming)
     * @param rank
     * @param sd
     */
    private void addRank(int rank, KNumberedSubDocument sd){
        synchronized (ranks) {
            // A rank past the end pads with nulls, so rank 5 on a list of 2 adds two nulls and
            // then the document at index 4. Nulls are filled in later by getDocument.
            rank--;
            if(rank >= ranks.size()){
                //Ajout au bout de la liste
                int i = rank - ranks.size();
                for (; i > 0; i--) {
                    ranks.add(null);
                }
                ranks.add(sd);
            } else {
                ranks.set(rank, sd);
            }
        }
    }

    /** methode auxilliaire d'insertion de doc dans la liste des rank.
     * (utilise dans insertDocumentAt)
     * @param rank
     * @param sd
     */
    private void insertRank(int rank, KNumberedSubDocument sd){
        synchronized (ranks) {
            rank--;
            if(rank >= ranks.size()){
                //Ajout au bout de la liste
                int i = rank - ranks.size();
                for (; i > 0; i--) {
                    ranks.add(null);
                }
                ranks.add(sd);
            } else {
                ranks.add(rank, sd);
            }
        }
    }
    
    /** delete rank.
     * @param rank
     * @param sd 
     */
    private void deleteRank(int rank, KNumberedSubDocument sd){
        synchronized (ranks) {
            rank--;
            if(rank>=ranks.size()){
                throw new IllegalStateException("Wronk Ranks content");
            } else{
                // methode auxilliaire de suppression.
                if(ranks.get(rank)==sd){
                    ranks.remove(rank);
                } else {
                    throw new IllegalStateException("Wronk Ranks content");
                }
            }
        }
    }
    
    //</editor-fold>
    
    
}
