package so.kernel.core.rules;

import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.RuleInterface;
import so.kernel.core.events.PrepareDocumentToSendEvent;

/**
 * Rule for numbered sub data set trimming.
 * While a document is prepared to be sent, the result data set
 * is filled with a copy of the document data if needed, and every
 * numbered sub data set in it is trimmed.
 */
public class KR_NDSDSTrim implements RuleInterface {
    public void execute(KernelEvent evt) {
        // Any other event type is logged and ignored.
        if (!(evt instanceof PrepareDocumentToSendEvent)) {
            Logger.getLogger(KR_NDSDSTrim.class.getName()).
                    log(Level.WARNING, "KR_NSDSTrim: event not instance of PrepareDocumentToSend");
            return;
        }
        PrepareDocumentToSendEvent e = (PrepareDocumentToSendEvent)evt;
        DataSet set = e.getResult();
        // With no result yet, the set is filled from the document's normal and keys segments
        // before trimming.
        if (!e.isHaveResult()) {
            Document doc = e.getDocument();
            set.setName(doc.getName());
            set.seg("normal").copyFrom(doc.getNormal());
            set.seg("keys").copyFrom(doc.getKeys());
        }

        boolean[] resultSet = new boolean[]{false};
        set.doDownwards(new RunnableOnDataImpl(resultSet));

        // The flag only decides the outcome when the result was built here: it is kept if a
        // numbered sub data set was found, otherwise cleared. A result given in advance is left as
        // it is.
        if (!e.isHaveResult()) {
            if (resultSet[0]) {
                e.setHaveResult(true);
            } else {
                e.clearResult();
            }
        }
    }

    private static class RunnableOnDataImpl implements DataSet.RunnableOnData {
        private final boolean[] resultSet;

        public RunnableOnDataImpl(boolean[] resultSet) {
            this.resultSet = resultSet;
        }

        public boolean check(Data data) {
            return data instanceof KNumberedSubDataSet;
        }

        /**
         * Runs on every KNumberedSubDataSet found by check, before its children are visited.
         */
        public void applyBeforeTree(Data data) {
            resultSet[0] = true;
            ((KNumberedSubDataSet)data).trim();
        }

        public void applyAfterTree(Data data) {
        }
    }
}
