/*
 * Defines the event object the kernel passes around: an integer id, a source, a consumed flag and
 * an optional singly linked chain of further events built with attach. A static table turns known
 * ids into readable names for logging, and range-based names cover all other ids. Equality and
 * hashing use only the id, so chain operations treat two events with the same id as the same link.
 * attach clones what it is given before linking it, and setReadOnly freezes a whole chain so later
 * attach calls return null; clone returns a writable deep copy of the chain.
 */
package so.kernel.core;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.kernel.core.events.EventConstants;

/**
 * KernelEvent
 *
 * Event fired through the kernel. Events can be chained to each other with attach.
 */
public class KernelEvent extends EventObject implements Cloneable {
    private static final long serialVersionUID = -551583213274317700L;
    /**
     * Filled once by the static block below and only read afterwards, in getEventName; keys are
     * event ids, values the names that method returns.
     */
    private static Map<Integer, String> cache = new HashMap<Integer, String>();
    
    static
    {
        // Flat array of alternating id and name pairs. The order of the pairs does not matter
        // because each pair becomes its own map entry, and a repeated id would keep the name given
        // last.
        Object[] value = { 
                0,  "EVENT_ANY", 
                1,  "EVENT_IMPOSSIBLE", 
                2,  "VETOABLE_CHANGE", 
                3,  "PROPERTY_CHANGE", 
                
                16, "DATA_CHANGING",
                17, "DATA_CHANGED",
                18, "UPDATE_DATA", 
                19, "DATA_VERIFY",
                20, "DATA_INIT", 
                21, "DATA_GUI_INIT", 
                
                48, "DOCUMENT_INIT", 
                49, "DOCUMENT_VERIFY", 
                50, "DOCUMENT_GUI_INIT", 
                51, "FIELD_FINAL_VERIFICATION", 
                52, "GAIN_FOCUS",
                53, "PREPARE_DOCUMENT_TO_SEND", 
                54, "DOCUMENT_ALWAYS_VERIFY",
                55, "ASK_USER_TO_SAVE", 
                        
                80, "START_OPERATION",
                81, "GUI_LOCK",
                82, "OPERATION_DONE",
                83, "ERROR_IN_COMMIT_OPERATION",
                84, "GUI_FULL_UNLOCK",
                85, "GUI_PART_UNLOCK",
                86, "DO_CLOSE",
                87, "SUB_DOCUMENT_INIT", 
                256, "FOCUS_CHANGED", 
                257, "DOCUMENT_CLOSED", 
                258, "DOCUMENT_ACTIVATED", 
                259, "DOCUMENT_DEACTIVATED", 
                272, "VISUAL_FACET_INTERNAL_ERROR",
                260, "GUI_FORM_GAIN_FOCUS", 
                261, "GUI_PAGE_GAIN_FOCUS",
                262, "GUI_VISUAL_BINDER_RESIZED", 
                288, "GUI_VISUAL_BINDER_OPENED", 
                289, "GUI_VISUAL_BINDER_CLOSING", 
                290, "GUI_VISUAL_BINDER_CLOSED", 
                291, "GUI_VISUAL_BINDER_ICONIFIED", 
                292, "GUI_VISUAL_BINDER_DEICONIFIED", 
                293, "GUI_VISUAL_BINDER_ACTIVATED", 
                294, "GUI_VISUAL_BINDER_DEACTIVATED", 
                
                
                64, "READ_REQUESTED",
                65, "CREATE_REQUESTED", 
                66, "UPDATE_REQUESTED", 
                67, "DELETE_REQUESTED", 
                
                68, "CREATE_PROCESSED", 
                69, "UPDATE_PROCESSED", 
                70, "FIND_PROCESSED", 
                71, "UNLOCK_REQUESTED",
                72, "LOCK_REQUESTED"

        };
        
        // Steps two at a time; the bound length - 1 means a trailing id with no name after it
        // would be skipped rather than read past the end.
        for (int i = 0; i < value.length - 1; i += 2) {
            cache.put((Integer)value[i], (String)value[i + 1]);
        }
    }

    //---------------------------------------------------------------------//

