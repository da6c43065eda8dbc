/*
 * When a field holds a Date, moves the document's named historized snapshot to that time and fires
 * a DataVerify event on the target field. If the content is not a Date or there is no such
 * snapshot, the target is cleared instead.
 */
package so.kernel.core.rules;

import java.util.Date;

import so.kernel.core.Data;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.events.DataVerify;
import so.kernel.core.ht.SnapshotObject;

public class KR_HTSetDate extends Rule {
    private final Document doc;
    private final String localHTName;
    private final Data targetData;

    public KR_HTSetDate(Document doc, String localHTName, Data targetData) {
        this.doc = doc;
        this.localHTName = localHTName;
        this.targetData = targetData;
    }

    @Override
    protected void apply(KernelEvent event) {
        Data d = event.getData();
        Object o = d.getContent();
        // instanceof is false for null content, so an empty field also falls through to clearing
        // the target.
        if ((o instanceof Date)) {
            Date time = (Date)o;
            SnapshotObject sh = doc.getHistorizeSnapshot(localHTName);
            if (sh != null) {
                sh.setTime(time);
                targetData.fire(new DataVerify(targetData));
                return;
            }
        }
        targetData.tryToSetContent(null);
    }
}
