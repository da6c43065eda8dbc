/*
 * Plain holder of a Context and a Type for NotificationBuilder. Both values are fixed at
 * construction because there are no setters. With the no-arg constructor, both getters therefore
 * always return null.
 */
package so.kernel.core.notification.impl;

import so.kernel.core.notification.NotificationBuilder;
import so.util.Context;

/**
 * Basic implementation
 *
 */
public class NotificationBuilderImpl implements NotificationBuilder {
    ///////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////
    private Context context;

    private Type type;

    ///////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////
    /**
     * Default constructor
     */
    public NotificationBuilderImpl() {
    }

    /**
     * Constructor
     * 
     * @param context
     * @param type
     */
    public NotificationBuilderImpl(Context context, Type type) {
        // Both values are stored as passed, with no copy and no null check, so either may be null.
        this.context = context;
        this.type = type;
    }

    ///////////////////////////////////////////////////////
    // Getters
    ///////////////////////////////////////////////////////
    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public Type getType() {
        return this.type;
    }
}
