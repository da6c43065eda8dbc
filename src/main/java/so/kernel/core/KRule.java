/*
 * Named rule that passes each kernel event from apply to perform, an empty hook for subclasses;
 * the default name is empty.
 */
package so.kernel.core;

public class KRule extends Rule {

    private String name;

    public KRule() {
        this("");
    }

    public KRule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected void apply(KernelEvent e) {
        perform(e);
    }

    protected void perform(KernelEvent e) {
    }
}
