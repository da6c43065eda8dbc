/*
 * Serializable description of what a client asks for in one remote call: resources with hashes,
 * locale, supported languages, license information, desktop, reference tables, format dictionary
 * and document library tree. The fields are protected, so subclasses or code in the same package
 * fill them, and the public readers return copies of the arrays. copyFrom makes this request match
 * another one field by field.
 */
package so.kernel.core;

import java.io.Serializable;
import java.util.Locale;

public class SingleRemoteRequest implements Serializable{
	private static final long serialVersionUID= 6522571158069673198L;
	protected String[] resourcesToLoad= null;
	protected byte[][] resourceHashed= null;
	
	protected Locale locale= null;
	protected boolean supportedLng= false;
	protected boolean licenseInfo= false;
	protected boolean loadDesktop= false;
	protected boolean availableReferenceTables= false;
	protected boolean formatDictionary= false;
	protected byte[] formatDictionaryHash;
	
	protected boolean needsCalling= false;
	protected int desktopVersion;
	protected byte[] desktopHash;

	protected byte[] docLibraryTreeHash;
	protected boolean docLibraryTree;
	
	public boolean isAvailableReferenceTables() {
		return availableReferenceTables;
	}
	
	public byte[] getDesktopHash() {
		// Array getters clone, so a caller cannot change the request's own array, and null stays
		// null.
		return (desktopHash != null) ? desktopHash.clone() : null;
	}
	
	public int getDesktopVersion() {
		return desktopVersion;
	}
	
	public boolean isLoadDesktop() {
		return loadDesktop;
	}
	
	public boolean isLicenseInfo() {
		return licenseInfo;
	}
	
	public boolean isFormatDictionary() {
		return formatDictionary;
	}
	
	public byte[] getFormatDictionaryHash() {
		return formatDictionaryHash != null ? formatDictionaryHash.clone() : null;
	}
	
	public String[] getResourcesToLoad() {
		return resourcesToLoad != null ? resourcesToLoad.clone(): null;
	}
	
	public byte[][] getResourceHashed() {
		// clone of a two-dimensional array is shallow: the outer array is new, but the inner byte
		// arrays are shared with this request.
		return resourceHashed != null ? resourceHashed.clone(): (byte[][])null;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	public boolean isSupportedLng() {
		return supportedLng;
	}
	
	public boolean isDocLibraryTree() {
		return docLibraryTree;
	}
	
	public byte[] getDocLibraryTreeHash() {
		return docLibraryTreeHash != null ? docLibraryTreeHash.clone() : null;
	}
	
	public boolean isCallingNeeded() {
		return needsCalling;
	}
	
	/**
	 * Copies references, not arrays, so after the call both requests share the same arrays, unlike
	 * the cloning getters; a null req throws NullPointerException.
	 */
	public void copyFrom(final SingleRemoteRequest req) {
		resourcesToLoad= req.resourcesToLoad;
		resourceHashed= req.resourceHashed;
		
		locale= req.locale;
		supportedLng= req.supportedLng;
		licenseInfo= req.licenseInfo;
		loadDesktop= req.loadDesktop;
		availableReferenceTables= req.availableReferenceTables;
		formatDictionary= req.formatDictionary;
		formatDictionaryHash= req.formatDictionaryHash;
		
		needsCalling= req.needsCalling;
		desktopVersion= req.desktopVersion;
		desktopHash= req.desktopHash;

		docLibraryTreeHash= req.docLibraryTreeHash;
		docLibraryTree= req.docLibraryTree;
	}
}
