/*
 * Wraps a single FinderInfo so it can be written and read through Externalizable.
 */
package so.kernel.core;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LinkedFieldFindInfo implements Externalizable {

    private static final long serialVersionUID = 4070952121533623426L;

    private FinderInfo finderInfo;

    public LinkedFieldFindInfo() {
    }

    public LinkedFieldFindInfo(FinderInfo finderInfo) {
        this.finderInfo = finderInfo;
    }

    public FinderInfo getFinderInfo() {
        return finderInfo;
    }

    /**
     * Writes the whole FinderInfo as one object, so it must itself be serializable; readExternal
     * casts it back.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(finderInfo);
    }

    public void readExternal(ObjectInput in) 
            throws IOException, ClassNotFoundException {
        finderInfo = (FinderInfo)in.readObject ();
    }

}
