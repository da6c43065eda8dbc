package so.kernel.core.jndi.so;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * URL context factory of the "so" scheme, found by JNDI through java.naming.factory.url.pkgs =
 * so.kernel.core.jndi (jndi.properties). It hands out the soURLContext.
 */
public class soURLContextFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
        // obj, name and nameCtx are ignored: every call returns a new context over the given
        // environment.
        return new soURLContext(environment);
    }
}
