/*
 * Common contract for every node of the signing tree: a name, a short type code, the parent node
 * and the owning document. Each node can also take its own format, plugin id and plugin parameter.
 */
package so.kernel.core.notary.dom;

import java.text.Format;

import so.kernel.core.notary.plugin.PluginParameterSpec;

public interface SignNode {

    short DATA_NODE = 0;
    short DATA_SET_NODE = 1;
    short SUBDATA_SET_NODE = 2;
    short DOCUMENT_NODE = 3;
    short SUBDOCUMENT_NODE = 4;

    Object getNodeName();

    short getNodeType();

    SignNode getParentNode();
    
    SignDocument getOwnDocument();

    void setFormat(Format format);

    void setPluginId(String pluginId);

    void setPluginParameter(PluginParameterSpec paramSpec);

}
