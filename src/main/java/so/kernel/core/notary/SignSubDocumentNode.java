/*
 * Data-set node for one sub document, whose fields may sit directly in the data set or in its
 * 'normal' or 'keys' parts. findData searches those places in order. fixAddNode files a child
 * under a 'normal' or 'keys' grouping node that mirrors where its data sits, creating that
 * grouping node once and reusing it. The nested variant excludes its content from filtered walks
 * by default and creates nodes of its own kind.
 */
package so.kernel.core.notary;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.SubDocument;
import so.kernel.core.notary.dom.SignSubDocument;

class SignSubDocumentNode extends SignDataSetNode implements SignSubDocument {

    private static final long serialVersionUID = -1414102341689728207L;

    SignSubDocumentNode() {
    }

    SignSubDocumentNode(Object name) {
        super(name);
    }

    @Override
    public short getNodeType() {
        return 4;
    }

    @Override
    SignDataSetNode create(SignDocumentImpl signdoc, Object name) {
        return signdoc.createSubDocumentNode(name);
    }

    @Override
    protected Data findData(DataSet ds, Object name) {
        if (ds instanceof SubDocument) {
            return ((SubDocument) ds).findData(name);
        }
        Data d = ds.getData(name);
        if (d != null) {
            return d;
        }
        DataSet _ds = ds.getDataSet("normal");
        if (_ds != null) {
            d = _ds.getData(name);
            if (d != null) {
                return d;
            }
        }
        _ds = ds.getDataSet("keys");
        if (_ds != null) {
            d = _ds.getData(name);
        }
        return d;
    }

    /**
     * Returns the first direct child data-set node with that name, or null.
     */
    private SignDataSetNode findNode(SignDataSetNode root, String name) {
        SignDataSetNode rval = null;
        for (int i = 0; rval == null && i < root.size(); i++) {
            SignNodeBase node = root.getNode(i);
            if (node instanceof SignDataSetNode && name.equals(node.getNodeName())) {
                rval = (SignDataSetNode) node;
            }
        }
        return rval;
    }

    private SignDataSetNode searchNode(SignDocumentImpl signdoc, SignDataSetNode root, String name) {
        SignDataSetNode rval = findNode(root, name);
        if (rval == null) {
            // Uses the inherited create rather than this class's override.
            rval = super.create(signdoc, name);
            root.addNode(rval);
        }
        return rval;
    }

    @Override
    protected void fixAddNode(SignDocumentImpl signdoc, SignDataSetNode set, SignNodeBase node, Data d, Object nodeName) {
        // The data must have a parent. Data whose parent is neither 'normal' nor 'keys' goes
        // straight under set.
        DataSet dsParent = d.getParent();
        SignDataSetNode root = set;
        if ("normal".equals(dsParent.getName())) {
            root = searchNode(signdoc, set, "normal");
        } else if ("keys".equals(dsParent.getName())) {
            root = searchNode(signdoc, set, "keys");
        }
        root.addNode(node);
    }

    static class SignSubDocumentNode2 extends SignSubDocumentNode {

        private static final long serialVersionUID = -2890979535570973701L;
        /**
         * Starts true, so this variant's content stays excluded unless changed.
         */
        private boolean skipContent = true;

        protected SignSubDocumentNode2() {
        }

        protected SignSubDocumentNode2(Object name) {
            super(name);
        }

        @Override
        public void excludeContent() {
            skipContent = true;
        }

        @Override
        protected boolean isIncludeContent() {
            return !skipContent;
        }

        @Override
        SignDataSetNode create(SignDocumentImpl signdoc, Object name) {
            return signdoc.createSubDocumentNode2(name);
        }
    }
}
