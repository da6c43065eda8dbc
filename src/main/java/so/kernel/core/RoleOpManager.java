package so.kernel.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * zarzadca dostepu roli do operacji
 */
public final class RoleOpManager{
	/**
	 * Providers are loaded once here, so ones added after class initialization are never
	 * consulted.
	 */
	private static final RoleOpManager instance = new RoleOpManager();
	
	/**
	 * pobranie instancji
	 * 
	 */
	public static RoleOpManager getInstance() {
		return instance;
	} 
	private final List<RoleOpManagerSpi> spis; 
	private RoleOpManager() {
        	ServiceLoader<RoleOpManagerSpi> loader = ServiceLoader.load(RoleOpManagerSpi.class);
		Iterator<RoleOpManagerSpi> it = loader.iterator();
		List<RoleOpManagerSpi> v = new ArrayList<RoleOpManagerSpi>();
		while (it.hasNext()) {
			v.add(it.next());
		}
		// The provider list and its order are fixed for the lifetime of the instance.
		spis = Collections.unmodifiableList(v);
    }
    
    /** Sprawdza czy rola ma dostęp do operacji
     * @see #containsRole(Object,AbstractOperation,int)
     */
	public boolean accessedRole(Object binderName, AbstractOperation op, int roleId) {
		// UKNOWN counts as no access.
		return containsRole(binderName, op, roleId) == AccessState.ACCESSED;
	}
        
     /** Sprawdza czy rola ma dostęp do operacji dla danego konta
      * @see #containsRole(UserId, Object, AbstractOperation, int)
      */
	public boolean accessedRole(UserId user,Object binderName,AbstractOperation op,int roleId) {
		return containsRole(user, binderName, op, roleId) == AccessState.ACCESSED;
	}
    
    /** Sprawdza stan roli dla danej operacji
     * 
     * @param binderName nazwa bindera
     * @param op operacja dla której będzie badany dostęp
     * @param roleId identyfikator roli która należy zbadać
     * @return czy dana operacja i rola jest osiągalna.
     */
	public AccessState containsRole(Object binderName,AbstractOperation op,int roleId) {
		// Providers are combined in list order, and DENIED from any of them returns at once.
		// Otherwise the lowest state seen wins (DENIED < UKNOWN < ACCESSED by declaration order),
		// except that ACCESSED sticks once every provider so far returned it. For example,
		// ACCESSED then UKNOWN gives ACCESSED, but UKNOWN then ACCESSED gives UKNOWN. With no
		// providers the result is UKNOWN.
		boolean accessOne = false;
        AccessState rval = null;
		for (RoleOpManagerSpi spi : spis) {
			AccessState s = spi.containsRole(binderName, op, roleId);
			if ( s==AccessState.DENIED ) {
				return AccessState.DENIED;
			} 
			if ( rval == null ) {
				rval = s;
			} else if ( s.compareTo(rval) < 0 ) {
				rval = s;
			}
			// accessOne turns true only while rval is still ACCESSED, meaning every provider so
			// far said ACCESSED. A later UKNOWN lowers rval but not accessOne.
			if ( rval == AccessState.ACCESSED) {
				accessOne = true;
			}
		}
		if ( rval == null) {
			return AccessState.UKNOWN;
		}
		return accessOne ? AccessState.ACCESSED : rval ; 
	}
	
    
     /** Sprawdza stan roli dla danego użytkownika i operacji.
      * 
      * @param user id użytkownika
      * @param binderName nazwa bindera
      * @param op operacja dla której będzie badany dostęp
      * @param roleId identyfikator roli która należy zbadać
      * @return czy dana operacja i rola jest osiągalna.
      */
	public AccessState containsRole(UserId user,Object binderName,AbstractOperation op,int roleId) {
		// Same combining rules as the overload without user.
		boolean accessOne = false;
		AccessState rval = null;
		for (RoleOpManagerSpi spi : spis) {
			AccessState s = spi.containsRole(user, binderName, op, roleId);
			if ( s==AccessState.DENIED ) {
				return AccessState.DENIED;
			} 
			if ( rval == null ) {
				rval = s;
			} else if ( s.compareTo(rval) < 0 ) {
				rval = s;
			}
			if ( rval == AccessState.ACCESSED ) {
				accessOne = true;
			}
		}
		if ( rval == null) {
			return AccessState.UKNOWN;
		}
		return accessOne ? AccessState.ACCESSED : rval ; 
	}
	

    /** Sprawdza czy którakolwiek z podanych ról ma dostęp
     * @see #containsRole(Object,AbstractOperation,int[])
     */
	public boolean accessedAnyRole(Object binderName, AbstractOperation op, int[] roleId) {
		// Returns true as soon as any role is ACCESSED. UKNOWN and DENIED count as no access.
		final AccessState[] states = containsRole(binderName, op, roleId);
		if ( states == null) {
			return false;
		}
		for (AccessState s : states) {
			if ( s == AccessState.ACCESSED) {
				return true;
			}
		}
		return false;
	}
	
	/** Sprawdza czy którakolwiek z podanych ról ma dostęp dla danego konta
      * @see #containsRole(UserId,Object,AbstractOperation,int[])
      */
	public boolean accessedAnyRole(UserId user,Object binderName,AbstractOperation op,int[] roleId) {
		final AccessState[] states = containsRole(user, binderName, op, roleId);
		if ( states == null) {
			return false;
		}
		for (AccessState s : states) {
			if ( s == AccessState.ACCESSED) {
				return true;
			}
		}
		return false;
	}
	
