/*
 * Keeps per-binder named variables, each optionally expiring a given number of hours after it is
 * set, guarded by a per-instance reader/writer mutex. A single static root instance maps each
 * binder key to its own child environment, building one on demand through a lazy map the first
 * time that key is looked up. Expiry is checked on use: get drops an expired entry, getName skips
 * it and saveDesktop leaves it out. saveDesktop and loadDesktop share one stream layout of
 * (timeout, name, value) triples closed by a terminator string.
 */
package so.kernel.core;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.Mutex;
import so.util.concurrent.Builder;
import so.util.concurrent.LazyConcurrentHashMap;
import so.util.concurrent.LazyMap;

//spazio di lavoro con variabili (eventualmente a scadenza) associato ai singoli binder
public class BinderSpaceEnvironment implements DesktopObject {

	/**
	 * Variable values by name; in the root instance the values are the child environments, keyed
	 * by binder key.
	 */
	protected Map<String,Object> variables;
	/**
	 * Absolute expiry instants in epoch milliseconds; a name with no entry here never expires.
	 */
	protected Map<String,Long> timeouts;
	
	/**
	 * Calls the overridable createVariableMap, so a subclass override runs before the subclass's
	 * own fields are assigned.
	 */
	private BinderSpaceEnvironment(){
		timeouts = new HashMap<String,Long>();
		variables = createVariableMap();
	}
	
	//questo metodo puo' essere overriddato dal RootBinderSpaceEnvironment, nel caso
	//il BindSpaceEnv root prenda in carico anche la creazione dei sub-Binder_Env
	protected Map<String,Object> createVariableMap(){
		return new HashMap<String,Object>();
	}
	
	/**
	 * Iterates a read-only view of the live key set without taking the mutex; keys whose timeout
	 * has passed but which have not yet been removed are included.
	 */
	public Iterator<String> variableKeys(){
		return Collections.unmodifiableCollection(variables.keySet()).iterator();
	}
	
	/**
	 * Removing the timeout turns a name that was earlier set with an expiry into a permanent
	 * variable.
	 */
	public void set(String name,Object value){
		mutex.enterWriter();
		try{
			variables.put(name,value);
			timeouts.remove(name);
		}finally{
			mutex.leaveWriter();
		}
	}
	
	//timeout espresso in ore
	public void set(String name,Object value,int timeout){
		mutex.enterWriter();
		try{
			variables.put(name,value);
			// Hours become milliseconds in long arithmetic: a timeout of 2 gives now + 7,200,000.
			// With 0 the entry expires as soon as the clock moves past now; a negative value is
			// already expired.
			timeouts.put(name, System.currentTimeMillis()+(timeout*3600000l));
		}finally{
			mutex.leaveWriter();
		}
	}
	
	/**
	 * Returns null both for an unknown name and for an expired one; an expired entry is also
	 * removed through zap.
	 */
	public Object get(String name){
		mutex.enterReader(); 
		try{
			if(expire(name))
				return null;
			return variables.get(name);
		}finally{
			mutex.leaveReader();
		}
	}
	
	/**
	 * Matches the value by identity (==), not equals, and returns the first non-expired name met
	 * in map iteration order. The search for '#' starts at index 1 and only the text after it is
	 * returned: "a#b" gives "b", "x#y#z" gives "y#z", while "#a" has no '#' past index 0 and comes
	 * back whole.
	 */
	public String getName(Object v){
		if(v == null)
			return null;
		mutex.enterReader();
		try{
			for(Entry<String,Object> e : variables.entrySet()){
				if(v == e.getValue()){
					String name = e.getKey();
					if(checkExpire(name)==false){
						int i = name.indexOf('#', 1); //deve essere un volore > 0
						if(i > 0)
							return name.substring(i+1);
						return name;
					}
				}
			}
			return null;
		}finally{
			mutex.leaveReader();
		}
	}
	
	public void zap(String name){
		mutex.enterWriter();
		try{
			timeouts.remove(name);
			variables.remove(name);
		}finally{
			mutex.leaveWriter();
		}
	}
	
	/**
	 * Tests expiry without side effects; a deadline equal to the current millisecond still counts
	 * as live.
	 */
	private boolean checkExpire(String name){
		Long l = timeouts.get(name);
		if(l!=null && l<System.currentTimeMillis())
			return true;
		return false;
	}
	
	/**
	 * Same test as checkExpire, but an expired name is also removed through zap.
	 */
	private boolean expire(String name){
		Long l = timeouts.get(name);
		if(l!=null && l<System.currentTimeMillis()){
			zap(name);
			return true;
		}
		return false;
	}
	
	@Override
	public void saveDesktop(DesktopOutputStream sos) throws IOException {
		// Expired entries are skipped, so the stream holds only live variables. Each one writes
		// its timeout first, which is null when the variable has none.
		mutex.enterWriter();
		try{
			for(Entry<String,Object> e : variables.entrySet()){
				String name = e.getKey();
				Long timeout = timeouts.get(name);
				if(timeout!=null && timeout<System.currentTimeMillis())
					continue;
				sos.writeObject(timeout);
				sos.writeObject(name);
				sos.writeObject(e.getValue());
			}
			sos.writeObject(STREAM_TERMINATOR);
		}finally{
			mutex.leaveWriter();
		}
	}

