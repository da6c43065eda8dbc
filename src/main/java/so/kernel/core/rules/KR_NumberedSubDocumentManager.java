/*
 * Keeps a numbered sub data set in step with two configured event ids. The added id appends a
 * document. The removed id deletes the event's source document and, if that leaves none, adds a
 * fresh one, so a removal never leaves the set empty.
 */
package so.kernel.core.rules;

import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

public class KR_NumberedSubDocumentManager extends Rule {
    private final KNumberedSubDataSet sds;
    private final int addedEventId;
    private final int removedEventId;

    public KR_NumberedSubDocumentManager(KNumberedSubDataSet sds, int addedEventId, int removedEventId) {
        this.sds = sds;
        this.addedEventId = addedEventId;
        this.removedEventId = removedEventId;
    }

    @Override
    public void apply(KernelEvent e) {
        int id = e.getID();
        if (id == addedEventId) {
            sds.addDocument();
        }
        // Both ids are tested independently, so if they are equal one event adds a document and
        // then removes its source.
        if (id == removedEventId) {
            // The event source must be a KNumberedSubDocument, or the cast throws
            // ClassCastException.
            KNumberedSubDocument doc = (KNumberedSubDocument)e.getSource();
            sds.deleteDocument(doc);
            if (sds.countDocuments() == 0) {
                sds.addDocument();
            }
        }
    }
}
