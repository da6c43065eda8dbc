/*
 * Process-wide entry point for notifications that delegates to a service provider found through
 * ServiceLoader. Its single instance binds to one provider for its whole lifetime. If no provider
 * is found, each method returns false or null instead of failing. createAndAdd chains create and
 * then add.
 */
package so.kernel.core.notification;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Notification manager
 *
 */
public final class NotificationManager {
    ///////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////
    private static final Logger logger = Logger.getLogger(NotificationManager.class.getName());

    /**
     * Created eagerly when the class initializes, so the provider lookup runs only once.
     */
    private static final NotificationManager instance = new NotificationManager();

    private final NotificationManagerSpi spi;

    ///////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////
    /**
     * Singleton instance
     *
     * @return
     */
    public static NotificationManager getInstance() {
        return instance;
    }

    private NotificationManager() {
        // Use the first service provider found
        ServiceLoader<NotificationManagerSpi> loader = ServiceLoader.load(NotificationManagerSpi.class);
        Iterator<NotificationManagerSpi> it = loader.iterator();
        NotificationManagerSpi spi = null;

        // The loop stops at the first non-null provider; any later providers are ignored.
        while (it.hasNext()) {
            spi = it.next();
            if(spi!=null) {
                break;
            }
        }

        // A missing provider is only logged, not thrown, which leaves spi null.
        if (spi == null) {
             // Missing Service Provider of SPI
            logger.log(Level.WARNING, "Missing Service Provider for {0}.", NotificationManager.class.getSimpleName());
        }

        this.spi = spi;
    }

    ///////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////
    /**
     * Add a new Notification.
     *
     * @param notification
     * @return
     */
    public boolean add(Notification notification) {
        return (spi != null)?spi.add(notification):false;
    }

    /**
     * Create a new Notification
     *
     * @param builder build result
     *
     * @return
     */
    public Notification create(NotificationBuilder builder) {
        if(spi == null) {
            return null;
        }
        return spi.create(builder);
    }

    /**
     * Create and insert a notification
     *
     * @param builder
     * @return
     */
    public boolean createAndAdd(NotificationBuilder builder) {
        Notification notification = create(builder);
        // Adds only when create produced a notification, so a missing provider or a null result
        // from the provider gives false.
        return (notification != null)?add(notification):false;
    }
}
