package so.kernel.core.events;

import java.io.File;
import java.io.InputStream;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.xml.Document2XMLSpec;

/**
 * This  event is dispatched by the kernel to BAG
 * XML handling capabilities. Information will be collected about
 * listeners and since BAG is a regular listener, it will catch the event and act accordingly. <BR>
 * The XML will be supplied in a string buffer or a piped output stream once the event returns. <BR>
 * Once returned from a BAG refresh we will receive the objects as the document has been modified.<BR>
 * <br>
 * The easiest form here would be to wrap data in a ByteArrayInputStream.  <br> 
 * That method does not require a well formed XML (unlike java.beans.XMLDecoder)<BR>
 * 
 *  IMPORT example:
 *<src> Doc.blockEvents();<br>
 *<src> ResultEvent re=conn.dispatchEvent(new ImportEvent(doc,true,true)); // onlyread XML<br>
 *<src> vector.clear();<br>
 *<src> vector.put(v[0],"ONLYREAD XML IMPORT"); <br>
 *<src> vector.unlock();<br>
 *<src> vector.put(v[1],re.getXMLData()); <br>
 *<src> Doc.clear();<br>
 *<src>Doc.unblockEvents();<br><br>
 *<src>
    Doc.blockEvents();<br>
    ResultEvent re=conn.dispatchEvent(new ImportEvent(doc,true,false)); // onlyread XML<br>
    vector.clear();<br>
    vector.put(v[0],"XML IMPORT"); <br>
    vector.unlock();<br>
    vector.put(v[1],re.getXMLData()); <br>
    Doc.clear();<br>
    Doc.unblockEvents();<br>
                 <br>
 
     Doc.blockEvents();<br>
     ResultEvent re=conn.dispatchEvent(new ImportEvent(doc,new ByteArrayInputStream(new String(sampleXML).getBytes()),true)); // onlyread XML<br>
     vector.clear();<br>
     vector.put(v[0],"onlyread XMLPART IMPORT"); <br>
     vector.unlock();<br>
     vector.put(v[1],re.getXMLData()); <br>
     Doc.clear();<br>
     Doc.unblockEvents();<br><br>
     // Doc.clear();<br> clears a document, whether is root or a linked child, it clears its data regardless
     
     
     Doc.blockEvents();<br>
     ResultEvent re=conn.dispatchEvent(new ImportEvent(doc,new ByteArrayInputStream(new String(sampleXML).getBytes()),true)); // onlyread XML<br>
     vector.clear();<br>
     vector.put(v[0],"onlyread XMLPART IMPORT"); <br>
     vector.unlock();<br>
     vector.put(v[1],re.getXMLData()); <br>
     Doc.clear();<br>
     Doc.unblockEvents();<br><br>
	<br>
	<br>
	<br>
	<br>
                 <br>
                    Doc.blockEvents();<br>
                    ResultEvent re=conn.dispatchEvent(new ImportEvent(doc,true,false),doc.getXMLSpecFactory().getXmlInputStream()); // onlyread XML<br>
                    vector.clear();<br>
                    vector.put(v[0],"XML LIVE IMPORT"); <br>
                    vector.unlock();<br>
                    vector.put(v[1],re.getXMLData()); <br>
                    String xmlSt=re.getXMLData().toString();<br>
     </src>
	 */

public class ImportEvent extends KernelEvent {

    /**
     * version numbering
     */
    private final static long serialVersionUID = -316034165056801351L;

        /**
     * Dispatching GCE input item in case you want to import from a stream
     * object
     */
    private InputStream in;
    
    
    /**
     * Flag true if this is only a reader operation. This can be later used
     * to optimize the information flow
     * For special cases, such as reading a comment before accepting or refusing
     * importing. The following Graphical path can be taken to have a similar action:
     * File->Document operations -> Import Here (onlyread=true) and then InportXML o
     * the real interesting stuff..
     */
    private boolean onlyRead=false;
    
    

    /**
     * Dispatching SCE this is the SCE item on clipboard
     */
    private boolean fromClipboard=false;

             
    /**
     * The result cast. 
     */
    private DataSet result;
    
    
    /**
     * Dispatching SCE this is the spi-compliant import item
     */
    private Document2XMLSpec spi=null;
		
    /**
     * Whether to import using spi
     */
    private  boolean  setSpi=false;
	
    /**
     * the selected file (for GUI side)
     */
    private File selectedFile=null;
 	
    /* error pointer */
    private Exception error=null;
 
    /**
        	 * Creates a ImportEvent object
        	 *@param source the Document to import. It must be not null!
        	 */
        public ImportEvent(Document source) {
                // The base for every other constructor: source and ID are set here, and the other
                // fields keep their defaults (no stream, not clipboard, not read-only, no spec).
                super(source,so.kernel.core.events.EventConstants.IMPORT_EVENT_ID);
        }
    
