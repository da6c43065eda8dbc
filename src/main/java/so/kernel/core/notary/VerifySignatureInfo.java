package so.kernel.core.notary;

/**
 * Interface used to obtain verification results, state, and notification about current verification state changes.
 */
public interface VerifySignatureInfo
{
    /**
     * Listeners receive notifications about changes in the current verification state.
     */
    void addNotaryListener(NotaryListener l);
    
    void removeNotaryListener(NotaryListener l);
    
    /**
     * Provides signature object created by verification.
     */
    SignatureInfo getSignatureInfo();
    
    /**
     * Provides current document state.
     */
    DocVerifyState getDocVerifyState();
    
    /**
     * Provides current document state value.
     */
    DocVerifyState.State getState();
}
