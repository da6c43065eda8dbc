/*
 * Names and codes shared by the signature file format: a timestamp text pattern, a namespace,
 * element and attribute names, and numeric type codes. SignaturesParser uses the element names as
 * its default tag table. Callers may rename them there, but changing a value here changes which
 * element the parser recognises by default.
 */
package so.kernel.core.notary;

/**
 * Signature file constants.
 */
public class XMLConstant
{
    /**
     * Pattern letters read as year, month, day separated by dots, then 24-hour hours, minutes and
     * seconds.
     */
    public static final String TIMESTAMP_PATTERN = "yyyy.MM.dd HH:mm:ss";
    
    /**
     * Empty namespace. SignaturesParser matches elements by qualified name and never checks a
     * namespace.
     */
    public static final String NS = "";

    /**
     * Default element names. Their positions in SignaturesParser.S_TAGS, not their order here,
     * decide which command each one maps to.
     */
    public static final String TAG_SIGNATURES  = "signatures"; 
    public static final String TAG_SIGNATURE   = "signature";
    public static final String TAG_TW          = "treewalker";
    public static final String TAG_USERID      = "userid";
    public static final String TAG_TIMESTAMP   = "timestamp";
    public static final String TAG_CERTIFICATE = "certificate";
    public static final String TAG_CERTPATH    = "certpath";
    public static final String TAG_USERPATH    = "userpath";
    public static final String TAG_DS          = "ds";
    public static final String TAG_DE          = "de";
    public static final String TAG_SDS         = "sds";
    public static final String TAG_ITEM        = "item";
    public static final String TAG_USERINFO    = "userinfo";
    public static final String TAG_SERVERINFO  = "serverinfo";
    public static final String TAG_KEYS        = "keys";
    public static final String TAG_KEY         = "key";
    public static final String TAG_CONTENT     = "content";
    public static final String TAG_DIGEST      = "digest";
    public static final String TAG_SERIALIZE   = "serialize";
    public static final String TAG_FORMAT      = "format";
    public static final String TAG_PLUGINS     = "plugins";
    public static final String TAG_PLUGIN      = "plugin";
    public static final String TAG_PLUGIN_VER  = "pluginver";
    public static final String TAG_NODE_PLUGIN = "nodeplugin";
    public static final String TAG_PLUGIN_PARAM = "pluginparam";
    
    /**
     * Attribute names. The parser passes every element's attributes to the handler without reading
     * them, so any meaning these names carry is given elsewhere.
     */
    public static final String ATTR_NAME       = "name";
    public static final String ATTR_SC         = "skipcontent";
    public static final String ATTR_ID         = "id";
    public static final String ATTR_FULLNAME   = "fullname";
    public static final String ATTR_SERVER_ID  = "serverid";
    public static final String ATTR_TYPE       = "type";
    public static final String ATTR_FORMAT     = "format";
    public static final String ATTR_VERSION    = "version";
    public static final String ATTR_PARTIAL    = "partial";
    
    /**
     * Type codes numbered consecutively from 0 for byte to 9 for time, so each code is distinct
     * and fits a switch or an array index.
     */
    public static final int TYPE_BYTE       = 0;
    public static final int TYPE_SHORT      = 1;
    public static final int TYPE_INT        = 2;
    public static final int TYPE_LONG       = 3;
    public static final int TYPE_BIGINT     = 4;
    public static final int TYPE_FLOAT      = 5;
    public static final int TYPE_DOUBLE     = 6;
    public static final int TYPE_BIGDECIMAL = 7;
    public static final int TYPE_STRING     = 8;
    public static final int TYPE_TIME       = 9;
}
