/*
 * Contract for a plugin that signs parts of data. It identifies itself by id, info and version,
 * and reports partial-signing information for a Data value under a URI reference, using a
 * caller-supplied cache object and parameter spec. It can also decode that information from bytes
 * and start external verification of several parts as a Future.
 */
package so.kernel.core.notary.plugin;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

import so.kernel.core.Data;

/**
 * Plugin pro podepisování částí dat.
 */
public interface Plugin {

    String getId();

    /**
     * Informace o zásuvném modulu.
     *
     * @return
     */
    String getInfo();

    /**
     * Verze zásuvného modulu.
     *
     * @return
     */
    String getVersion();

    Object getDataContent(PluginPartialInfo sign, String uriReference, Object attachedCahce, PluginParameterSpec parameter) throws IOException;

    boolean isPartial(Data pDataSet, Object cache, PluginParameterSpec param) throws IOException;

    PluginPartialInfo getPartialInfo(String uriReference, Data pDataSet, Object cache, PluginParameterSpec param) throws IOException;

    /**
     * PluginParameters.useFromPlugin calls this to rebuild a decoded generic spec into the
     * plugin's own spec type.
     */
    public PluginParameterBuilder getPluginParameterBuilder();

    PluginPartialInfo decodePartialInfo(byte[] encoded) throws IOException;

    Future<Boolean> startExternalVerify(List<PluginPartialInfo> partInfos);
}
