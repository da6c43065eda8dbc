/*
 * When the event Data holds a Date, sets that time on the document's historized aref snapshot
 * named localHTName and fires a DataVerify on the target Data. In every other case, including a
 * missing snapshot, the target content is set to null.
 */
package so.kernel.core.rules;

import java.util.Date;

import so.kernel.core.Data;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.aref.ArefHTSnapshotObject;
import so.kernel.core.events.DataVerify;

public class KR_ArefHTSetDate extends Rule {
	
	private final Document doc;
	private final String localHTName;
	private final Data targetData;
	
	public KR_ArefHTSetDate(Document doc, String localHTName, Data targetData)
	{
		this.doc=doc;
		this.localHTName=localHTName;
		this.targetData=targetData;
	}
	
	protected void apply(KernelEvent event)
	{
		Data d=event.getData();
		Object o=d.getContent();
		if(o instanceof Date)
		{
			Date time=(Date)o;
			ArefHTSnapshotObject sh=doc.getArefHistorizeSO(localHTName);
			if(sh!=null)
			{
				sh.setTime(time);
				targetData.fire(new DataVerify(targetData));
				// Returning here skips the clearing below, which is reached only for non-Date
				// content or a missing snapshot.
				return;
			}
		}
		targetData.tryToSetContent(null);
	}

}
