package so.kernel.core;

/**
 * The reference verifier factory that ServiceLoader finds: verifiers that read the document's
 * reference tables.
 */
public class ClientReferenceVerifierFactory extends AbstractReferenceVerifierFactory {
}
