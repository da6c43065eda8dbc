/*
 * Holds the root of a tree of signing nodes and walks that tree in step with a DataSet, returning
 * the Data each node names. Every node kind is built through the create methods, so each new node
 * points back to this document. customize builds a new document whose tree is remade against a
 * given DataSet by the root's make. elements and elements2 hand out an inner Enumeration that
 * keeps stacks of the data sets, tree nodes and positions it has descended through. getNode and
 * getProblems accept only those enumerations and read the node last returned and the lookup
 * failures gathered so far.
 */
package so.kernel.core.notary;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.notary.dom.SignDataSet;
import so.kernel.core.notary.dom.SignDocument;

class SignDocumentImpl extends SignNodeBase implements SignDocument {

    private static final String NL = "\n";
    private static final long serialVersionUID = 5253449090582881931L;
    /**
     * Top of the tree, where each walk starts. It is created in the constructor and replaced
     * either by customize on the copy or by setRootNode.
     */
    private SignDataSetNode root;

    SignDocumentImpl() {
        root = new SignDataSetNode();
        // The root is built directly rather than by createDataSetNode, so its owner is set here by
        // hand.
        root.ownDocument = this;
    }

    @Override
    public short getNodeType() {
        return 3;
    }

    @Override
    public SignDataSet getRootNode() {
        return root;
    }

    void setRootNode(SignDataSetNode newRoot) {
        this.root = newRoot;
    }

    /**
     * The new document is passed to the root's make, so nodes built through its create methods
     * name the copy, not this document, as their owner. The cast expects make on a SignDataSetNode
     * to return a SignDataSetNode.
     */
    SignDocumentImpl customize(DataSet doc) {
        SignDocumentImpl retval = new SignDocumentImpl();
        SignDataSetNode sRoot = root;
        retval.root = (SignDataSetNode) sRoot.make(retval, doc);
        return retval;
    }

    /**
     * Each create method sets ownDocument right after construction. Nodes such as
     * SignSubDataSetNode call back into ownDocument to create their own children, so a node made
     * without one of these methods has no document to do that with.
     */
    SignDataNode createDataNode() {
        SignDataNode retval = new SignDataNode();
        retval.ownDocument = this;
        return retval;
    }

    SignDataNode createDataNode(Object name) {
        SignDataNode retval = new SignDataNode(name);
        retval.ownDocument = this;
        return retval;
    }

    SignDataNode createDataNode2() {
        SignDataNode retval = new SignDataNode.SignDataNode2();
        retval.ownDocument = this;
        return retval;
    }

    SignDataNode createDataNode2(Object name) {
        SignDataNode retval = new SignDataNode.SignDataNode2(name);
        retval.ownDocument = this;
        return retval;
    }

    SignDataNode createDataNode3() {
        SignDataNode retval = new SignDataNode.SignDataNode3();
        retval.ownDocument = this;
        return retval;
    }

    SignDataNode createDataNode3(Object name) {
        SignDataNode retval = new SignDataNode.SignDataNode3(name);
        retval.ownDocument = this;
        return retval;
    }

    SignDataSetNode createDataSetNode() {
        SignDataSetNode retval = new SignDataSetNode();
        retval.ownDocument = this;
        return retval;
    }

    SignDataSetNode createDataSetNode2() {
        SignDataSetNode retval = new SignDataSetNode.SignDataSetNode2();
        retval.ownDocument = this;
        return retval;
    }

    SignDataSetNode createDataSetNode(Object name) {
        SignDataSetNode retval = new SignDataSetNode(name);
        retval.ownDocument = this;
        return retval;
    }

    SignDataSetNode createDataSetNode2(Object name) {
        SignDataSetNode retval = new SignDataSetNode.SignDataSetNode2(name);
        retval.ownDocument = this;
        return retval;
    }

    SignDataSetNode createDataSetNode3(Object name) {
        SignDataSetNode retval = new SignDataSetNode.SignDataSetNode3(name);
        retval.ownDocument = this;
        return retval;
    }

    SignSubDataSetNode createSubDataSetNode() {
        SignSubDataSetNode retval = new SignSubDataSetNode();
        retval.ownDocument = this;
        return retval;
    }


    SignSubDataSetNode createSubDataSetNode(Object name) {
        SignSubDataSetNode retval = new SignSubDataSetNode(name);
        retval.ownDocument = this;
        return retval;
    }

    SignSubDocumentNode createSubDocumentNode() {
        SignSubDocumentNode retval = new SignSubDocumentNode();
        retval.ownDocument = this;
        return retval;
    }

    SignSubDocumentNode createSubDocumentNode2() {
        SignSubDocumentNode retval = new SignSubDocumentNode.SignSubDocumentNode2();
        retval.ownDocument = this;
        return retval;
    }

    SignSubDocumentNode createSubDocumentNode(Object name) {
        SignSubDocumentNode retval = new SignSubDocumentNode(name);
        retval.ownDocument = this;
        return retval;
    }

