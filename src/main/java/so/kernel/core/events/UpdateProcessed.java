package so.kernel.core.events;

import so.kernel.core.KernelEvent;

/**
 * Event to notify kernel that the update operation has finished
 */
public class UpdateProcessed
        extends KernelEvent
{
    private static final long serialVersionUID = -2931917032102038349L;

    /**
     * Event ID 69 marks the end of an update.
     */
    public UpdateProcessed( Object source )
    {
        super(source, EventConstants.UPDATE_PROCESSED );
    }
}
