/*
 * Keeps the rule, listener and twin bookkeeping for a DataVar, and creates each helper object only
 * when it is first needed. Rules go into a MetaRule that is built lazily. Property and veto
 * listeners go into support objects whose event source is the Data passed on the first
 * registration. A thread-local flag lets a thread suppress property events: while the flag is set,
 * only listeners whose exact class is listed for one of five property names still receive events.
 * That per-property selection is cached until a listener is added or removed, and veto events
 * ignore the flag.
 */
package so.kernel.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import so.util.VetoableChangeSupportFix;

public abstract class AbstractDataVar extends DataVar {

	/**
	 * Per-thread switch read by both firePropertyChange methods; every thread starts unblocked, so
	 * blocking events in one thread does not silence events fired from another thread.
	 */
	protected static final ThreadLocal<Boolean> tlBlockEvents = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};

	static boolean isBlockedEvents() {
		final Boolean b = tlBlockEvents.get();
		return b != null && b.booleanValue();
	}

	static void setBlockEvents(final boolean value) {
		tlBlockEvents.set(value);
	}

	/**
	 * Property names whose events still reach selected listeners while events are blocked;
	 * createSpecialEventClasses pairs these entries with its class rows by index, so both orders
	 * must stay aligned.
	 */
	private static final List<String> SPECIAL_EVENT = Arrays.asList("Content", "Rehashing", "DataAdded",
			"DataRemoved", "ModifySubDataSet");
	private static final Map<String, List<Class<?>>> SPECIAL_EVENT_CLASS = createSpecialEventClasses();

	@SuppressWarnings("unchecked")
	private static Map<String, List<Class<?>>> createSpecialEventClasses() {
		final Map<String, List<Class<?>>> rval = new HashMap<>();
		// Row i lists the listener classes allowed for SPECIAL_EVENT entry i: row 0 lets both
		// DataSetImpl and PCL listeners receive Content, while row 1 limits Rehashing to PCL
		// listeners.
		final Class<?>[][] classes = new Class<?>[][] { { SubDocument.DataSetImpl.class, SubDataSet.PCL.class }, { SubDataSet.PCL.class },
				{ SubDocument.DataSetImpl.class }, { SubDocument.DataSetImpl.class }, { SubDataSet.PCL.class } };
		for (int i = 0; i < classes.length; i++) {
			final List<Class<?>> cl;
			if (classes.length > 0) {
				cl = Arrays.asList(classes[i]);
			} else {
				cl = Collections.emptyList();
			}
			rval.put(SPECIAL_EVENT.get(i), cl);
		}
		return Collections.unmodifiableMap(rval);
	}

	/**
	 * Lets getMetaRule install the rule container with compare-and-set, so two threads racing on
	 * the first rule end up sharing one MetaRule and neither one's rules are lost.
	 */
	private static final AtomicReferenceFieldUpdater<AbstractDataVar, MetaRule> RULES_UPD = AtomicReferenceFieldUpdater
			.newUpdater(AbstractDataVar.class, MetaRule.class, "rules");
	private volatile MetaRule rules = null;
	/**
	 * Created on the first addVetoableChangeListener call; while null, fireVetoableChange does
	 * nothing.
	 */
	private VetoableChangeSupportFix vetos = null;
	/**
	 * Created on the first addPropertyChangeListener call; while null, both firePropertyChange
	 * methods do nothing, including the blocked-mode path.
	 */
	private PropertyChangeSupport changes = null;
	private List<Data> lTwins = null;
	private static final AtomicReferenceFieldUpdater<AbstractDataVar, Map> SPECIAL_PCLS_UPD = AtomicReferenceFieldUpdater.newUpdater(AbstractDataVar.class, Map.class,
			"specialPCLs");
	// Zwischenspeicher der speziellen Listener je Property, die auch bei blockierten Events benachrichtigt werden.
	private volatile Map<String, List<PropertyChangeListener>> specialPCLs;

	protected AbstractDataVar() {
	}

	private boolean isSpecialPCL(final String property) {
		return SPECIAL_EVENT.contains(property);
	}

	/**
	 * Builds the blocked-mode listener list for a property on first request. From the listeners
	 * the support object reports for that property, it keeps only those whose runtime class equals
	 * a listed class, so subclasses do not qualify. A property without such listeners caches an
	 * empty list, and later calls skip the scan. Callers reach this only when changes is non-null
	 * and the property is in SPECIAL_EVENT, so the class lookup below finds an entry.
	 */
	private Iterator<PropertyChangeListener> getSecialPCL(final String property) {
		if (specialPCLs == null) {
			// Compare-and-set keeps a map that another thread installed first instead of replacing
			// it.
			SPECIAL_PCLS_UPD.compareAndSet(this, null, new HashMap<String, List<PropertyChangeListener>>());
		}
		List<PropertyChangeListener> spPcls = specialPCLs.get(property);
		if (spPcls == null) {
			final PropertyChangeListener[] pcls = changes.getPropertyChangeListeners(property);
			if (pcls.length > 0) {
				spPcls = new ArrayList<>();
				final List<Class<?>> classes = SPECIAL_EVENT_CLASS.get(property);
				for (int i = 0; i < pcls.length; i++) {
					if (classes.contains(pcls[i].getClass())) {
						spPcls.add(pcls[i]);
					}
				}
			} else {
				spPcls = Collections.emptyList();
			}
			specialPCLs.put(property, spPcls);
		}
		return spPcls.iterator();
	}

	private void fireSpecialPCL(final Iterator<PropertyChangeListener> iter, final PropertyChangeEvent evt) {
		while (iter.hasNext()) {
			final PropertyChangeListener pcl = iter.next();
			pcl.propertyChange(evt);
		}
	}

	/**
	 * Only the add methods create the container; the removal and query methods below check for
	 * null, so they never allocate one.
	 */
	protected MetaRule getMetaRule() {
		if (rules == null) {
			RULES_UPD.compareAndSet(this, null, new MetaRule(true));
		}
		return rules;
	}

	// Rule _methods_-------------------------------------------------------------------------------

	@Override
	protected void addRule(final RuleInterface rule) {
		getMetaRule().add(rule);
	}

	@Override
	protected void addRule(final RuleInterface rule, final KernelEvent event) {
		getMetaRule().add(rule, event);
	}

	@Override
	protected void addRule(final RuleInterface rule, final KernelEvent event, final int layer) {
		getMetaRule().add(rule, event, layer);
	}

	@Override
	protected void addRules(final RuleInterface rule, final int[] ids) {
		getMetaRule().add(rule, ids);
	}

	@Override
	protected void addRules(final RuleInterface rule, final int[] ids, final int layer) {
		getMetaRule().add(rule, ids, layer);
	}

	@Override
	protected void addRule(final RuleInterface rule, final int id, final int layer) {
		getMetaRule().add(rule, id, layer);
	}

	@Override
	protected void removeRule(final RuleInterface rule) {
		if (rules != null) {
			rules.remove(rule);
		}
	}

	@Override
	protected void removeRuleAt(final int index) {
		if (rules != null) {
			rules.removeAt(index);
		}
	}

	@Override
	protected void removeAllRules() {
		if (rules != null) {
			rules.removeAll();
		}
	}

	@Override
	protected int countRules() {
		if (rules != null) {
			return rules.size();
		}
		return 0;
	}

	@Override
	protected RuleInterface getRuleAt(final int index) {
		if (rules != null) {
			return rules.getRuleAt(index);
		}
		return null;
	}

	/**
	 * Returns null, not an empty enumeration, when no rule has ever been added, so callers must
	 * check for null.
	 */
	@Override
	protected Enumeration<RuleInterface> getRules() {
		if (rules != null) {
			return rules.getRules();
		}
		return null;
	}

	@Override
	protected Enumeration<RuleInterface> getApplyRules(final KernelEvent e) {
		if (rules != null) {
			return rules.getApplyRules(e);
		}
		return null;
	}

	@Override
	protected boolean applyEvent(final KernelEvent e) {
		// With no rules registered, every event is treated as applicable.
		return rules == null || rules.applyEvent(e);
	}

	// PropertyChange_methods_-----------------------------------------------------------

	@Override
	protected void addPropertyChangeListener(final Data data, final PropertyChangeListener listener) {
		// The event source is fixed by the first call; the data argument of later calls is
		// ignored.
		if (changes == null) {
			changes = new PropertyChangeSupport(data);
		}
		if (specialPCLs != null) {
			// The listener set changed, so the cached per-property selections are dropped and
			// rebuilt on the next blocked fire.
			specialPCLs.clear();
		}
		changes.addPropertyChangeListener(listener);
	}

	@Override
	protected void removePropertyChangeListener(final PropertyChangeListener listener) {
		if (changes != null) {
			changes.removePropertyChangeListener(listener);
			if (specialPCLs != null) {
				specialPCLs.clear();
			}
		}
	}

	@Override
	protected void firePropertyChange(final Data data, final String property, final Object oldValue, final Object newValue) {
		if (changes != null) {
			// While blocked, only the special listeners are called, and they are called directly,
			// bypassing the support object.
			if (isBlockedEvents()) {
				if (isSpecialPCL(property)) {
					final Iterator<PropertyChangeListener> iter = getSecialPCL(property);
					if (iter.hasNext()) {
						fireSpecialPCL(iter, new PropertyChangeEvent(data, property, oldValue, newValue));
					}
				}
				// Returning here keeps regular listeners silent even when the property has no
				// special listener.
				return;
			}
			// PropertyChangeSupport does not deliver the event when the old and new values are
			// equal and non-null.
			changes.firePropertyChange(property, oldValue, newValue);
		}
	}

	@Override
	protected void firePropertyChange(final PropertyChangeEvent evt) {
		if (changes != null) {
			if (isBlockedEvents()) {
				if (isSpecialPCL(evt.getPropertyName())) {
					final Iterator<PropertyChangeListener> iter = getSecialPCL(evt.getPropertyName());
					if (iter.hasNext()) {
						fireSpecialPCL(iter, evt);
					}
				}
				return;
			}
			changes.firePropertyChange(evt);
		}
	}

	// VetoableChange_methods_----------------------------------------------------------------

	@Override
	protected void addVetoableChangeListener(final Data data, final VetoableChangeListener listener) {
		// The veto support's source is the data from the first registration; veto events are never
		// suppressed by the blocking flag.
		if (vetos == null) {
			vetos = new VetoableChangeSupportFix(data);
		}
		vetos.addVetoableChangeListener(listener);
	}

	@Override
	protected void removeVetoableChangeListener(final VetoableChangeListener listener) {
		if (vetos != null) {
			vetos.removeVetoableChangeListener(listener);
		}
	}

	@Override
	protected void fireVetoableChange(final String property, final Object oldValue, final Object newValue) throws PropertyVetoException {
		if (vetos != null) {
			// A PropertyVetoException from any listener propagates to the caller, which lets the
			// change be rejected.
			vetos.fireVetoableChange(property, oldValue, newValue);
		}
	}

	@Override
	protected void fireVetoableChange(final PropertyChangeEvent evt) throws PropertyVetoException {
		if (vetos != null) {
			vetos.fireVetoableChange(evt);
		}
	}

	// others_methods_------------------------------------------------------------------------

	@Override
	protected void addTwin(final Data twin) {
		// Capacity 2 keeps the list small for the usual case of only a few twins.
		if (lTwins == null) {
			lTwins = new ArrayList<>(2);
		}
		lTwins.add(twin);
	}

	@Override
	protected Iterator<Data> twins() {
		// Returns an empty iterator, never null, when no twin was added.
		List<Data> v = lTwins;
		if (v == null) {
			v = Collections.emptyList();
		}
		return v.iterator();
	}
}
