package so.kernel.core;

/**
 * Base class for named asynchronous rules in the SignOn Kernel.
 * <br>The default perform implementation does nothing.
 */
public abstract class KAsyncRule extends AsynchronousRule{

    private final String name;

    /**
     * With no name given, the name is the empty string, never null.
     */
    public KAsyncRule(){
        this("");
    }

    public KAsyncRule(String name){
        this.name=name;
    }

    public String getName(){
        return name;
    }

    /**
     * Does nothing, so a subclass that does not override it reacts to no event.
     */
    @Override
    protected void perform(KernelEvent e){}
}