    /** 
     * Dla każdej roli z roleId zapisuje jej osiągalność
     * w tablicy wyjściowej. W przypadku nieosiągnięcia zwraca false.
     * Wynik posortowany jest jak role przesłane przez parametr roleId
     * @see #containsRole(Object,AbstractOperation,int[])
     */
	public boolean[] accessedRole(Object binderName, AbstractOperation op, int[] roleId) {
		final AccessState[] states = containsRole(binderName, op, roleId);
		// One entry per roleId, in the same order. Every state other than ACCESSED maps to false.
		boolean[] rval = new boolean[roleId.length];
		for (int i = 0; i < rval.length;i++) {
			rval[i] = false;
		}
		if ( states != null ) {
			int min = Math.min(rval.length, states.length);
			for (int i = 0; i < min; i++) {
				rval[i] = states[i] == AccessState.ACCESSED;
			}	
		}
		return rval;
	}
    
    	/** 
         * Tak jak accessedRole(Object,AbstractOperation,int[]) dla danego konta
      * @see #accessedRole(Object,AbstractOperation,int[])
      * @see #containsRole(UserId, Object, AbstractOperation, int[])
      */
	public boolean[] accessedRole(UserId user,Object binderName,AbstractOperation op,int[] roleId) {
		final AccessState[] states = containsRole(user, binderName, op, roleId);
		boolean[] rval = new boolean[roleId.length];
		for (int i = 0; i < rval.length;i++) {
			rval[i] = false;
		}
		if ( states != null ) {
			int min = Math.min(rval.length, states.length);
			for (int i = 0; i < min; i++) {
				rval[i] = states[i] == AccessState.ACCESSED;
			}	
		}
		return rval;
	}	
	
	/** 
     	 * Działa tak jak containsRole(Object,AbstractOperation,int), z tą różnicą, 
     	 * że testuje kolejno role od roleId[0] do roleId[roleId.length-1]
     	 * zwraca tablice osiągalności ról
     	 * 
     	 */
	public AccessState[] containsRole(Object binderName,AbstractOperation op,int[] roleId) {
		// Merges per role, keeping the lowest state any provider reports, with no ACCESSED-sticks
		// rule. Roles [1,2], with provider A giving [ACCESSED, DENIED] and provider B giving
		// [UKNOWN], yield [UKNOWN, DENIED]. Provider arrays shorter than roleId cover only their
		// first entries, and extra entries are ignored. Roles no provider answered become UKNOWN.
		AccessState[] rval = new AccessState[roleId.length];
		int accessed = roleId.length;
		for (RoleOpManagerSpi spi : spis) {
			final AccessState[] states = spi.containsRole(binderName, op, roleId);
			if ( states != null ) {
				int min = Math.min(roleId.length, states.length);
				for (int i = 0; i < min; i++) {
					if ( rval[i] == null || states[i].compareTo(rval[i]) < 0 ) {
						rval[i] = states[i];
						// A role turns DENIED at most once, since nothing is lower, so the counter
						// reaches 0 exactly when every role is DENIED. That early return leaves no
						// null entries.
						if ( rval[i] == AccessState.DENIED ) {
							if ( --accessed == 0 ) {
								return rval;
							}
						}
					}
				}
			}
		}
		for (int i = 0; i < rval.length;i++) {
			if ( rval[i] == null ) {
				rval[i] = AccessState.UKNOWN;
			}
		}
		return rval;
	}
    
    	/** 
     	 * Działa tak jak containsRole(UserId,Object,AbstractOperation,int), z tą różnicą, 
     	 * że testuje kolejno role od roleId[0] do roleId[roleId.length-1]
     	 * zwraca tablice osiągalności ról
     	 * 
     	 */
	public AccessState[] containsRole(UserId user,Object binderName,AbstractOperation op,int[] roleId) {
		// Same rules as the overload without user.
		AccessState[] rval = new AccessState[roleId.length];
		int accessed = roleId.length;
		for (RoleOpManagerSpi spi : spis) {
			final AccessState[] states = spi.containsRole(user, binderName, op, roleId);
			if ( states != null ) {
				int min = Math.min(roleId.length, states.length);
				for (int i = 0; i < min; i++) {
					if ( rval[i] == null || states[i].compareTo(rval[i]) < 0 ) {
						rval[i] = states[i];
						if ( rval[i] == AccessState.DENIED ) {
							if ( --accessed == 0 ) {
								return rval;
							}
						}
					}
				}
			}
		}
		for (int i = 0; i < rval.length;i++) {
			if ( rval[i] == null ) {
				rval[i] = AccessState.UKNOWN;
			}
		}
		return rval;
	}
    
	/** stan dostępu do operacji. DENIED zwrócone przez dowolnego
         * dostawcę przerywa dalsze sprawdzanie, w pozostałych przypadkach
         * zwracany jest stan najmniej optymistyczny, chyba że wcześniej
         * wszyscy dostawcy zwrócili ACCESSED
         */
	public enum AccessState { DENIED, UKNOWN, ACCESSED }
	
}
