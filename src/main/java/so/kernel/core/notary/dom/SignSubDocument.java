/*
 * A SignDataSet with no added members, typed as sub-document node.
 */
package so.kernel.core.notary.dom;

public interface SignSubDocument extends SignDataSet {

}
