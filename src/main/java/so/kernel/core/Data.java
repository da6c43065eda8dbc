package so.kernel.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.i18n.IntlObj;
import so.i18n.Translator;
import so.kernel.Util;
import so.kernel.core.events.DataChangedEvent;
import so.kernel.core.events.DataChangingEvent;
import so.kernel.core.events.DataGUIInitEvent;
import so.kernel.core.events.DataInitEvent;
import so.kernel.core.events.DataVerify;
import so.kernel.core.events.PropertyChangeRuleEvent;
import so.kernel.core.events.UpdateDataEvent;
import so.kernel.core.events.VetoableChangeRuleEvent;
import so.kernel.core.events.special.DataListener;
import so.kernel.core.persistence.ComparisonType;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.Context;
import so.util.DebugOutput;
import so.util.Mutex;
import so.util.calendar.DateValue;
import so.util.collections.ClassMap;
import so.util.collections.EmptyIterator;
import so.util.collections.EnumerationIter;
import so.util.jndi.prop.SysPropUtil;

/** The base class of all data abstractions of the kernel.
 *
 */
@SuppressWarnings({"PMD.UnusedFormalParameter", "ClassWithoutLogger"})
public class Data implements Serializable, Cloneable, DesktopObject {
    private static final long serialVersionUID = -3183376584022646325L;
    static int logLevel = DebugOutput.parseLevel(getLogLevel());

    private static String getLogLevel() {
        return SysPropUtil.getProperty("so.kernel.core.Data.logLevel");
    }
    private static final int DATA_DESKTOP_VERSION = 1;
    private static String begin;
    private static String end;
    private static String separate;
    static {
        // At log level 20 and above, toString prints one property per line.
        if (logLevel >= 20) {
            begin = "{\n";
            end = "}\n";
            separate = "\n";
        } else {
            begin = "{";
            end = "}";
            separate = " | ";
        }
    }
    static ThreadLocal<Boolean> tlReadObject = new ThreadLocal<Boolean>();
    private static final Map<Class<?>, String> CLASS_TO_STRING = createClassToString();
    private static final Enumeration<RuleInterface> EMPTY_ENUMERATION = new EnumerationIter<RuleInterface>(new EmptyIterator<RuleInterface>());
    /** The name of Content property which indicates that content has been changed.
     */
    public static final String DATA_CONTENT_PROPERTY = "Content";
    /** The name of Enabled property which indicates that someone modified a state of flag <code>enabled</code>.
     */
    public static final String DATA_ENABLED_OR_DISABLED_PROPERTY = "Enabled";
    /** The name of Parent property which indicates that a new parent set/replaced.
     */
    public static final String PARENT_PROPERTY = "Parent";
    /** The name of ErrorStatus property which indicates that someone modified a error status.
     */
    public static final String ERROR_STATUS_PROPERY = "ErrorStatus";
    /** The name of UpdateData property.
     */
    public static final String UPDATE_DATA_PROPERTY = "UpdateData";
    private static final String EVENT_CONSUMED_VETO = "Event is consumed.";
    /** The name of DataInit property which indicates that data are initialized.
     */
    public static final String DATA_INIT_PROPERTY = "DataInit";
    /** The name of DataGUIInit property which indicates that GUI data are initialized.
     */
    public static final String DATA_GUI_INIT_PROPERTY = "DataGUIInit";
    /** The name of ViewVersion property.
     */
    public static final String VIEW_VERSION = "ViewVersion";
    /** The date type of Data. This Data field contains Date.
     */
    private static final Integer DATE = 1;
    private static final String DATE_TYPE_PROPERTY = "DateType";
    private static final String HUMAN_NAME_PROPERTY = "humanName";
    /** The status of correctness of content of data. The content is correct.
     */
    public static final ErrorStatus CORRECT = ErrorStatus.CORRECT;
    /** The status of correctness of content of data. The content contains a
     *  semantic error.
     */
    public static final ErrorStatus ERROR = ErrorStatus.ERROR;
    /** The status of correctness of content of data. It is not known whether
     *  the content is correct (the default).
     */
    public static final ErrorStatus UNKNOWN = ErrorStatus.UNKNOWN;
    private static final PropertyChangeListener changeListener = new MyPropertyChangeListener();
    private static final VetoableChangeListener vetoListener = new MyVetoableChangeListener();
    /**
     * The version information
     * V1 - added additionalProperties.
     * V2 - added transientContent.
     * V4 - changed DataField(s) structure.
     * V5 - added freeze information.
     * V6 - added humanName.
     */
    protected static final String versionInfo = "V7";

    /** Defines the possible status of correctness of content of data.
     *
     */
    public enum ErrorStatus {

        /** The content is correct.
         */
        CORRECT(0),
        /** The content contains a semantic error.
         */
        ERROR(1),
        /** It is not known whether the content is correct (the default).
         */
        UNKNOWN(2);
        private final int id;

        private ErrorStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Returns null for an unknown id.
         */
        public static ErrorStatus getInstance(int id) {
            for (ErrorStatus errorStatus : values()) {
                if (errorStatus.getId() == id) {
                    return errorStatus;
                }
            }
            return null;
        }
    }//end ErrorStatus
    private static final AtomicReferenceFieldUpdater<Data, Map> ADDITIONAL_PROPERTIES_UPDATER;
    static {
        ADDITIONAL_PROPERTIES_UPDATER = AtomicReferenceFieldUpdater.newUpdater(Data.class, Map.class, "additionalProperties");

    }
    /** Additional properties of this data field, created lazily.
     */
    private transient volatile Map<String, Object> additionalProperties;
    private transient volatile DataVar var = null;
    private static final AtomicReferenceFieldUpdater<Data, DataVar> VAR_UPDATER;
    static {
        VAR_UPDATER = AtomicReferenceFieldUpdater.newUpdater(Data.class, DataVar.class, "var");

    }
    transient Object name;
    private transient volatile Object[] usedNameForHashCode = null;
    private static final AtomicReferenceFieldUpdater<Data, Object[]> USED_NAME_FOR_HASH_CODE_UPD;
    static {
        USED_NAME_FOR_HASH_CODE_UPD = AtomicReferenceFieldUpdater.newUpdater(Data.class, Object[].class, "usedNameForHashCode");

    }
    private transient boolean transientContent = false;
    transient Object content = null;
    transient Object originalContent = null;
    private transient DataSet parent = null;
    private transient boolean enabled = true;
    private transient boolean readOnly = false;
    private transient boolean pasteManually = false;
    private transient boolean inFireDataVerify = false;
    private transient ErrorStatus errorStatus = UNKNOWN;
    private transient Object humanName = null;
    private static final AtomicInteger DATA_OBJECTS_TOTAL = new AtomicInteger(0);
    private transient int dataObjectNumber = 0;
    private transient boolean hasClonedMembersTypeData = true;

    private static Map<Class<?>, String> createClassToString() {
        Map<Class<?>, String> rval = new ClassMap<String>();
        rval.put(java.lang.StringBuffer.class, "(StringBuffer)");
        rval.put(java.lang.Integer.class, "(Integer)");
        rval.put(java.lang.Boolean.class, "(Boolean)");
        rval.put(java.lang.Byte.class, "(Byte)");
        rval.put(java.lang.Short.class, "(Short)");
        rval.put(java.lang.Long.class, "(Long)");
        rval.put(java.lang.Float.class, "(Float)");
        rval.put(java.lang.Double.class, "(Double)");
        rval.put(java.lang.Class.class, "(Class)");
        rval.put(java.util.Date.class, "(Date)");
        return rval;
    }

