package so.util.jndi.prop;

/**
 * Reads system properties, as System.getProperty does, but never throws: it is called from static
 * initializers, and where a security manager refuses the read (applet mode) the property counts as unset.
 */
public final class SysPropUtil {

    private SysPropUtil() {
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * key must not be null or empty. System.getProperty throws for those, and only
     * SecurityException is caught here.
     */
    public static String getProperty(String key, String def) {
        try {
            // def is also returned when the property is simply unset.
            return System.getProperty(key, def);
        } catch (SecurityException e) {
            return def;
        }
    }
}
