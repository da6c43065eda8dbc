package so.util.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;

/**
 * Read-only context for the URLs of one scheme ("scheme:/rest"): a look-up strips the scheme and
 * the leading slashes and looks the rest up in the subclass's root context. Nothing can be bound.
 */
public abstract class AbstractUnmutableURLContext extends ReadOnlyContext {

    private final String scheme;

    protected AbstractUnmutableURLContext(Hashtable<?, ?> env, String scheme) {
        super(env);
        this.scheme = scheme;
    }

    /** The context that resolves the part after "scheme:/". */
    protected abstract Context getRootContext() throws NamingException;

    @Override
    public Object lookup(String name) throws NamingException {
        int i = scheme.length() + 1;
        // The scheme matches without regard to case. A name shorter than "scheme:" fails here.
        if (!name.regionMatches(true, 0, scheme + ':', 0, i)) {
            throw new InvalidNameException("Not a " + scheme + " URL: " + name);
        }
        while (i < name.length() && name.charAt(i) == '/') {
            i++;
        }
        return getRootContext().lookup(name.substring(i));
    }
}
