/*
 * Adds to SignatureRecord2 an immutable list of plugin signatures, each a PluginSign holding a
 * plugin id, a plugin version and two byte arrays. Constructors that take a list store an
 * unmodifiable copy of it. Those without a list use the shared empty list. The copy constructor
 * takes the list from its source when that source implements SignatureRecordPlugin, and
 * getPluginSigns returns the stored list itself.
 */
package so.kernel.core.notary;

import java.io.IOException;
import java.io.Serializable;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import so.kernel.core.notary.dom.SignDocument;

public class SignatureRecord3
	extends SignatureRecord2
	implements SignatureRecordPlugin
{
	
	static final int FIRST_VERSION = 6;
    private final List<PluginSign> pluginSigns;
    
	SignatureRecord3(SignatureRecord2 src) {
        super(src);
        // The list the source returns is stored as it is, without a further copy.
        pluginSigns = pluginSignsOf(src);
    }

    /** The plugin signatures of a record that has them, else none. */
    static List<PluginSign> pluginSignsOf(SignatureRecord2 src) {
        return src instanceof SignatureRecordPlugin ? ((SignatureRecordPlugin) src).getPluginSigns()
                : Collections.<PluginSign>emptyList();
    }

	SignatureRecord3(SignDocument signDocList, X509Certificate certificate,
            int userId) throws IOException {
        super(signDocList, certificate, userId);
        pluginSigns = Collections.emptyList();
    }

	SignatureRecord3(SignDocument signDocList, X509Certificate certificate,
            int userId, CertPath certPath, Date timestamp) throws IOException {
        super(signDocList, certificate, userId, certPath, timestamp);
        pluginSigns = Collections.emptyList();
    }


	SignatureRecord3(SignDocument signDocList, X509Certificate certificate,
            int userId, CertPath certPath, Date timestamp, List<PluginSign> pluginSigns)
                throws IOException {
        super(signDocList, certificate, userId, certPath, timestamp);
        // Copying before wrapping keeps later changes to the caller's list out of this record; a
        // null list throws NullPointerException.
        this.pluginSigns = Collections.unmodifiableList(new ArrayList<PluginSign>(pluginSigns));
    }


	SignatureRecord3(byte[] soSignDocList, X509Certificate certificate,
            int userId, CertPath certPath, Date timestamp) throws IOException {
        super(soSignDocList, certificate, userId, certPath, timestamp);
        pluginSigns = Collections.emptyList();
    }


	SignatureRecord3(byte[] soSignDocList, X509Certificate certificate,
            int userId, CertPath certPath, Date timestamp, List<PluginSign> pluginSigns)
                throws IOException {
        super(soSignDocList, certificate, userId, certPath, timestamp);
        this.pluginSigns = Collections.unmodifiableList(new ArrayList<PluginSign>(pluginSigns));
    }


	@Override
    public List<PluginSign> getPluginSigns() {
        return pluginSigns;
    }
	

	/**
	 * Holds one plugin's signature data exactly as given; the arrays are stored and returned
	 * without copying, so changing one changes what the record holds.
	 */
	public static class PluginSign
		implements Serializable
	{
		
		private String pluginId;
        private String pluginVersion;
        private byte[] sign;
        private byte[] serialized;
        
		PluginSign(String pluginId, String pluginVersion, byte[] sign, byte[] serialized) {
            this.pluginId = pluginId;
            this.pluginVersion = pluginVersion;
            this.sign = sign;
            this.serialized = serialized;
        }
        
		String getPluginId() {
            return pluginId;
        }
        
		String getPluginVersion() {
            return pluginVersion;
        }
        
		byte[] getSign() {
            return sign;
        }
        
		byte[] getSerialized() {
            return serialized;
        }
	}
}
