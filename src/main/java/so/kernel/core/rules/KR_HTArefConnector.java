/*
 * Links a field to a historized table using all the inherited reference-connector behaviour. The
 * only change is the model it uses: the document's historize variant of ArefModel, looked up by
 * name and sort column.
 */
package so.kernel.core.rules;

import so.kernel.core.Data;
import so.kernel.core.Document;
import so.kernel.core.aref.ArefModel;

/**
 * Reference convertor for a DefaultHistorizeModel column (ArefModel version).
 */
public class KR_HTArefConnector extends KR_ArefConnector {
    public KR_HTArefConnector(Document doc, String localName, int sortColumn,
                               String columnName, Data target, String targetName) {
        super(doc, localName, sortColumn, columnName, target, targetName);
    }

    public KR_HTArefConnector(Document doc, String localName, int sortColumn,
                               String columnName, Data[] targets, String[] targetsName) {
       super(doc, localName, sortColumn, columnName, targets, targetsName);
    }

    /**
     * Overrides the parent's model lookup so that the document's historize ArefModel is used for
     * the same name and sort column.
     */
    @Override
    protected ArefModel getModel(Document doc, String localeName, int sortColumn) {
        return doc.getArefHistorizeModel(localeName, sortColumn);
    }
}
