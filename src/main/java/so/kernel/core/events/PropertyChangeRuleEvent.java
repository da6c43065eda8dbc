package so.kernel.core.events;

import java.beans.PropertyChangeEvent;

import so.kernel.core.Data;
import so.kernel.core.KernelEvent;

/**
 *                         CORE
 * This is
 * equivalent to java.beans.PropertyChangeEvent, but also propagates to
 * ServerEvent. This means that changes can be made at multi user level
 */

public class PropertyChangeRuleEvent extends KernelEvent {

    /**
     * Fixed serial version.
     */
    private static final long serialVersionUID = -8629212019429647187L;

    // the wrapped bean event

    private PropertyChangeEvent event;

    /**
     * This sais if something was changed but regardless of the old and new
     * content. Anyway, content is avaialble at CONTENT level in ruleBroker
     * 
     * @return the names of the changes.
     */
    public Object getPropertyName() {
        // Throws NullPointerException if the wrapped event is null.
        return event.getPropertyName();
    }

    /**
     * get the deployed event
     */

    public Object getEvent() {
        // Returned as Object; callers must cast it.
        return this.event;
    }

    /** constructor, takes as 'source' the Data excuting this call */

    public PropertyChangeRuleEvent(Data source, PropertyChangeEvent evt) {
        // Defaults to PROPERTY_CHANGE_ID (3).
        this(source, evt, EventConstants.PROPERTY_CHANGE_ID);
    }

    /*
     * This is used to return the corresponding events with another id.
     */
    protected PropertyChangeRuleEvent(Data source, PropertyChangeEvent evt, int id) {
        // Subclasses use this to reuse the wrapper with their own ID.
        super(source, id);
        // Not null-checked; the getters below dereference it.
        this.event = evt;
    }

    /**
     * Returns true, unlike the GUI events, so this event is propagated to the root.
     */
    public boolean rootPropagate() {
        // Propagation is what lets the change reach the multi-user level.
        return true;
    }

    /** This is the content that has been set as new */
    public Object getNewContent() {
        // May be null, in which case the primitive getters below throw.
        return event.getNewValue();
    }

    /**
     * The typed getters cast, so a wrong type throws ClassCastException.
     */
    public Boolean getNewContentBoolean() {
        // Casts the new value to Boolean.
        return (Boolean) getNewContent();
    }

    /**
     * Throws ClassCastException if the value is not a Byte.
     */
    public Byte getNewContentByte() {
        // Casts the new value to Byte.
        return (Byte) getNewContent();
    }

    /**
     * Throws ClassCastException if the value is not a Short.
     */
    public Short getNewContentShort() {
        // Casts the new value to Short.
        return (Short) getNewContent();
    }

    /**
     * No widening is done: a Long value is not converted to Integer and throws instead.
     */
    public Integer getNewContentInteger() {
        // Casts the new value to Integer.
        return (Integer) getNewContent();
    }

    /**
     * Throws ClassCastException if the value is not a Long.
     */
    public Long getNewContentLong() {
        // Casts the new value to Long.
        return (Long) getNewContent();
    }

    /**
     * Throws ClassCastException if the value is not a Float.
     */
    public Float getNewContentFloat() {
        // Casts the new value to Float.
        return (Float) getNewContent();
    }

    /**
     * Throws ClassCastException if the value is not a Double.
     */
    public Double getNewContentDouble() {
        // Casts the new value to Double.
        return (Double) getNewContent();
    }

    /**
     * Throws ClassCastException if the value is not a String.
     */
    public String getNewContentString() {
        // Casts the new value to String.
        return (String) getNewContent();
    }

    /**
     * Unboxing a null value throws NullPointerException.
     */
    public boolean getNewBoolean() {
        // Unboxes the cast value.
        return getNewContentBoolean().booleanValue();
    }

    /**
     * Throws NullPointerException on null.
     */
    public byte getNewByte() {
        // Unboxes the cast value.
        return getNewContentByte().byteValue();
    }

    /**
     * Throws NullPointerException on null.
     */
    public short getNewShort() {
        // Unboxes the cast value.
        return getNewContentShort().shortValue();
    }

