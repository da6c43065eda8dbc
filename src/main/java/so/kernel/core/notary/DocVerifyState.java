/*
 * Combines the states of a document's plugin verifications into one OK, FAIL or PARTIAL document
 * state and tells its own listeners when that state changes. At construction or loadDesktop it
 * registers one shared listener on every plugin state. On each plugin change it folds all plugin
 * states pairwise with choice, converts the result, and fires only if the document state differs.
 * With no plugin states, the state that was given or loaded is kept. Desktop persistence writes
 * the state, then each plugin state, then a null terminator.
 */
package so.kernel.core.notary;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;

public class DocVerifyState implements DesktopObject {

	private State state;
	
	private List<DocPluginVerifyState> pluginVerifyStates;
	
	/**
	 * Recomputes from all plugin states rather than only the one reported; events from other
	 * sources or with other values are ignored.
	 */
	private final NotaryListener listener = new NotaryListener() {
		@Override
		public void stateChanged(Object source, Object state) {
			
			if (source instanceof DocPluginVerifyState && state instanceof DocPluginVerifyState.State) {
				updateState();
			}
			
		}
	};
	
	/**
	 * A copy-on-write list lets listeners be added or removed while others are being notified.
	 */
	private final CopyOnWriteArrayList<NotaryListener> listeners = new CopyOnWriteArrayList<NotaryListener>();
	
	private DocVerifyState() {
		super();
	}
	
	/**
	 * With no plugins, init is not run, so the given state stays fixed.
	 */
	public DocVerifyState(State state) {
		
		this.state = state;
		pluginVerifyStates = Collections.emptyList();
		
	}
	
	public DocVerifyState(State state, List<DocPluginVerifyState> pluginVerfyStates) {
		this.state = state;
		// The list is copied and wrapped, so later changes to the caller's list do not reach this
		// object.
		this.pluginVerifyStates = Collections.unmodifiableList(new ArrayList<DocPluginVerifyState>(pluginVerfyStates));
		
		init();
	}
	
	private void init() {
		// This return is needed: for an empty list getPluginState gives null, which convertState
		// cannot handle.
		if (pluginVerifyStates.isEmpty()) {
			return;
		}
		
		for (DocPluginVerifyState docPluginVerifyState : pluginVerifyStates) {
			docPluginVerifyState.addNotaryListener(listener);
		}
		
		updateState();
	}
	
	private void updateState() {
		DocPluginVerifyState.State pState = getPluginState();
		
		State st = convertState(pState);
		
		setDocState(st);
	}
	
	/**
	 * A missing state yields to the other, which is made partial. Among partials, PARTIAL_FAIL
	 * wins, and a partial beside a full result makes that result partial; otherwise a fail wins.
	 * For example, OK with MISSING_PLUGIN gives PARTIAL_OK, FAIL with PARTIAL_OK gives
	 * PARTIAL_FAIL, and FULL_CHECKED_OK with FAIL gives FAIL.
	 */
	private DocPluginVerifyState.State choice(DocPluginVerifyState.State s1, DocPluginVerifyState.State s2) {
		if (s1.isMissing() && s2.isMissing()) {
			return s2;
		} else if (s1.isMissing()) {
			return s2.toPartial();
		} else if (s2.isMissing()) {
			return s1.toPartial();
		} else {
			if (s1.isPartial() && s2.isPartial()) {
				return (s1 == DocPluginVerifyState.State.PARTIAL_FAIL ? s1 : s2);
			} else if (s1.isPartial()) {
				return (s1 == DocPluginVerifyState.State.PARTIAL_FAIL ? s1 : s2.toPartial());
			} else if (s2.isPartial()) {
				return (s2 == DocPluginVerifyState.State.PARTIAL_FAIL ? s2 : s1.toPartial());
			} else if (s1.isFail()) {
				return s1;
			} else {
				return s2;
			}
		}
	}
	
	/**
	 * The first state seeds the fold, and each later one is combined as choice(next, result so
	 * far); an empty list gives null.
	 */
	private DocPluginVerifyState.State getPluginState() {
		DocPluginVerifyState.State rval = null;
		for (DocPluginVerifyState pvState : pluginVerifyStates) {
			DocPluginVerifyState.State state = pvState.getState();
			if (rval == null) {
				rval = state;
			} else {
				rval = choice(state, rval);
			}
		}
		
		return rval;
	}

	/**
	 * Failing variants are tested first, so PARTIAL_FAIL maps to FAIL. Missing states and
	 * PARTIAL_OK map to PARTIAL, and OK and FULL_CHECKED_OK map to OK.
	 */
	private State convertState(DocPluginVerifyState.State state) {
		if (state.isFail()) {
			return State.FAIL;
		} else if(state.isMissing() || state.isPartial()) {
			return State.PARTIAL;
		} else {
			return State.OK;
		}
	}

	private void setDocState(DocVerifyState.State newState) {
		if (state == newState) {
			return;
		}
		
		state = newState;
		fireStateChanged();
	}
	
	private void fireStateChanged() {
		if (listeners.isEmpty()) {
			return;
		}
		
		// Listeners are called in registration order with this object and the new state.
		List<NotaryListener> v = (List<NotaryListener>)listeners.clone();
		for (NotaryListener nl : v) {
			nl.stateChanged(this, state);
		}
	}
	
	public void addNotaryListener(NotaryListener listener) {
		listeners.add(listener);
	}
	
	public void removeNotaryListener(NotaryListener listener) {
		listeners.remove(listener);
	}

	public enum State implements Serializable {
		OK, FAIL, PARTIAL
	};
	
	public State getState() {
		return state;
	}
	
	public List<DocPluginVerifyState> getPluginVerifyStates() {
		// The list held here cannot be modified; callers get that list itself.
		return pluginVerifyStates;
	}
	
	@Override
	public void saveDesktop(DesktopOutputStream sos) throws IOException {
		sos.writeObject(state);
		for (DocPluginVerifyState pluginVerifyState : pluginVerifyStates) {
			sos.writeObject(pluginVerifyState);
		}
		sos.writeObject(null);
	}

	@Override
	public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
		state = (State)sis.readObject();

		List<DocPluginVerifyState> v = new ArrayList<DocPluginVerifyState>();
		DocPluginVerifyState pluginVerifyState = null;
		while ((pluginVerifyState=(DocPluginVerifyState)sis.readObject()) != null) {
			v.add(pluginVerifyState);
		}
		
		pluginVerifyStates = Collections.unmodifiableList(v);
		
		// Re-registers the listener on the loaded plugin states and recomputes the state, which
		// can replace the saved value and notify listeners.
		init();
	}

}
