package so.kernel.core;

import so.i18n.IntlObj;
import so.kernel.core.events.EventConstants;

/**
 * Unlock operation: finishes by itself, works on keys only and needs no lock on the record.
 */
public class UnlockOperation extends Operation {

  private static final long serialVersionUID = 8038707561328018672L;
  public static final String UNLOCK_OPERATION_ICON_NAME = "img/Unlock_Operation.gif";

  public UnlockOperation() {
    // Defaults to operation id 6 named "Unlock", which also takes part in find.
    this(UNLOCK_OPERATION_ID, "Unlock");
  }

  /**
   * Kontruktor operacji
   *
   * @param id
   *          identyfikator operacji
   * @param name
   *          nazwa operacji
   */
  public UnlockOperation(int id, String name) {
    this(id, name, true);
  }

  /**
   * Kontruktor operacji
   *
   * @param id
   *          identyfikator operacji
   * @param name
   *          nazwa operacji
   * @param inFind
   */
  public UnlockOperation(int id, String name, boolean inFind) {
    this(id, name, lng(name), inFind);
  }

  /**
   * Kontruktor operacji
   *
   * @param {int}
   *          id - numeric id
   * @param {String}
   *          name - name as String
   * @param {so
   *          .i18n.IntlObj} humanName - human readable name
   * @param {boolean}
   *          inFind - if true participate in find operation
   */
  public UnlockOperation(int id, String name, IntlObj humanName, boolean inFind) {
    this(id, name, humanName, UNLOCK_OPERATION_ICON_NAME, inFind);
  }

  /**
   * Kontruktor operacji
   *
   * @param id
   * @param name
   * @param humanName
   * @param icon
   * @param inFind
   */
  public UnlockOperation(int id, String name, IntlObj humanName, String icon, boolean inFind) {
    // The event arrays are null here, so only event 71 is registered; inFind is applied after the
    // chained constructor.
    this(id, name, humanName, icon, null, null);
    inFind(inFind);
  }

  /**
   * Kontruktor operacji
   *
   * @param id
   *          identyfikator operacji
   * @param name
   *          nazwa operacji
   * @param commitEventsBefore
   *          tablica commit owych identyfikatorów zdarzeń, które są wykonywane
   *          przed operacją edycji rekordu
   * @param commitEventsAfter
   *          tablica commit owych identyfikatorów zdarzeń, które są wykonywane
   *          po operacji edycji rekordu
   */
  public UnlockOperation(int id, String name, int[] commitEventsBefore, int[] commitEventsAfter) {
    this(id, name, lng(name), UNLOCK_OPERATION_ICON_NAME, commitEventsBefore, commitEventsAfter);
  }

  /**
   * Kontruktor operacji
   *
   * @param id
   *          identyfikator operacji
   * @param name
   *          nazwa operacji
   * @param {so
   *          .i18n.IntlObj} humanName - ludzka (zrozumiałe) dla usera nazwa
   *          operacji
   * @param icon
   *          ikona operacji
   * @param commitEventsBefore
   *          tablica commit owych identyfikatorów zdarzeń, które są wykonywane
   *          przed operacją edycji rekordu
   * @param commitEventsAfter
   *          tablica commit owych identyfikatorów zdarzeń, które są wykonywane
   *          po operacji edycji rekordu
   */
  public UnlockOperation(int id, String name, IntlObj humanName, String icon, int[] commitEventsBefore, int[] commitEventsAfter) {
    // The order of steps sets the commit sequence: the events before, then 71 as the commit event,
    // then the events after.
    super(id, name, humanName, icon, true);
    setAutoFinish(true);
    onlyKeys(true);
    // Unlocking must not itself require a lock on the record.
    setRequireLock(false);
    addCommitEvents(commitEventsBefore);
    addEventID(EventConstants.UNLOCK_REQUESTED);
    // Event 71 is both added as an event id and marked as the commit event.
    setCommitEvent(EventConstants.UNLOCK_REQUESTED);
    addCommitEvents(commitEventsAfter);
  }
}
