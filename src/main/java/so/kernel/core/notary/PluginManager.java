/*
 * Looks up plugins by id, loading them once per manager through ServiceLoader.
 */
package so.kernel.core.notary;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import so.kernel.core.notary.plugin.Plugin;

final class PluginManager {

	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

	private PluginManager() {
		init();
	}
	
	private void init() {
		ServiceLoader<Plugin> serviceLoader = ServiceLoader.load(Plugin.class);
		Iterator<Plugin> it = serviceLoader.iterator();
		while (it.hasNext()) {
			Plugin plugin = it.next();
			// A plugin whose id is already present replaces the earlier one, so the last one
			// loaded wins.
			plugins.put(plugin.getId(), plugin);
		}
	}
	
	Plugin getPlugin(String pluginId) {
		return plugins.get(pluginId);
	}
	
	/**
	 * Each call builds a new manager and so scans the service providers again.
	 */
	static PluginManager getInstance() {
		return new PluginManager();
	}
	
}
