/*
 * Service interface that hands out the UserCache for the current user.
 */
package so.kernel.core.spi;

import so.kernel.core.ClientBinderInfo;

public interface ClientBinderInfoSpi {
    ClientBinderInfo.UserCache getCacheForCurrentUser();
}