    /**
     * Throws NullPointerException on null.
     */
    public int getNewInt() {
        // Unboxes the cast value.
        return getNewContentInteger().intValue();
    }

    /**
     * Throws NullPointerException on null.
     */
    public long getNewLong() {
        // Unboxes the cast value.
        return getNewContentLong().longValue();
    }

    /**
     * Throws NullPointerException on null.
     */
    public float getNewFloat() {
        // Unboxes the cast value.
        return getNewContentFloat().floatValue();
    }

    /**
     * Throws NullPointerException on null.
     */
    public double getNewDouble() {
        // Unboxes the cast value.
        return getNewContentDouble().doubleValue();
    }

    /** This is the content that was set before the change */
    public Object getOldContent() {
        // May be null.
        return event.getOldValue();
    }

    /**
     * The same casting rules apply as for the new value.
     */
    public Boolean getOldContentBoolean() {
        // Casts the old value to Boolean.
        return (Boolean) getOldContent();
    }

    /**
     * Throws ClassCastException if the value is not a Byte.
     */
    public Byte getOldContentByte() {
        // Casts the old value to Byte.
        return (Byte) getOldContent();
    }

    /**
     * Throws ClassCastException if the value is not a Short.
     */
    public Short getOldContentShort() {
        // Casts the old value to Short.
        return (Short) getOldContent();
    }

    /**
     * Throws ClassCastException if the value is not an Integer.
     */
    public Integer getOldContentInteger() {
        // Casts the old value to Integer.
        return (Integer) getOldContent();
    }

    /**
     * Throws ClassCastException if the value is not a Long.
     */
    public Long getOldContentLong() {
        // Casts the old value to Long.
        return (Long) getOldContent();
    }

    /**
     * Throws ClassCastException if the value is not a Float.
     */
    public Float getOldContentFloat() {
        // Casts the old value to Float.
        return (Float) getOldContent();
    }

    /**
     * Throws ClassCastException if the value is not a Double.
     */
    public Double getOldContentDouble() {
        // Casts the old value to Double.
        return (Double) getOldContent();
    }

    /**
     * Throws ClassCastException if the value is not a String.
     */
    public String getOldContentString() {
        // Casts the old value to String.
        return (String) getOldContent();
    }

    /**
     * Unboxing a null value throws NullPointerException.
     */
    public boolean getOldBoolean() {
        // Unboxes the cast value.
        return getOldContentBoolean().booleanValue();
    }

    /**
     * Throws NullPointerException on null.
     */
    public byte getOldByte() {
        // Unboxes the cast value.
        return getOldContentByte().byteValue();
    }

    /**
     * Throws NullPointerException on null.
     */
    public short getOldShort() {
        // Unboxes the cast value.
        return getOldContentShort().shortValue();
    }

    /**
     * Throws NullPointerException on null.
     */
    public int getOldInt() {
        // Unboxes the cast value.
        return getOldContentInteger().intValue();
    }

    /**
     * Throws NullPointerException on null.
     */
    public long getOldLong() {
        // Unboxes the cast value.
        return getOldContentLong().longValue();
    }

    /**
     * Throws NullPointerException on null.
     */
    public float getOldFloat() {
        // Unboxes the cast value.
        return getOldContentFloat().floatValue();
    }

    /**
     * Throws NullPointerException on null.
     */
    public double getOldDouble() {
        // Unboxes the cast value.
        return getOldContentDouble().doubleValue();
    }

    /**
     * Equality uses only the ID and the property name, ignoring source and values, so two changes
     * to the same property count as equal.
     */
    public boolean equals(Object o) {
        // Subclass instances can also compare equal.
        if (o instanceof PropertyChangeRuleEvent) {
            // Cast is safe after the instanceof check.
            PropertyChangeRuleEvent ev = (PropertyChangeRuleEvent) o;
            // A null property name on the other event throws NullPointerException in the next
            // check.
            if (getID() == ev.getID())
                if (ev.getPropertyName().equals(getPropertyName()))
                    return true;
        }
        // Any other type, or a different ID or name, is not equal.
        return false;
    }

}
