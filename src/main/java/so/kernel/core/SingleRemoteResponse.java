/*
 * Serializable container for what the server sends back for one combined request: resource bytes,
 * supported languages, license information, desktop record, reference tables, format dictionary
 * and a byte array held as dl. Each setter checks Global.isServer and calls Util._assert with
 * false and a message when not on the server, then stores the value. Getters return the stored
 * references without copying. clear sets all seven fields back to null so the object can be filled
 * again.
 */
package so.kernel.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import so.kernel.Global;
import so.kernel.Util;

public class SingleRemoteResponse implements Serializable{
	private static final long serialVersionUID= 6322575658069673198L;
	
	private byte[][] resourcesResponse= null;
	private String[] supportedLng= null;
	private Map<String, Object> licenseInfo= null;
	private DesktopRecord loadDesktop= null;
	private ReferenceObject[] availableReferenceTables= null;
	private CommonFormatDictionary formatDictionary;
	private byte[] dl;
	
	/**
	 * This is an ordinary method, not a constructor, because it declares a return type; it only
	 * runs the server-side check and changes no field.
	 */
	public void GroupedClientResponse(){
		if(!Global.isServer())
			Util._assert(false,"SingleRemoteResponse must be initialized only on server side");
	}
	
	public ReferenceObject[] getAvailableReferenceTables() {
		return availableReferenceTables;
	}
	
	public void setAvailableReferenceTables(final ReferenceObject[] availableReferenceTables) {
		if(!Global.isServer())
			Util._assert(false,"SingleRemoteResponse must be initialized only on server side");
		this.availableReferenceTables = availableReferenceTables;
	}
	
	public Map<String, Object> getLicenseInfo() {
		return licenseInfo;
	}
	
	public void setLicenseInfo(final Map<String, Object> licenseInfo) {
		if(!Global.isServer())
			Util._assert(false,"SingleRemoteResponse must be initialized only on server side");
		this.licenseInfo= licenseInfo;
	}
	
	public DesktopRecord getLoadDesktop() {
		return loadDesktop;
	}
	
	public void setLoadDesktop(DesktopRecord loadDesktop) {
		if(!Global.isServer())
			Util._assert(false,"SingleRemoteResponse must be initialized only on server side");
		this.loadDesktop = loadDesktop;
	}
	
	/**
	 * Unlike SingleRemoteRequest, the getters return the stored arrays and map directly, so
	 * changes made by a caller show up in this response.
	 */
	public byte[][] getResourcesResponse() {
		return resourcesResponse;
	}
	
	public void setResourcesResponse(byte[][] resourcesResponse) {
		if(!Global.isServer())
			Util._assert(false,"SingleRemoteResponse must be initialized only on server side");
		this.resourcesResponse = resourcesResponse;
	}
	
	public String[] getSupportedLng() {
		return supportedLng;
	}
	
	public void setSupportedLng(String[] supportedLng) {
		if(!Global.isServer())
			Util._assert(false,"SingleRemoteResponse must be initialized only on server side");
		this.supportedLng = supportedLng;
	}

	public CommonFormatDictionary getFormatDictionary() {
		return formatDictionary;
	}

	public void setFormatDictionary(CommonFormatDictionary formatDictionary) {
		if(!Global.isServer())
			Util._assert(false, "SingleRemoteResponse must be initialized only on server side");
		this.formatDictionary = formatDictionary;
	}

	public void setDL(final byte[] dl) {
		if(!Global.isServer())
			Util._assert(false, "SingleRemoteResponse must be initialized only on server side");
		this.dl = dl;
	}

	public byte[] getDL() {
		return dl;
	}

	/**
	 * Sets all seven fields to null; after this every getter returns null until a setter runs.
	 */
	public void clear(){
		this.resourcesResponse= (byte[][])null;
		this.supportedLng= null;
		this.licenseInfo= null;
		this.loadDesktop= null;
		this.availableReferenceTables= null;
		this.formatDictionary= null;
		this.dl= null;
	}
	
	/**
	 * Plain default serialization: all fields are written and read as declared, so a deserialized
	 * response never goes through the setter checks.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	
}
