/*
 * Runs a shared verifier against the Data that raised an event and turns every error it collects
 * into a rule error tagged DATA_VERIFY.
 */
package so.kernel.core;

import so.kernel.core.aref.ARefVerifierFactory;

public class DataVerifierRule extends Rule {
    private final SharedDataVerifier verifier;
    
    public DataVerifierRule(SharedDataVerifier verifier){
        this.verifier = verifier;
    }
    
    @Override
    public final void apply(KernelEvent event) {
        // The event source must be a Data; any other source fails this cast with
        // ClassCastException.
        Data d = (Data) event.getSource();
                
        final Document doc;
        // A Document is its own document; any other Data is checked within the document it belongs
        // to, which may be null.
        if (d instanceof Document){
            doc = (Document) d;
        } else {
            doc = d.getDocument();
        }
        final SharedDataVerifier.DataVerifierErrorContainer container = SharedDataVerifier.DataVerifierErrorContainer.getInstance();
        ReferenceVerifier rverifier = null;
        HTVerifier htverifier = null;
        ARefVerifier arefVerifier = null;        
        // Verifiers are fetched only when there is a document, and the document's normal data is
        // checked before the source itself; without a document, all three verifiers passed below
        // stay null.
        if (doc != null){
            rverifier = ReferenceVerifier.ReferenceVerifierFactory.getCurrentFactory().getVerifier(doc);
            htverifier = HTVerifier.HTVerifierFactory.getCurrentFactory().getVerifier(doc);
            arefVerifier = ARefVerifierFactory.getFactory().getVerifier(doc);
            verifier.doVerifyDOM(container, rverifier, htverifier, arefVerifier, doc.getNormal());
        }
        verifier.doVerifyData(container, rverifier, htverifier, arefVerifier, d);
        for(int i=0; i<container.getErrorSize(); i++){
            setError(container.getErrorDataAt(i), container.getErrorAt(i), container.getCleanCheckDataAt(i), KernelEventConstants.DATA_VERIFY);
        }
        // Emptying the container after reporting keeps errors already reported from being reported
        // again by the next apply that uses it.
        container.clear();
    }

}
