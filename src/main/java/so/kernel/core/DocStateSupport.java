/*
 * Reads the version, status and owner of a document from the DocumentInfo of its current
 * transaction, and holds the operation that was started on it. Each getter throws
 * UnsupportedOperationException when the document has no transaction.
 */
package so.kernel.core;

class DocStateSupport {

    private final Document doc;
    private AbstractOperation startedOperation = null;

    DocStateSupport(Document doc) {
        this.doc = doc;
    }

    /**
     * Returns 0 when the transaction has no info and -1 when the info has no Version entry. Any
     * Number is truncated by intValue, so 3.7 gives 3.
     */
    int getDocumentVersion() throws UnsupportedOperationException {
        Transaction t = doc.getTransaction();
        if (t == null) {
            throw new UnsupportedOperationException();
        }
        DocumentInfo info = t.getDocInfo();
        if (info == null) {
            return 0;
        }
        Number ver = (Number) info.getProperty("Version");
        if (ver == null) {
            return -1;
        } else {
            return ver.intValue();
        }
    }

    /**
     * Returns null when there is no info. A missing Status entry comes back as the text "[null]"
     * from getString, and a value of an unsupported type makes getString throw.
     */
    String getDocumentStatus() throws UnsupportedOperationException {
        Transaction t = doc.getTransaction();
        if (t == null) {
            throw new UnsupportedOperationException();
        }
        DocumentInfo info = t.getDocInfo();
        if (info == null) {
            return null;
        }
        return info.getString("Status");
    }

    /**
     * Returns the raw GCF_Owner value; null means either no info or no owner entry.
     */
    Object getOwner() throws UnsupportedOperationException {
        Transaction t = doc.getTransaction();
        if (t == null) {
            throw new UnsupportedOperationException();
        }
        DocumentInfo info = t.getDocInfo();
        if (info == null) {
            return null;
        } else {
            return info.getProperty("GCF_Owner");
        }
    }

    AbstractOperation getStartedOperation() {
        return this.startedOperation;
    }

    void setStartedOperation(AbstractOperation startedOperation) {
        this.startedOperation = startedOperation;
    }
}
