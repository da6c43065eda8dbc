package so.kernel.core;

/**
 * Carries either data or a rule, never both; the other one is null.
 */
public class LogEvent {
    private final Integer id;
    private final Data data;
    private final KernelEvent event;
    private final RuleInterface rule;

    public LogEvent(Integer id, Data data, KernelEvent event) {
        this.id = id;
        this.data = data;
        this.event = event;
        this.rule = null;
    }

    public LogEvent(Integer id, RuleInterface rule, KernelEvent event) {
        this.id = id;
        this.rule = rule;
        this.event = event;
        this.data = null;
    }

    /**
     * @return return the id
     */
    public Integer getID() {
        return id;
    }

    /**
     * @return return the id in primitive form
     */    
    public int getId() {
        // Throws NullPointerException if constructed with a null id.
        return id.intValue();
    }    

    /**
     * @return return the data
     */
    public Data getData() {
        return data;
    }

    /**
     * @return return the event
     */
    public KernelEvent getEvnet() {
        return event;
    }

    /**
     * @return return the rule
     */
    public RuleInterface getRule() {
        return rule;
    }
}