    public static String getEventName(KernelEvent event) {
        // A null event fails here with a NullPointerException.
        int id = event.getID();
        String rslt = cache.get(id);
        // Only ids missing from the table reach the range checks. A known id such as 17 returns
        // DATA_CHANGED directly, while an unnamed id such as 5 yields INTERNA_EVENT(5) when it is
        // below EventConstants.INTERNAL_EVENTS_MAX.
        if (rslt == null) {
            // unnamed ids: below 1024 internal, below 1073741823 external, the rest replay
            if (id < EventConstants.INTERNAL_EVENTS_MAX)
                rslt = "INTERNA_EVENT(" + id + ')';
            else if (id < EventConstants.EXTERNAL_EVENTS_MAX)
                rslt = "EXTERNAL_EVENT(" + id + ')';
            else
                rslt = "REPLAY_EVENT(" + id + ')';
        }
        return rslt;
    }

    //---------------------------------------------------------------------//

    protected int id;
    /**
     * Set only by consume and never cleared in this class. Callers such as LinkedFieldKeyInfo read
     * it after firing to learn whether a handler took the event.
     */
    protected boolean consumed = false;
    /**
     * Filled by the constructor when the source is a DataSet; otherwise it stays null until the
     * package-level setter assigns it.
     */
    private DataSet currentDataSet;
    /**
     * Publicly readable, but only code in this package can change it through setActive.
     */
    private boolean active = false;
                           
    /**
     * When true, both attach overloads return null instead of changing the chain. setReadOnly sets
     * it along the whole chain, and clone resets it on copies.
     */
    private boolean readOnly = false;
                                             
    /**
     * Next link of the chain; getAllEventsVector walks these links starting from this event.
     */
    private KernelEvent attachedEvent = null; 

    //---------------------------------------------------------------------//

    public KernelEvent(Object source, int id) {
        super(source);
        this.id = id;
        // A DataSet source also becomes the current data set, so getCurrentDataSet and getDataSet
        // start out returning the same object.
        if (source instanceof DataSet) {
            this.currentDataSet = (DataSet) source;
        }
    }

    public KernelEvent(int id) {
        // Passes a new Object as the source because EventObject throws IllegalArgumentException
        // for a null source. Events built this way return null from getData, getDataField and
        // getDataSet.
        this(new Object(), id);
    }

    //---------------------------------------------------------------------//

