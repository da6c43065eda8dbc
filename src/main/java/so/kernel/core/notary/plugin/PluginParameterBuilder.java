/*
 * Turns a decoded id, version, parameter id and payload into a spec.
 */
package so.kernel.core.notary.plugin;

/**
 * Builder nastavení pluginu
 *
 *
 */
public interface PluginParameterBuilder {

    PluginParameterSpec build(String pluginId, String pluginVersion, String paramId, byte[] encoded);
}
