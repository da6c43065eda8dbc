package so.util.jndi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ldap.Rdn;

import org.junit.jupiter.api.Test;

class ActionContextTest {

    static class Actions extends AbstractActionContext {
        Actions(Hashtable<?, ?> env) {
            super(env);
        }

        protected Collection<String> getAllowedQueryAttributes() {
            return Arrays.asList("binderName", "action");
        }

        protected Action getAction(String name) throws NamingException {
            if (!"echo".equals(name)) {
                throw new InvalidNameException(name);
            }
            return new Action() {
                public Object run(Context ctx, Map<String, Object> params) {
                    return params.get("binderName");
                }
            };
        }

        protected boolean checkValidParameters(Map<String, Object> params) {
            return params.size() == 2;
        }
    }

    private final Context url = new AbstractUnmutableURLContext(null, "so") {
        protected Context getRootContext() {
            return new Actions(getEnvironment());
        }
    };

    @Test
    void queryValuesComeBackAsWritten() throws NamingException {
        for (String name : new String[] { "plain", "a,\"b\"+c=d\\ ", " #x;y" }) {
            assertEquals(name, url.lookup("so:/action=echo,binderName=\"" + Rdn.escapeValue(name) + "\""));
        }
        assertEquals("x", url.lookup("so:binderName=x,action=echo"));
    }

    @Test
    void badQueriesAndWritesAreRefused() {
        assertThrows(InvalidNameException.class, () -> url.lookup("so:/action=echo,binderName=x,other=y"));
        assertThrows(InvalidNameException.class, () -> url.lookup("so:/action=echo,action=echo"));
        assertThrows(InvalidNameException.class, () -> url.lookup("so:/binderName=x"));
        assertThrows(InvalidNameException.class, () -> url.lookup("other:/action=echo,binderName=x"));
        assertThrows(OperationNotSupportedException.class, () -> url.bind("so:/x", "v"));
    }
}
