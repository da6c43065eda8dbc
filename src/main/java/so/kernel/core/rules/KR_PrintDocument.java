/*
 * Prints a PrintableDocument through java.awt.print, driven by a bit mask of options. process
 * builds a print request attribute set and a PageFormat from the options: orientation, optional
 * borderless A4/A3/A5 paper and an optional page range. It can show a page dialog and a print
 * dialog, using getAttributeSet to turn the PageFormat into attributes before them and
 * getPageFormat to turn the attributes back afterwards. The document then lays itself out for the
 * final format and its Pageable is given to the job. Printing runs in Printer, on a new thread
 * when called from the Swing event thread and on the caller's thread otherwise.
 */
package so.kernel.core.rules;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.swing.SwingUtilities;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.PrintableDocument;
import so.kernel.core.Rule;

/**
 * Usage:
 * To print a PrintableDocument object, just apply KR_PrintDocument
 * <br> new KR_PrintDocument(printableDocument, PRINT_CONFIRM | FORMAT_SELECTION).apply(e)
 * <br>
 */
public class KR_PrintDocument extends Rule {
    /**
     * Option bits are combined with | and passed to the constructor; each one is tested as (option
     * & FLAG) == FLAG.
     */
    public static final int PRINT_CONFIRM = 0x1;
    public static final int FORMAT_SELECTION = 0x2;
    public static final int ORIENTATION_LANDSCAPE = 0x4;
    public static final int PAGE_RANGE = 0x8;
    public static final int DO_NOT_FORCE_PAGE_FORMAT = 0x8;
    /**
     * The three NO_MARGINS bits are checked in the order A4, A3, A5, so if several are set the
     * first one wins.
     */
    public static final int A4_PAPER_NO_MARGINS = 0x10;
    public static final int A3_PAPER_NO_MARGINS = 0x20;
    public static final int A5_PAPER_NO_MARGINS = 0x40;

    public KR_PrintDocument(PrintableDocument printableDocument, int option) {
        this.printableDocument = printableDocument;
        this.option = option;
    }

    /**
     * Lets the rule be reused for another document; process reads this field on each call.
     */
    public void setPrintableDocument(PrintableDocument printableDocument) {
        this.printableDocument = printableDocument;
    }

    @Override
    public void apply(KernelEvent e) {
        // Prints only when the event's data is a Document; other events are ignored.
        if (e.getData() instanceof Document) {
            Document document = (Document) e.getData();
            process(document);
        }
    }

    /**
     * Prints with a null document, which is passed on to every PrintableDocument call.
     */
    public void process() {
        process(null);
    }

