/*
 * Stand-in for a printer, a device that is not part of the project: a javax.print service that
 * writes each printed page as a PNG file (see the class comment).
 */
package so.kernel.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Stand-in for a printer (a device, not part of the project): a javax.print service that renders
 * each printed page at 72 dpi on a sheet of the requested media size (the page's own size when no
 * media is requested; turned for landscape pages) and writes it as a PNG file, named after the job and the page number
 * ("job-1.png", ...), into the directory of the system property so.kernel.stubs.printer.dir
 * (default: the temporary directory). Registered for the tests only, through
 * src/test/resources/META-INF/services/javax.print.PrintServiceLookup.
 */
public class FilePrintServiceLookup extends PrintServiceLookup {

    private static final DocFlavor[] FLAVORS = {DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};
    private static final FileService SERVICE = new FileService();

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return flavor == null || SERVICE.isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[] {SERVICE};
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return SERVICE;
    }

    static File directory() {
        return new File(System.getProperty("so.kernel.stubs.printer.dir", System.getProperty("java.io.tmpdir")));
    }

    static class FileService implements PrintService {
        @Override
        public String getName() {
            return "file-printer";
        }

        @Override
        public DocPrintJob createPrintJob() {
            return new FileJob(this);
        }

        @Override
        public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        @Override
        public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        @Override
        public PrintServiceAttributeSet getAttributes() {
            PrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
            set.add(new PrinterName(getName(), null));
            return set;
        }

        @Override
        public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
            return category == PrinterName.class ? category.cast(new PrinterName(getName(), null)) : null;
        }

        @Override
        public DocFlavor[] getSupportedDocFlavors() {
            return FLAVORS.clone();
        }

        @Override
        public boolean isDocFlavorSupported(DocFlavor flavor) {
            return FLAVORS[0].equals(flavor) || FLAVORS[1].equals(flavor);
        }

        @Override
        public Class<?>[] getSupportedAttributeCategories() {
            return new Class<?>[] {Media.class, JobName.class};
        }

        @Override
        public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
            return category == Media.class || category == JobName.class;
        }

        @Override
        public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
            return category == Media.class ? MediaSizeName.ISO_A4 : null;
        }

        @Override
        public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
            // Media is reported as a supported category, yet null comes back here. Under the
            // PrintService contract, null means the category is unsupported.
            return null;
        }

        @Override
        public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
            // Every value is accepted here. A PrintService for a real printer answers false for
            // values it cannot honour.
            return true;
        }

        @Override
        public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
            return null;
        }

        @Override
        public ServiceUIFactory getServiceUIFactory() {
            return null;
        }
    }

    static class FileJob implements DocPrintJob {
        private final PrintService service;

        FileJob(PrintService service) {
            this.service = service;
        }

        @Override
        public PrintService getPrintService() {
            return service;
        }

        @Override
        public PrintJobAttributeSet getAttributes() {
            return new HashPrintJobAttributeSet();
        }

        @Override
        public void addPrintJobListener(PrintJobListener listener) {
        }

        @Override
        public void removePrintJobListener(PrintJobListener listener) {
        }

        @Override
        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
        }

        @Override
        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
        }

        @Override
        public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
            AttributeSet attrs = attributes == null ? new HashAttributeSet() : attributes;
            JobName jobName = (JobName) attrs.get(JobName.class);
            String name = (jobName == null ? "job" : jobName.getValue()).replaceAll("[^A-Za-z0-9_.-]", "_");
            Object media = attrs.get(Media.class);
            MediaSize sheet = media instanceof MediaSizeName ? MediaSize.getMediaSizeForName((MediaSizeName) media) : null;
            try {
                Object data = doc.getPrintData();
                if (data instanceof Pageable) {
                    Pageable pageable = (Pageable) data;
                    for (int i = 0; pageable.getNumberOfPages() == Pageable.UNKNOWN_NUMBER_OF_PAGES
                            || i < pageable.getNumberOfPages(); i++) {
                        if (!printPage(pageable.getPrintable(i), pageable.getPageFormat(i), i, name, sheet)) {
                            break;
                        }
                    }
                } else if (data instanceof Printable) {
                    // Printable data always gets a default PageFormat here. Orientation and
                    // margins in the request attributes are ignored, and only Media sets the sheet
                    // size.
                    for (int i = 0; printPage((Printable) data, new PageFormat(), i, name, sheet); i++) {
                    }
                } else {
                    throw new PrintException("unsupported print data " + data);
                }
            } catch (IOException | PrinterException | IndexOutOfBoundsException e) {
                throw new PrintException(e);
            }
        }

        private static boolean printPage(Printable printable, PageFormat pf, int index, String name, MediaSize sheet) throws IOException, PrinterException {
            double w = pf.getWidth();
            double h = pf.getHeight();
            if (sheet != null) {
                boolean portrait = pf.getOrientation() == PageFormat.PORTRAIT;
                w = sheet.getX(MediaSize.INCH) * 72;
                h = sheet.getY(MediaSize.INCH) * 72;
                if (!portrait) {
                    double t = w;
                    w = h;
                    h = t;
                }
            }
            BufferedImage img = new BufferedImage((int) Math.ceil(w), (int) Math.ceil(h), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            try {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.clip(new java.awt.geom.Rectangle2D.Double(pf.getImageableX(), pf.getImageableY(), pf.getImageableWidth(), pf.getImageableHeight()));
                g.setColor(Color.BLACK);
                if (printable.print(g, pf, index) != Printable.PAGE_EXISTS) {
                    return false;
                }
            } finally {
                g.dispose();
            }
            File dir = directory();
            dir.mkdirs();
            ImageIO.write(img, "png", new File(dir, name + "-" + (index + 1) + ".png"));
            return true;
        }
    }
}
