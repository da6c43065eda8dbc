/*
 * Keeps a private copy of the environment given at construction and lets callers change it through
 * addToEnvironment and removeFromEnvironment. Name-based look-ups, link look-ups included, are
 * turned into a call of lookup(String), which this abstract class leaves to subclasses. Binding,
 * renaming, listing, subcontexts, name parsing and name composition all throw
 * OperationNotSupportedException built by unsupported(), in both the Name and String forms.
 */
package so.util.jndi;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Base of the so.util.jndi contexts: a Context that only looks names up. It keeps its environment;
 * every other operation throws OperationNotSupportedException.
 */
abstract class ReadOnlyContext implements Context {

    /**
     * Filled by copying, so later changes to the caller's table do not reach this context; a null
     * env leaves it empty.
     */
    private final Hashtable<Object, Object> env = new Hashtable<Object, Object>();

    ReadOnlyContext(Hashtable<?, ?> env) {
        if (env != null) {
            this.env.putAll(env);
        }
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        // A Name reaches subclasses only as its string form, so a composite name is parsed there,
        // not here.
        return lookup(name.toString());
    }

    /** There are no links: the object itself is returned. */
    @Override
    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        // Goes through lookup(Name) and thus also ends in lookup(String).
        return lookup(name);
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) {
        // Returns the previous value or null, as Hashtable.put does; a null name or value throws
        // NullPointerException.
        return env.put(propName, propVal);
    }

    @Override
    public Object removeFromEnvironment(String propName) {
        // Returns the removed value, or null when the property was not set.
        return env.remove(propName);
    }

    /** A copy: changing it does not change this context. */
    @Override
    public Hashtable<?, ?> getEnvironment() {
        return new Hashtable<Object, Object>(env);
    }

    /**
     * Nothing to release; the context stays usable after close.
     */
    @Override
    public void close() {
    }

    /**
     * A new exception per call; its message names the concrete subclass, so the failing context is
     * visible in traces.
     */
    private OperationNotSupportedException unsupported() {
        return new OperationNotSupportedException(getClass().getName() + " only looks names up");
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        // This and every mutating method below throw instead of changing anything.
        throw unsupported();
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        throw unsupported();
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        throw unsupported();
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        throw unsupported();
    }

    @Override
    public void unbind(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public void unbind(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        throw unsupported();
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        // Listing is not offered, so the names a context can resolve cannot be enumerated through
        // it.
        throw unsupported();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        // Callers cannot get a parser here, so names must be built without this context.
        throw unsupported();
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        throw unsupported();
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        throw unsupported();
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        // No name in a namespace is kept, so this throws like the other unsupported operations.
        throw unsupported();
    }
}
