/*
 * Resolves JNDI lookups of the so scheme that name an action, allowing only the binderName and
 * action attributes. The single action, getValidOperations, maps to a static ValidOperationAction.
 * That action casts the context back to this class and calls the subclass's getValidOperations
 * with the binder name, so each concrete context supplies the operations for a binder.
 */
package so.kernel.core.jndi.so;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;

import so.kernel.core.Operations;
import so.util.jndi.AbstractActionContext;

public abstract class AbstractSoActionContext extends AbstractActionContext {
	
	public static final String BINDERNAME = "binderName";
	
	public static final String VALID_OPERATIONS = "getValidOperations";
	
	private static final Set<String> ALLOWED_QUERY_ATTRIBUTES = 
		new HashSet<String>(Arrays.asList(new String[] {BINDERNAME, "action"}));
	
	/**
	 * Shared by all instances; filled once in the static block and only read afterwards.
	 */
	private static final Map<String, Action> ACTIONS = new HashMap<String, AbstractActionContext.Action>();
	
	static {
		ACTIONS.put(VALID_OPERATIONS, new ValidOperationAction());
	}
	
	protected AbstractSoActionContext(Hashtable env) {
		super(env);
	}

	@Override
	protected Collection<String> getAllowedQueryAttributes() {
		return ALLOWED_QUERY_ATTRIBUTES;
	}

	@Override
	protected Action getAction(String actName) throws InvalidNameException {
		if (actName == null) {
	        throw new InvalidNameException("Invalid Action: The name is null");
	    }
		Action action = ACTIONS.get(actName);
		
	    if (action == null) {
	        throw new InvalidNameException("Invalid Action: " + actName);
	    }
	    
	    return action;
	}

	@Override
	protected boolean checkValidParameters(Map<String, Object> param) {
		// Only a map with exactly two entries passes, matching the two allowed attribute names
		// binderName and action.
		return param.size() == 2;
	}
	
	protected abstract Operations getValidOperations(String binderName);
	
	private static class ValidOperationAction implements Action {
		public Object run(Context ctx, Map<String, Object> m)
				throws NamingException {
			if (m.isEmpty()) {
				throw new NamingException("ValidOperation action cann't have parameters.");
			}
			// A map without binderName fails here even when other entries are present; the value
			// found is passed on through toString.
			Object val = m.get(BINDERNAME);
			if (val == null) {
				throw new NamingException("Missing binderName attribute");
			}
			return ((AbstractSoActionContext)ctx).getValidOperations(val.toString());
		}
	}
	
}
