/*
 * Callback contract that receives a prototype copy and the new value of a changed ReferenceObject.
 */
package so.kernel.core;

public interface CRTM_Listener {
	
	void changedReference(ReferenceObject prototypeCopy,ReferenceObject newValue);
	
}
