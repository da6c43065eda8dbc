package so.kernel.core.rules;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

/** a rule that sends the whole document to the server for verification */

public class KR_DocumentServerVerify extends Rule {

  /**
   * The event's Data must be the Document itself. The copy sent under the same event id is a
   * separate set, not the document.
   */
  public void apply(KernelEvent e) {
    Document doc=(Document)e.getData();
    DataSet source=new DataSet();
    // copy the hierarchical structure of the document
    source.copyFrom(doc);
    // send the whole document to the server
    doc.applyMiddleEvent(e.getID(),source);
  }

}
