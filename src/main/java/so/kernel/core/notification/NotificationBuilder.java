/*
 * Carries what is needed to create a notification: a Context plus a Type that chooses a text or a
 * progress-bar model. NotificationManager.create passes the builder on to the bound provider's
 * create.
 */
package so.kernel.core.notification;

import so.util.Context;

/**
 * Builder for notification model
 *
 */
public interface NotificationBuilder {

    ////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////
    String CTX_NAME = "name";

    String CTX_DESCRIPTION = "desc";

    String CTX_ICON = "icon";

    String CTX_CAN_BE_REMOVED = "canberemoved";

    String CTX_PROGRESS_BAR_MODEL = "pb.model";

    String CTX_ONE_ACTION = "oaction";

    String CTX_PB_MIN = "pb.min";

    String CTX_PB_MAX = "pb.max";

    String CTX_PB_INDETERMINATE = "pb.indeterminate";

    String CTX_PB_ORIENTATION = "pb.orientation";

    String CTX_PB_STRING = "pb.string";

    String CTX_PB_STRING_PAINTED = "pb.stringPainted";

    /**
     * Alias of Notification.PROPERTY_NAME, so it equals "state" and follows that constant.
     */
    String STATE = Notification.PROPERTY_NAME;

    String PB_VALUE = "pb.value";

    ////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////
    Context getContext();

    Type getType();

    ////////////////////////////////////////////////
    // Models
    ////////////////////////////////////////////////
    /**
     * List of supported progress models
     */
    public enum Type {

        TEXT,
        PROGRESS_BAR
    }
}
