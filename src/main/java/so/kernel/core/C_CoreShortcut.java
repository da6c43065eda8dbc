package so.kernel.core;

public final class C_CoreShortcut {
	
	//aggiornamento degli accessi dello shortcut
	public static final String UPDATE_SHORTCUT_ACCESSES = "updaBSAcc";
	//aggiornamento dello shortcut
	public static final String UPDATE_SHORTCUT = "updBS";
	//binder ShorCut Insert
	public static final String INSERT_SHORTCUT = "insBS";
	//binder ShorCut Delete
	public static final String DELETE_SHORTCUT = "delBS";
	//muove lo shortcut in un'altra folder
	public static final String MOVE_SHORTCUT = "moveBS";
	
	/**
	 * Column keys of the shortcut DataSet; several values repeat those in C_CoreBinder.
	 */
	public static final String ID = "ID";
	
	public static final String NAM = "NAM";
	public static final String SYS= "SYS";
	public static final String BINDERID = "BINDERID";
	public static final String BINDERNAME = "BINDERNAME";
	public static final String PFOLDER = "PFOLDER";
	public static final String VS = "VS";
	public static final String DESC = "DESC";
	public static final String ICON = "ICON";
	public static final String SKIN = "SKIN";
	public static final String TCB = "TCB";
	public static final String TDC = "TDC";
	public static final String TSC = "TSC";
	public static final String VNA = "VNA";
	public static final String VID = "VID";
	
	public static final String BUS = "BUS";
	public static final String OPS = "OPS";
	public static final String OLD = "OLD";
	
	/**
	 * Operation code that changes only the shortcut description.
	 */
	public static final String MODIFY_DESC = "MOD_DESC"; //modifica la descrizione dello shortCut
	
	
	
	/**
	 * Nega l'istanza.
	 */
	private C_CoreShortcut() {
	}
}
