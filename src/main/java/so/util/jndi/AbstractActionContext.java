package so.util.jndi;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Read-only context whose names are queries: "action=NAME,attr=value,..." with values written as
 * javax.naming.ldap.Rdn.escapeValue gives them (optionally in double quotes). A look-up rejects
 * attributes outside getAllowedQueryAttributes() or given twice, checks the whole set with
 * checkValidParameters, and returns what the named Action answers for these attributes.
 */
public abstract class AbstractActionContext extends ReadOnlyContext {

    /** One query answer; params holds every attribute of the query, "action" included. */
    public interface Action {
        Object run(Context ctx, Map<String, Object> params) throws NamingException;
    }

    protected AbstractActionContext(Hashtable<?, ?> env) {
        super(env);
    }

    protected abstract Collection<String> getAllowedQueryAttributes();

    protected abstract Action getAction(String name) throws NamingException;

    protected abstract boolean checkValidParameters(Map<String, Object> params);

    @Override
    public Object lookup(String name) throws NamingException {
        Map<String, Object> params = new HashMap<String, Object>();
        // LdapName parses and unescapes the values. Bad syntax throws InvalidNameException, and ""
        // gives no attributes at all.
        for (Rdn rdn : new LdapName(name).getRdns()) {
            // size() != 1 rejects multi-valued parts such as "a=1+b=2".
            if (rdn.size() != 1 || !getAllowedQueryAttributes().contains(rdn.getType())
                    || params.put(rdn.getType(), rdn.getValue()) != null) {
                throw new InvalidNameException("Invalid query attribute " + rdn + " in " + name);
            }
        }
        if (!checkValidParameters(params)) {
            throw new InvalidNameException("Invalid query parameters: " + name);
        }
        // A query without "action" asks getAction for null. run is called on whatever getAction
        // returns.
        Object action = params.get("action");
        return getAction(action == null ? null : action.toString()).run(this, params);
    }
}
