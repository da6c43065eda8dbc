package so.kernel.core.jndi.so;

import java.util.Hashtable;

import javax.naming.Context;

import so.kernel.core.ClientBinderInfo;
import so.kernel.core.Operations;

/**
 * Context of the "so:" URLs: "so:/action=getValidOperations,binderName=..." answers the binder's
 * valid operations as ClientBinderInfo holds them (loaded from the server on first use).
 */
public class soURLContext extends AbstractSoURLContext {

    public soURLContext(Hashtable env) {
        super(env);
    }

    @Override
    protected Context getRootContext() {
        // A new ActionContext is made on each call, over this context's environment.
        return new ActionContext(getEnvironment());
    }

    private static class ActionContext extends AbstractSoActionContext {

        ActionContext(Hashtable env) {
            super(env);
        }

        @Override
        protected Operations getValidOperations(String binderName) {
            // The cast makes the call resolve to the getValidOperations overload that takes an
            // Object.
            return ClientBinderInfo.getValidOperations((Object) binderName);
        }
    }
}
