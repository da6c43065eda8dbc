package so.kernel.core.spi;

import java.util.HashMap;
import java.util.Map;

import so.kernel.core.ClientBinderInfo;
import so.kernel.core.ConnectionToServer;

/**
 * The kernel's ClientBinderInfoSpi: one cache per user, the current user being the user of the
 * connection that ConnectionToServer.getConnection() returns. Without a connection every call
 * gets the same cache, kept under no user.
 */
public class CurrentUserCacheProvider implements ClientBinderInfoSpi {

    private final Map<Integer, ClientBinderInfo.UserCache> caches = new HashMap<Integer, ClientBinderInfo.UserCache>();

    @Override
    public synchronized ClientBinderInfo.UserCache getCacheForCurrentUser() {
        // The method is synchronized so that two threads asking for a new user's cache both get
        // the same instance.
        ConnectionToServer connection = ConnectionToServer.getConnection();
        // A null key is valid in a HashMap; it holds the cache used when there is no connection.
        Integer userId = connection == null ? null : connection.getUserId();
        ClientBinderInfo.UserCache cache = caches.get(userId);
        // Caches are never removed, so one stays for each user id ever seen.
        if (cache == null) {
            cache = new ClientBinderInfo.UserCache();
            caches.put(userId, cache);
        }
        return cache;
    }
}