    /** Returns the used <code>DataVar</code> implementation to store listeners as well as relations.
     *  The usage allow to reduce the memory consumption.
     *
     * @return the class <code>DataVar</code> implementation.
     */
    private DataVar getDataVar() {
        // Lazy creation without locking: if two threads race, compareAndSet keeps one DataVar and
        // the other is dropped, so every caller reads the same instance afterwards.
        if (var == null) {
            VAR_UPDATER.compareAndSet(this, null, DataVarFactory.createDataVar(this));
        }
        return var;
    }

    private Map<String, Object> getAdditionalProperties() {
        if (additionalProperties == null) {
            // Same lazy pattern as getDataVar; a sorted concurrent map allows iteration during
            // writeObject while other threads update it.
            ADDITIONAL_PROPERTIES_UPDATER.compareAndSet(this, null, new ConcurrentSkipListMap<String, Object>());
        }
        return additionalProperties;
    }

    /** Creates a data field with an empty name.
     *
     */
    public Data() {
        this("");
    }

    /** The constructor of data field.
     *
     * @param name the name of data field.
     */
    public Data(Object name) {
        this.name = name;
        dataObjectNumber = DATA_OBJECTS_TOTAL.incrementAndGet();

    }

    protected void initListeners() {
        initListeners = true;
    }
    /** Whether data field is freeze (cannot modify state).
     *
     */
    transient boolean freeze = false;
    /** Whether data field activates listeners.
     *
     */
    transient boolean initListeners = false;

    public void freeze() {
        freeze = true;
    }

    /** Checks possibility of modification of object.
     *
     */
    void canModified() {
        if (freeze) {
            throw new UnsupportedOperationException("This object is frozen!");
        }

    }
    /** The read-write lock which is used for synchronized access to critical
     * sections.
     *
     */
    private transient Mutex mutex = new Mutex(this);

    public Mutex getMutex() {
        return mutex;
    }

    void setParent(DataSet newParent) {
        canModified();
        if (newParent != parent) {
            DataSet oldParent = parent;
            parent = newParent;
            firePropertyChange(PARENT_PROPERTY, oldParent, newParent);
        }
    }

    // Makes twin a mirror of this field. It shares this field's mutex and takes its content,
    // original content, flags and error status; content and enabled changes fire events on the
    // twin. The links are added in both directions so that later changes propagate from either
    // side.
    synchronized void addTwin(Data twin) {
        canModified();
        twin.mutex = mutex;
        if (content != twin.content) {
            Object oldContent = twin.content;
            twin.content = content;
            twin.firePropertyChange(DATA_CONTENT_PROPERTY, oldContent, content);
        }
        if (originalContent != twin.originalContent) {
            twin.originalContent = originalContent;
        }
        if (enabled != twin.enabled) {
            twin.enabled = enabled;
            twin.firePropertyChange(DATA_ENABLED_OR_DISABLED_PROPERTY, !enabled, enabled);
        }

        if (readOnly != twin.readOnly) {
            twin.readOnly = readOnly;
        }

        if (errorStatus != twin.errorStatus) {
            twin.errorStatus = errorStatus;
        }
        getDataVar().addTwin(twin);
        twin.getDataVar().addTwin(this);
    }

    Iterator<Data> twins() {
        if (var != null) {
            return var.twins();
        }
        List<Data> v = Collections.emptyList();
        return v.iterator();
    }

    /** Returns the name of data field
     *
     * @return the name of data field
     */
    public Object getName() {
        return name;
    }

    /** Converts a object to the presentation for display (rendering).
     *
     * @param obj the Object (Data or object < maybe null).
     * @return the representation.
     */
    protected String toStringLite(Object obj) {
        if (obj == null) {
            return "(null)";
        } else if (obj instanceof String) {
            return obj.toString();
        } else {
            String str = CLASS_TO_STRING.get(obj.getClass());
            if (str != null) {
                return str + obj.toString();
            }
        }
        return "(" + obj.getClass() + ")HC" + System.identityHashCode(obj);
    }

    // Walks up through getFather, so adopters take precedence over parents, unlike getNames, which
    // uses parents only.
    public String getLongName() {
        StringBuilder sb = new StringBuilder(toStringLite(getName()));
        Data d = getFather();
        while (d != null) {
            sb.insert(0, '.').insert(0, d.toStringLite(d.getName()));
            d = d.getFather();
        }
        return sb.toString();
    }

    public Object[] getNames() {
        List<Object> v = new ArrayList<Object>();
        v.add(getName());

        DataSet p = getParent();
        while (p != null) {
            v.add(0, p.getName());
            p = p.getParent();
        }
        return v.toArray(new Object[v.size()]);
    }

    /** Sets the new name of data field.
     *
     * @param name the new name of data field
     */
    public void setName(Object name) {
        canModified();
        this.name = name;
        // Renaming after hashCode has been used only prints a stack trace; the snapshot in
        // usedNameForHashCode keeps the old name.
        if (usedNameForHashCode != null && usedNameForHashCode[0]!= name) {
            Thread.dumpStack();
        }
    }

    /** The hashcode of Data.
     *
     * @return the hashcode which is Data type and name.
     */
    @Override
    public int hashCode() {
        // The name is fixed on first use so the hash cannot change while this field sits in a
        // hash-based collection. compareAndSet means only the first snapshot taken by competing
        // threads is kept.
        if (usedNameForHashCode == null) {
            USED_NAME_FOR_HASH_CODE_UPD.compareAndSet(this, null, new Object[]{name});
        }
        // Renaming after the first hashCode breaks hashing; the assertion reports it, but the hash
        // still uses the snapshot name.
        if (usedNameForHashCode[0] != name) {
            Util._assert(usedNameForHashCode[0] == name, "The name of data changed after using " + this.toString());
        }
        Class<?> clazz = getClass();
        // The hash combines class and name. For example, two fields of the same class both named
        // "a" hash alike whatever their content.
        int hashCode = clazz.hashCode();
        if (usedNameForHashCode[0] != null) {
            hashCode ^= usedNameForHashCode[0].hashCode();
        }
        return hashCode;
    }

    /** Enables or disables the data field. The illegal operation is ignores.
     *  PropertyChanged event is generated.
     *
     * @param b whether the data field becomes enabled.
     */
    public void setEnabled(boolean b) {
        canModified();
        try {
            mutex.enterWriter();
            Boolean oldValue;
            Boolean newValue;
            oldValue = enabled;
            newValue = b;
            if (readOnly) {
                return;
            }
            enabled = b;
            Iterator<Data> iter = twins();
            while (iter.hasNext()) {
                Data d = iter.next();
                d.enabled = enabled;
            }
            firePropertyChange(DATA_ENABLED_OR_DISABLED_PROPERTY, oldValue, newValue);
        } finally {
            mutex.leaveWriter();
        }
    }

    /** Returns whether the data field is enabled.
     *
     * @return whether the data field is enabled
     */
    public boolean isEnabled() {
        try {
            mutex.enterReader();
            return enabled;
        } finally {
            mutex.leaveReader();
        }
    }

    /** Disables data field and converts it to  a "readOnly" state.
     */
    public void setReadOnly() {
        canModified();
        try {
            mutex.enterWriter();
            setEnabled(false);
            readOnly = true;
            Iterator<Data> iter = twins();
            while (iter.hasNext()) {
                Data d = iter.next();
                d.readOnly = readOnly;
            }
        } finally {
            mutex.leaveWriter();
        }
    }

    /** Returns whether this data field is in a "readOnly" state.
     *
     * @return whether this data field is in a "readOnly" state
     */
    public boolean isReadOnly() {
        try {
            mutex.enterReader();
            return readOnly;
        } finally {
            mutex.leaveReader();
        }
    }

    /** Returns the original content. This is content when data field was
     *  created or present content when <code>content</code> was set using the method
     *  <code>#setOriginalContent(data)</code>.
     *
     * @return the original content if exists; otherwise null.
     */
    public final Object getOriginalContent() {
        return originalContent;
    }