    public int getID() {
        return id;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public boolean rootPropagate() {
        // The base event answers false; nothing in this class reads the result.
        return false;
    }       

    //---------------------------------------------------------------------//

    void setCurrentDataSet(DataSet currentDataSet) {
        // Package-private, so only code in this package can point the current data set away from
        // the source.
        this.currentDataSet = currentDataSet;
    }

    public DataSet getCurrentDataSet() {
        return currentDataSet;
    }

    //---------------------------------------------------------------------//    
    
    /**
     * @return the source as Data, or null if it is not Data
     */
    public Data getData() {
        // Each of the three accessors casts only after an instanceof check, so a source of another
        // type never causes a ClassCastException.
        if (!(getSource() instanceof Data)) { return null; }
        return (Data) getSource();
    }

    /**
     * @return the source as DataField, or null if it is not DataField
     */
    public DataField getDataField() {
        if (!(getSource() instanceof DataField)) { return null; }
        return (DataField) getSource();
    }

    /**
     * @return the source as DataSet, or null if it is not DataSet
     */
    public DataSet getDataSet() {
        if (!(getSource() instanceof DataSet)) { return null; }
        return (DataSet) getSource();
    }

    //---------------------------------------------------------------------//

    public KernelEvent attach(int id) {
        if (readOnly) {
            return null;
        }
        // The new event has a plain Object source and no chain; the overload below clones it
        // before linking.
        return attach(new KernelEvent(id));
    }

    public synchronized KernelEvent attach(KernelEvent e) {
        if (readOnly) {
            return null;
        }
        // Working on a clone leaves the caller's event and its chain untouched, because the links
        // rewritten below belong to the copy.
        KernelEvent newE = (KernelEvent) e.clone();
        // With no chain yet, a different id links the whole copied chain as it is. A matching id,
        // for example attaching 17 to an event whose id is 17, drops the copied head and
        // recursively attaches only its tail, so the head id is not repeated.
        if (attachedEvent == null) {
            if (getID() != e.getID()) {
                attachedEvent = newE;
            } else
            // same event: attach only its chain
            if (newE.attachedEvent != null) {
                attach(newE.attachedEvent);
            }
            return this;
        }
        // append every event of the chain that is not yet in this chain to its end
        KernelEvent[] evts = newE.getAllEvents();
        List<KernelEvent> attachesToThis = this.getAllEventsVector();
        // Example: for a chain 3 -> 16 and an argument 17 -> 3 -> 20, 17 is appended, 3 is
        // skipped, and 20 is appended, giving 3 -> 16 -> 17 -> 20.
        for (int i = 0; i < evts.length; i++) {
            // indexOf uses equals, so a match means an event with the same id is already present,
            // not necessarily the same object.
            if (attachesToThis.indexOf(evts[i]) == -1) {
                int len = attachesToThis.size();
                KernelEvent lastEvent = attachesToThis.get(len - 1);
                // Cutting the copied link first makes each appended event the new tail. Without
                // this, the following copied events, including skipped duplicates, would be pulled
                // into the chain along with it.
                evts[i].attachedEvent = null;
                lastEvent.attachedEvent = evts[i];
                // Adding to the list keeps len - 1 pointing at the current tail and lets later
                // events of the argument be checked against the ones just appended.
                attachesToThis.add(evts[i]);
            }
        }
        return this;
    }

    public void clearAttach() {
        // Cuts the chain right after this event, so getAllEvents then returns only this event; it
        // works even on a read-only event.
        attachedEvent = null;
    }

    /**
     * @return this event and all attached events.
     */
    public KernelEvent[] getAllEvents() {
        List<KernelEvent> v = getAllEventsVector();
        return v.toArray(new KernelEvent[v.size()]);
    }

    public List<KernelEvent> getAllEventsVector() {
        List<KernelEvent> v = new ArrayList<KernelEvent>();
        KernelEvent current = this;
        // indexOf compares ids, so the walk stops at the first repeated id; this also ends the
        // loop if the links form a cycle. Example: 3 -> 16 -> 3 yields [3, 16].
        while ((current != null) && (v.indexOf(current) == -1)) {
            v.add(current);
            current = current.attachedEvent;
        }
        return v;
    }

    public boolean hasEvent(KernelEvent e) {
        KernelEvent[] sa = getAllEvents();
        for (int i = 0; i < sa.length; i++) {
            // Matches by id only, so any event in the chain with the same id counts, whatever its
            // source.
            if (sa[i].equals(e)) { return true; }
        }
        return false;
    }

    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Makes this event and its attached events read only; attach then returns null.
     */
    public KernelEvent setReadOnly() {
        readOnly = true;
        // Recurses along the chain so every linked event is frozen as well.
        if (attachedEvent != null) attachedEvent.setReadOnly();
        return this;
    }

    //---------------------------------------------------------------------//

    public boolean equals(Object obj) {
        if (obj instanceof KernelEvent) {
            KernelEvent se = (KernelEvent) obj;
            // Ignores the source, the flags and the chain; equalsAll is the method that compares
            // chains.
            return getID() == se.getID();
        }
        return false;
    }

    public int hashCode() {
        int hash = 5;
        // Derived from the id alone to stay consistent with equals: id 3 gives 41 * 5 + 3 = 208.
        hash = 41 * hash + this.id;
        return hash;
    }

    public boolean equalsAll(Object obj) {
        if (obj instanceof KernelEvent) {
            KernelEvent se = (KernelEvent) obj;
            if (getID() == se.getID()) {
                // Both chains must end at the same depth. For example, 3 -> 16 against 3 -> 16 ->
                // 17 reaches null on one side only at 16 and returns false.
                if (attachedEvent == null) {
                    return se.attachedEvent == null;
                }
                return attachedEvent.equalsAll(se.attachedEvent);
            }
        }
        return false;
    }

    //---------------------------------------------------------------------//

    public Object clone() {
        Object obj;
        try
        {
            // This shallow copy takes every field, including id, source and flags; the chain link
            // is still shared at this point. The catch exists only for the checked signature,
            // since this class implements Cloneable.
            obj = super.clone();
        } catch (CloneNotSupportedException e){
            return null;
        }
        KernelEvent ke = (KernelEvent) obj;
        if (ke.attachedEvent != null) {
            // Recursing through clone copies each link, so every event in the copied chain is
            // writable and separate from the original.
            ke.attachedEvent = (KernelEvent) ke.attachedEvent.clone();
        }
        // the copy is always writable
        ke.readOnly = false;
        return obj;
    }

    //---------------------------------------------------------------------//   
    
    public String toString() {
        // Prints the runtime class, so subclasses show their own name next to the id.
        return this.getClass() + " id=" + getID();
    }

    //---------------------------------------------------------------------//
}
