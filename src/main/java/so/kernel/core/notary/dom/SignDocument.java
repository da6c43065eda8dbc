/*
 * A SignNode whose getRootNode returns the top SignDataSet.
 */
package so.kernel.core.notary.dom;

public interface SignDocument extends SignNode {

    SignDataSet getRootNode();

}
