package so.kernel.core;

/**
 * Interfejs zarzadcy dostepu roli do operacji we wzorcu
 * service provider interface
 */
public interface RoleOpManagerSpi{
	/**
	 * @see RoleOpManager#containsRole(Object,AbstractOperation,int)
	 */
	public RoleOpManager.AccessState containsRole(Object binderName,AbstractOperation op,int roleId);
	
	/**
	 * @see RoleOpManager#containsRole(UserId,Object,AbstractOperation,int)
	 */
	public RoleOpManager.AccessState containsRole(UserId user,Object binderName,AbstractOperation op,int roleId);

	/**
	 * @see RoleOpManager#containsRole(Object,AbstractOperation,int[])
	 */    
	public RoleOpManager.AccessState[] containsRole(Object binderName,AbstractOperation op,int[] roleId);
	
	/**
	 * @see RoleOpManager#containsRole(UserId,Object,AbstractOperation,int[])
	 */    
	public RoleOpManager.AccessState[] containsRole(UserId user,Object binderName,AbstractOperation op,int[] roleId);    
}
