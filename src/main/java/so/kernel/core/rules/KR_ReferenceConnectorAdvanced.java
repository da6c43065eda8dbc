/*
 * Keeps two data fields in step through two columns of a reference model. When the source field's
 * content changes, the value from the same row of the target column is written into the target
 * field. The constructor first fills the source field from the target's current value. It then
 * registers the rule as a listener on the source field and copies the target's read-only and
 * enabled state to it. Both content-change events and rule application run through changeTo, which
 * a reentrancy flag guards. A source value missing from its column raises an error on the source
 * field when an error message was given.
 */
package so.kernel.core.rules;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import so.i18n.IntlObj;
import so.kernel.core.DataField;
import so.kernel.core.DefaultReferenceModel;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;

public class KR_ReferenceConnectorAdvanced extends Rule implements PropertyChangeListener {
    
    private String errorMessage = null;
    private IntlObj ioErrorMessage = null;    
    /**
     * Used only when allowExtraConvertion was called. If the source content is this exact object
     * (compared with ==), the target is overwritten with extraReference after the normal lookup.
     */
    private Object extraLine;
    private Object extraReference;
    private boolean extraConvertionAllowed = false;

    private DataField dataFrom;
    private DataField dataTo;
    private String from;
    private String to;
    private DefaultReferenceModel reference;

    /**
     * Passed to setError with every error this rule raises. The shorter constructors default it to
     * KernelEventConstants.FIELD_CHECK.
     */
    private KernelEvent clearEvent;

    public KR_ReferenceConnectorAdvanced(DataField dataFrom, DataField dataTo, String from, String to, DefaultReferenceModel reference) {
        this(dataFrom, dataTo, from, to, reference, (String) null, KernelEventConstants.FIELD_CHECK);
    }

    public KR_ReferenceConnectorAdvanced(DataField dataFrom, DataField dataTo, String from, String to, DefaultReferenceModel reference, String errorMessage) {
        this(dataFrom, dataTo, from, to, reference, errorMessage, KernelEventConstants.FIELD_CHECK);
    }

    public KR_ReferenceConnectorAdvanced(DataField dataFrom, DataField dataTo, String from, String to, DefaultReferenceModel reference, String errorMessage, KernelEvent clearEvent) {
        this.dataFrom = dataFrom;
        this.dataTo = dataTo;
        this.from = from;
        this.to = to;
        this.reference = reference;
        this.errorMessage = errorMessage;
        this.clearEvent = clearEvent;
        // Seeds the source from the target. For example, with target column [A, B], source column
        // [1, 2] and target content B, indexOf gives 1, so the source's original content becomes
        // 2. A target value not in the column, or a read-only source, leaves the source untouched.
        Object o = dataTo.getContent();
        if (o != null) {
            List<Object> listTo = reference.getDataColumnVector(to);
            int index = listTo.indexOf(o);
            if (index != -1) {
                List<Object> listFrom = reference.getDataColumnVector(from);
                if (!dataFrom.isReadOnly()) {
                    dataFrom.tryToSetOriginalContent(listFrom.get(index));
                }
            }
        }
        // Registered after seeding, so the seeding step does not pass through this rule's own
        // propertyChange.
        dataFrom.addPropertyChangeListener(this);

        // Read-only state is passed only from target to source. The enabled flag is copied once,
        // here, and not tracked afterwards.
        if (dataTo.isReadOnly()) {
            dataFrom.setReadOnly();
        }
        dataFrom.setEnabled(dataTo.isEnabled());
    }

    public KR_ReferenceConnectorAdvanced(DataField dataFrom, DataField dataTo, String from, String to, DefaultReferenceModel reference, IntlObj ioErrorMessage) {
        this(dataFrom, dataTo, from, to, reference, ioErrorMessage, KernelEventConstants.FIELD_CHECK);
    }

    public KR_ReferenceConnectorAdvanced(DataField dataFrom, DataField dataTo, String from, String to, DefaultReferenceModel reference, IntlObj ioErrorMessage, KernelEvent clearEvent) {
        // Delegates with a null String message and then stores the IntlObj. If setErrorMessage
        // later supplies a String, that String takes precedence in changeTo.
        this(dataFrom, dataTo, from, to, reference, (String) null, clearEvent);
        this.ioErrorMessage = ioErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * After this call, a source content identical to line makes the target receive reference,
     * replacing whatever the column lookup produced.
     */
    public void allowExtraConvertion(Object line, Object reference) {
        extraLine = line;
        extraReference = reference;
        extraConvertionAllowed = true;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Only "Content" changes trigger a conversion. The event's new value is used rather than a
        // fresh read of the field.
        if ("Content".equals(evt.getPropertyName())) {
            Object o = evt.getNewValue();
            changeTo(o);
        }
    }

    /**
     * Unlike propertyChange, this skips a null or empty source, so applying the rule never clears
     * the target.
     */
    protected void apply(KernelEvent e) {
        Object o = dataFrom.getContent();
        if (o == null || o.toString().length() == 0) {
            return;
        }
        changeTo(o);
    }
    /**
     * Reentrancy guard. Writing the target can fire listeners that change the source again, for
     * example the reverse rule of a two-way pair. The resulting nested call into this instance
     * returns at once instead of recursing.
     */
    boolean in = false;

    synchronized private void changeTo(Object o) {
        if (in) {
            return;
        }
        try {
            in = true;
            List<Object> listFrom = reference.getDataColumnVector(from);
            int index = listFrom.indexOf(o);
            // Because && binds tighter than ||, this reads as (index < 0 && o == null) ||
            // "".equals(o). A null or empty value falls through to the write below instead of
            // being treated as an error. A null found in the column is treated as a normal match.
            if (index < 0 && o == null || "".equals(o)) {
            } else if (index < 0) {
                // The String message wins over the IntlObj message. With neither set, the method
                // returns silently and the target keeps its old value.
                if (errorMessage != null) {
                    setError(dataFrom, errorMessage, clearEvent);
                } else if (ioErrorMessage != null) {
                    setError(dataFrom, ioErrorMessage, clearEvent);
                }
                return;
            }
            // A read-only target is never written, although the error check above still runs.
            if (dataTo.isReadOnly()) {
            } else {
                List<Object> listTo = reference.getDataColumnVector(to);
                // A row match takes the target column's value at the same index. Only null or ""
                // reach the other branch, and they are passed through as is, so an empty source
                // clears the target.
                Object obj = (index >= 0
                        ? listTo.get(index)
                        : o);
                // Null is always written. Equal values are skipped to avoid needless change
                // events.
                if (obj == null || !obj.equals(dataTo.getContent())) {
                    dataTo.tryToSetContent(obj);
                }
                // Re-reads the source content and compares by identity, so an equal but distinct
                // object does not trigger the extra value.
                if (extraConvertionAllowed && dataFrom.getContent() == extraLine) {
                    dataTo.tryToSetContent(extraReference);
                }
            }
        } finally {
            in = false;
        }
    }
}
