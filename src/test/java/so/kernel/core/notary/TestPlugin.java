package so.kernel.core.notary;

import java.util.List;
import java.util.concurrent.Future;

import so.kernel.core.Data;
import so.kernel.core.notary.plugin.Plugin;
import so.kernel.core.notary.plugin.PluginParameterBuilder;
import so.kernel.core.notary.plugin.PluginParameterSpec;
import so.kernel.core.notary.plugin.PluginPartialInfo;

/** The application's part: a plugin that signs the fields bound to it whole, in its own signature. */
public class TestPlugin implements Plugin {

    public String getId() {
        return "test";
    }

    public String getInfo() {
        return "whole fields";
    }

    public String getVersion() {
        return "1";
    }

    public Object getDataContent(PluginPartialInfo sign, String uriReference, Object attachedCahce, PluginParameterSpec parameter) {
        return attachedCahce;
    }

    public boolean isPartial(Data pDataSet, Object cache, PluginParameterSpec param) {
        return false;
    }

    public PluginPartialInfo getPartialInfo(String uriReference, Data pDataSet, Object cache, PluginParameterSpec param) {
        return null;
    }

    public PluginParameterBuilder getPluginParameterBuilder() {
        return null;
    }

    public PluginPartialInfo decodePartialInfo(byte[] encoded) {
        return null;
    }

    public Future<Boolean> startExternalVerify(List<PluginPartialInfo> partInfos) {
        return null;
    }
}
