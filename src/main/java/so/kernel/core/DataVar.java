/*
 * Declares the per-instance state that Data delegates to: its rules and how they apply to events,
 * property and vetoable change listeners, data listeners with their clear notifications, and twin
 * Data objects. Concrete subclasses supply it, and DataVarFactory.createDataVar obtains one for a
 * given Data.
 */
package so.kernel.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Enumeration;
import java.util.Iterator;

import so.kernel.core.events.special.DataListener;

/**
 * This class represents some abstract hidden private variables for the Data
 * class.
 *
 */
public abstract class DataVar {

    /**
     * The constructor is protected to restrict instantiation to subclasses.
     *
     */
    protected DataVar() {
    }

    /**
     * The overloads add a rule alone, with a KernelEvent, or with a priority and order; addRules
     * registers one rule for several event types at once.
     */
    protected abstract void addRule(RuleInterface rule);

    protected abstract void addRule(RuleInterface rule, KernelEvent ke);

    protected abstract void addRule(RuleInterface rule, KernelEvent ke, int order);

    protected abstract void addRules(RuleInterface rule, int[] onEvents);

    protected abstract void addRules(RuleInterface rule, int[] onEvents, int order);

    protected abstract void addRule(RuleInterface rule, int priority, int order);

    protected abstract void removeRule(RuleInterface rule);

    protected abstract void removeRuleAt(int i);

    protected abstract void removeAllRules();

    protected abstract int countRules();

    protected abstract RuleInterface getRuleAt(int i);

    protected abstract Enumeration<RuleInterface> getRules();

    protected abstract Enumeration<RuleInterface> getApplyRules(KernelEvent event);

    protected abstract boolean applyEvent(KernelEvent ke);

    protected abstract void addPropertyChangeListener(Data d, PropertyChangeListener pcl);

    protected abstract void removePropertyChangeListener(PropertyChangeListener pcl);

    /**
     * Takes the Data source explicitly, while the vetoable variants below do not.
     * fireVetoableChange also takes newVal before oldVal, which is the reverse of this method's
     * order.
     */
    protected abstract void firePropertyChange(Data d, String propertyName, Object oldVal, Object newVal);

    protected abstract void firePropertyChange(PropertyChangeEvent pce);

    protected abstract void addVetoableChangeListener(Data d, VetoableChangeListener vcl);

    protected abstract void removeVetoableChangeListener(VetoableChangeListener vcl);

    protected abstract void fireVetoableChange(String propertyName, Object newVal, Object oldVal) throws PropertyVetoException;

    protected abstract void fireVetoableChange(PropertyChangeEvent pce) throws PropertyVetoException;

    protected abstract void addDataListener(DataListener dl);

    protected abstract void removeDataListener(DataListener dl);

    protected abstract Iterator<DataListener> dataListeners();

    protected abstract void fireDataPrepareMessageToClear(Data d, KernelEvent ke);

    protected abstract void fireDataClearMessage(KernelEvent ke);

    protected abstract void addTwin(Data twin);

    protected abstract Iterator<Data> twins();
}
