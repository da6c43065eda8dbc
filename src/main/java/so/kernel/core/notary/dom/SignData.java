package so.kernel.core.notary.dom;

/**
 * Podepisovaná data.
 */
public interface SignData extends SignNode {

}
