/*
 * Keeps two fields linked through two parallel lists: the value at index i in listFrom stands for
 * the reference at the same index in listTo. The rule listens to dataFrom's property changes and
 * writes the matching reference into dataTo as the content changes; apply does the same conversion
 * when the rule fires. A value that is not in listFrom raises setError with the configured message
 * and clear event. An optional extra pair overrides the result when dataFrom holds one given
 * object. The constructor also fills dataFrom from dataTo's current reference and copies dataTo's
 * read-only and enabled state.
 */
package so.kernel.core.rules;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import so.kernel.core.DataField;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;

/**
 * Converts the content of one field into the matching reference stored in another field.
 */
public class KR_ReferenceConnector extends Rule implements PropertyChangeListener {
    public static final Object UNUSED_REFERENCE = new Object();
    private String errorMessage =  null;
    private final List<Object> listFrom = new ArrayList<>();
    private final List<Object> listTo = new ArrayList<>();
    private Object extraLine;
    private Object extraReference;
    private boolean extraConvertionAllowed = false;
    private DataField dataFrom;
    private DataField dataTo;
    private KernelEvent clearEvt;


    /**
     * Both arrays must be non-null and are matched by index. Registering as a listener keeps this
     * rule attached to dataFrom.
     */
    public KR_ReferenceConnector(DataField dataFrom, DataField dataTo, Object[] listFrom, Object[] listTo, String errorMessage, KernelEvent clearEvt) {
        this.clearEvt= clearEvt;
        this.dataFrom = dataFrom;
        this.dataTo = dataTo;
        this.errorMessage = errorMessage;
        this.listFrom.addAll(Arrays.asList(listFrom));
        this.listTo.addAll(Arrays.asList(listTo));
        dataFrom.addPropertyChangeListener(this);
        // Reverse lookup at start: dataTo's reference is turned back into its line and set as
        // original content; a veto is ignored, leaving dataFrom as it was.
        Object o = dataTo.getContent();
        if (o != null) {
            int i = this.listTo.indexOf(o);
            if (i >= 0) {
                try {
                    dataFrom.setOriginalContent(this.listFrom.get(i));
                } catch (PropertyVetoException ex) {
                }
            }
        }
        // dataFrom copies dataTo's read-only and enabled state only here, at construction.
        if (dataTo.isReadOnly()) {
            dataFrom.setReadOnly();
        }
        dataFrom.setEnabled(dataTo.isEnabled());
    }


    public KR_ReferenceConnector(DataField dataFrom, DataField dataTo, Object[] listFrom, Object[] listTo, String errorMessage) {
        // Uses FIELD_CHECK as the clear event passed to setError.
        this(dataFrom, dataTo, listFrom, listTo, errorMessage, KernelEventConstants.FIELD_CHECK);
    }

    /**
     * From now on, when dataFrom's content is the very object line (compared with ==, not equals),
     * dataTo receives reference instead of the list result.
     */
    public void allowExtraConvertion(Object line, Object reference) {
        extraLine = line;
        extraReference = reference;
        extraConvertionAllowed = true;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Only changes to the Content property are converted.
        if ((evt == null) || "Content".equals(evt.getPropertyName())) {
            Object o = evt.getNewValue();
            int i = listFrom.indexOf(o);
            // Unknown values raise an error, while null or an empty string passes through, so
            // dataTo receives that same null or empty value.
            if(i<0 && o != null && !"".equals(o)){
                 setError(dataFrom, errorMessage, clearEvt);
            } else {
                try {
                      dataTo.setContent(i >= 0 ? listTo.get(i) : o);
                      // The extra check reads dataFrom's current content, not the event's new
                      // value.
                      if (extraConvertionAllowed && dataFrom.getContent() == extraLine) {
                          dataTo.setContent(extraReference);
                      }
                } catch (PropertyVetoException e) {
                }
            }

        }
    }

    protected void apply(KernelEvent e) {
        Object o = dataFrom.getContent();
        // Empty content leaves dataTo untouched here, unlike propertyChange, which copies it
        // across.
        if (o == null || o.toString().length()==0) {
            return;
        }
        int i = listFrom.indexOf(o);
        if(i<0) {
             // A value missing from listFrom reports the error on dataFrom and leaves dataTo
             // unchanged.
             setError(dataFrom, errorMessage, clearEvt);
        } else {
            // A veto from dataTo is ignored, leaving its previous content.
            try {
                dataTo.setContent(i >= 0 ? listTo.get(i) : null);
                if (extraConvertionAllowed && dataFrom.getContent() == extraLine) {
                    dataTo.setContent(extraReference);
                }
            } catch (PropertyVetoException e1) {
          }
        }
    }
}
