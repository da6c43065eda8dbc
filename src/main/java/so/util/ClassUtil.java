package so.util;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Creates configurable implementations named by system properties. */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * Creates an instance of the class named by the system property key, loaded by the class loader
     * of callerClassName; when the property is unset, the first provider of type registered in
     * META-INF/services (ServiceLoader), else defaultClassName. Returns null when no class is named,
     * or when it cannot be created or is not a type (logged).
     */
    public static Object create(String key, Class<?> type, String defaultClassName, String callerClassName) {
        String name = System.getProperty(key);
        try {
            // Services and named classes resolve through the caller's loader, so classes visible
            // only to that loader are found.
            ClassLoader loader = Class.forName(callerClassName).getClassLoader();
            if (name == null) {
                Iterator<?> providers = ServiceLoader.load(type, loader).iterator();
                if (providers.hasNext()) {
                    // A registered provider wins over defaultClassName, but a set property wins
                    // over both.
                    return providers.next();
                }
                name = defaultClassName;
            }
            // An empty or absent name means no instance rather than an error.
            if (name == null || name.isEmpty()) {
                return null;
            }
            Class<?> c = Class.forName(name, true, loader);
            // Needs an accessible no-argument constructor; a class not of type fails the cast,
            // which is logged below.
            return type.cast(c.getDeclaredConstructor().newInstance());
        } catch (Exception ex) {
            Logger.getLogger(ClassUtil.class.getName()).log(Level.SEVERE, "Cannot create " + name, ex);
            return null;
        }
    }
}
