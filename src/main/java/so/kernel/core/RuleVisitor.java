/*
 * Callback interface that is given a rule with an event and answers a boolean.
 */
package so.kernel.core;

public interface RuleVisitor {
	public boolean visit(RuleInterface rule, KernelEvent e);
}
