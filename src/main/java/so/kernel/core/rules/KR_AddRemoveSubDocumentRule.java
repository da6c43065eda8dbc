package so.kernel.core.rules;

import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.SubDataSet;
import so.kernel.core.SubDocument;

/**
 * a rule that creates new sub-documents in a sub-data-set
 * and removes them from the collection
 */
public class KR_AddRemoveSubDocumentRule extends Rule {
	private final SubDataSet base;//base dataset
	private final int addedEventId;
	private final int removedEventId;

	public KR_AddRemoveSubDocumentRule(SubDataSet base, int addedEventId, int removedEventId) {
		this.base = base;
		this.addedEventId = addedEventId;
		this.removedEventId = removedEventId;
	}

	/**
	 * The event id alone decides between adding and removing; any other id leaves the base
	 * unchanged.
	 */
	public void apply(KernelEvent e) {
		int id = e.getID();
		if (id == addedEventId) {
			// create subdata set
			SubDocument subDoc = base.createSubDocument();
			// copy the contents of the event source into the sub-document
			Object source = e.getSource();
			// A non-DataSet source still adds the new sub-document, only empty.
			if (source instanceof DataSet)
				subDoc.copyFrom((DataSet) source);
			// add subdataset to the base dataset
			base.add(subDoc);
		} else if (id == removedEventId) {
			// delete the data set from the base dataset
			  DataSet ds=(DataSet)e.getSource();
			  // After deleting, an empty base gets a fresh blank sub-document, so the collection
			  // never ends with zero entries.
			  base.delete(ds);
			  // keep at least one entry in the base dataset
			 if(base.countAll()==0) {
				 SubDocument subDoc=base.createSubDocument();
				 base.add(subDoc);
			 }
		}
	}
}
