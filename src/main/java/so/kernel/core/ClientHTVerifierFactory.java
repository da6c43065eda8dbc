package so.kernel.core;

/**
 * The historical table verifier factory that ServiceLoader finds: verifiers that read the
 * document's historized snapshots.
 */
public class ClientHTVerifierFactory extends AbstractHTVerifierFactory {
}