    SignSubDocumentNode createSubDocumentNode2(Object name) {
        SignSubDocumentNode retval = new SignSubDocumentNode.SignSubDocumentNode2(name);
        retval.ownDocument = this;
        return retval;
    }

    @Override
    SignNodeBase make(SignDocumentImpl signdoc, Data data) {
        // The document is not itself remade as a node; customize copies the tree starting from the
        // root instead.
        return null;
    }

    /**
     * Walks the tree depth first. Without code2 each level runs in two phases: while mode is false
     * it returns the data of the level's children in order; then, with mode true, it rescans them
     * and descends into each parent child. Before descending it saves the current data set, node
     * and position on the three stacks, and it restores them when that child is done. With code2
     * it returns only non-parent children, in tree order, descending into parents as it meets
     * them. With type set, a child whose isIncludeContent is false ends the first phase, or is
     * skipped under code2.
     */
    private class EnumerationImpl implements Enumeration<Data> {
        private final Stack<DataSet> sRoot = new Stack<DataSet>();

        private final Stack<SignParentNode> sRootNode = new Stack<SignParentNode>();

        private final Stack<Integer> sPos = new Stack<Integer>();
        /**
         * The data set matching subRootNode; the next element is looked up in it.
         */
        private DataSet subRoot;
        private SignParentNode subRootNode;
        private int nextPos = 0;
        /**
         * False while the cursor points at a child that nextElement may return. True while
         * scanning for children to descend into; nextElement refuses to return anything in that
         * state.
         */
        private boolean mode = false;
        private final boolean type;
        /**
         * True for the flat walk from elements2, false for the two-phase walk from elements.
         */
        private final boolean code2;
        private final List<String> problems = new ArrayList<String>();
        /**
         * Built once, at the first problem, from the outermost data set and walker root; later
         * problems only add their headers.
         */
        private String structMsg = null;
        /**
         * Set once a child parent is missing from the DataSet; the walk is then over.
         */
        private boolean failed = false;

        private EnumerationImpl(DataSet root, boolean type) {
            this.subRoot = root;
            this.subRootNode = SignDocumentImpl.this.root;
            this.type = type;
            this.code2 = false;
        }

        private EnumerationImpl(DataSet root, boolean type, boolean code2) {
            this.subRoot = root;
            this.subRootNode = SignDocumentImpl.this.root;
            this.type = type;
            this.code2 = code2;
        }

        /**
         * Reads the child at nextPos, so callers must keep nextPos below size or the list lookup
         * throws.
         */
        private boolean includeContext() {
            boolean rval = false;
            SignNodeBase node = subRootNode.getNode(nextPos);
            if (node.isIncludeContent()) {
                rval = true;
            }
            return rval;
        }

        @Override
        public boolean hasMoreElements() {
            // After a missing child data set the stacks are left mid-descent, so every later call
            // answers false.
            if (failed) {
                return false;
            }
            if (!code2) {
                // First phase: the child at nextPos can be returned next. With three leaf children
                // and type false, this returns true at nextPos 0, 1 and 2; the third nextElement
                // then resets nextPos to 0 and sets mode.
                if (!mode && nextPos < subRootNode.size() && (!type || includeContext())) {
                    return true;
                }
                // Reaching here in the first phase means the children are used up or an excluded
                // one was met, so the descent scan starts again from the first child.
                if (!mode) {
                    mode = true;
                    nextPos = 0;
                }
            }
            while (nextPos < subRootNode.size()) {
                SignNodeBase node = subRootNode.getNode(nextPos++);
                if (node instanceof SignParentNode) {
                    sRoot.push(subRoot);
                    sRootNode.push(subRootNode);
                    // nextPos already points past this child, so after the later pop the scan
                    // resumes with its next sibling.
                    sPos.push(nextPos);
                    // The lookup uses the current parent's getChildData, which for a
                    // SignSubDataSetNode reads from its 'all' data set. The result must be a
                    // DataSet for the cast to hold.
                    subRoot = (DataSet) subRootNode.getChildData(subRoot, node);
                    // A missing data set is recorded and ends the whole walk rather than being
                    // skipped.
                    if (subRoot == null) {
                        problem(sRoot.peek(), node);
                        failed = true;
                        return false;
                    } else {
                        subRootNode = (SignParentNode) node;
                        nextPos = 0;
                        mode = false;
                        // The recursive call runs the child's own phases and pops back up by
                        // itself. If it finished the whole tree, continue only re-tests the loop
                        // on the restored, exhausted state.
                        if (hasMoreElements()) {
                            return true;
                        } else if (failed) {
                            return false;
                        } else {
                            continue;
                        }
                    }
                } else {
                    if (code2) {
                        // Steps back so nextElement reads this leaf; the step is undone when the
                        // type filter skips it.
                        nextPos--;
                        if (type && !includeContext()) {
                            nextPos++;
                            continue;
                        } else {
                            mode = false;
                            return true;
                        }
                    }
                }
            }
            // This level is finished. The walk either pops to the parent level in descent mode and
            // keeps scanning from the saved position, or ends once the outermost level is done.
            if (nextPos >= subRootNode.size()) {
                if (sRoot.isEmpty()) {
                    return false;
                } else {
                    subRoot = sRoot.pop();
                    subRootNode = sRootNode.pop();
                    nextPos = sPos.pop();
                    mode = true;
                    return hasMoreElements();
                }
            } else {
                return false;
            }
        }

