/*
 * Describes the target of a linked data field: the document kind and the field on the other
 * document, both taken from the field's attached finder. Only those two strings survive
 * serialization. The description, the data field and the finder info are transient and are reset
 * to null when read back. The two fire methods build finder events from the original data and send
 * them through the attached finder, returning whether a handler consumed them, so they need an
 * instance made with the DataField constructor.
 */
package so.kernel.core;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import so.kernel.Util;
import so.kernel.core.events.AttachedFinderImportEvent;
import so.kernel.core.events.PrepareAttachedFinderEvent;
import so.kernel.core.search.ResultItem;

public class LinkedFieldKeyInfo implements Externalizable {

    private static final long serialVersionUID = -2987627760542269006L;

    private String docKind;

    private String field;

    private transient String description;

    private transient DataField data;

    private transient AttachedFinderInfo attachedFinderInfo;

    public LinkedFieldKeyInfo() {
    }

    public LinkedFieldKeyInfo(DataField data) {
        // The linked-field check runs first, before the attached finder is read.
        Util._assert(
                data.isLinkedField(),
                "The data " + data.getName() + " is not linked field!");
        attachedFinderInfo = data.getAttachedFinder();
        this.docKind = attachedFinderInfo.getLinkedDocKind();
        this.field = attachedFinderInfo.getOtherDocField();
        description = attachedFinderInfo.getAttachedFinderDescription();
        this.data = data;
    }

    public String getDocKind() {
        return docKind;
    }

    public String getField() {
        return field;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Read from the attached finder rather than from the stored field, so it needs
     * attachedFinderInfo, which is null after readExternal.
     */
    public DataField getOriginalData() {
        return attachedFinderInfo.getData();
    }

    public boolean fire(ResultItem item, Object value) {
        AttachedFinderImportEvent event =
                new AttachedFinderImportEvent(getOriginalData(), item, value);
        attachedFinderInfo.fire(event);
        return event.isConsumed();
    }

    public boolean fire(Document doc, FinderInfo info) {
    	data.firePropertyChange("UpdateData", null, "");
        PrepareAttachedFinderEvent event =
        	new PrepareAttachedFinderEvent(
        			getOriginalData(), attachedFinderInfo, doc, info);
        attachedFinderInfo.fire(event);
        return event.isConsumed();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes the two strings as modified UTF-8; readExternal reads them back in the same
        // order.
        out.writeUTF(docKind);
        out.writeUTF(field);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        docKind = in.readUTF();
        field = in.readUTF();
        attachedFinderInfo = null;
        data = null;
        description = null;
    }

}