    public void process(Document document) {
        PrinterJob printerJob = PrinterJob.getPrinterJob();

        HashPrintRequestAttributeSet printRequestAtt =
                new HashPrintRequestAttributeSet();
        JobName jobName = new JobName(printableDocument.getJobName(document), null);
        printRequestAtt.add(jobName);
        // A4 is requested by default; a paper option below adds its own size name, which replaces
        // this one because the set holds one value per category.
        printRequestAtt.add(MediaSizeName.ISO_A4);
        // Starts from the printer's default page; only its orientation changes unless a paper
        // option replaces the paper.
        PageFormat pageFormat = printerJob.defaultPage();
        pageFormat.setOrientation(PageFormat.PORTRAIT);
        OrientationRequested orientationRequested = OrientationRequested.PORTRAIT;
        if (ORIENTATION_LANDSCAPE == (option & ORIENTATION_LANDSCAPE)) {
            orientationRequested = OrientationRequested.LANDSCAPE;
            pageFormat.setOrientation(PageFormat.LANDSCAPE);
        }
        printRequestAtt.add(orientationRequested);

        Copies copies = new Copies(1);
        printRequestAtt.add(copies);

        boolean q1 = A4_PAPER_NO_MARGINS == (option & A4_PAPER_NO_MARGINS);
        boolean q2 = A3_PAPER_NO_MARGINS == (option & A3_PAPER_NO_MARGINS);
        boolean q3 = A5_PAPER_NO_MARGINS == (option & A5_PAPER_NO_MARGINS);
        if (q1 || q2 || q3) {
            final int INCH = 72;
            double LETTER_WIDTH, LETTER_HEIGHT;
            // Sizes are in points at 72 per inch, e.g. A4, 210 x 297 mm, gives 595.3 x 841.9. The
            // imageable area covers the whole sheet.
            if (q1) {
                LETTER_WIDTH = (210 / 25.4 * INCH);
                LETTER_HEIGHT = (297 / 25.4 * INCH);
            } else if (q2) {
                LETTER_WIDTH = (297 / 25.4 * INCH);
                LETTER_HEIGHT = (420 / 25.4 * INCH);
            } else {
                LETTER_WIDTH = (148 / 25.4 * INCH);
                LETTER_HEIGHT = (210 / 25.4 * INCH);
            }

            Paper aPaper = new Paper();
            aPaper.setSize(LETTER_WIDTH, LETTER_HEIGHT);
            aPaper.setImageableArea(0, 0, LETTER_WIDTH, LETTER_HEIGHT);
            pageFormat.setPaper(aPaper);
            printRequestAtt.add(q1 ? MediaSizeName.ISO_A4 : q2 ? MediaSizeName.ISO_A3 : MediaSizeName.ISO_A5);
        }

        // The range is computed from the page format once its orientation and paper are set, so
        // the page count follows both.
        PageRanges pageRanges = new PageRanges(1, printableDocument.getNumberOfPages(document, pageFormat));
        // The page count is always computed, but the range is sent only with PAGE_RANGE.
        if (PAGE_RANGE == (option & PAGE_RANGE)) {
            printRequestAtt.add(pageRanges);
        }

        // Hook for subclasses to adjust the format before any dialog opens; the base class does
        // nothing.
        preparePageFormat(pageFormat);

        boolean doFormatSelection = FORMAT_SELECTION == (option & FORMAT_SELECTION);
        boolean doPrintDialog = PRINT_CONFIRM == (option & PRINT_CONFIRM);

        // Before a dialog, the attribute set is rewritten from pageFormat so the dialog opens with
        // the same paper size, printable area and orientation.
        if (doPrintDialog || doFormatSelection) {
            printRequestAtt = getAttributeSet(printerJob, printerJob.getPrintService(),
                    pageFormat, printRequestAtt);
        }
        if (doFormatSelection) {
            // pageDialog returns null when the user cancels, which ends process without printing.
            pageFormat = printerJob.pageDialog(printRequestAtt);
            if (pageFormat == null) {
                return;
            }
        }

        printerJob.setJobName(printableDocument.getJobName(document));
        printableDocument.reset();
        boolean doPrint = true;
        if (doPrintDialog) {
            // printDialog returns false on cancel and otherwise writes the user's choices into the
            // attribute set, so the chosen number of copies is read back and applied to the job.
            doPrint = printerJob.printDialog(printRequestAtt);
            copies = (Copies) printRequestAtt.get(copies.getClass());
            printerJob.setCopies(copies.getValue());
        }

        if (doPrintDialog || doFormatSelection) {
            // The dialogs may have changed media, printable area or orientation in the attribute
            // set, so the page format is rebuilt from those attributes.
            pageFormat = getPageFormat(printerJob,
                    printerJob.getPrintService(), printRequestAtt, pageFormat);
        }
		printableDocument.preparePageFormat(pageFormat);
        // The document is laid out for the final format before its Pageable is taken, so the pages
        // match what the dialogs chose.
        printableDocument.preparePrintedDocument(document, pageFormat);
        printerJob.setPageable(printableDocument.getPageable());

        if (doPrint) {
            // Creating a Printer starts the print; the object is not kept.
            new Printer(printerJob, printRequestAtt);
        }
    }

