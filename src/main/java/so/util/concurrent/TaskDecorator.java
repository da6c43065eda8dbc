package so.util.concurrent;

/** Wraps the runnables that the library hands to its worker threads; the default keeps them as they are. */
public abstract class TaskDecorator {

    private static final TaskDecorator INSTANCE = new TaskDecorator() {
        @Override
        public Runnable decorate(Runnable task) {
            return task;
        }
    };

    public static TaskDecorator getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the runnable to run in place of task. Returning task itself means no wrapping.
     */
    public abstract Runnable decorate(Runnable task);
}