        @Override
        public Data nextElement() {
            // hasMoreElements must be called before this, since only it descends into children and
            // applies the type filter. Calling this in descent mode throws.
            if (mode) {
                throw new NoSuchElementException("Enumeration is empty");
            }
            Data retval = subRootNode.getChildData(subRoot, subRootNode.getNode(nextPos++));
            // A missing leaf is recorded, but null is still returned and the walk goes on.
            if (retval == null) {
                problem(subRoot, subRootNode.getNode(nextPos - 1));
            }
            // In the two-phase walk, returning the last child switches to descent mode.
            if (!code2 && nextPos == subRootNode.size()) {
                nextPos = 0;
                mode = true;
            }
            return retval;
        }

        /**
         * Gives the node whose data was last returned. A nextPos reset to 0 means the last child
         * was returned: with three children the index becomes 3 and node 2 is given.
         */
        SignNodeBase getNode() {
            int index = nextPos;
            if (nextPos == 0) {
                index = subRootNode.size();
            }
            return subRootNode.getNode(index - 1);
        }

        /**
         * The bottom of the stack is the data set the walk began with; with an empty stack the
         * walk is still at the top.
         */
        private DataSet getRootDS() {
            DataSet root = subRoot;
            if (!sRoot.isEmpty()) {
                root = sRoot.get(0);
            }
            return root;
        }

        private SignParentNode getRootNode() {
            SignParentNode root = subRootNode;
            if (!sRootNode.isEmpty()) {
                root = sRootNode.get(0);
            }
            return root;
        }

        /**
         * If the walk's own data set is null, the data set of the failed lookup is shown instead;
         * a failing parent node likewise fills in for a missing walker root.
         */
        private void createStructMsg(DataSet prRoot, SignNodeBase node) {
            if (structMsg == null) {
                DataSet root = getRootDS();
                if (root == null) {
                    root = prRoot;
                }
                String sRootDS = root.toString();
                SignParentNode rootNode = getRootNode();
                if (rootNode == null && node instanceof SignParentNode) {
                    rootNode = (SignParentNode) node;
                }
                String sRootNode = "";
                if (rootNode != null) {
                    sRootNode = rootNode.toString();
                }

                String msg = "The DOM tree is \n" + sRootDS + NL + "The tree walker structure is " + NL + sRootNode;
                structMsg = msg;
            }
        }

        /**
         * dsName shows '<null>' when the lookup had no data set to search.
         */
        private void problem(DataSet prRoot, SignNodeBase node) {
            String dsName = "<null>";
            if (prRoot != null) {
                dsName = prRoot.getLongName();
            }
            String header = "Cannot find data with name " + node.getNodeName() + " in data set " + dsName;
            createStructMsg(prRoot, node);
            problems.add(header);
        }

        /**
         * Returns null when nothing failed. Otherwise it gives one header per failure, each ending
         * in a newline, followed by the structure message.
         */
        private String getProblems() {
            String rval = null;
            if (!problems.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Iterator<String> i = problems.iterator(); i.hasNext();) {
                    String msg = i.next();
                    sb.append(msg).append(NL);
                }
                sb.append(structMsg);
                rval = sb.toString();
            }
            return rval;
        }
    }


    /**
     * The two-phase walk over doc, starting at the root node.
     */
    Enumeration<Data> elements(DataSet doc, boolean type) {
        return new EnumerationImpl(doc, type);
    }

    /**
     * The flat walk that returns only the data of non-parent nodes.
     */
    Enumeration<Data> elements2(DataSet doc, boolean type) {
        return new EnumerationImpl(doc, type, true);
    }

    /**
     * Only enumerations from elements or elements2 carry a cursor; any other type is rejected here
     * and in getProblems.
     */
    SignNodeBase getNode(Enumeration<Data> iterator) {
        if (iterator instanceof EnumerationImpl) {
            return ((EnumerationImpl) iterator).getNode();
        } else {
            throw new IllegalArgumentException("Wrong class type of Iterator.");
        }
    }

    String getProblems(Enumeration<Data> iterator) {
        if (iterator instanceof EnumerationImpl) {
            return ((EnumerationImpl) iterator).getProblems();
        } else {
            throw new IllegalArgumentException("Wrong class type of Iterator.");
        }
    }
}