    protected void preparePageFormat(PageFormat pf) {
    }

    /**
     * Sends the job with its attributes, choosing a thread when it is created.
     */
    private class Printer implements Runnable {
        PrinterJob printerJob = null;
        PrintRequestAttributeSet printRequestAtt = null;

        Printer(PrinterJob printerJob, PrintRequestAttributeSet printRequestAtt) {
            this.printerJob = printerJob;
            this.printRequestAtt = printRequestAtt;

            // From the Swing event thread, printing runs on a new thread at slightly below normal
            // priority so the UI is not blocked.
            if (SwingUtilities.isEventDispatchThread()) {
                Thread th = new Thread(Printer.this);
                th.setPriority(Thread.NORM_PRIORITY - 1);
                th.start();
            } else {
                run();
            }
        }

        public final void run() {
            try {
                printerJob.print(printRequestAtt);
            } catch (PrinterException pe) {
                // Print errors are only logged; when printing runs on its own thread, process has
                // already returned.
                Logger.getLogger(KR_PrintDocument.class.getName()).log(Level.SEVERE,null, pe);
            }
        }
    }
    /**
     * Must be set before process runs, as every step calls it.
     */
    private PrintableDocument printableDocument = null;
    private final int option;

    /**
     * Converts print attributes back into pf, changing and returning that same object: a media
     * size name sets the paper size in points, a printable area sets the imageable area, and the
     * orientation sets pf's orientation. Returns pf unchanged if service or attributes is null or
     * none of the three attributes is present.
     */
    public PageFormat getPageFormat(PrinterJob job, PrintService service,
                                    PrintRequestAttributeSet attributes, PageFormat pf) {
        if (service == null || attributes == null) {
            return pf;
        }
        Media media = (Media) attributes.get(Media.class);
        MediaPrintableArea mpa =
                (MediaPrintableArea) attributes.get(MediaPrintableArea.class);
        OrientationRequested orientReq =
                (OrientationRequested) attributes.get(OrientationRequested.class);
        if (media == null && mpa == null && orientReq == null) {
            return pf;
        }

        Paper paper = pf.getPaper();

        // There is a media but no printable area, so the service's first supported area for these
        // attributes is used.
        if (mpa == null && media != null) {
            Object mpaVals =
                    service.getSupportedAttributeValues(MediaPrintableArea.class,
                    null, attributes);
            if ((mpaVals instanceof MediaPrintableArea[])
                    && ((MediaPrintableArea[]) mpaVals).length > 0) {
                mpa = ((MediaPrintableArea[]) mpaVals)[0];
            }
        }

        if (media instanceof MediaSizeName) {
            MediaSizeName msn = (MediaSizeName) media;
            MediaSize msz = MediaSize.getMediaSizeForName(msn);
            if (msz != null) {
                double paperWid, paperHgt;
                double inch = 72.0;
                paperWid = msz.getX(MediaSize.INCH) * inch;
                paperHgt = msz.getY(MediaSize.INCH) * inch;
                paper.setSize(paperWid, paperHgt);
                // No printable area is known, so one-inch margins are used: for example, A4 at
                // 595.3 x 841.9 points gets a 451.3 x 697.9 area starting at 72, 72.
                if (mpa == null) {
                    paper.setImageableArea(inch, inch, paperWid - (2.0 * inch), paperHgt - (2.0 * inch));
                }
            }
        }

        if (mpa != null) {
            float[] printableArea =
                    mpa.getPrintableArea(MediaPrintableArea.INCH);
            // The area comes as x, y, width and height in inches; multiplying by 72 turns them
            // into points.
            for (int i = 0; i < printableArea.length; i++) {
                printableArea[i] = printableArea[i] * 72.0f;
            }
            paper.setImageableArea(printableArea[0], printableArea[1],
                    printableArea[2], printableArea[3]);
        }

        if (orientReq != null) {
            int orient = PageFormat.PORTRAIT;
            // Any orientation other than REVERSE_LANDSCAPE or LANDSCAPE, such as PORTRAIT, maps to
            // portrait.
            if (orientReq.equals(OrientationRequested.REVERSE_LANDSCAPE)) {
                orient = PageFormat.REVERSE_LANDSCAPE;
            } else if (orientReq.equals(OrientationRequested.LANDSCAPE)) {
                orient = PageFormat.LANDSCAPE;
            }
            pf.setOrientation(orient);
        }

        // getPaper returns a copy, so the changed paper must be set back for the edits to take
        // effect.
        pf.setPaper(paper);
        return pf;
    }

