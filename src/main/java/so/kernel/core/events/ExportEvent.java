package so.kernel.core.events;

import java.io.File;
import java.io.OutputStream;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.xml.Document2XMLSpec;

/**
 * This is dispatched by the kernel in order to add value to BAG
 * XML handling capabilities. Information will be collected about
 * listeners and since BAG is a regular listener, it will catch the event and act accordingly. <BR>
 * <code>
 * <src><BR>
   ResultEvent re=conn.dispatchEvent(new ExportEvent(doc,true)); // clipboard XML<BR>
   <BR>
   vector.clear();<BR>
   vector.put(v[0],"CLIPBOARD XML EXPORT"); <BR>
   vector.unlock();<BR>
   vector.put(v[1],re.getXMLData()); <BR>
   Doc.clear();<BR>
   Doc.unblockEvents();<BR>
   <BR>
   <BR>
   Doc.blockEvents();<BR>
   re=conn.dispatchEvent(new ExportEvent(doc,new ByteArrayOutputStream())); // onlyread XML<BR>
   <BR>
   vector.clear();<BR>
   vector.put(v[0],"onlyread XML EXPORT"); <BR>
   vector.unlock();<BR>
   vector.put(v[1],re.getXMLData()); <BR>
   Doc.clear();<BR>
   Doc.unblockEvents();
 * </src>
 *</code>
 * @clientcall
 */

public class ExportEvent extends KernelEvent {
    /**
     * version numbering
     */
	    private final static long serialVersionUID=-8850926033253171696L;
	/*
	 * output stream attached 
	 */
	private OutputStream out = null;
	/*
	 * to clipboard or not 
	 */
	private boolean toClipboard=false;

	/**
	 * Dispatching SCE this is the spi-compliant export item
	 */
	private Document2XMLSpec spi=null;
		
	/**
	 * Whether to export using spi
	 */
	private  boolean  setSpi=false;
	
	/**
	 * Set by a GUI consumer after dispatch; null until setSelectedFile is called.
	 */
	private File selectedFile=null;
	
	/* error pointer */
	private Exception error=null;
	

	/**
		 * Creates a ExportEvent object
		 *@param source the Document to export. It must be not null!
		 */
	public ExportEvent(Document source) {
			// No output target is set here: the stream and spec are null, the clipboard flag is
			// false and isSpecSet() returns false, so the consumer chooses the target.
			super(source,so.kernel.core.events.EventConstants.EXPORT_EVENT_ID);
	}

	/**
		 * Creates a ExportEvent object. If toCliboard is true, the exported content will be placed in
		 * the system clipboard, else it will be sent to ByteArrayOutputStream<BR>
		 * <BR>
		 * Dispatched ExportEvent will be modified with the Document2XML object fired (can be
		 * used to get XML data from STAX, SAX, DOM etc).
		 * @param source the Document to export. It may be null (i.e. no Document available)
		 * @param toCLipboard equals true if content to be exported will go into the system clipboard
		 */
	public ExportEvent(Document source,boolean toCLipboard) {
			// Out stays null, so a consumer must check isExportToClipboard before calling
			// getOutputStream.
			super(source,so.kernel.core.events.EventConstants.EXPORT_EVENT_ID);
			// Only the clipboard flag is stored.
			this.toClipboard=toCLipboard;
	}

	/**
		 * Creates a ExportEvent object. Content will go into the output stream
		 * <BR>
		 * <BR>
		 * Dispatched ExportEvent will be modified with the Document2XML object fired (can be
		 * used to get XML data from STAX, SAX, DOM etc).
		 *@param source the Document to export. It may be null (i.e. no Document available)
		 *@param out the empty stream to export the content into
		 */
	public ExportEvent(Document source,OutputStream out) {
			// ToClipboard stays false, so consumers writing to the stream still see a consistent
			// flag.
			super(source,so.kernel.core.events.EventConstants.EXPORT_EVENT_ID);
			// The stream is stored as given; a null argument looks the same as no stream to
			// getOutputStream.
			this.out=out;
	}

    /**
     * @param spi the spec used for the export
     */
    public ExportEvent(Document source, Document2XMLSpec spi) {
        // The SPI constructors do not chain through this(...), so each one sets setSpi itself.
        super(source, EventConstants.EXPORT_EVENT_ID);
        this.spi=spi;
        // setSpi records that a spec was passed, even when spi itself is null; isSpecSet() reports
        // this flag rather than a null check.
        this.setSpi=true;
    }
  


    /**
     * @param spi the spec used for the export
     */
    public ExportEvent(Document source, boolean toCLipboard, Document2XMLSpec spi) {
        // Both the clipboard flag and the spec are set; which one takes priority is up to the
        // consumer.
        super(source, EventConstants.EXPORT_EVENT_ID);
        this.toClipboard=toCLipboard;
        this.spi=spi;
        // Mark the spec as supplied; see the single-spec constructor.
        this.setSpi=true;
    }
  


    /**
     * @param spi the spec used for the export
     */
    public ExportEvent(Document source, OutputStream out, Document2XMLSpec spi) {
        // Stream and spec are both supplied here.
        super(source, EventConstants.EXPORT_EVENT_ID);
        this.out=out;
        this.spi=spi;
        // Flag set independently of a null spi.
        this.setSpi=true;
    }
  


	/**
		 * tell whether export should go into clipboard or outputstream. consumer may ignore it
		 */
	public boolean isExportToClipboard() {
			// Stays false unless a clipboard constructor was used.
			return toClipboard;
	}

	/**
		 * get the OutputStream. May return null, if no parameterized supplied
		 */
	public OutputStream getOutputStream() {
			// Null for the Document-only, clipboard and SPI-only constructors.
			return out;
	}

  
	/**
	 * Return the SPI. May return null, if no parameterized supplied
	 */

	public Document2XMLSpec getSpec() {
		// Can be null even when isSpecSet() is true, if null was passed to an SPI constructor.
		return spi;
	}
  
	/**
	 * check if SPI is set
	 */
  
	public boolean isSpecSet() {
	// True only for the SPI constructors.
	return setSpi;
	}


	/**
	 * @param selectedFile The selectedFile to set.
	 */
	public void setSelectedFile(File selectedFile) {
		// Mutable after construction; consumers of the dispatched event may write it.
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
	 * If an export error occured this will be set here
	 */
	public void setError(Exception e) {
		// Passing null clears the error, so hasError() becomes false again.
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
