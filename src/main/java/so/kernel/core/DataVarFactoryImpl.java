/*
 * Supplies the per-object variable parts of Data and DataField through two abstract hooks that
 * subclasses implement. The built-in DEFAULT factory ignores its argument and returns one of two
 * shared placeholder instances, so every caller of DEFAULT gets the same DataVar or DataFieldVar
 * object. Those placeholders hold no state: each add, remove, set and fire method does nothing,
 * and each query returns a fixed empty answer. A Data served by DEFAULT therefore behaves as
 * having no rules, listeners, twins, facets or finder.
 */
package so.kernel.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import so.kernel.core.events.special.DataListener;

public abstract class DataVarFactoryImpl {
    /**
     * Package-visible factory for when no other subclass is supplied; its hooks hand out the two
     * shared placeholders below.
     */
    static final DataVarFactoryImpl DEFAULT = new DefaultDataVarFactoryImpl();
    /**
     * One instance is shared by every Data that DEFAULT serves, which works only because
     * DataVarImpl keeps no state.
     */
    protected static final DataVar EMPTY_DATA = new DataVarImpl();
    protected static final DataFieldVar EMPTY_DATA_FIELD = new DataFieldVarImpl();
    
    protected DataVarFactoryImpl() {        
    }
    
    /**
     * Hook called with the owning Data; an implementation decides whether to return a fresh object
     * or a shared one.
     */
    protected abstract DataVar implCreateDataVar(final Data parent);
    protected abstract DataFieldVar implCreateDataFieldVar(final DataField data);
    
    private static class DefaultDataVarFactoryImpl extends DataVarFactoryImpl {
        @Override
        protected DataVar implCreateDataVar(Data parent) {
            // The parent is ignored and every Data gets this same object; nothing registered
            // through it is stored, so nothing leaks between Data objects.
            return EMPTY_DATA;
        }
        @Override
        protected DataFieldVar implCreateDataFieldVar(DataField data) {
            return EMPTY_DATA_FIELD;
        }
    }
    
    private static class DataVarImpl  extends DataVar {
        @Override
        protected void addRule(RuleInterface rule) {}
        @Override
        protected void addRule(RuleInterface rule, KernelEvent event) {}
        @Override
        protected void addRule(RuleInterface rule, KernelEvent event, int layer) {}
        @Override
        protected void addRules(RuleInterface rule, int[] ids) {}
        @Override
        protected void addRules(RuleInterface rule, int[] ids, int layer) {}
        @Override
        protected void addRule(RuleInterface rule, int id, int layer) {}
        @Override
        protected void removeRule(RuleInterface rule) {}
        @Override
        protected void removeRuleAt(int index) {}
        @Override
        protected void removeAllRules() {}
        @Override
        protected int countRules() {
            return 0;
        }
        @Override
        protected RuleInterface getRuleAt(int index) {
            return null;
        }
        @Override
        protected Enumeration<RuleInterface> getRules() {
            return null;
        }
        @Override
        protected Enumeration<RuleInterface> getApplyRules(KernelEvent e) {
            return null;
        }
        @Override
        protected boolean applyEvent(KernelEvent e) {
            return true;
        }

        @Override
        protected void addPropertyChangeListener(Data currentData, PropertyChangeListener l) {
        }
        @Override
        protected void removePropertyChangeListener(PropertyChangeListener l) {
        }
        @Override
        protected void firePropertyChange(Data data, String propertyName, Object oldValue, Object newValue) {
        }
        @Override
        protected void firePropertyChange(PropertyChangeEvent event) {
        }

        @Override
        protected void addVetoableChangeListener(Data currentData, VetoableChangeListener l) {
        }
        @Override
        protected void removeVetoableChangeListener(VetoableChangeListener l) {
        }
        /**
         * Never throws PropertyVetoException because no vetoable listener is ever kept, so a
         * change proposed on a placeholder always goes ahead.
         */
        @Override
        protected void fireVetoableChange(String propertyName, Object oldValue, Object newValue) throws PropertyVetoException {
        }
        @Override
        protected void fireVetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
        }

        @Override
        protected void addDataListener(DataListener l) {
        }
        @Override
        protected void removeDataListener(DataListener l) {
        }
        @Override
        protected Iterator<DataListener> dataListeners() {
            // An empty immutable list gives an iterator with no elements, so loops over the
            // listeners run zero times.
            List<DataListener> v = Collections.emptyList();
            return v.iterator();
        }

        @Override
        protected void fireDataPrepareMessageToClear(Data currentData, KernelEvent parentRuleEvent) {
        }
        @Override
        protected void fireDataClearMessage(KernelEvent parentRuleEvent){
        }

        @Override
        protected void addTwin(Data twin){
        }
        @Override
		protected Iterator<Data> twins(){
    	   List<Data> v = Collections.emptyList();
    	   return v.iterator();
        }        
    }
    
    private static class DataFieldVarImpl  extends DataFieldVar {
        @Override
        protected void viewHelp(DataField data) {
        }
        @Override
        protected Document findDocument(DataField data) {
            return null;
        }
        @Override
        protected VDInterface findVisualdDocument(DataField data) {
            return null;
        }
        @Override
        protected void setCurrentFacet(VisualFacet<?> facet) {
        }
        @Override
        protected VisualFacet<?> getCurrentFacet() {
            return null;
        }
        @Override
        protected void setLastUsedFacet(VisualFacet<?> f) {
        }
        @Override
        protected VisualFacet<?> getLastUsedFacet() {
            return null;
        }
        @Override
        protected void use() {
        }
        @Override
        protected long lastUsage() {
            return 0L;
        }
        @Override
        protected boolean isLinkedField() {
            return false;
        }
        @Override
        protected void setLinkedField(boolean value) {
        }
        
        @Override
        protected void setAttachedFinder(AttachedFinderInfo afInfo){
    	}
        @Override
    	protected AttachedFinderInfo getAttachedFinder(){
            return null;
    	}        
    }
    
}
