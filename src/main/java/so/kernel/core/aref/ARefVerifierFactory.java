/*
 * Holds one process-wide ARefVerifierFactory. The static initializer takes the first provider that
 * ServiceLoader finds, and setFactory can replace it later. Subclasses supply verifiers for a
 * Document or for an event name.
 */
package so.kernel.core.aref;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.ARefVerifier;
import so.kernel.core.Document;

public abstract class ARefVerifierFactory {
    private static ARefVerifierFactory factory;

    static {
        ServiceLoader<ARefVerifierFactory> loader = ServiceLoader.load(ARefVerifierFactory.class);
        Iterator<ARefVerifierFactory> it = loader.iterator();
        try {
            // Only the first provider is used; with none registered, factory stays null and
            // getFactory returns null until setFactory is called.
            if (it.hasNext()) {
                ARefVerifierFactory verifierFactory = it.next();
                factory = verifierFactory;
            }
        } catch (ServiceConfigurationError ex) {
            // A broken provider configuration is logged and leaves factory null instead of failing
            // class initialization.
            Logger.getLogger(ARefVerifierFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    protected ARefVerifierFactory() {
    }
    
    public abstract ARefVerifier getVerifier(Document doc);
    public abstract ARefVerifier getVerifier(String eventName);
    
    public static ARefVerifierFactory getFactory() {
        return factory;
    }
    
    public static void setFactory(ARefVerifierFactory fact) {
        factory = fact;
    }
    
}
