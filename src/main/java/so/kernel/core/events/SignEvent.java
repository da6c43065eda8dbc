/*
 * Asks for a document to be signed and holds the resulting signature record. getDocument and
 * getSignDocument first look in the Context from Context.getThreadContext() under the two CTX
 * keys, and only when nothing is stored there fall back to the event source and the SignDocument
 * given at construction, logging a warning each time. isSigned becomes true once a non-null
 * signature is set.
 */
package so.kernel.core.events;

import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.notary.SignatureRecord;
import so.kernel.core.notary.dom.SignDocument;
import so.util.Context;

/**
 * Evento usado para requisitar assinatura de um documento a um serviço de notário
 */
public class SignEvent
        extends KernelEvent
{

    public static final String CTX_R_SIGN_DOC_CLONE = "Ctx.R_Sign.Doc.Clone";
    public static final String CTX_R_SIGN_MAKE_SIGN_DOC = "Ctx.R_Sign.Make.SignDoc";
    
    private static final long serialVersionUID = 1335916367329861680L;

    private final SignDocument signDoc;
    private SignatureRecord signature;

    public SignEvent( Document doc, SignDocument signDoc)
    {
        super(doc, EventConstants.SIGN_DOCUMENT_ID);
        this.signDoc = signDoc;
    }
    
    public Document getDocument()
    {
        Context ctx = Context.getThreadContext();
        // A Document stored under CTX_R_SIGN_DOC_CLONE takes precedence, so callers see that
        // object instead of the event source.
        Document doc = ctx.get(CTX_R_SIGN_DOC_CLONE, Document.class);
        if (doc == null)
        {
            Logger.getLogger(SignEvent.class.getName()).log(Level.WARNING, "Missing document in context. Using document from source");
            return (Document)getSource();
        }
        return doc;
    }
    
    public SignDocument getSignDocument()
    {
        Context ctx = Context.getThreadContext();
        SignDocument signDoc = ctx.get(CTX_R_SIGN_MAKE_SIGN_DOC, SignDocument.class);
        if (signDoc == null)
        {
            Logger.getLogger(SignEvent.class.getName()).log(Level.WARNING, "Missing sign document in context. Using sign document from event");
            return this.signDoc;
        }
        return signDoc;
    }
    
    public void setSignature( SignatureRecord signature )
    {
        this.signature = signature;
    }

    public SignatureRecord getSignature()
    {
        return this.signature;
    }

    public boolean isSigned()
    {
        return this.signature != null;
    }

}
