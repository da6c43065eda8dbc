/*
 * Asks a Data to refresh its value, as a property change rule event with UPDATE_DATA_ID.
 */
package so.kernel.core.events;

import java.beans.PropertyChangeEvent;

import so.kernel.core.Data;

/**
 * Evento enviado ao Data para que este tenha seu valor
 * atualizado
 */
public class UpdateDataEvent
  extends PropertyChangeRuleEvent
{

  private static final long serialVersionUID = 3541709663615352860L;
  static public UpdateDataEvent getSomeEvent ( Data source )
  {
    // The wrapped change is named "UpdateData" and its old and new values are fixed Booleans, not
    // values of the Data.
    PropertyChangeEvent evt =
      new PropertyChangeEvent(
        source, "UpdateData",
        Boolean.TRUE, Boolean.FALSE );
    return new UpdateDataEvent( source,  evt );
  }

  public UpdateDataEvent( Data source, PropertyChangeEvent evt )
  {
    this( source, evt, EventConstants.UPDATE_DATA_ID );
  }

  /**
   * Lets subclasses reuse this construction with their own event id.
   */
  protected UpdateDataEvent( Data source, PropertyChangeEvent evt, int id )
  {
    super( source, evt, id );
  }
}
