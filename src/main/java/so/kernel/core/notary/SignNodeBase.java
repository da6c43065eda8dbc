/*
 * Common base for every node in the signing tree. It keeps the node's name, owning document and
 * parent, and supplies defaults for optional features that subclasses override. Here the setters
 * for format, plugin id, plugin parameter and partial throw UnsupportedOperationException, while
 * the matching getters return null or false, so a node supports only what its subclass enables.
 * make is the one hook every subclass must supply. print and toString render a node as indented
 * name=value lines inside braces, the form used in the walk's problem messages.
 */
package so.kernel.core.notary;

import java.io.Serializable;
import java.text.Format;

import so.kernel.core.Data;
import so.kernel.core.notary.dom.SignDocument;
import so.kernel.core.notary.dom.SignNode;
import so.kernel.core.notary.plugin.PluginParameterSpec;

abstract class SignNodeBase implements SignNode, Serializable {

    private static final long serialVersionUID = 290882175612577742L;
    static final String NEED_PLUGIN_SUPPORT = "NeetPluginSupport";
    static final String NEED_PLUGINS = "NeetPlugins";
    private static String begin = "{\n";
    private static String end = "}\n";
    private static String separate = "\n";
    private Object name;
    /**
     * Set by the SignDocumentImpl create methods right after construction.
     */
    SignDocumentImpl ownDocument;
    /**
     * Kept in step with the parent's child list by SignParentNode.addNode and removeNode.
     */
    private SignParentNode parent;

    protected SignNodeBase() {

    }

    protected SignNodeBase(Object name) {
        this.name = name;
    }

    @Override
    public final Object getNodeName() {
        return name;
    }

    @Override
    public final SignDocument getOwnDocument() {
        return ownDocument;
    }

    @Override
    public final SignNode getParentNode() {
        return parent;
    }

    @Override
    public void setFormat(Format format) {
        throw new UnsupportedOperationException();
    }

    protected Format getFormat() {
        return null;
    }

    protected boolean isEmptyFormat() {
        return false;
    }

    @Override
    public void setPluginId(String pluginId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected String getPluginId() {
        return null;
    }

    @Override
    public void setPluginParameter(PluginParameterSpec param) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected PluginParameterSpec getPluginParameter() {
        return null;
    }

    protected boolean isPartial() {
        return false;
    }

    protected void setPartial(boolean partial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void setNodeName(Object name) {
        this.name = name;
    }

    void setParentNode(SignParentNode parent) {
        this.parent = parent;
    }

    /**
     * Walks started with type set stop at, or skip, nodes that answer false.
     */
    protected boolean isIncludeContent() {
        return true;
    }

    /**
     * Builds a counterpart of this node for the given data, owned by signdoc.
     */
    abstract SignNodeBase make(SignDocumentImpl signdoc, Data data);

    /**
     * A node type other than the five listed constants prints as 'problem'.
     */
    protected String printNodeType() {
        String rval;
        switch (getNodeType()) {
            case DATA_NODE:
                rval = "DataField";
                break;
            case DATA_SET_NODE:
                rval = "DataSet";
                break;
            case SUBDATA_SET_NODE:
                rval = "SubDataSet";
                break;
            case DOCUMENT_NODE:
                rval = "Document";
                break;
            case SUBDOCUMENT_NODE:
                rval = "SubDocument";
                break;
            default:
                rval = "problem";
                break;
        }
        return rval;
    }

    protected void printSpace(StringBuilder sb, int tab) {
        for (int i = 0; i < tab; i++) {
            sb.append(' ');
        }
    }

    protected void printProp(StringBuilder sb, int tab, String name, Object val) {
        printSpace(sb, tab);
        sb.append(name).append('=');
        if (val instanceof Data) {
            // Data prints itself at indent nt, and the first nt characters of that output are then
            // cut so its first line follows '=' directly. For tab 2 and name 'size', nt is 8.
            int nt = tab + name.length() + 2;
            StringBuilder s = new StringBuilder();
            ((Data) val).print(s, nt);
            s.delete(0, nt);
            sb.append(s.toString());
        } else {
            sb.append(val);
        }
        sb.append(separate);
    }

    public void print(StringBuilder sb, int tab) {
        printProp(sb, tab, "type", printNodeType());
        printProp(sb, tab, "name", getNodeName());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(begin);
        // Properties are indented two spaces inside the braces.
        print(sb, 2);
        sb.append(end);
        return sb.toString();
    }
}
