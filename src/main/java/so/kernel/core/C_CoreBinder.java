/*
 * Holds string constants for binder update operations and for dataset column keys; the private
 * constructor prevents any instance.
 */
package so.kernel.core;

/**
 * Costanti del kernel relative ai binder.
 * 
 */
public final class C_CoreBinder {
	
	
	//operazioni di aggiornamento del binder
	public static final String UPDATE_BINDER_ACCESSES = "update_binder_accesses";
	
	public static final String UPDATE_BINDER_NAME = "update_binder_name";
	
	public static final String UPDATE_BINDER_DOM = "update_binder_dom"; 
	public static final String UPDATE_BINDER_CLT = "update_binder_clt";
	public static final String UPDATE_BINDER_SRV = "update_binder_srv";
	
	public static final String DELETE_BINDER = "delete_binder";
	/**
	 * Operation codes are plain strings, so callers depend on the exact text of each value rather
	 * than on the field name.
	 */
	public static final String INSERT_BINDER = "inser_binder";
	
	//chiavi colonna, identificativi DATASET
	
	public static final String ID = "ID"; //ID DEL BINDER
	
	/**
	 * Each column key's value equals the constant's own name, so the string callers receive
	 * matches the field that holds it.
	 */
	public static final String NAM = "NAM";
	public static final String DOM = "DOM";
	public static final String SRV = "SRV";
	public static final String CLT = "CLT";
	public static final String PRT = "PRT";
	public static final String TCB = "TCB";
	public static final String TDC = "TDC";
	public static final String TSC = "TSC";
	public static final String VNA = "VNA";
	public static final String VID = "VID";
	
	public static final String IDE = "IDE";
	public static final String DSC = "DSC";
	
	public static final String BUS = "BUS";
	public static final String OPS = "OPS";
	public static final String OLD = "OLD";
	
	
	
	
	/**
	 * Nega l'istanza.
	 */
	private C_CoreBinder() {
	}
}
