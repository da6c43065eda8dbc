/*
 * Tree node for a SubDataSet. It can hold one child per chosen sub document, a single model
 * sub-document node, or an include-all flag, and make turns that choice into a concrete node for
 * given data. With include-all it adds a node for every sub document. Otherwise it remakes its
 * explicit children by name or, if it has none, applies the model to every sub document and names
 * each result by its keys. Child data is read from the SubDataSet's 'all' data set.
 */
package so.kernel.core.notary;

import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.SubDataSet;
import so.kernel.core.SubDocument;
import so.kernel.core.notary.dom.SignSubDataSet;
import so.kernel.core.notary.dom.SignSubDocument;

class SignSubDataSetNode extends SignParentNode implements SignSubDataSet {

    private static final long serialVersionUID = 6616359671657004233L;
    /**
     * Created on demand by createModel and not added to the child list; repeat calls return the
     * same model.
     */
    private SignSubDocumentNode model;
    private boolean includeAll = false;

    SignSubDataSetNode() {
    }

    SignSubDataSetNode(Object name) {
        super(name);
    }

    @Override
    public short getNodeType() {
        return 2;
    }

    @Override
    public SignSubDocument createModel() {
        if (model == null) {
            model = ownDocument.createSubDocumentNode();
        }
        return model;
    }

    @Override
    public SignSubDocument item(SubDocument subDoc) {
        // The child is named by the sub document's keys, the name getChildData later uses to find
        // its data.
        SignSubDocumentNode node = ownDocument.createSubDocumentNode(subDoc.getKeys());
        addNode(node);
        return node;
    }

    @Override
    public void includeAll() {
        includeAll = true;
    }

    void make(SubDataSet sds) {
        Enumeration<SubDocument> subDocs = sds.getAllElements();
        while (subDocs.hasMoreElements()) {
            SubDocument subdoc = subDocs.nextElement();
            SignSubDocumentNode item = (SignSubDocumentNode) item(subdoc);
            item.includeAll();
            item.make(subdoc);
        }
    }

    @Override
    SignNodeBase make(SignDocumentImpl signdoc, Data data) {
        if (data instanceof SubDataSet) {
            SignSubDataSetNode retval = signdoc.createSubDataSetNode(getNodeName());
            SubDataSet sds = (SubDataSet) data;
            if (model != null) {
                // The model is remade against the data's own model.
                retval.model = (SignSubDocumentNode) model.make(signdoc, sds.getModel());
            }
            if (includeAll) {
                retval.includeAll();
                retval.make(sds);
            } else {
                if (size() > 0) {
                    for (int i = 0; i < size(); i++) {
                        SignNodeBase node = getNode(i);
                        // d is null when the data lacks that name; it is passed on to the child's
                        // make as it is.
                        Data d = sds.getData(node.getNodeName());
                        node = node.make(signdoc, d);
                        retval.addNode(node);
                    }
                } else if (model != null) {
                    Enumeration<SubDocument> subDocs = sds.getAllElements();
                    while (subDocs.hasMoreElements()) {
                        SubDocument subdoc = subDocs.nextElement();
                        SignNodeBase node = model.make(signdoc, subdoc);
                        node.setNodeName(subdoc.getKeys());
                        retval.addNode(node);
                    }
                }
            }
            return retval;
        } else {
            // Any data other than a SubDataSet is rejected.
            throw new IllegalStateException();
        }
    }

    @Override
    Data getChildData(DataSet root, SignNodeBase node) {
        Data rval = null;
        if (root instanceof SubDataSet) {
            SubDataSet sd = (SubDataSet) root;
            DataSet all = sd.getDataSet("all");
            if (all != null) {
                rval = all.getData(node.getNodeName());
            } else {
                // A SubDataSet without 'all' logs a warning and yields null, which the walk
                // records as a problem.
                Logger.getLogger(SignSubDataSetNode.class.getName()).log(Level.WARNING, "The all is null!");
            }
        } else {
            if (root != null) {
                throw new IllegalStateException("There are difference between DOM and Tree Walker. " + root.getName());
            }
        }
        return rval;
    }

    @Override
    protected boolean isIncludeContent() {
        // Answers false, so walks with type set do not return this node's own data, though they
        // still descend into it.
        return false;
    }
}
