/*
 * Base for nodes that hold an ordered list of child nodes, keeping each child's parent link in
 * step with that list. Walks read children by index through size and getNode. getChildData finds a
 * child's data in a data set by the child's name; subclasses override it for other layouts.
 */
package so.kernel.core.notary;

import java.util.ArrayList;
import java.util.List;

import so.kernel.core.Data;
import so.kernel.core.DataSet;

abstract class SignParentNode extends SignNodeBase {

    private static final long serialVersionUID = 4701865079987776818L;
    private final List<SignNodeBase> elements = new ArrayList<>();

    protected SignParentNode() {
    }

    protected SignParentNode(Object name) {
        super(name);
    }

    /**
     * Moving a node detaches it from its old parent first. Adding it again to its current parent
     * changes nothing, so repeat calls create no duplicate entries.
     */
    void addNode(SignNodeBase node) {
        SignParentNode parent = (SignParentNode) node.getParentNode();
        if (parent != null && parent != this) {
            parent.removeNode(node);
        }
        if (parent != this) {
            node.setParentNode(this);
            elements.add(node);
        }
    }

    /**
     * Returns false, and leaves the node alone, when this is not its parent.
     */
    boolean removeNode(SignNodeBase node) {
        SignParentNode parent = (SignParentNode) node.getParentNode();
        if (parent == this) {
            node.setParentNode(null);
            return elements.remove(node);
        }
        return false;
    }

    int size() {
        return elements.size();
    }

    SignNodeBase getNode(int index) {
        return elements.get(index);
    }

    /**
     * A null data set gives null rather than an error.
     */
    Data getChildData(DataSet root, SignNodeBase node) {
        if (root != null) {
            return root.getData(node.getNodeName());
        }
        return null;
    }

    @Override
    public void print(StringBuilder sb, int tab) {
        super.print(sb, tab);
        printProp(sb, tab, "size", size());
        if (size() > 0) {
            printSpace(sb, tab);
            sb.append("{\n");
            for (int i = 0; i < size(); i++) {
                printSpace(sb, tab + 2);
                sb.append("{\n");
                SignNodeBase node = getNode(i);
                node.print(sb, tab + 4);
                printSpace(sb, tab + 2);
                sb.append("}\n");
            }
            printSpace(sb, tab);
            sb.append("}\n");
        }

    }
}
