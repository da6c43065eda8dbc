/*
 * A property change rule event, with VETOABLE_CHANGE_ID by default, that a handler can veto.
 */
package so.kernel.core.events;

import java.beans.PropertyChangeEvent;

import so.kernel.core.Data;

/**
 * An rule event used to let vetos in adapters
 */
public class VetoableChangeRuleEvent
  extends PropertyChangeRuleEvent
{

  private static final long serialVersionUID = -6352079801202581289L;

  public VetoableChangeRuleEvent( Data source, PropertyChangeEvent evt )
  {
    this( source, evt, EventConstants.VETOABLE_CHANGE_ID );
  }

  protected VetoableChangeRuleEvent(
      Data source, PropertyChangeEvent evt, int id )
  {
    super( source, evt, id );
  }

  /**
   * Vetoing means consuming the event through the superclass.
   */
  public void veto()
  {
    super.consume();
  }
}
