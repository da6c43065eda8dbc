/*
 * A SignNode that maps SubDocument items to SignSubDocument nodes.
 */
package so.kernel.core.notary.dom;

import so.kernel.core.SubDocument;

public interface SignSubDataSet extends SignNode {

    SignSubDocument item(SubDocument subDoc);

    SignSubDocument createModel();

    void includeAll();
}
