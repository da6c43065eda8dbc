/*
 * Holds shared prototype events that the rest of the kernel can compare against or attach. Each
 * constant is frozen with setReadOnly, so calling attach on it returns null and its chain cannot
 * change. To extend a constant, attach it to another event, which clones it first. Constants built
 * from a source use a fresh Data; the rest get a plain Object source from the id-only constructor.
 */
package so.kernel.core;

import so.kernel.core.events.DataChangedEvent;
import so.kernel.core.events.DataChangingEvent;
import so.kernel.core.events.DataVerify;
import so.kernel.core.events.EventConstants;
import so.kernel.core.events.FinalVerification;

public class KernelEventConstants  {

  public static final KernelEvent ANY_EVENT = new KernelEvent(EventConstants.EVENT_ANY).setReadOnly(); 
  public static final KernelEvent IMPOSSIBLE_EVENT = new KernelEvent(EventConstants.EVENT_IMPOSSIBLE).setReadOnly();
  
  public static final KernelEvent FIELD_CHECK = (new DataVerify(new Data())).setReadOnly();
  
  public static final KernelEvent DATA_CHANGED = DataChangedEvent.getSomeEvent (new Data()).setReadOnly();
  public static final KernelEvent DATA_CHANGING = DataChangingEvent.getSomeEvent (new Data()).setReadOnly();
  public static final KernelEvent DATA_VERIFY = (new DataVerify(new Data())).setReadOnly();

  public static final KernelEvent DOCUMENT_VERIFY = (new FinalVerification(new Data())).setReadOnly();

  public static final KernelEvent DOCUMENT_ALWAYS_VERIFY = (new KernelEvent(new Data(), EventConstants.DOCUMENT_ALWAYS_VERIFY_ID)).setReadOnly();
  
  /**
   * attach must run before setReadOnly. attach returns the receiver, but on a frozen event it
   * would return null and leave the constant null. The result is a two-link chain:
   * FinalVerification followed by a data-changed event.
   */
  public static final KernelEvent DOCUMENT_CHECK = (new FinalVerification(new Data())).attach(DataChangedEvent.getSomeEvent (new Data())).setReadOnly();  
  public static final KernelEvent DOCUMENT_FINAL_VERIFICATION = (new FinalVerification(new Data())).setReadOnly();
  


  /**
   * Shares its id with VISUAL_FACET_ERROR_CLEANER below. equals and hasEvent therefore treat the
   * two as the same, while equalsAll tells them apart by this extra data-changed link.
   */
  public static final KernelEvent VISUAL_FACET_ERROR = (new KernelEvent(EventConstants.VISUAL_FACET_INTERNAL_ERROR)).attach(DataChangedEvent.getSomeEvent (new Data())).setReadOnly();
  public static final KernelEvent VISUAL_FACET_ERROR_CLEANER = (new KernelEvent(EventConstants.VISUAL_FACET_INTERNAL_ERROR)).setReadOnly();
  
  public static final KernelEvent OPERATION_DONE = (new KernelEvent(EventConstants.OPERATION_DONE_ID)).setReadOnly();
  
  public static final KernelEvent GUI_LOCK = (new KernelEvent(EventConstants.GUI_LOCK_ID)).setReadOnly();

  /**
   * The id used here is PREPARE_DOCUMENT_TO_SEND_ID, whatever the field name suggests.
   */
  public static final KernelEvent FINAL_ACTION_REQUESTED = (new KernelEvent(EventConstants.PREPARE_DOCUMENT_TO_SEND_ID)).setReadOnly();
  
  public static final KernelEvent GUI_PAGE_GAIN_FOCUS =     new KernelEvent(EventConstants.GUI_PAGE_GAIN_FOCUS).setReadOnly();
  public static final KernelEvent GUI_FORM_GAIN_FOCUS =     new KernelEvent(EventConstants.GUI_FORM_GAIN_FOCUS).setReadOnly();
  public static final KernelEvent GUI_DOCUMENT_INIT =       (new KernelEvent(EventConstants.DOCUMENT_GUI_INIT_ID)).setReadOnly();
  public static final KernelEvent DOCUMENT_INIT =           (new KernelEvent(EventConstants.DOCUMENT_INIT_ID)).setReadOnly();
  public static final KernelEvent DO_CLOSE_DOCUMENT =       (new KernelEvent(EventConstants.DO_CLOSE_ID)).setReadOnly();  
  public static final KernelEvent DOCUMENT_CLOSED =         (new KernelEvent(EventConstants.DOCUMENT_CLOSED)).setReadOnly();

  public static final KernelEvent SUB_DOCUMENT_INIT =       (new KernelEvent(EventConstants.SUB_DOCUMENT_INIT_ID)).setReadOnly();
  public static final KernelEvent SEND_MAIL =        new KernelEvent(EventConstants.SEND_MAIL_ID).setReadOnly();

  public static final KernelEvent DOCUMENT_IMPORTED =     (new KernelEvent(EventConstants.DOCUMENT_IMPORTED_EVENT_ID)).setReadOnly();
  

}
