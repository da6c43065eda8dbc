/*
 * Declares a contract that reports a version number and a list of plugin signatures.
 */
package so.kernel.core.notary;

import java.util.List;

public interface SignatureRecordPlugin {
	
	int getVersion();
	List<SignatureRecord3.PluginSign> getPluginSigns();
}
