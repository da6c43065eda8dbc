/*
 * Base URL context fixed to the so scheme name, which it passes to its superclass.
 */
package so.kernel.core.jndi.so;

import java.util.Hashtable;

import so.util.jndi.AbstractUnmutableURLContext;

public abstract class AbstractSoURLContext extends AbstractUnmutableURLContext {

	protected AbstractSoURLContext(Hashtable env) {
		super(env, "so");
	}

}