	@Override
	public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {	
		// Starts from fresh maps made by createVariableMap, so the root gets a lazy map again and
		// any previous contents are dropped.
		variables = createVariableMap();
		timeouts = new HashMap<String, Long>();
		while(true){
 			Object timeout = sis.readObject();
			if(STREAM_TERMINATOR.equals(timeout))
				break;
			String name = (String)sis.readObject();
			Object value = sis.readObject();
			// A null timeout marks a permanent variable. Only non-null deadlines go into timeouts,
			// and they are restored unchanged, so an entry already past its deadline is dropped on
			// its next get.
			if(timeout == null){
				variables.put(name, value);
				continue;
			}
			variables.put(name, value);
			timeouts.put(name,(Long)timeout);
		}
	}
	
	/*
	 * -----------------------------------------------------------------------
	 * PARTE STATICA DELLA CLASSE: il rootEnvironment e' dotato di una Mappa
	 * sulla quale, oltre a caricare e salvare le variabili, si attivano e
	 * si zappano le env dei vari Binder
	 * -----------------------------------------------------------------------
	 */
	
	private static final String STREAM_TERMINATOR = new String("");
	
	
	
	
	//RootBindSpaceEnv, si occupa di gestire la mappa delle environment
	private static class RootBinderSpaceEnvironment extends BinderSpaceEnvironment{
		

		/**
		 * Thread-local, so a lookup on one thread never sees a flag that the builder set on
		 * another thread.
		 */
		private final ThreadLocal<Boolean> tlBuilt = new ThreadLocal<Boolean>();
		//indica che nel thread corrente e' stata appena creata una environment
		
		
		@Override
		protected Map<String,Object> createVariableMap(){			
			// Builds an empty child environment for each missing key and flags the current thread.
			// tlBuilt is read only inside make, because the base constructor calls this override
			// before tlBuilt is assigned.
			return new LazyConcurrentHashMap<String,Object>(
					new Builder<String,Object>(){
						public Object make(String name) throws Exception{
							tlBuilt.set(Boolean.TRUE);
							return new BinderSpaceEnvironment(); 
				   }
			});
		}
		
		/**
		 * Clears and refills the existing maps instead of replacing them, so the root keeps its
		 * lazy variable map.
		 */
		private void setAll(BinderSpaceEnvironment tmp){
			mutex.enterWriter();
			try{
				variables.clear();
				timeouts.clear();
				variables.putAll(tmp.variables);
				timeouts.putAll(tmp.timeouts);
			}finally{
				mutex.leaveWriter();
			}
		}
		
		//metodi di servizio
		private BinderSpaceEnvironment getAndCreateIfAbsent(String clazz){
			mutex.enterReader();
			try{
				// If this call built the environment, tlBuilt is set, and a leftover timeout under
				// the same key is removed so the fresh child does not inherit it.
				BinderSpaceEnvironment rval = (BinderSpaceEnvironment)((LazyMap)variables).getAndCreateIfAbsent(clazz);
				//se l'environment e' stata appena creata, si rimuove un eventuale timeout residuo
				if(tlBuilt.get()!=null){
					mutex.enterWriter();
					try{
						timeouts.remove(clazz);
					}finally{
						mutex.leaveWriter();
					}
				}
				return rval;
			}finally{
				// Reset in finally, so a flag left by one lookup cannot make a later lookup on the
				// same thread clear a timeout.
				tlBuilt.set(null);
				mutex.leaveReader();
			}
		}
		
	}

	//root environment e mutex
	private static final RootBinderSpaceEnvironment rootEnvironment = new BinderSpaceEnvironment.RootBinderSpaceEnvironment();
	/**
	 * Each instance, root and child alike, has its own mutex over its variables and timeouts.
	 */
	protected final Mutex mutex = new Mutex();
	
	/**
	 * Reads one environment inside a block and copies its contents into the root. It pairs with
	 * saveRootEnvironmentDesktop, which writes the root inside a block.
	 */
	public static void loadRootEnvironmentDesktop(DesktopInputStream sis) throws ClassNotFoundException, IOException {
		sis.beginBlock();
		BinderSpaceEnvironment tmp = (BinderSpaceEnvironment)sis.readObject();
		rootEnvironment.setAll(tmp);
		sis.endBlock();
	}
	
	public static void saveRootEnvironmentDesktop(DesktopOutputStream sos) throws IOException {
		sos.beginBlock();
		sos.writeObject(rootEnvironment);
		sos.endBlock();
	}
	
	/**
	 * Creates an empty environment the first time a key is asked for.
	 */
	public static BinderSpaceEnvironment getBinderSpaceEnvironment(String clazz){
		return rootEnvironment.getAndCreateIfAbsent(clazz);
	}

	/**
	 * Package-private; after deletion, the next lookup of the same key builds a new empty
	 * environment.
	 */
	static void deleteBinderSpaceEnvironment(String clazz) {
		rootEnvironment.zap(clazz);
	}
	
	
	
}