    /** Whether the content of data field is changed.
     *
     * @return <code>true</code> if content is equal to original content.
     */
    public boolean hasOriginalContent() {
        boolean res = false;
        try {
            mutex.enterReader();
            // Two nulls count as unchanged; exactly one null counts as changed.
            if (originalContent == null || content == null) {
                return res = originalContent == content;
            } else if (!originalContent.equals(content) && (originalContent instanceof Number) && (content instanceof Number)) {
                double oc = ((Number) originalContent).doubleValue();
                double c = ((Number) content).doubleValue();
                return res = Math.abs(oc - c) < 0.0000001;
            } else {
                res = originalContent.equals(content);
                return res;
            }
        } finally {
            mutex.leaveReader();
        }
    }

    /** Sets the <code>originalContent</code> to current <code>content</code>. Corresponds to
     *  setting it to the original state.
     */
    public void changeOriginalContent() {
        canModified();
        try {
            mutex.enterWriter();
            originalContent = content;
            Iterator<Data> iter = twins();
            while (iter.hasNext()) {
                Data d = iter.next();
                d.originalContent = originalContent;
            }
        } finally {
            mutex.leaveWriter();
        }
    }

    private void setInFireDataVerify(boolean b) {
        inFireDataVerify = b;
        Iterator<Data> iter = twins();
        while (iter.hasNext()) {
            Data d = iter.next();
            d.inFireDataVerify = b;
        }
    }

    // Fires DataVerify so rules can set the error status. Re-entry is blocked only while the
    // status is UNKNOWN. If no rule decided on a status, the field is taken as CORRECT.
    protected void dataVerify() {
        if (AbstractDataVar.isBlockedEvents()) {
            return;
        }
        canModified();
        try {
            mutex.enterWriter();
            if (errorStatus == UNKNOWN) {
                // Prevents endless recursion when a verify rule sets content, which calls
                // dataVerify again.
                if (inFireDataVerify) {
                    return;
                }
                setInFireDataVerify(true);
                try {
                    fire(new DataVerify(this));
                    if (errorStatus == UNKNOWN) {
                        setErrorStatus(ErrorStatus.CORRECT);
                    }
                } finally {
                    setInFireDataVerify(false);
                }
            } else {
                fire(new DataVerify(this));
            }
        } finally {
            mutex.leaveWriter();
        }
    }

    /** Returns the current status of correctness of content of data field.
     *
     * @return the current status of correctness of content of data
     */
    public ErrorStatus getErrorStatus() {
        try {
            mutex.enterReader();
            return errorStatus;
        } finally {
            mutex.leaveReader();
        }
    }

    /** The new error status of this data.
     *
     * @param anErrorStatus the new error status of this data
     */
    public void setErrorStatus(ErrorStatus anErrorStatus) {
        canModified();
        try {
            mutex.enterWriter();
            if (anErrorStatus == null) {
                throw new IllegalArgumentException("Unknown error status " + anErrorStatus);
            }
            if (anErrorStatus == errorStatus) {
                return;
            }

            ErrorStatus oldValue = errorStatus;
            errorStatus = anErrorStatus;
            Iterator<Data> iter = twins();
            while (iter.hasNext()) {
                Data d = iter.next();
                d.errorStatus = errorStatus;
            }
            firePropertyChange(ERROR_STATUS_PROPERY, oldValue, errorStatus);
        } finally {
            mutex.leaveWriter();
        }
    }

    /** Adds a data listener to this data field.
     *
     * @param listener the new listener
     */
    public void addDataListener(DataListener listener) {
        // During deserialization (tlReadObject set) a frozen field may still get listeners
        // attached; in every other case it must not be frozen.
        if( !Boolean.TRUE.equals(tlReadObject.get()))
        {
            canModified();
        }
        getDataVar().addDataListener(listener);
    }

    /* Removes the listener to be notified that value has changed.
     */
    public void removeDataListener(DataListener listener) {
        canModified();
        if (var != null) {
            var.removeDataListener(listener);
        }
    }

    /* Returns all the data listeners.
     */
    public Iterator<DataListener> dataListeners() {
        if (var != null) {
            return var.dataListeners();
        }
        List<DataListener> v = Collections.emptyList();
        return v.iterator();
    }

    protected void fireDataPrepareMessageToClear(Data data, KernelEvent event) {
        if (var != null) {
            var.fireDataPrepareMessageToClear(data, event);
        }
    }

    protected void fireDataClearMessage(KernelEvent event) {
        if (var != null) {
            var.fireDataClearMessage(event);
        }
    }

    /** Add the <code>PropertyChangeListener</code> to be notified on property changes.
     * @param listener <code>PropertyChangeListener</code>
     * @see java.beans.PropertyChangeListener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        canModified();
        getDataVar().addPropertyChangeListener(this, listener);
    }

    /** Removes a <code>PropertyChangeListener</code> (one whose constant value
     *  equals <code>propName</code> to be notified that value has changed.
     *
     * @param listener the specified <code>PropertyChangeListener</code>
     * @see java.beans.PropertyChangeListener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        canModified();
        if (var != null) {
            var.removePropertyChangeListener(listener);
        }
    }

    /** Fires the property changes.
     *
     * @param property the name of property.
     * @param oldValue old value of property.
     * @param newValue new value of property.
     */
    protected void firePropertyChange(String property, Object oldValue, Object newValue) {
        // When rules are active the event goes to the rule listener first and the same event
        // object is reused for the DataVar listeners. Twins get events with themselves as source.
        PropertyChangeEvent evt = null;

        if (initListeners) {
            evt = new PropertyChangeEvent(this, property, oldValue, newValue);
            changeListener.propertyChange(evt);
        }

        if (var != null) {
            if (evt == null) {
                var.firePropertyChange(this, property, oldValue, newValue);
            } else {
                var.firePropertyChange(evt);
            }

            Iterator<Data> iter = var.twins();
            while (iter.hasNext()) {
                evt = null;
                Data d = iter.next();
                if (d.initListeners) {
                    evt = new PropertyChangeEvent(d, property, oldValue, newValue);
                    changeListener.propertyChange(evt);
                }
                if (d.var != null) {
                    if (evt == null) {
                        // When a twin has no rule listener, its listeners are given this field,
                        // not the twin, as the source.
                        d.var.firePropertyChange(this, property, oldValue, newValue);
                    } else {
                        d.var.firePropertyChange(evt);
                    }
                }
            }
        }
    }//end firePropertyChange

    /** Add the <code>VetoableChangeListener</code> to be notified on property changes.
     * @param listener <code>VetoableChangeListener</code>
     * @see java.beans.VetoableChangeListener
     */
    public void addVetoableChangeListener(VetoableChangeListener listener) {
        canModified();
        getDataVar().addVetoableChangeListener(this, listener);
    }

