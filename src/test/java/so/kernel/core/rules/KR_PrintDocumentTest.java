/*
 * Prints Order documents through KR_PrintDocument with a printer stub that writes each page as a
 * PNG into the directory named by a system property, with files named after the job name and the
 * page number. OrderPrintout lays out three note lines per page under the standard header, plus a
 * box, so the page count follows the number of lines. The tests then check the file count, the
 * image size per paper flag, and where ink falls. The inked helper and the paragraph renderer
 * measure ink in pixels, one per point.
 */
package so.kernel.core.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.kernel.core.Document;
import so.kernel.core.KDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.PrintableDocument;
import so.kernel.core.PrintablePage;

class KR_PrintDocumentTest {

    static {
        // Headless, so AWT images and fonts work without a display.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    public static class Order extends KDocument {
        public Order() {
            super("Order");
        }

        @Override
        public void define_DataModel() {
            key("ID");
            add("NOTE");
        }
    }

    /** The application's printout: one page per 3 lines of the note, with the standard header and footer. */
    static class OrderPrintout extends PrintableDocument {
        @Override
        public void preparePrintedDocument(Document doc, PageFormat format) {
            String[] lines = doc.de("NOTE").getString().split("\n");
            int pages = getNumberOfPages(doc, format);
            for (int p = 0; p < pages; p++) {
                PrintablePage page = new PrintablePage(format, "Order " + doc.getKeys().de("ID").getString(), null, "internal", p + 1);
                for (int i = 3 * p; i < Math.min(lines.length, 3 * p + 3); i++) {
                    page.addString(1, 1 + i % 3, lines[i]);
                }
                // The same box goes on every page; the test below finds it 1 cm in and 5 cm down
                // from the page origin.
                page.addBox(1, 5, 4, 2);
                append(page, format);
            }
        }

        @Override
        public int getNumberOfPages(Document doc, PageFormat format) {
            // Rounds up to whole pages: 4 lines give 6/3 = 2 pages, and 1 line gives 1.
            return (doc.de("NOTE").getString().split("\n").length + 2) / 3;
        }

        @Override
        public String getJobName(Document doc) {
            // Also the file prefix the stub uses: job "order-A1" writes order-A1-1.png,
            // order-A1-2.png and so on.
            return "order-" + doc.getKeys().de("ID").getString();
        }
    }

    private static Order order(String id, String note) throws Exception {
        Order doc = new Order();
        doc.defineDOM();
        doc.getKeys().de("ID").setContent(id);
        doc.de("NOTE").setContent(note);
        return doc;
    }

