package so.kernel.core.notification;

/**
 * Notification manager spi
 *
 */
public interface NotificationManagerSpi {
    ////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////
    /**
     * Add a new Notification.
     *
     * @param notification
     * @return
     */
    boolean add(Notification notification);

    /**
     * Create a new Notification
     *
     * @param builder build result
     *
     * @return
     */
    Notification create(NotificationBuilder builder);
}