    /**
        	 * Creates a ImportEvent object. If fromClipboard is true, the imported content will be taken from
        	 * the system clipboard, else it will be taken from a streem (see)
        	 * <BR>
        	 * <BR>
        	 * Dispatched object will be modified with the result of the content transfer (such the number
        	 * of objects loaded so far, objects themselves, format etc).
        	 * @param source the Document to import
        	 * @param fromClipboard equals true if content to be imported comes from the system clipboard
        	 * @param onlyRead equals true if you don't want to update your Document, just inspect it
        	 */
        public ImportEvent(Document source,boolean fromClipboard,boolean onlyRead) {
                // Chained through this(source), so the event ID is set in one place.
                this(source);
                // Clipboard and stream are alternatives; this constructor leaves in null.
                this.fromClipboard=fromClipboard;
                // With onlyRead true, the consumer should inspect the data without updating the
                // document.
                this.onlyRead=onlyRead; 
        }
    
    /**
        	 * Creates a ImportEvent object. If fromClipboard is false, the object reads the content from
        	 * the parameter
        	 * <BR>
        	 * <BR>
        	 * Dispatched object will be modified with the result of the content transfer (such the number
        	 * of objects laaded so far, objects themselves, format etc).
        	 * @param source the Document to import
        	 * @param in the inputstream that has the data
        	 * @param onlyRead equals true if you don't want to update your Document, just inspect it
        	 */
        public ImportEvent(Document source,InputStream in,boolean onlyRead) {
                // Chained so the event ID stays consistent.
                this(source);
                // Set before the stream is assigned; order does not matter since these are
                // independent fields.
                this.onlyRead=onlyRead;
                // Forced false so that a stream import is never also marked as a clipboard import.
                this.fromClipboard=false;
                // A null stream is stored as is and looks the same as no stream to getInputStream.
                this.in=in;
        }
        
        /**
        	 * Creates a ImportEventobject. If fromClipboard is true, the imported content will be taken from
        	 * the system clipboard, else it will be taken from a stream (see)
        	 * <BR>
        	 * <BR>
        	 * Dispatched object will be modified with the result of the content transfer (such the number
        	 * of objects laaded so far, objects themselves, format etc).
        	 * @param source the Document to import
        	 * @param fromClipboard equals true if content to be imported comes from the system clipboard
        	 */
        public ImportEvent(Document source,boolean fromClipboard) {
                // Chained so the event ID stays consistent.
                this(source);
                // onlyRead keeps its default of false, so the import updates the document.
                this.fromClipboard=fromClipboard;                        
        }

        /**
        	 * Creates a ImportEvent object. If fromClipboard is false, the object reads the content from
        	 * the parameter
        	 * <BR>
        	 * <BR>
        	 * Dispatched a SCE will be modified with the result of the content transfer (such the number
        	 * of objects laaded so far, objects themselves, format etc).
        	 * @param source the Document to import
        	 * @param in the inputstream that has the data
        	 */
        public ImportEvent(Document source,InputStream in) {
                // Chained so the event ID stays consistent.
                this(source);
                // Stream import: the clipboard flag is forced off.
                this.fromClipboard=false;
                // Stored as given; may be null.
                this.in=in;
        }
            
    /**
     * Creates a ImportEvent object that imports using the given spec
     * <BR>
     * <BR>
     * Dispatched a SCE will be modified with the result of the content transfer (such the number
     * of objects laaded so far, objects themselves, format etc).
     * @param source the Document to import
     * @param spi the spec used for the import
     */
    public ImportEvent(Document source,Document2XMLSpec spi) {
            // Chained so the event ID stays consistent.
            this(source);
            // Neither stream nor clipboard is set; the spec alone drives the import.
            this.spi=spi;
            // The flag marks the spec constructor even when spi is null; isSpecSet() reports the
            // flag, not a null check.
            this.setSpi=true;
    }
    
    /**
         * Creates a ImportEvent object. If fromClipboard is true, the imported content will be taken from
         * the system clipboard
         * <BR>
         * <BR>
         * Dispatched a SCE will be modified with the result of the content transfer (such the number
         * of objects laaded so far, objects themselves, format etc).
         * @param source the Document to import
         * @param fromClipboard equals true if content to be imported comes from the system clipboard
         * @param spi the spec used for the import
         */
    public ImportEvent(Document source,boolean fromClipboard,Document2XMLSpec spi) {
            // Chained so the event ID stays consistent.
            this(source);
            // Clipboard flag from the caller.
            this.fromClipboard=fromClipboard;
            // The spec is stored alongside the clipboard flag.
            this.spi=spi;
            // Marks the spec as supplied.
            this.setSpi=true;
    }
        