    private static int inked(BufferedImage img, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Masks off alpha, so any pixel that is not pure white counts as ink.
                if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    void printsTheApplicationsPagesOnThePaperAsked(@TempDir Path dir) throws Exception {
        System.setProperty("so.kernel.stubs.printer.dir", dir.toString());
        Order doc = order("A1", "one\ntwo\nthree\nfour");

        // applied as a rule: the event's document is printed, A4 portrait by default
        new KR_PrintDocument(new OrderPrintout(), 0).apply(new KernelEvent(doc, 1));
        File p1 = dir.resolve("order-A1-1.png").toFile();
        File p2 = dir.resolve("order-A1-2.png").toFile();
        assertTrue(p1.isFile() && p2.isFile());
        assertFalse(dir.resolve("order-A1-3.png").toFile().exists());
        BufferedImage page = ImageIO.read(p1);
        // An A4 sheet is 210 × 297 mm, about 595.3 × 841.9 points, rounded up to 596 × 842 pixels
        // at one pixel per point.
        assertEquals(596, page.getWidth());
        assertEquals(842, page.getHeight());
        // one-inch margins: nothing outside them; the header sits at the top of the printable area
        assertEquals(0, inked(page, 0, 0, page.getWidth(), 72));
        // The header lies in the 28-point band (about 1 cm) below the top margin.
        assertTrue(inked(page, 72, 72, 300, 72 + 28) > 0);
        // the box, 1 cm in and 5 cm down from the header's new origin
        assertTrue(inked(page, 72 + 27, 72 + 28 + 140, 72 + 30, 72 + 28 + 200) > 0);

        // A4 without margins: an A4 sheet, printed from its very edge
        new KR_PrintDocument(new OrderPrintout(), KR_PrintDocument.A4_PAPER_NO_MARGINS).process(order("A2", "x"));
        page = ImageIO.read(dir.resolve("order-A2-1.png").toFile());
        assertEquals(596, page.getWidth());
        assertEquals(842, page.getHeight());
        // Without margins the header's ink starts in the top 28 points of the sheet.
        assertTrue(inked(page, 0, 0, 300, 28) > 0);

        // A5 landscape without margins
        new KR_PrintDocument(new OrderPrintout(), KR_PrintDocument.A5_PAPER_NO_MARGINS | KR_PrintDocument.ORIENTATION_LANDSCAPE)
                .process(order("A3", "x"));
        page = ImageIO.read(dir.resolve("order-A3-1.png").toFile());
        assertEquals(596, page.getWidth());
        // A5 is 148 × 210 mm; in landscape that is about 595.3 × 419.5 points, so 596 × 420
        // pixels.
        assertEquals(420, page.getHeight());

        // a page range is counted on the paper asked
        List<Double> heights = new ArrayList<>();
        new KR_PrintDocument(new OrderPrintout() {
            @Override
            public int getNumberOfPages(Document d, PageFormat format) {
                heights.add(format.getHeight());
                return super.getNumberOfPages(d, format);
            }
        }, KR_PrintDocument.A5_PAPER_NO_MARGINS | KR_PrintDocument.PAGE_RANGE).process(order("A4", "x"));
        assertFalse(heights.isEmpty());
        for (double h : heights) {
            // 210 mm in points is 210 / 25.4 × 72 ≈ 595.3, the A5 portrait height, so every page
            // count asked for is computed on A5.
            assertEquals(210 / 25.4 * 72, h, 0.01);
        }
    }

    /** The right end of the ink on the first line of a paragraph set 1 cm in and 1 cm down, 4 cm wide. */
    private static int firstLineEnd(boolean justify) throws Exception {
        PageFormat format = new PageFormat();
        PrintablePage page = new PrintablePage(format);
        page.addTextParagraph(1, 1, 4, 0, "one two three four five six seven eight nine ten", justify,
                new Font("Serif", Font.PLAIN, 12));
        // Renders into a blank A4-sized image; the 1 cm offset inside the 72-point margin puts the
        // first baseline near 72 + 28.
        BufferedImage img = new BufferedImage(596, 842, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, 596, 842);
        page.print(g2, format, 0);
        int baseline = 72 + 28;
        int end = 0;
        // Scans the 11 pixel rows that end at that estimated baseline and keeps the rightmost
        // inked x.
        for (int y = baseline - 10; y <= baseline; y++) {
            for (int x = 0; x < 596; x++) {
                if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    end = Math.max(end, x);
                }
            }
        }
        return end;
    }

    @Test
    void aJustifiedParagraphFillsItsWidthAndItsAreaIsInPoints() throws Exception {
        PrintablePage page = new PrintablePage(new PageFormat());
        double height = page.addTextParagraph(1, 1, 4, 0, "Payable within thirty days", false);
        // the returned height is in centimetres, the area in points
        assertEquals(height * 28.3465, page.getLastPrintableObjectArea().getHeight(), 1);

        int ragged = firstLineEnd(false);
        int justified = firstLineEnd(true);
        assertTrue(ragged > 72 + 28 && ragged < 72 + 28 + 113, String.valueOf(ragged));
        // A 4 cm wide paragraph is about 113 points, so its right edge is near 72 + 28 + 113. The
        // ragged line must end inside it, and the justified line must end further right, within 2
        // pixels of that edge.
        assertTrue(justified > ragged && justified >= 72 + 28 + 113 - 2, ragged + " " + justified);
    }
}
