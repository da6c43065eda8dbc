/*
 * Pairs a rule with an original kernel event, reusing that event's source and id so both carry the
 * same identity; rule and original event are transient and not serialized.
 */
package so.kernel.core.events;

import so.kernel.core.KernelEvent;
import so.kernel.core.RuleInterface;

public class WaitEvent extends KernelEvent
{
  private static final long serialVersionUID = 1L;

  final transient RuleInterface rule;
  final transient KernelEvent originalEvent;
  
  public WaitEvent( RuleInterface rule,
                    KernelEvent originalEvent )
  {
    super( originalEvent.getSource(), originalEvent.getID() );
    this.rule = rule;
    this.originalEvent = originalEvent;
  }

  public RuleInterface getRule()
  {
    return rule;
  }

  public KernelEvent getOriginalEvent()
  {
    return originalEvent;
  }
}