    /**
     * Does the reverse of getPageFormat: it rewrites the media size name, printable area and
     * orientation in attributes from pf, and changes and returns that same set. It acts only if
     * the set already holds both a media and an orientation; process always adds both before
     * calling it.
     */
    public HashPrintRequestAttributeSet
            getAttributeSet(PrinterJob job, PrintService service, PageFormat pf,
            HashPrintRequestAttributeSet attributes) {
        if (service == null || attributes == null) {
            return attributes;
        }
        Media media = (Media) attributes.get(Media.class);
        MediaPrintableArea mpa =
                (MediaPrintableArea) attributes.get(MediaPrintableArea.class);
        OrientationRequested orientReq =
                (OrientationRequested) attributes.get(OrientationRequested.class);
        if (media == null || orientReq == null) {
            return attributes;
        }

        Paper paper = pf.getPaper();

        if (mpa == null) {
            Object mpaVals =
                    service.getSupportedAttributeValues(MediaPrintableArea.class,
                    null, attributes);
            if ((mpaVals instanceof MediaPrintableArea[]) && ((MediaPrintableArea[]) mpaVals).length > 0) {
                mpa = ((MediaPrintableArea[]) mpaVals)[0];
                attributes.add(mpa);
            }
        }

        // The media is replaced by the standard size closest to the paper's size in inches: for
        // example, 595.3 x 841.9 points is 8.27 x 11.69 inches, which finds ISO A4.
        attributes.remove(media);
        double width = paper.getWidth();
        double height = paper.getHeight();
        double inch = 72.0;
        MediaSizeName name =
                MediaSize.findMedia((float) (width / inch),
                (float) (height / inch), MediaPrintableArea.INCH);
        attributes.add(name);

        // Any printable area, whether it was given or is the service default just added, is
        // replaced by one built from pf's imageable area.
        if (mpa != null) {
            attributes.remove(mpa);
        }
        height = paper.getImageableHeight();
        width = paper.getImageableWidth();
        double x = paper.getImageableX();
        double y = paper.getImageableY();
        // printable area in inches, taken from the page format's imageable area
        float[] printableArea = new float[4];
        // Points divided by 72 give inches; for example, an imageable x of 72 becomes 1.0.
        printableArea[0] = (float) x / 72.0f;
        printableArea[1] =(float) y / 72.0f;
        printableArea[2] = (float) width / 72.0f;
        printableArea[3] = (float) height / 72.0f;
        MediaPrintableArea mpa1 =
                new MediaPrintableArea(printableArea[0], printableArea[1],
                printableArea[2], printableArea[3], MediaPrintableArea.INCH);
        attributes.add(mpa1);

        attributes.remove(orientReq);
        int orient = pf.getOrientation();
        OrientationRequested attOrient = null;
        // The three PageFormat constants map one to one; any other value leaves no orientation in
        // the set.
        switch (orient) {
            case PageFormat.LANDSCAPE:
                attOrient = OrientationRequested.LANDSCAPE;
                break;
            case PageFormat.PORTRAIT:
                attOrient = OrientationRequested.PORTRAIT;
                break;
            case PageFormat.REVERSE_LANDSCAPE:
                attOrient = OrientationRequested.REVERSE_LANDSCAPE;
                break;
        }


        if (attOrient != null) {
            attributes.add(attOrient);
        }

        return attributes;
    }
}
