/*
 * Remote RMI interface of the server. login returns a BrokerHandler for a user with optional
 * custom information, and the other calls fetch bundles, properties, the format dictionary and
 * trusted certificates, or change a password. Every method declares RemoteException, as RMI
 * requires.
 */
package so.kernel.core;

import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public interface ServerHandler extends java.rmi.Remote {
	public BrokerHandler login(UserId user, boolean keepRMIConnect, final Map<String, Object> customInfo) throws java.rmi.RemoteException;
	
	public byte[] getBundle(String bundleName, Locale locale, byte[] clientHash) throws java.rmi.RemoteException; 
	
	public String getProperty(String key) throws java.rmi.RemoteException;
	
	public Properties loadClientProperties() throws java.rmi.RemoteException;
	
	public CommonFormatDictionary loadFormatDictionary(byte[] clientHash) throws java.rmi.RemoteException;
	
	public java.util.Set<X509Certificate> getTrustedKeyStore() throws java.rmi.RemoteException;
	
    public BrokerHandler changePass(BrokerHandler oldHandler, UserId user, byte[] encrytedOldPass, char[] oldPass, char[] newPass) throws java.rmi.RemoteException;
}
