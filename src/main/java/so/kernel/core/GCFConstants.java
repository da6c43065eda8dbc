package so.kernel.core;

/**
 * Useful constants for the GCF DocumentInfo properties.
 * 
 */
public final class GCFConstants {
    /**
     * A constant to save and retrieve a Document Status
     */
    public final static String DOC_INFO_STATUS="Status";
    /**
     * A constant to save and retrieve a Document Version
     */
    public final static String DOC_INFO_VERSION="Version";
    /**
     * A constant to save and retrieve a Document Instance Id
     */
    public final static String DOC_INFO_INSTANCE_ID="GCF_Doc_Instance_Id";
    /**
     * A constant to save and retrieve a Document IED Id
     */
    public final static String DOC_INFO_IED="GCF_IED_Id";
    /**
     * A constant to save and retrieve a Document Owner
     */
    public final static String DOC_INFO_OWNER="GCF_Owner";
    /**
     * A constant to save validated signatures of a Document
     */
    public final static String DOC_SIGNATURES="GCF_Signs";
    /**
     * Prevents from instantiation
     */
    private GCFConstants(){}
}