    /** Removes the <code>VetoableChangeListener</code> to be get notified on property changes.
     * @param listener <code>VetoableChangeListener</code>
     * @see java.beans.VetoableChangeListener
     */
    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        canModified();
        if (var != null) {
            var.removeVetoableChangeListener(listener);
        }
    }

    /** Provides notification to the appropriate listeners.
     */
    protected void fireVetoableChange(String property, Object oldValue, Object newValue) throws PropertyVetoException {
        // Blocked events skip the veto stage completely, so no rule can reject the change.
        if (AbstractDataVar.isBlockedEvents()) {
            return;
        }
        PropertyChangeEvent evt = null;
        if (initListeners) {
            evt = new PropertyChangeEvent(this, property, oldValue, newValue);
            vetoListener.vetoableChange(evt);
        }
        if (var != null) {
            if (evt == null) {
                var.fireVetoableChange(property, oldValue, newValue);
            } else {
                var.fireVetoableChange(evt);
            }

            Iterator<Data> iter = var.twins();
            while (iter.hasNext()) {
                evt = null;
                Data d = iter.next();
                if (d.initListeners) {
                    evt = new PropertyChangeEvent(d, property, oldValue, newValue);
                    vetoListener.vetoableChange(evt);
                }
                if (d.var != null) {
                    if (evt == null) {
                        d.var.fireVetoableChange(property, oldValue, newValue);
                    } else {
                        d.var.fireVetoableChange(evt);
                    }
                }
            }
        }
    }

    /** Fires DATA_INIT_PROPERTY property change.
     */
    public void dataInit() {
        firePropertyChange(DATA_INIT_PROPERTY, Boolean.TRUE, Boolean.FALSE);
    }

    /** Fires DATA_GUI_INIT_PROPERTY property change.
     */
    public void dataGUIInit() {
        firePropertyChange(DATA_GUI_INIT_PROPERTY, Boolean.TRUE, Boolean.FALSE);
    }

    /** Fires ViewVersion property change.
     */
    void fireViewVersion() {
        firePropertyChange(VIEW_VERSION, Boolean.TRUE, Boolean.FALSE);
    }

    private void updateDateAdvProp() {
        if ((content instanceof java.util.Date) && isDateType() && !(content instanceof DateValue)) {
            content = new DateValue(((java.util.Date) content).getTime());
        }
    }

    /** Sets the new content of data field. Vetoable listeners are asked first, then
     *  the change is propagated to twins and property change listeners are notified.
     *  A data field in a <code>readOnly</code> state rejects the change.
     *
     * @param newContent the new content of data.
     */
    public void setContent(Object newContent) throws PropertyVetoException {
        canModified();
        try {
            mutex.enterWriter();
            // Setting an equal value fires no events, but it still triggers a first verification
            // when the status is unknown.
            if ((content == newContent) || ((content != null) && content.equals(newContent))) {
                if (errorStatus == UNKNOWN) {
                    this.dataVerify();
                }
                return;
            }
            // The read-only check comes after the equality test, so setting an unchanged value on
            // a read-only field does not throw.
            if (readOnly) {
                throw new PropertyVetoException("ReadOnly",
                        new PropertyChangeEvent(this, DATA_CONTENT_PROPERTY, content, newContent));
            }

            Object oldContent = content;
            // Vetoable listeners run before any state changes; a veto leaves content and twins
            // untouched.
            fireVetoableChange(DATA_CONTENT_PROPERTY, oldContent, newContent);
            // At log level 10 and above, records the first caller outside the kernel and platform
            // packages and logs a switch between numeric and non-numeric content.
            if (logLevel >= 10) {
                StackTraceElement[] els = Thread.currentThread().getStackTrace();
                lastClassChange = null;
                for (int i = 0; i < els.length; i++) {
                    String str = els[i].getClassName();
                    if (!str.startsWith("so.kernel.") && !str.startsWith("java.") && !str.startsWith("javax.") && !str.startsWith("sun.")) {
                        lastClassChange = els[i];
                        break;
                    }
                }
                if (content != null && newContent != null) {
                    if (content instanceof Number ^ newContent instanceof Number) {
                        Logger.getLogger(Data.class.getName()).log(Level.FINE, "Nasty DOM field content type change in: {0} {1}->{2}",
                                new Object[]{getLongName(), content.getClass().getName(), newContent.getClass().getName()});
                        if (lastClassChange != null) {
                            Logger.getLogger(Data.class.getName()).log(Level.FINER, " at: ", lastClassChange);
                        }

                    }
                }
            }
            content = newContent;
            // Dates are turned into DateValue only after the assignment, so listeners below see
            // the converted content, while the event itself carries the original newContent.
            updateDateAdvProp();

            Iterator<Data> iter = twins();
            while (iter.hasNext()) {
                Data d = iter.next();
                d.content = content;
                d.updateDateAdvProp();
            }
            // Verification is suppressed while change listeners run, then done once at the end.
            inFireDataVerify = true;
            try {
                firePropertyChange(DATA_CONTENT_PROPERTY, oldContent, newContent);
            } finally {
                inFireDataVerify = false;
            }
            dataVerify();
        } finally {
            mutex.leaveWriter();
        }
    }

    /** Sets the new content of data field without throwing exception if veto is thrown.
     *
     * @param newContent the new content of data.
     */
    public boolean tryToSetContent(Object newContent) {
        try {
            setContent(newContent);
            return true;
        } catch (PropertyVetoException e) {
            if (logLevel >= 20) {
                Logger.getLogger(Data.class.getName()).log(Level.SEVERE, null, e);
            }

            return false;
        }
    }

    /** Sets the original content of data field.
     *
     * @param newContent the original content of data.
     */
    public void setOriginalContent(Object newContent) throws PropertyVetoException {
        try {
            mutex.enterWriter();
            setContent(newContent);
            changeOriginalContent();
        } finally {
            mutex.leaveWriter();
        }
    }

    /** Sets the original content of data field without throwing exception if veto is thrown.
     *
     * @param newContent the original content of data.
     */
    public boolean tryToSetOriginalContent(Object newContent) {
        try {
            setOriginalContent(newContent);
            return true;
        } catch (PropertyVetoException e) {
            return false;
        }
    }

    /** Returns the content.
     *
     * @return the content of data or null if it is not set
     */
    public Object getContent() {
        try {
            mutex.enterReader();
            return content;
        } finally {
            mutex.leaveReader();
        }
    }

    /** Returns the parent of the data field.
     *
     * @return the parent of the data field
     */
    public DataSet getParent() {
        return parent;
    }

    /** Returns the first ancestor (father) of this data in the hierarchy that has a given name
     *  or null.
     *
     * @param name the name of the searched ancestor
     */
    public DataSet getAncestor(String name) {
        Data ancestor = getFather();
        while ((ancestor != null) && !name.equals(ancestor.getName())) {
            ancestor = ancestor.getFather();
        }
        return (DataSet) ancestor;
    }

    /** Returns the first ancestor (father) of this data in the hierarchy that is a instance of
     *  class or null.
     *
     * @param clazz the class of the searched ancestor
     */
    public DataSet getAncestor(Class<?> clazz) {
        DataSet ancestor = getFather();
        while ((ancestor != null) && !clazz.isAssignableFrom(ancestor.getClass())) {
            ancestor = ancestor.getFather();
        }
        return ancestor;
    }

    /** It is important if it need to keep user logical interface to data tree but system logical
     *  interface is modified.
     *
     * @return a data field from which data field take an (logical) adoption.
     */
    protected DataSet getAdopter() {
        return null;
    }

    /** Adds a new rule to data field. The rule corresponds system events (as events with <code>origDest</code>
     *  == <code>this</code>).
     *
     * @param rule the new <code>Rule</code>
     */
    void addRule(RuleInterface rule) {
        canModified();
        initListeners();
        getDataVar().addRule(rule);
    }
    /* Adds a new rule to data field.
     */

    public void addRule(RuleInterface rule, int eventId) {
        addRule(rule, new KernelEvent(eventId));
    }

    /* Adds a new rule to data field.
     */
    public void addRule(RuleInterface rule, KernelEvent event) {
        canModified();
        initListeners();
        getDataVar().addRule(rule, event);
        if (rule instanceof Rule) {
            ((Rule) rule).attachDefaultMessageEvent(event);
        }
    }

    /* Adds a new rule to data field.
     */
    public void addRule(AsynchronousRule rule, KernelEvent event) {
        canModified();
        initListeners();
        rule.addActivationEvent(this, event);
        rule.attachDefaultMessageEvent(event);
    }
    /** Another name for the method  applyEvent.
     *
     * @param e -
     */

    public void fire(KernelEvent e) {
        applyEvent(e);
    }
    /* Adds a new rule to data field.
     */

    public void addRule(RuleInterface rule, KernelEvent event, int layer) {
        canModified();
        initListeners();
        getDataVar().addRule(rule, event, layer);
        if (rule instanceof Rule) {
            ((Rule) rule).attachDefaultMessageEvent(event);
        }
    }

    /* Adds a new rule to data field.
     */
    public void addRules(RuleInterface rule, int[] ids) {
        canModified();
        if (ids == null || ids.length == 0) {
            Util._assert(ids != null && ids.length != 0, "ids - " + Arrays.toString(ids));
        }
        initListeners();
        getDataVar().addRules(rule, ids);

        if (rule instanceof Rule) {
            KernelEvent se = new KernelEvent(this, ids[0]);

            for (int i = 1; i < ids.length; i++) {
                se.attach(new KernelEvent(this, ids[i]));
            }

            ((Rule) rule).attachDefaultMessageEvent(se);
        }
    }

    /* Adds a new rule to data field.
     */
    public void addRules(RuleInterface rule, int[] ids, int layer) {
        canModified();

        if (ids == null || ids.length == 0) {
            Util._assert(ids != null && ids.length != 0, "ids - " + Arrays.toString(ids));
        }
        initListeners();
        getDataVar().addRules(rule, ids, layer);
        if (rule instanceof Rule) {
            KernelEvent se = new KernelEvent(this, ids[0]);

            for (int i = 1; i < ids.length; i++) {
                se.attach(new KernelEvent(this, ids[i]));
            }

            ((Rule) rule).attachDefaultMessageEvent(se);
        }
    }

    /* Adds a new rule to data field.
     */
    public void addRule(RuleInterface rule, int id, int layer) {
        canModified();
        initListeners();
        getDataVar().addRule(rule, id, layer);

        if (rule instanceof Rule) {
            KernelEvent se = new KernelEvent(this, id);
            ((Rule) rule).attachDefaultMessageEvent(se);
        }
    }

    /* Removes a rule from data field.
     */
    public void removeRule(RuleInterface rule) {
        canModified();
        if (var != null) {
            var.removeRule(rule);
        }
    }

    /* Removes the rule at the given index.
     */
    public void removeRuleAt(int index) {
        canModified();
        if (var != null) {
            var.removeRuleAt(index);
        }
    }

    /* Removes all rules.
     */
    public void removeAllRules() {
        canModified();
        if (var != null) {
            var.removeAllRules();
        }
    }

    protected int countRules() {
        if (var != null) {
            return var.countRules();
        }
        return 0;
    }

    protected RuleInterface getRuleAt(int index) {
        if (var != null) {
            return var.getRuleAt(index);
        }
        return null;
    }

    /* Returns all the rules attached to the reflection instance.
     */
    public Enumeration<RuleInterface> getRules() {
        Enumeration<RuleInterface> rval = EMPTY_ENUMERATION;
        if (var != null) {
            rval = var.getRules();
            if (rval == null) {
                rval = EMPTY_ENUMERATION;
            }
        }

        return rval;
    }

    /* Returns all the rules that could match to this event.
     */
    public Enumeration<RuleInterface> getApplyRules(KernelEvent e) {
        Enumeration<RuleInterface> rval = EMPTY_ENUMERATION;
        if (var != null) {
            rval = var.getApplyRules(e);
            if (rval == null) {
                rval = EMPTY_ENUMERATION;
            }
        }

        return rval;
    }

    public boolean hasRule(RuleInterface r) {
        Enumeration<RuleInterface> _enum = this.getRules();
        while (_enum.hasMoreElements()) {
            if (_enum.nextElement().equals(r)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRule(RuleInterface r, KernelEvent e) {
        Enumeration<RuleInterface> _enum = this.getApplyRules(e);
        while (_enum.hasMoreElements()) {
            if (_enum.nextElement().equals(r)) {
                return true;
            }
        }
        return false;
    }

    public RuleInterface getAssignableRule(Class<?> clazz, KernelEvent e) {
        Enumeration<RuleInterface> _enum = this.getApplyRules(e);
        while (_enum.hasMoreElements()) {
            RuleInterface r = _enum.nextElement();
            if (clazz.isAssignableFrom(r.getClass())) {
                return r;
            }
        }
        return null;
    }

    /**Applys event and applys all this twins.
     *
     * @param e the <code>KernelEvent</code>
     */
    public void applyEvent(KernelEvent e) {
        // Events are dispatched to this field's rules, propagated to the parent when rootPropagate
        // is set, and then handled the same way for each twin. A false return from a DataVar
        // applyEvent stops propagation. Only the outermost call, where the event was not yet
        // active, pushes it on the EventStack and fires the clear messages.
        if (AbstractDataVar.isBlockedEvents()) {
            return;
        }
        boolean active = e.isActive();
        boolean fireDataHere = !active && toFireCleanError();
        try {
            if (fireDataHere) {
                fireDataPrepareMessageToClear(this, e);
            }
            if (!active) {
                EventStack.add(e);
            }
            e.setActive(true);
            Log.logEvent(this, e);
            if ((var != null) && !var.applyEvent(e)) {
                return;
            }

            if (e.rootPropagate() && (parent != null)) {
                e.setCurrentDataSet(parent);
                parent.applyEvent(e);
            }

            Iterator<Data> iter = this.twins();
            while (iter.hasNext()) {
                Data d = iter.next();

                if ((d.var != null) && !d.var.applyEvent(e)) {
                    return;
                }

                if (e.rootPropagate() && (d.parent != null)) {
                    e.setCurrentDataSet(d.parent);
                    d.parent.applyEvent(e);
                }
            }
        } finally {
            // The active flag is reset even for nested calls, so after returning to an outer call
            // it reads false.
            e.setActive(false);
            if (fireDataHere) {
                fireDataClearMessage(e);
            }
            if (!active) {
                EventStack.remove(e);
            }
        }
    }//end applyEvent

    private boolean toFireCleanError() {
        if (!(this instanceof DataField)) {
            return false;
        }
        return ((DataField) this).isUsedAsCleanDest();
    }

    /**Applys event but not apply for this twins.
     *
     * @param e the <code>KernelEvent</code>
     */
    void applyEventWithoutTwins(KernelEvent e) {
        boolean active = e.isActive();
        boolean fireDataHere = !active && toFireCleanError();
        try {
            if (fireDataHere) {
                fireDataPrepareMessageToClear(this, e);
            }
            if (!active) {
                EventStack.add(e);
            }
            e.setActive(true);
            if ((var != null) && !var.applyEvent(e)) {
                return;
            }

            if (e.rootPropagate() && (parent != null)) {
                e.setCurrentDataSet(parent);
                parent.applyEvent(e);
            }
        } finally {
            e.setActive(false);
            if (fireDataHere) {
                fireDataClearMessage(e);
            }
            if (!active) {
                EventStack.remove(e);
            }
        }
    }//end applyEventWithoutTwins

    // Stream layout, read back by readObject in the same order: name, content (null when
    // transientContent is set), a mask byte (1 = readOnly, 2 = transientContent, 4 = freeze),
    // key/value pairs of the serializable additional properties, a null terminator key, then
    // humanName.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(name);
        if (!transientContent) {
            out.writeObject(content);
        } else {
            out.writeObject(null);
        }
        int masks = 0;
        if (readOnly) {
            masks |= 1;
        }
        if (transientContent) {
            masks |= 2;
        }
        if (freeze) {
            masks |= 4;
        }
        out.writeByte(masks);
        if (additionalProperties != null) {
            for (Map.Entry<String, Object> k : additionalProperties.entrySet()) {
                Object value = k.getValue();
                // Entries whose value is neither Serializable nor Externalizable are skipped
                // silently, so they are lost after a round trip.
                if ((value instanceof Serializable) || (value instanceof Externalizable)) {
                    out.writeObject(k.getKey());
                    out.writeObject(value);
                }
            }
        }
        // A null key ends the property list; keys must therefore never be null.
        out.writeObject(null);
        out.writeObject(humanName);
    }

    // Restores transient state that default deserialization leaves unset: the hash-code name
    // snapshot is cleared, a fresh mutex and object number are assigned and the listener holder is
    // dropped. Fields must be read in exactly the order writeObject wrote them: name, content,
    // mask byte, key/value pairs ending in a null key, then humanName.
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        usedNameForHashCode = null;
        mutex = new Mutex(this);
        var = null;
        name = in.readObject();
        content = in.readObject();
        // Deserialized data starts unmodified, so hasOriginalContent() is true right after
        // reading.
        originalContent = content;
        dataObjectNumber = DATA_OBJECTS_TOTAL.incrementAndGet();
        //masks
        int masks = in.readByte()&0xFF;
        readOnly = (masks & 1) > 0;
        transientContent = (masks & 2) > 0;
        // Enabled is not stored by writeObject; it is derived from readOnly, so a disabled but
        // writable field comes back enabled.
        enabled = !readOnly;
        readAdditionalProperties(in);
        freeze = (masks & 4) > 0;
        this.humanName=in.readObject();
        // The error status is not serialized and is always recomputed later, starting from
        // UNKNOWN.
        errorStatus = UNKNOWN;
    }

    private boolean hasTwins() {
        return twins().hasNext();
    }

    private void readAdditionalProperties(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String key = (String) in.readObject();
        if (key != null) {
            boolean hasTwins = hasTwins();
            Map<String, Object> adProp = getAdditionalProperties();
            while (key != null) {
                Object value = in.readObject();
                if (value != null) {
                    adProp.put(key, value);
                }
                if (hasTwins) {
                    Iterator<Data> iter = twins();
                    while (iter.hasNext()) {
                        Data d = iter.next();
                        if (value == null) {
                            d.getAdditionalProperties().remove(key);
                        } else {
                            d.getAdditionalProperties().put(key, value);
                        }
                    }
                }
                key = (String) in.readObject();
            }
        }
    }

    /** Another data field equals this data field if it has the same type, name, content and
     *  its parent equals.
     *
     * @param obj the reference object to test equals.
     * @return <code>true</code> if data parents equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (!_equals(obj)) {
            return false;
        }
        if (!(obj instanceof Data)) {
            return false;
        }

        if (this == obj) {
            return true;
        }
        DataSet tp = getParent();
        DataSet op = ((Data) obj).getParent();
        boolean ok = true;

        while (ok && (tp != null) && (op != null)) {
            ok = tp._equals(op);
            if (ok) {
                tp = tp.getParent();
                op = op.getParent();
            }
        }

        return ok && (tp == null) && (op == null);
    }

    protected boolean _equals(Object obj) {
        if ((obj instanceof Data)) {
            Data d = (Data) obj;
            boolean b = true;

            // A null name equals only a null name; Data-valued names are compared structurally
            // with _equals.
            if ((name != null) || (d.name != null)) {
                if (name instanceof Data) {
                    b = ((Data) name)._equals(d.name);
                } else if (name != null) {
                    b = name.equals(d.name);
                } else {
                    b = false;
                }
            }

            if (b) {
                if ((content != null) || (d.content != null)) {
                    if (content instanceof Data) {
                        b = ((Data) content)._equals(d.content);
                    } else if (content != null) {
                        b = content.equals(d.content);
                    } else {
                        b = false;
                    }
                }
            }

            return b;
        } else {
            return false;
        }
    }

    // The copy is shallow, with no parent, twins, listeners or hash snapshot, and it is not
    // frozen. Additional properties are copied into a new map, and any Context in it is copied so
    // the two fields do not share mutable context state.
    private Object clonePvt() {
        try {
            Object obj = super.clone();
            Data d = (Data) obj;
            d.parent = null;
            d.var = null;
            d.usedNameForHashCode = null;
            Map<String, Object> map = null;
            if (d.additionalProperties != null) {
                map = new ConcurrentSkipListMap<String, Object>(d.additionalProperties);
                Context ctx = (Context) map.get(Context.class.getName());
                if (ctx != null) {
                    map.put(Context.class.getName(), new Context(ctx));
                }
                ProxyContext pctx = (ProxyContext) map.get(ProxyContext.class.getName());
                if (pctx != null) {
                    map.put(ProxyContext.class.getName(), d.new ProxyContext(pctx));
                }
            }
            d.additionalProperties = map;
            d.inFireDataVerify = false;
            // Marks the copy so that cloneMembersTypeData later replaces Data-valued name and
            // content with clones.
            d.hasClonedMembersTypeData = false;
            d.freeze = false;
            d.initListeners = false;
            d.mutex = new Mutex(d);
            d.dataObjectNumber = DATA_OBJECTS_TOTAL.incrementAndGet();
            return obj;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /** Creates content-based copy of this Data field without parent, twins and listeners.
     *
     * @return the copy of this Data field
     */
    @Override
    public Object clone() {
        return clonePvt();
    }
    protected Object clone(boolean links)
    {
        return clonePvt();
    }
    protected Object cloneBasic() {
        return clonePvt();
    }

    /*
    clones members type data
     */
    protected void cloneMembersTypeData(IdentityHashMap<Data, Data> h) {
        if (hasClonedMembersTypeData) {
            return;
        }
        hasClonedMembersTypeData = true;
        if (name instanceof Data) {
            name = ((Data) name).cloneThisMemberTypeData(h);
            Object[] nm=usedNameForHashCode;
            if(usedNameForHashCode != null && name!=usedNameForHashCode[0])
            {
                // The new name is accepted into the hash snapshot only when its hash is equal to
                // the old one's; otherwise a stack trace is printed.
                if(name.hashCode()!=nm[0].hashCode())
                {
                   Thread.dumpStack();
                }
                else
                   usedNameForHashCode[0]=name;
            }
        }

        if (content instanceof Data) {
            content = ((Data) content).cloneThisMemberTypeData(h);
        }

        if (originalContent instanceof Data) {
            originalContent = ((Data) originalContent).cloneThisMemberTypeData(h);
        }
    }

    protected Data cloneThisMemberTypeData(IdentityHashMap<Data, Data> h) {
        Data _d = h.get(this);
        if (_d != null) {
            return _d;
        }

        _d = (Data) cloneBasic();
        h.put(this, _d);
        return _d;
    }

    /* 1) clones twins
     */
    void cloneDataTwins(IdentityHashMap<Data, Data> h) {
        Data d = this;
        Data _d = h.get(d);
        Iterator<Data> iter = twins();
        while (iter.hasNext()) {
            Data td = iter.next();

            Data _td = h.get(td);
            if (_td == null) {
                _td = (Data) td.cloneBasic();
                h.put(td, _td);

                _d.getDataVar().addTwin(_td);
                _td.getDataVar().addTwin(_d);
            } else {
                boolean find = false;
                Iterator<Data> iter1 = _d.twins();
                while (!find && iter1.hasNext()) {
                    find = iter1.next() == _td;
                }

                if (!find) {
                    _d.getDataVar().addTwin(_td);
                    _td.getDataVar().addTwin(_d);
                }
            }
        }
    }

    // Copies the original content to the twins only when the error status differs; when the
    // statuses are equal it returns before touching twins.
    void reinitAfterCopyFrom(Data from) {
        originalContent = from.originalContent;
        if (from.errorStatus == errorStatus) {
            return;
        }
        errorStatus = from.errorStatus;
        Iterator<Data> iter = twins();
        while (iter.hasNext()) {
            Data d = iter.next();
            d.errorStatus = errorStatus;
            d.originalContent = originalContent;
        }
    }

    private void copyDateAdvProp(Data source) {
        if (source.isDateType()) {
            this.setDateType();
        }
    }

    /** Copies content and attributes.
     *
     *
     * @param source the copying source Data
     */
    public void copyFrom(Data source) {
        canModified();
        originalContent = content = source.content;

        enabled = source.enabled;
        readOnly = source.readOnly;

        errorStatus = UNKNOWN;
        copyDateAdvProp(source);

        Iterator<Data> iter = twins();
        while (iter.hasNext()) {
            Data d = iter.next();
            d.originalContent = d.content = content;
            d.enabled = enabled;
            d.readOnly = readOnly;
            d.errorStatus = UNKNOWN;
        }
    }

    // Desktop layout for version 1: name, a mask byte (1 readOnly, 2 transientContent, 4 freeze, 8
    // enabled, 16 pasteManually), content and originalContent unless transient, the error status
    // id as one byte, each twin followed by a null, additional properties followed by a null key,
    // and humanName. loadDesktop must read in this order.
    @Override
    public void saveDesktop(DesktopOutputStream sos) throws IOException {
        sos.setVersion(Data.class, DATA_DESKTOP_VERSION);
        
        sos.writeObject(name);

        try {
            int masks = 0;
            if (readOnly) {
                masks |= 1;
            }
            if (transientContent) {
                masks |= 2;
            }
            if (freeze) {
                masks |= 4;
            }
            if (enabled) {
                masks |= 8;
            }
            if (pasteManually) {
                masks |= 16;
            }

            sos.writeByte(masks);

            if (!transientContent) {
                sos.writeObject(content);
                sos.writeObject(originalContent);
            }
            // The id is written, but loadDesktop indexes values() with it, so the ids must stay
            // equal to the declaration order (0, 1, 2).
            sos.writeByte(errorStatus.id);
            Iterator<Data> iter = twins();
            while (iter.hasNext()) {
                sos.writeObject(iter.next());
            }
            sos.writeObject(null);

            if (additionalProperties != null) {
                for (Map.Entry<String, Object> k : additionalProperties.entrySet()) {
                    Object value = k.getValue();
                    // Unlike writeObject, DesktopObject values are kept here as well.
                    if ((value instanceof Serializable) || (value instanceof Externalizable) || (value instanceof DesktopObject)) {
                        sos.writeObject(k.getKey());
                        sos.writeObject(value);
                    }
                }
            }
            sos.writeObject(null);
            sos.writeObject(this.humanName);
        } catch (NotSerializableException e) {
            // The failing field's long name is logged before rethrowing, because the exception
            // alone does not say which data field broke the save.
            Logger.getLogger(Data.class.getName()).log(Level.WARNING, "Serialization failure in: ", this.getLongName());

            throw e;
        }
    }

    // Reads both the version 1 layout written by saveDesktop and the older layout, which has
    // separate booleans, an int error status and an optional "Vn" version string before the twins.
    @Override
    public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
        sis.setCurrentClassVersion(Data.class, DATA_DESKTOP_VERSION);
        name = sis.readObject();
        boolean nversion1 = sis.checkVersion(Data.class, 1, ComparisonType.GE);
        if (nversion1) {
            //readOnly
            int masks = sis.readByte()&0xFF;
            readOnly = (masks & 1) != 0;
            transientContent = (masks & 2) != 0;
            freeze = (masks & 4) != 0;
            enabled = (masks & 8) != 0;
            pasteManually = (masks & 16) != 0;
            if (!transientContent) {
                content = sis.readObject();
                originalContent = sis.readObject();
            }
            // An id outside 0..2 throws ArrayIndexOutOfBoundsException here.
            errorStatus = ErrorStatus.values()[sis.readByte() & 0xFF];
        } else {
            content = sis.readObject();
            originalContent = sis.readObject();
            enabled = sis.readBoolean();
            readOnly = sis.readBoolean();
            pasteManually = sis.readBoolean();
            errorStatus = ErrorStatus.values()[sis.readInt()];
        }

        Object o = sis.readObject();
        String vi = "V0";
        // Only the old layout may carry a version string. With no string the version stays "V0",
        // and none of the optional old-layout fields below are read.
        if ((nversion1 == false) && (o instanceof String)) {
            vi = (String) o;
            o = sis.readObject();
        }
        if (o != null) {
            DataVar var = getDataVar();
            while (o != null) {
                var.addTwin((Data) o);
                ((Data) o).mutex = mutex;
                o = sis.readObject();
            }
        }
        Object key;
        Map<String, Object> adProp = null;
        if (nversion1) {
            key = sis.readObject();
            while (key != null) {
                Object value = sis.readObject();
                if (adProp == null) {
                    adProp = getAdditionalProperties();
                }
                adProp.put((String) key, value);
                key = sis.readObject();
            }
            this.humanName=sis.readObject();
        } else {
            // The version strings are compared lexicographically, which is correct only while the
            // number after "V" is a single digit.
            if (vi.compareTo("V1") >= 0) {
                Map<?, ?> h = (Map<?, ?>) sis.readObject();
                adProp = getAdditionalProperties();
                for (Map.Entry<?, ?> k : h.entrySet()) {
                    adProp.put((String) k.getKey(), k.getValue());
                }
            }
            if (vi.compareTo("V2") >= 0) {
                transientContent = sis.readBoolean();
            }
            if (vi.compareTo("V5") >= 0) {
                freeze = sis.readBoolean();
            }
            if (vi.compareTo("V6") >= 0) {
                this.humanName=sis.readObject();
            }
            else
            {
                if(additionalProperties!=null)
                {
                   // Streams older than V6 kept the human name as an additional property. It is
                   // moved to its own field so it is not left behind as a stray property.
                   this.humanName=additionalProperties.remove(HUMAN_NAME_PROPERTY);
                }
            }
            if (this instanceof DataField) {
                // Old-layout DataField streams before V4 use the earlier field structure and are
                // rejected.
                if (vi.compareTo("V4") < 0) {
                    throw new IOException("Usupported type for DF " + vi);
                }
            }
        }
    }

    protected void printSpace(StringBuilder sb, int tab) {
        for (int i = 0; i < tab; i++) {
            sb.append(' ');
        }
    }

    protected void printProp(StringBuilder sb, int tab, String name, Object val) {
        printSpace(sb, tab);
        sb.append(name).append('=');
        if (val instanceof Data) {
            // The nested Data is printed at an indent matching "name=", and its first indent is
            // then cut off because it continues on the same line.
            int nt = tab + name.length() + 2;
            StringBuilder s = new StringBuilder();
            ((Data) val).print(s, nt);
            s.delete(0, nt);
            sb.append(s.toString());
        } else {
            sb.append(val);
        }

        sb.append(separate);
    }//end printProp

    public void print(StringBuilder sb, int tab) {
        printProp(sb, tab, "name", getName());
        printProp(sb, tab, "content", getContent());
        if (logLevel >= 20) {
            printProp(sb, tab, "enabled", enabled);
            printProp(sb, tab, "errorStatus", errorStatus);
            printProp(sb, tab, "data number", Integer.toString(dataObjectNumber));
        }
    }

    /** Returns a string representation of this data field for logging.
     * Depending on the log level it consists of the name, the long name or the printed properties.
     *
     * @return the string
     */
    @Override
    public String toString() {
        // A negative log level gives the short name, a level below 10 gives the long dotted name,
        // and 10 and above prints properties; 20 and above adds enabled, status and object number.
        if (logLevel < 0) {
            return this.getClass().getName() + ' ' + this.getName();
        } else if (logLevel < 10) {
            return this.getClass().getName() + ' ' + this.getLongName();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass()).append(begin);
        print(sb, logLevel >= 20 ? 2 : 0);
        return sb.append(end).toString();
    }

    public boolean isPasteManually() {
        return pasteManually;
    }

    public void setPasteManually() {
        canModified();
        pasteManually = true;
    }

    /** The first of parent and adopter.
     *
     * @return a parent nested into adopter before all.
     */
    public DataSet getFather() {
        DataSet ds = getAdopter();
        return ds != null ? ds : getParent();
    }

    /** Returns a document in case if the document exists.
     *
     * @return the document
     */
    public Document getDocument() {
        DataSet ds = getFather();

        while ((ds != null) && !(ds instanceof Document)) {
            ds = ds.getFather();
        }

        if (ds != null) {
            return (Document) ds;
        }

        return null;
    }

    public SubDocument getSubDocument() {
        DataSet ds = getFather();

        while ((ds != null) && !(ds instanceof SubDocument)) {
            ds = ds.getFather();
        }

        if (ds != null) {

            return (SubDocument) ds;
        }
        return null;
    }

    // Changes are mirrored to every twin. DesktopObject values are refused with an assertion.
    protected void setAdditionalProperty(String propertyName, Object value) {
        canModified();
        Util._assert(propertyName != null);
        Util._assert(!(value instanceof DesktopObject));
        Map<String, Object> adProp = getAdditionalProperties();
        if (value==null) {
            adProp.remove(propertyName);
        } else {
            adProp.put(propertyName, value);
        }
        Iterator<Data> iter = twins();
        while (iter.hasNext()) {
            Data d = iter.next();
            if (value == null) {
                d.getAdditionalProperties().remove(propertyName);
            } else {
                d.getAdditionalProperties().put(propertyName, value);
            }
        }
    }

    protected Object getAdditionalProperty(String propertyName) {
        Util._assert(propertyName != null);
        if (additionalProperties != null) {
            return additionalProperties.get(propertyName);
        }
        return null;
    }
    <R> void setAdditionalProperty(Class<R> clazz, R value) {
        Map<String, Object> adProp = getAdditionalProperties();
        if (value==null) {
            adProp.remove(clazz.getName());
        } else {
            adProp.put(clazz.getName(), value);
        }
    }
    @SuppressWarnings("unchecked")
    <R> R getAdditionalProperty(Class<R> clazz) {
        return (R)getAdditionalProperty(clazz.getName());
    }

    /** Modifies context data to add or modify the particular field of context.
     *  Adds possibility to modify a context without whole context.
     *  The context is created on first access.
     *
     * @return the context data
     */
    public final Context getContext() {
        // Synchronized so two threads never create separate contexts for the same field.
        synchronized (this)
        {
            Context ctx = getAdditionalProperty(Context.class);
            if (ctx == null) {
                ctx = new Context();
                setAdditionalProperty(Context.class, ctx);
            }
            return ctx;
        }
    }
    public boolean hasProxyContext()
    {
            synchronized (this)
        {
            return getAdditionalProperty(ProxyContext.class)!=null;
        }
    }
    /** Modifies context data to allow scripts working in different contexts.
     *
     * @return the context data
     */
    public final Context getProxyContext() {
        synchronized (this)
        {
            ProxyContext ctx = getAdditionalProperty(ProxyContext.class);
            if (ctx == null) {
                ctx = new ProxyContext();
                setAdditionalProperty(ProxyContext.class, ctx);
            }
            return ctx;
        }
    }

    /** Sets human readable name of Data.
     */
    public void setHumanName(String humanName) {
        // When the translator knows the string as a key, it is kept as a translatable object;
        // otherwise the plain string is kept.
        Translator translator = Translator.getTranslator();
        if (translator.getBase(humanName) != null) {
            setHumanName(translator.getIntlObj(humanName));
        } else {
            this.humanName = humanName;
        }
    }
    /** Sets IntlObject as human readable name of Data.
     */
    public void setHumanName(IntlObj humanName) {
        this.humanName=humanName;
    }
    /** Gets human readable name of Data.
     */
    public String getHumanName() {
        return this.humanName!=null? this.humanName.toString() : null;
    }
    /** Gets IntlObject of human readable name of Data
     */
    public IntlObj getNoTranslateHumanName()
    {
        return this.humanName instanceof IntlObj ? (IntlObj)this.humanName : null;
    }

    public void setDateType() {
        setAdditionalProperty(DATE_TYPE_PROPERTY, DATE);
    }

    public boolean isDateType() {
        boolean rval = false;
        Object o = getAdditionalProperty(DATE_TYPE_PROPERTY);
        // Any Number equal to 1 counts as the date type.
        if (o instanceof Number) {
            rval = DATE.intValue() == ((Number) o).intValue();
        }
        return rval;
    }
    private transient StackTraceElement lastClassChange = null;

    private static class MyPropertyChangeListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            Data source = (Data) evt.getSource();
            source.applyEventWithoutTwins(source.getPropertyChangeRuleEvent(evt));
     }
    }

    private static class MyVetoableChangeListener implements VetoableChangeListener {

        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            Data source = (Data) evt.getSource();
            KernelEvent e = source.getVetoableChangeRuleEvent(evt);
            source.applyEventWithoutTwins(e);
            // A rule that consumes the vetoable event turns into a veto of the change.
            if (e.isConsumed()) {
                throw new PropertyVetoException(EVENT_CONSUMED_VETO, evt);
            }
        }
    }

    /** Context whose non-null values are stored in the additional properties of the enclosing data.
     */
    private class ProxyContext extends Context {
        private static final String CTX_PREFIX = "CTX.Proxy.";

        ProxyContext() {
        }

        ProxyContext(Context src) {
            super(src);
        }

        private String toDataKey(String key) {
            return CTX_PREFIX + key;
        }

        /**
         * Non-null values live only in the enclosing data's additional properties under the
         * "CTX.Proxy." prefix. A null value is passed to the base context and also removes the
         * stored entry.
         */
        @Override
        public void set(String key, Object value) {
            if (value == null) {
                super.set(key, value);
                if (Data.this.additionalProperties != null) {
                    String rk = toDataKey(key);
                    Data.this.additionalProperties.remove(rk);
                }
            } else {
                Map<String, Object> prop = Data.this.getAdditionalProperties();
                String rk = toDataKey(key);
                prop.put(rk, value);
            }
        }

        private Object getInternal(String key) {
            String rk = toDataKey(key);
            if (Data.this.additionalProperties != null) {
                return Data.this.additionalProperties.get(rk);
            }
            return null;
        }

        @Override
        public Object get(String key) {
            // A value held by the base context overrides the one stored in the additional
            // properties.
            Context.Value val = values.get(key);
            if (val != null) {
                return super.get(key);
            }
            return getInternal(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V> V get(String key, Class<V> type) {
            Context.Value val = values.get(key);
            if (val != null) {
                return super.get(key, type);
            }
            Object o = getInternal(key);
            if (o != null && type.isInstance(o)) {
                return (V) o;
            }
            return null;
        }
    }

    protected PropertyChangeRuleEvent getPropertyChangeRuleEvent(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();

        if (DATA_CONTENT_PROPERTY.equals(property)) {
            return new DataChangedEvent(this, evt);
        } else if (UPDATE_DATA_PROPERTY.equals(property)) {
            return new UpdateDataEvent(this, evt);
        } else if (DATA_INIT_PROPERTY.equals(property)) {
            return new DataInitEvent(this, evt);
        } else if (DATA_GUI_INIT_PROPERTY.equals(property)) {
            return new DataGUIInitEvent(this, evt);
        }

        return new PropertyChangeRuleEvent(this, evt);
    }

    /** Only value of this data field is not saved on disk.
     * It is not used in copying data.
     * @param trContent whether the data field is transient
     */
    public void setTransientContent(boolean trContent) {
        canModified();
        transientContent = trContent;
    }

    protected VetoableChangeRuleEvent getVetoableChangeRuleEvent(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();

        if (DATA_CONTENT_PROPERTY.equals(property)) {
            return new DataChangingEvent(this, evt);
        }

        return new VetoableChangeRuleEvent(this, evt);
    }
}//end Data
