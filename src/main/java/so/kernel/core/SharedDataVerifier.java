/*
 * Base for data verifiers whose subclasses override verifyDOM or verifyData. Callers enter through
 * doVerifyDOM or doVerifyData, which store an Environment holding the error container and three
 * helper verifiers in a per-thread slot, run the hook, and then restore the previous Environment
 * even if the hook throws. Inside a hook the getters and setError read that slot, so calling them
 * outside a doVerify run on the same thread throws IllegalStateException. Errors collect in a
 * DataVerifierErrorContainer as message, destination and clean-check triples.
 */
package so.kernel.core;

import java.util.ArrayList;
import java.util.List;

import so.util.LazyObjectCreator;
import so.util.LazyPool;

public abstract class SharedDataVerifier 
{
	/**
	 * Fixed bundle of what one verification run needs; aref is null when one of the shorter
	 * doVerify overloads started the run.
	 */
	private final static class Environment
	{
		final DataVerifierErrorContainer error;
		final ReferenceVerifier ref;
		final HTVerifier ht;
		final ARefVerifier aref;
		
		Environment(final DataVerifierErrorContainer error, final ReferenceVerifier ref, final HTVerifier ht, final ARefVerifier aref)
		{
			this.error= error;
			this.ref= ref;
			this.ht= ht;
			this.aref= aref;
		}
	}
	
	public void verifyDOM(final so.kernel.core.DataSet documentNormalFields) {}
	
	/** verification hook for a single data, empty by default **/
	public void verifyData(final Data d) {}
	
	/**
	 * Per-thread, so one verifier instance can run on several threads at once and each thread sees
	 * its own container; nested runs on one thread stack because setEnvironment hands back the
	 * outer value for restoring.
	 */
	private final ThreadLocal<Environment> enviromnet= new ThreadLocal<Environment>();
	
	/**
	 * All four getters fail the same way when no run is active on the current thread.
	 */
	public final DataVerifierErrorContainer getErrorContainer() {
		final Environment env= enviromnet.get();
		if (env == null) throw new IllegalStateException("Illegal use of DataVerifier");
		return env.error;
	}
	
	public final ReferenceVerifier getReferenceVerifier() {
		final Environment env= enviromnet.get();
		if (env == null) throw new IllegalStateException("Illegal use of DataVerifier");
		return env.ref;
	}
	
	public final HTVerifier getHTVerifier() {
		final Environment env= enviromnet.get();
		if (env == null) throw new IllegalStateException("Illegal use of DataVerifier");
		return env.ht;
	}
	
	public final ARefVerifier getARefVerifier() {
		final Environment env= enviromnet.get();
		if (env == null) throw new IllegalStateException("Illegal use of DataVerifier");
		return env.aref;
	}
	
	/**
	 * Returns the previous value so the caller can restore it; at the outermost level that value
	 * is null, so restoring leaves the thread with no Environment.
	 */
	private Environment setEnvironment(final Environment env) {
		final Environment oldEnv= enviromnet.get();
		enviromnet.set(env);
		return oldEnv;
	}
	
	public final void doVerifyDOM(final DataVerifierErrorContainer container, final ReferenceVerifier ref
			, final HTVerifier ht, final so.kernel.core.DataSet documentNormalFields) 
	{
		// Delegates with a null ARefVerifier, so getARefVerifier returns null during this run.
		doVerifyDOM(container, ref, ht, (ARefVerifier)null, documentNormalFields);
	}
	
	public final void doVerifyDOM(final DataVerifierErrorContainer container, final ReferenceVerifier ref
			, final HTVerifier ht, final ARefVerifier aref, final so.kernel.core.DataSet documentNormalFields) 
	{
		final Environment env= setEnvironment(new Environment(container, ref, ht, aref));
		// The finally block restores the outer Environment even when verifyDOM throws; without it,
		// later use on this thread would see stale verifiers instead of getting
		// IllegalStateException.
		try{
			verifyDOM(documentNormalFields);
		}
		finally{
			setEnvironment(env);
		}
	}
	