    /**
     * Creates a ImportEvent object. The object reads the content from
     * the parameter
     * <BR>
     * <BR>
     * Dispatched a SCE will be modified with the result of the content transfer (such the number
     * of objects laaded so far, objects themselves, format etc).
     * @param source the Document to import
     * @param in the inputstream that has the data
     * @param spi the spec used for the import
     */
    public ImportEvent(Document source,InputStream in,Document2XMLSpec spi) {
            // Chained so the event ID stays consistent.
            this(source);
            // Stream import: the clipboard flag is forced off.
            this.fromClipboard=false;
            // Stored as given; may be null.
            this.in=in;
            // Spec used together with the stream.
            this.spi=spi;
            // Marks the spec as supplied.
            this.setSpi=true;
    }
            
    /**
     * Creates a ImportEvent object. If fromClipboard is true the content is read
     * from the system clipboard
     * <BR>
     * <BR>
     * Dispatched a SCE will be modified with the result of the content transfer (such the number
     * of objects laaded so far, objects themselves, format etc).
     * @param source the Document to import
     * @param fromClipboard equals true if content to be imported comes from the system clipboard
     * @param onlyRead equals true if you don't want to update your Document, just inspect it
     * @param spi the spec used for the import
     */
    public ImportEvent(Document source,boolean fromClipboard, boolean onlyRead, Document2XMLSpec spi) {
            // Chained so the event ID stays consistent.
            this(source);
            // Clipboard flag from the caller.
            this.fromClipboard=fromClipboard;
            // Read-only inspect mode from the caller.
            this.onlyRead=onlyRead;
            // Spec used for parsing.
            this.spi=spi;
            // Marks the spec as supplied.
            this.setSpi=true;
    }

    /**
     * Creates a ImportEvent object. The object reads the content from
     * the parameter
     * <BR>
     * <BR>
     * Dispatched a SCE will be modified with the result of the content transfer (such the number
     * of objects laaded so far, objects themselves, format etc).
     * @param source the Document to import
     * @param in the inputstream that has the data
     * @param onlyRead equals true if you don't want to update your Document, just inspect it
     * @param spi the spec used for the import
     */
    public ImportEvent(Document source, InputStream in,boolean onlyRead, Document2XMLSpec spi) {
            // Chained so the event ID stays consistent.
            this(source);
            // Stream import: the clipboard flag is forced off.
            this.fromClipboard=false;
            // Read-only inspect mode from the caller.
            this.onlyRead=onlyRead;
            // Stored as given; may be null.
            this.in=in;
            // Spec used for parsing.
            this.spi=spi;
            // Marks the spec as supplied.
            this.setSpi=true;
    }
            
    /**
         * tell whether the content is imported from the system clipboard
         */
    public boolean isImportFromClipboard() {
                // False for every stream constructor and for the Document-only constructor.
                return fromClipboard;
    }

    /**
     * get the InputStream. May return null, if no parameterized supplied
     */
    public InputStream getInputStream() {
            // Null unless a stream constructor was used.
            return in;
    }
        
    /**
     * Return if is only a read operation or not
     */
    public boolean isOnlyRead() {
            // Defaults to false; only the constructors that take onlyRead can set it to true.
            return onlyRead;
    }

    /**
     * returns the result
     */
    public DataSet getResult() {
            // Null until a consumer calls setResult.
            return result;
    }


    /**
     * set the result
     */
    public void setResult(DataSet aResult) {
            // Written by the consumer after the import; overwrites any earlier result.
            this.result=aResult;
    }
    
    
    /**
     * Return the SPI. May return null, if no parameterized supplied
     */

    public Document2XMLSpec getSpec() {
        // Can be null even when isSpecSet() is true.
        return spi;
    }
      
    /**
     * check if SPI is set
     */
      
    public boolean isSpecSet() {
    // True only for the spec constructors.
    return setSpi;
    }

    /**
     * @param selectedFile The selectedFile to set.
     */
    public void setSelectedFile(File selectedFile) {
        // Written by the GUI side after dispatch.
        this.selectedFile = selectedFile;
    }

    /**
     * @return Returns the selectedFile.
     */
    public File getSelectedFile() {
        // Null unless setSelectedFile was called.
        return selectedFile;
    }

    /**
     * If an import error occured this will be set here
     */
    public void setError(Exception e) {
        // Passing null clears the error.
        error = e;
    }

    /**
     * check if error
     */
    public boolean hasError() {
        // Reports only the last setError call.
        return error != null;
    }

    /**
     * retrieve error
     */
    public Exception getError() {
        // Null when no error is recorded.
        return error;
    }

}
