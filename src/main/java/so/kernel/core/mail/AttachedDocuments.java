/*
 * Wraps several AttachedDocument entries as one attachment under the single-document MIME string,
 * copying the array on construction and on every getObject call.
 */
package so.kernel.core.mail;

public class AttachedDocuments implements AttachedObject {

    private final AttachedDocument[] docs;

    public AttachedDocuments(AttachedDocument[] docs) {
        this.docs = docs != null ? docs.clone() : null;
    }

    public String getMime() {
        return "soclass/document";
    }

    public Object getObject() {
        return docs != null ? docs.clone() : null;
    }
}