	public final void doVerifyData(final DataVerifierErrorContainer container, final ReferenceVerifier ref
			, final HTVerifier ht, final Data documentNormalFields) 
	{
		doVerifyData(container, ref, ht, (ARefVerifier)null, documentNormalFields);
	}
	
	public final void doVerifyData(final DataVerifierErrorContainer container, final ReferenceVerifier ref
			, final HTVerifier ht, final ARefVerifier aref, final Data documentNormalFields) 
	{
		final Environment env= setEnvironment(new Environment(container, ref, ht, aref));
		
		try{
			verifyData(documentNormalFields);
		}
		finally{
			setEnvironment(env);
		}
	}
	
	public static class DataVerifierErrorContainer {
		/**
		 * getInstance draws containers from this shared pool, which creates them on demand, rather
		 * than building a new one per call; nothing in this class empties errors when a container
		 * is handed out, so clear() is what resets one.
		 */
		private final static LazyPool<DataVerifierErrorContainer> pool= new LazyPool<DataVerifierErrorContainer>(
				new LazyObjectCreator<DataVerifierErrorContainer>() {
					@Override
					public DataVerifierErrorContainer create() {
						return new DataVerifierErrorContainer();
					}
				}
				, 100);
		
		private static class ErrorItem {
			final MessageDestination error;
			final String errorMessage;
			final MessageDestination cleanCheck;
			
			public ErrorItem(final MessageDestination error, final String errorMessage, final MessageDestination cleanCheck) {
				this.error= error;
				this.errorMessage= errorMessage;
				this.cleanCheck= cleanCheck;
			}
		}
		
		/**
		 * Kept in insertion order, so an index means the same error in getErrorAt, getErrorDataAt
		 * and getCleanCheckDataAt; an index outside 0 to getErrorSize()-1 throws
		 * IndexOutOfBoundsException.
		 */
		private final List<ErrorItem> errors= new ArrayList<ErrorItem>();
		
		public void setError(final MessageDestination error, final String errorMessage, final MessageDestination cleanCheck) {
			errors.add(new ErrorItem(error, errorMessage, cleanCheck));
		}
		
		public void clear() {
			errors.clear();
		}
		
		public boolean hasError() {
			return getErrorSize() > 0;
		}
		
		public int getErrorSize() {
			return errors.size();
		}
		
		public String getErrorAt(final int index) {
			return errors.get(index).errorMessage;
		}
		
		public MessageDestination getErrorDataAt(final int index) {
			return errors.get(index).error;
		}
		
		public MessageDestination getCleanCheckDataAt(final int index) {
			return errors.get(index).cleanCheck;
		}
		
		public static DataVerifierErrorContainer getInstance() {
			return pool.get();
		}
	}

	/**
	 * The error destination also serves as the clean check destination.
	 */
	public void setError(final MessageDestination error, final String errorMessage) {
		setError(error, errorMessage, error);
	}
	
	public void setError(final MessageDestination error, final String errorMessage, final MessageDestination cleanCheck) {
		// getErrorContainer throws IllegalStateException outside a doVerify run on this thread, so
		// errors can be recorded only from inside a hook.
		final DataVerifierErrorContainer errorContainer= getErrorContainer();
		if (errorContainer == null) throw new IllegalStateException("Illegal use of DataVerifier");
		errorContainer.setError(error, errorMessage, cleanCheck);
	}
	
	/**
	 * Same chaining as Rule.getList: shadows are attached to the first one in order, and an empty
	 * list gives null.
	 */
	public static MessageDestination getList(final MessageDestination... list) {
		if (list.length == 0) return null;
		MessageDestination result= list[0].shadow();
		for (int i= 1; i < list.length; i ++){
			result.attach(list[i].shadow());
		}
		return result;
	}
}
