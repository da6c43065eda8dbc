/*
 * Plugin parameters, described by plugin id, version, parameter id and an encoded byte payload.
 */
package so.kernel.core.notary.plugin;

import java.io.IOException;

/**
 * Konfigurace pro plugin
 *
 *
 */
public interface PluginParameterSpec {

    String getPluginId();

    String getPluginVersion();

    String getParamId();

    byte[] encoded() throws IOException;
}
