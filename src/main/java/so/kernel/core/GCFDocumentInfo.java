package so.kernel.core;

/**
 * This is the DocumentInfo used by GCF
 * 
 */
public class GCFDocumentInfo extends DocumentInfo {
    private static final long serialVersionUID = 4394810163608008211L;
    
    public static final String INSTANCE_ID = GCFConstants.DOC_INFO_INSTANCE_ID;
    public static final String IED_ID = "GCF_IED_Id";
    public static final String LOCK="Doc_Lock";

    /**
     * Get the document instance id
     * @return the document instance id
     */
    public Integer getInstanceId(){
        // A stored value that is not an Integer makes this cast throw ClassCastException; a
        // missing property gives null.
        return (Integer)getProperty(INSTANCE_ID);
    }

    /**
     * Set the document instance id
     * @param instanceId the document instance id
     */
    public void setInstanceId(Integer instanceId){
        setProperty(INSTANCE_ID, instanceId);
    }

    /**
     * Get the IED id for this document if it is a known IED document
     * @return the document IED id
     */
    public Integer getIEDId(){
        return (Integer)getProperty(IED_ID);
    }

    /**
     * Set the IED id for this document if it is a known IED document
     * @param IEDId the document IED id
     */
    public void setIEDId(Integer IEDId){
        setProperty(IED_ID, IEDId);
    }
    /**
     * Verify if the document is currently locked in server.
     * @return false only if the property is set to {@code false},
     * true otherwise, also when it was not set.
     */
    public boolean isLock(){
        // A document counts as locked unless the property is exactly Boolean.FALSE, so an unset
        // property reads as locked.
        return !Boolean.FALSE.equals(getProperty(LOCK));
    }
    /**
     * Set a property to indicate that this document instance
     * is locked in the server.
     * @param lock true to lock
     */
    public void setLock(boolean lock){
        // The boolean is boxed, so isLock sees Boolean.FALSE when false is passed.
        setProperty(LOCK,lock);
    }
}
