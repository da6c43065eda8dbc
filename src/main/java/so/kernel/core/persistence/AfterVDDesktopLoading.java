package so.kernel.core.persistence;

/**
 * The interface should be implemented by objects to perform an action after deserialization of the desktop object inside Virtual Desktop.
 * 
 * Tasks added through {@link #addTask(Runnable)} are postponed until the loading of the desktop has finished.
 */
public interface AfterVDDesktopLoading {

    /**
     * Adds a task that should be executed after deserialization of the panel.
     * 
     * @param action the task
     */
    void addTask(Runnable action);

}
