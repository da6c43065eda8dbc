/*
 * Declares the verification result for one plugin of a document as a Notary. Its State enum
 * classifies each outcome as OK, failed or missing, and as partial or fully checked, with
 * conversions between the partial and full forms. startExternalVerify returns a Future, so that
 * result arrives separately from the call.
 */
package so.kernel.core.notary;

import java.io.Serializable;
import java.util.concurrent.Future;

public interface DocPluginVerifyState extends Notary {

	public static enum State implements Serializable {
		OK, FAIL, 
		PARTIAL_OK, PARTIAL_FAIL,
		FULL_CHECKED_OK, FULL_CHECKED_FAIL,
		MISSING_PLUGIN,
		MISSING_IN_SIGNATURE;

		public boolean isPartial() {
			return this == PARTIAL_OK || this == PARTIAL_FAIL;
		}
	
		public boolean isMissing() {
			return this == MISSING_IN_SIGNATURE || this == MISSING_PLUGIN;
		}
		
		/**
		 * Maps every OK variant to PARTIAL_OK and every failing one to PARTIAL_FAIL; the MISSING
		 * states stay as they are.
		 */
		public State toPartial() {
			if (this==OK || this==FULL_CHECKED_OK || this==PARTIAL_OK) {
				return PARTIAL_OK;
			} else if (this==FAIL || this==FULL_CHECKED_FAIL || this==PARTIAL_FAIL) {
				return PARTIAL_FAIL;
			} else {
				return this;
			}
		}
		
		/**
		 * Only partial states change. For example, PARTIAL_FAIL becomes FULL_CHECKED_FAIL, while
		 * plain FAIL stays FAIL.
		 */
		public State toFull() {
			if (this==PARTIAL_OK) {
				return FULL_CHECKED_OK;
			} else if (this==PARTIAL_FAIL) {
				return FULL_CHECKED_FAIL;
			} else {
				return this;
			}
		}
		
		/**
		 * The MISSING states are neither OK nor failed.
		 */
		public boolean isFail() {
			return this == FAIL || this == PARTIAL_FAIL || this == FULL_CHECKED_FAIL;
		}
		
		public boolean isOK() {
			return this == OK || this == PARTIAL_OK || this == FULL_CHECKED_OK;
		}
	};
	
	public State getState();
	
	/**
	 * Returns plugin identifier.
	 */
	public String getPluginId();
	
	public String getPluginInfo();
	
	public String getPluginVersion();
	
	public String getSignedPluginVersion();
	
	public boolean pluginExist();
	
	public Future<State> startExternalVerify();
	
}
