/*
 * Collects drawing commands for one printed page (lines, filled shapes, single strings, wrapped
 * paragraphs and Swing components) as objects in an ordered list, then replays them onto the
 * printer's Graphics2D when print is called. Callers give positions in the current unit
 * (centimetres by default), relative to the imageable origin. Each add method converts them to
 * points at add time using the current scale, so a unit change affects only objects added
 * afterwards. The default font, colour and line thickness fill in for the arguments the shorter
 * overloads leave out. The header and footer are added through a PrintableHeaderAndFooter, which
 * puts its own objects on this page.
 */
package so.kernel.core;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.lang.reflect.InvocationTargetException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public final class PrintablePage implements Printable {

    /**
     * Delegates to the full constructor with a new StandardHeaderAndFooter, so header and footer
     * use that helper's layout.
     */
    public PrintablePage(PageFormat pageFormat, String headerStr,
            ImageIcon icon, String footerStr, int pageNo) {
        this(pageFormat, headerStr, icon, footerStr, pageNo,
                new StandardHeaderAndFooter());
    }

    /**
     * Chains to this(pageFormat) first, so the bounds and the centimetre scale are in place before
     * the helper adds anything. The header is added before the footer, so its objects come earlier
     * in the list and are drawn first. Either part is skipped when its string or the helper is
     * null.
     */
    public PrintablePage(PageFormat pageFormat, String headerStr,
            ImageIcon icon, String footerStr, int pageNo,
            PrintableHeaderAndFooter printableHeaderAndFooter) {
        this(pageFormat);
        if (headerStr != null && printableHeaderAndFooter != null) {
            printableHeaderAndFooter
                    .addHeader(this, headerStr, icon);
        }
        if (footerStr != null && printableHeaderAndFooter != null) {
            printableHeaderAndFooter.addFooter(this, footerStr, pageNo);
        }
    }

    /**
     * Stores the imageable bounds directly in points, not through the scale. For example, a format
     * with a 72-point imageable origin and a 468-point imageable width gives X1 = 72 and X2 = 540.
     */
    public PrintablePage(PageFormat pageFormat) {

        this.pageFormat = pageFormat;

        setCmUnit();

        /* imageable bounds : X1, Y1, X2, Y2 */
        X1 = pageFormat.getImageableX();
        Y1 = pageFormat.getImageableY();
        X2 = X1 + pageFormat.getImageableWidth();
        Y2 = Y1 + pageFormat.getImageableHeight();
    }

    public boolean isOrientationPortrait() {
        return (pageFormat.getOrientation() == PageFormat.PORTRAIT);
    }

    public boolean isOrientationLandscape() {
        return (pageFormat.getOrientation() == PageFormat.LANDSCAPE);
    }

    public void setDefaultColor(Color defaultColor) {
        this.defaultColor = defaultColor;
    }

    public void setDefaultFont(Font defaultFont) {
        this.defaultFont = defaultFont;
    }

    public void setDefaultLineThickness(float defaultLineThickness) {
        this.defaultLineThickness = defaultLineThickness;
    }

    /**
     * 28.3465 points per centimetre, which is 72 / 2.54.
     */
    public void setCmUnit() {
        scale = 28.3465;
    }

    public void setInchUnit() {
        scale = 72;
    }

    public void set72thUnit() {
        scale = 1;
    }

    /**
     * The argument is in current units and replaces the origin, but X2 stays where it is.
     * Full-width lines then run from the new X1 to the unchanged X2. In cm, setX1(2) stores about
     * 56.69 points.
     */
    public void setX1(double marginX) {
        X1 = marginX * scale;
    }

    /**
     * Getters divide the stored points by the scale in force at call time. An origin of 72 points
     * reads as 2.54 in cm and as 1 in inches.
     */
    public double getX1() {
        return X1 / scale;
    }

    public double getX2() {
        return X2 / scale;
    }

    /**
     * Computed in current units as X2 - X1 - marginRight. The right margin is stored in points
     * and, in this class, affects only this value; full-width horizontal lines still reach X2.
     */
    public double getPrintableWidth() {
        return getX2() - getX1() - getMarginRight();
    }

    public void setMarginRight(double marginRight) {
        this.marginRight = marginRight * scale;
    }

    public double getMarginRight() {
        return marginRight / scale;
    }

    public void setY1(double Y1) {
        this.Y1 = Y1 * scale;
    }

    public double getY1() {
        return Y1 / scale;
    }

    public double getY2() {
        return Y2 / scale;
    }

    public double getPrintableHeight() {
        return getY2() - getY1() - getMarginBottom();
    }

    /**
     * Stored in points. Besides getPrintableHeight, it shortens the full-height vertical lines,
     * which end at Y2 minus this margin.
     */
    public void setMarginBottom(double marginBottom) {
        this.marginBottom = marginBottom * scale;
    }

    public double getMarginBottom() {
        return marginBottom / scale;
    }

    public void addHorizontalLine(double y) {
        addHorizontalLine(y, defaultLineThickness, defaultColor);
    }

    public void addHorizontalLine(double y, float thickness) {
        addHorizontalLine(y, thickness, defaultColor);
    }

    /**
     * y is measured down from Y1, and the line always spans X1 to X2. In cm with Y1 = 72, y = 1
     * puts the line at 72 + 28.35 = 100.35 points.
     */
    public void addHorizontalLine(double y, float thickness, Color color) {
        vector.add(new Line(X1, Y1 + y * scale, X2, Y1 + y * scale, thickness,
                color));
    }

    public void addHorizontalLine(double x, double y, double width) {
        addHorizontalLine(x, y, width, defaultLineThickness, defaultColor);
    }

    public void addHorizontalLine(double x, double y, double width,
            float thickness) {
        addHorizontalLine(x, y, width, thickness, defaultColor);
    }

    /**
     * x, y and width are all in current units relative to the origin, and they are converted to
     * absolute points here.
     */
    public void addHorizontalLine(double x, double y, double width,
            float thickness, Color color) {
        vector.add(new Line(X1 + x * scale, Y1 + y * scale, X1 + x * scale
                + width * scale, Y1 + y * scale, thickness, color));
    }

    public void addVerticalLine(double x) {
        addVerticalLine(x, defaultLineThickness, defaultColor);
    }

    public void addVerticalLine(double x, float thickness) {
        addVerticalLine(x, thickness, defaultColor);
    }

    /**
     * Runs from the top bound Y1 down to Y2 minus the bottom margin, at horizontal offset x.
     */
    public void addVerticalLine(double x, float thickness, Color color) {
        vector.add(new Line(X1 + x * scale, Y1, X1 + x * scale, Y2 - marginBottom,
                thickness, color));
    }

    public void addVerticalLine(double x, double y, double height) {
        addVerticalLine(x, y, height, defaultLineThickness, defaultColor);
    }

    public void addVerticalLine(double x, double y, double height,
            float thickness) {
        addVerticalLine(x, y, height, thickness, defaultColor);
    }

    public void addVerticalLine(double x, double y, double height,
            float thickness, Color color) {
        vector.add(new Line(X1 + x * scale, Y1 + y * scale, X1 + x * scale, Y1
                + y * scale + height * scale, thickness, color));
    }

    public void addBox(double x, double y, double width, double height) {
        addBox(x, y, width, height, defaultLineThickness, defaultColor);
    }

    public void addBox(double x, double y, double width, double height,
            float thickness) {
        addBox(x, y, width, height, thickness, defaultColor);
    }

    /**
     * Built from four separate Line objects, so it adds four list entries. A following
     * removeLastPrintableObject takes away only the right edge.
     */
    public void addBox(double x, double y, double width, double height,
            float thickness, Color color) {
        addHorizontalLine(x, y, width, thickness, color);
        addHorizontalLine(x, y + height, width, thickness, color);
        addVerticalLine(x, y, height, thickness, color);
        addVerticalLine(x + width, y, height, thickness, color);
    }

    /**
     * Filled with no outline. The shape kind is stored as a code that Area.print switches on.
     */
    public void addRectangle(double x, double y, double width, double height,
            Color color) {
        vector.add(new Area(X1 + x * scale, Y1 + y * scale, width * scale,
                height * scale, color, RECTANGLE));
    }

    public void addRoundRectangle(double x, double y, double width,
            double height, Color color) {
        vector.add(new Area(X1 + x * scale, Y1 + y * scale, width * scale,
                height * scale, color, ROUND_RECTANGLE));
    }

    public void addOval(double x, double y, double width, double height,
            Color color) {
        vector.add(new Area(X1 + x * scale, Y1 + y * scale, width * scale,
                height * scale, color, OVAL));
    }

    public void addString(double x, double y, String s) {
        addString(x, y, s, defaultFont, defaultColor, false);
    }

    public void addString(double x, double y, String s, Color color) {
        addString(x, y, s, defaultFont, color, false);
    }

    public void addString(double x, double y, String s, Font font) {
        addString(x, y, s, font, defaultColor, false);
    }

    public void addString(double x, double y, String s, Font font, Color color) {
        addString(x, y, s, font, color, false);
    }

    /**
     * y is the text baseline, because StringData draws at this point with drawString. With
     * rightJustify, x becomes the right end of left-to-right text.
     */
    public void addString(double x, double y, String s, Font font, Color color, boolean rightJustify) {
        vector.add(new StringData(X1 + x * scale, Y1 + y * scale, s, font, color, rightJustify));
    }

    public int addMultiLineString(double x, double y, double interLine,
            String s) {
        return addMultiLineString(x, y, interLine, s, defaultFont, defaultColor);
    }

    public int addMultiLineString(double x, double y, double interLine,
            String s, Color color) {
        return addMultiLineString(x, y, interLine, s, defaultFont, color);
    }

    public int addMultiLineString(double x, double y, double interLine,
            String s, Font font) {
        return addMultiLineString(x, y, interLine, s, font, defaultColor);
    }

    /**
     * Splits only on '\n' and places line i at y + interLine * i, returning the number of lines
     * added. For "a\nb\n" it adds "a", "b" and an empty line (which StringData prints as nothing),
     * and returns 3.
     */
    public int addMultiLineString(double x, double y, double interLine,
            String s, Font font, Color color) {
        String lineStr, text = s;

        int i = 0;
        int lineBegin = 0;
        int lineEnd = text.indexOf('\n', lineBegin);

        while (lineEnd > -1) {
            lineStr = text.substring(lineBegin, lineEnd);
            addString(x, (y + (interLine * i)), lineStr, font, color);
            i++;
            // Skips past the newline so it is not copied into the next line.
            lineBegin = lineEnd + 1; // char '\n'
            lineEnd = text.indexOf('\n', lineBegin);
        }
        // remainder
        lineStr = text.substring(lineBegin);
        addString(x, (y + (interLine * i)), lineStr, font, color);
        i++;

        return i;
    }

    public double addText(double x, double y, double width, double interParagraph, double interLine,
            String s, boolean justify) {
        return addText(x, y, width, interParagraph, interLine, s, justify, defaultFont, defaultColor);
    }

    public double addText(double x, double y, double width, double interParagraph, double interLine,
            String s, boolean justify, Color color) {
        return addText(x, y, width, interParagraph, interLine, s, justify, defaultFont, color);
    }

    public double addText(double x, double y, double width, double interParagraph, double interLine,
            String s, boolean justify, Font font) {
        return addText(x, y, width, interParagraph, interLine, s, justify, font, defaultColor);
    }

    /**
     * StringTokenizer merges consecutive newlines, so blank lines add no space. Each paragraph
     * starts below the heights placed so far plus one interParagraph gap per earlier paragraph.
     * For heights 1, 2 and 1 with gaps of 0.5, it returns 4 + 0.5 * 2 = 5.
     */
    public double addText(double x, double y, double width, double interParagraph, double interLine,
            String s, boolean justify, Font font, Color color) {
        double h;
        double textHeight = 0d;

        StringTokenizer st = new StringTokenizer(s, Character.toString('\n'));
        int i = 0;
        while (st.hasMoreTokens()) {
            h = addTextParagraph(x, y + textHeight + (interParagraph * i), width, interLine, st.nextToken(), justify, font, color);
            textHeight += h;
            i++;
        }
        return textHeight + interParagraph * (i - 1);
    }

    public double addTextParagraph(double x, double y, double width,
            double interLine, String s) {
        return addTextParagraph(x, y, width, interLine, s, false, defaultFont,
                defaultColor);
    }

    public double addTextParagraph(double x, double y, double width,
            double interLine, String s, boolean justify) {
        return addTextParagraph(x, y, width, interLine, s, justify, defaultFont,
                defaultColor);
    }

    public double addTextParagraph(double x, double y, double width,
            double interLine, String s, boolean justify, Color color) {
        return addTextParagraph(x, y, width, interLine, s, justify, defaultFont,
                color);
    }

    public double addTextParagraph(double x, double y, double width,
            double interLine, String s, boolean justify, Font font) {
        return addTextParagraph(x, y, width, interLine, s, justify, font,
                defaultColor);
    }

    /**
     * The font and colour are applied over the whole string, so every wrapped line uses a single
     * style.
     */
    public double addTextParagraph(double x, double y, double width,
            double interLine, String s, boolean justify, Font font, Color color) {
        AttributedString attStr = new AttributedString(s);
        attStr.addAttribute(TextAttribute.FONT, font);
        attStr.addAttribute(TextAttribute.FOREGROUND, color);
        return addTextParagraph(x, y, width, interLine, attStr, justify);
    }

    /**
     * Converts the position, width and line step to points and stores the paragraph. It returns
     * the height from an immediate measuring pass, in current units.
     */
    public double addTextParagraph(double x, double y, double width,
            double interLine, AttributedString attStr, boolean justify) {
        TextParagraph textParagraph = new TextParagraph(X1 + x * scale, Y1 + y * scale,
                width * scale, interLine * scale, attStr, justify);
        vector.add(textParagraph);
        return textParagraph.getTextHeight();
    }

    /**
     * A width and height of 0 mean the component is printed at its own size (scale factor 1).
     */
    public void addComponent(double x, double y, JComponent c) {
        addComponent(x, y, 0, 0, c);
    }

    /**
     * Uses the same length for width and height, so the component is scaled into a square.
     */
    public void addComponent(double x, double y, double length, JComponent c) {
        addComponent(x, y, length, length, c);
    }

    /**
     * ComponentData works out its scale factors here, from the component's bounds at the time of
     * the call.
     */
    public void addComponent(
            double x, double y, double width, double height, JComponent c) {
        vector.add(new ComponentData(
                X1 + x * scale, Y1 + y * scale, width * scale, height * scale, c));
    }

    /**
     * Returns the list size, which is one past the last index. The remove method below therefore
     * subtracts 1, and on an empty list that becomes remove(-1), which throws
     * IndexOutOfBoundsException.
     */
    public int getLastPrintableObjectIndex() {
        return vector.size();
    }

    public void removeLastPrintableObject() {
        vector.remove(getLastPrintableObjectIndex() - 1);
    }

    /**
     * Returns null when no object has been added.
     */
    public Rectangle getLastPrintableObjectArea() {
        int size = vector.size();
        PrintableObject po = size > 0 ? vector.get(size - 1) : null;
        if (po != null) {
            return po.getArea();
        }
        return null;
    }

    /**
     * Ignores pageIndex and the pageFormat passed in, because the coordinates were fixed with the
     * constructor's format. Objects are drawn in insertion order, so later ones paint over earlier
     * ones. Paint, font and stroke set by one object stay on g2 for the next. It returns 0, which
     * is Printable.PAGE_EXISTS, for every index.
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
            throws PrinterException {
        Graphics2D g2 = (Graphics2D) graphics;
        for (PrintableObject printableObject : vector) {
            printableObject.print(g2);
        }
        return 0;
    }

    private static final int RECTANGLE = 1;
    private static final int OVAL = 2;
    private static final int ROUND_RECTANGLE = 3;
    private transient Color defaultColor = Color.black;
    transient Font defaultFont = new Font("Serif", Font.PLAIN, 12);
    private transient float defaultLineThickness = 1f;
    private transient PageFormat pageFormat = null;
    /**
     * Insertion order is drawing order, and the index helpers above rely on it.
     */
    private final transient List<PrintableObject> vector = new ArrayList<PrintableObject>(100);
    /* origin and scale */
    private transient double X1 = 0, // origin
            Y1 = 0, X2 = 0, Y2 = 0, // bounds
            marginRight = 0, marginBottom = 0;
    /**
     * Points per current unit. The constructor sets it to centimetres straight away.
     */
    private transient double scale = 1;

    /**
     * Holds one line of text. The coordinates are cut to whole points when it is built.
     */
    static class StringData implements PrintableObject {

        StringData(double x, double y, String s, Font font, Color color, boolean rightJustify) {
            this.s = s;
            this.x = (int) x;
            this.y = (int) y;
            this.font = font;
            this.color = color;
            this.rightJustify = rightJustify;
        }

        @Override
        public void print(Graphics2D g2) throws PrinterException {
            // Empty strings are skipped because a TextLayout cannot be built from an empty string.
            if (s == null || s.length() == 0) {
                return;
            }

            double dx;
            Point2D.Double pen = new Point2D.Double(x, y);
            // An identity-transform context with antialiasing and fractional metrics, so the
            // measured advance does not depend on the printer's transform.
            FontRenderContext frc = new FontRenderContext(null, true, true);

            TextLayout layout = new TextLayout(s, font, frc);
            double width = layout.getAdvance();
            // Positions the text using its direction. Example: advance 50 at x = 100;
            // left-to-right with rightJustify draws from 50 to 100. For right-to-left text the
            // meaning flips: without rightJustify the text is shifted left, so x is where it ends.
            if (layout.isLeftToRight()) {
                if (rightJustify) {
                    dx = -width;
                } else {
                    dx = 0;
                }
            } else {
                if (rightJustify) {
                    dx = 0;
                } else {
                    dx = -width;
                }
            }

            g2.setFont(font);
            g2.setPaint(color);
            // drawString lays the text out again with g2's own render context. The width found
            // above is used only to place it.
            g2.drawString(s, (int) (pen.x + dx), (int) pen.y);
        }

        /**
         * Reports a width of 0 and the font ascent as the height, anchored at the stored x and
         * baseline y.
         */
        @Override
        public Rectangle getArea() {
            FontRenderContext frc = new FontRenderContext(null, true, true);
            LineMetrics metrics = font.getLineMetrics(s, frc);
            double height = metrics.getAscent();
            return new Rectangle(x, y, 0, (int) height);
        }
        private final int x;
        private final int y;
        private final String s;
        private final Font font;
        private final Color color;
        private final boolean rightJustify;
    }

    static class Line implements PrintableObject {

        Line(double x1, double y1, double x2, double y2, float thickness,
                Color color) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.thickness = thickness;
            this.color = color;
        }

        /**
         * Sets a new stroke and paint on g2 each time. Neither is restored afterwards.
         */
        @Override
        public void print(Graphics2D g2) throws PrinterException {
            g2.setPaint(color);
            g2.setStroke(new BasicStroke(thickness));
            Line2D line = new Line2D.Double(x1, y1, x2, y2);
            g2.draw(line);
        }

        @Override
        public Rectangle getArea() {
            // Cuts the endpoints to whole points. A horizontal line gives a height of 0 and a
            // vertical line a width of 0.
            return new Rectangle((int) x1, (int) y1, (int) (x2 - x1), (int) (y2 - y1));
        }
        private final double x1;  // first point
        private final double y1;
        private final double x2;  // second point
        private final double y2;
        private final float thickness;
        private final Color color;
    }

    static class Area implements PrintableObject {

        Area(double x, double y, double width, double height, Color color, int shape) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
            this.shape = shape;
        }

        /**
         * A shape code that is none of the three known codes leaves only the paint changed and
         * draws nothing.
         */
        @Override
        public void print(Graphics2D g2) throws PrinterException {
            g2.setPaint(color);
            if (shape == RECTANGLE) {
                g2.fillRect((int) x, (int) y, (int) width, (int) height);
            } else if (shape == OVAL) {
                g2.fillOval((int) x, (int) y, (int) width, (int) height);
            } else if (shape == ROUND_RECTANGLE) {
                // The arc is half the shorter side, so the short ends are fully rounded. For
                // example, 100 by 40 points gives arc 20.
                int arc = (int) Math.min(width / 2, height / 2);
                g2.fillRoundRect((int) x, (int) y, (int) width, (int) height, arc, arc);
            }
        }

        @Override
        public Rectangle getArea() {
            return new Rectangle((int) x, (int) y, (int) width, (int) height);
        }
        private final double x;
        private final double y;
        private final double width;
        private final double height;
        private final Color color;
        private final int shape;
    }

    static class ComponentData implements PrintableObject {

        ComponentData(double x, double y, double width, double height, JComponent c) {
            this.c = c;
            this.x = (int) x;
            this.y = (int) y;
            this.width = width;
            this.height = height;
            // The factor is the requested size over the component's current size, and 1 when no
            // size was asked for. For a component 200 points wide and a width of 100, it is 0.5.
            iconScaleX = width != 0 ? width / c.getBounds().getWidth() : 1;
            iconScaleY = height != 0 ? height / c.getBounds().getHeight() : 1;
        }

        @Override
        public void print(final Graphics2D g2) throws PrinterException {
            // Translates then scales, so the component's own (0,0) lands at (x, y) and its pixels
            // are resized.
            g2.translate(x, y);
            g2.scale(iconScaleX, iconScaleY);
            // The component is printed on the event dispatch thread. invokeAndWait blocks until
            // printAll has finished, so the transform is still in place while it runs.
            if (SwingUtilities.isEventDispatchThread()) {
                c.printAll(g2);
            } else {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            c.printAll(g2);
                        }
                    });
                } catch (InvocationTargetException ex) {
                    // A failure is logged rather than passed on, so printing goes on and the
                    // transform below is still undone.
                    Logger.getLogger(PrintablePage.class.getName()).log(
                            Level.SEVERE, null, ex.getTargetException());
                } catch (InterruptedException ex) {
                    Logger.getLogger(PrintablePage.class.getName()).log(
                            Level.SEVERE, null, ex);
                }
            }
            // Undoes the scale and then the translation, the reverse of the order they were
            // applied. Later objects are drawn in page coordinates again.
            g2.scale(1 / iconScaleX, 1 / iconScaleY);
            g2.translate(-x, -y);
        }

        @Override
        public Rectangle getArea() {
            return new Rectangle(x, y, (int) width, (int) height);
        }
        private final int x;
        private final int y;
        private final double width; // 0 => no resize
        private final double height; // 0 => no resize
        private final JComponent c;
        private final double iconScaleX;
        private final double iconScaleY;
    }

    /**
     * An inner class because getTextHeight needs the outer page's scale. The same layout loop
     * serves both for drawing and, when g2 is null, for measuring only.
     */
    class TextParagraph implements PrintableObject {

        TextParagraph(double x, double y, double width, double interLine,
                AttributedString attStr, boolean justify) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.interLine = interLine;
            this.attStr = attStr;
            this.justify = justify;
        }

        /**
         * Runs a measuring pass with null graphics and ignores any PrinterException. It returns
         * the height in the page's unit at call time; for example, 56.69 points reads as 2.0 in
         * cm.
         */
        public double getTextHeight() {
            try {
                print(null);
            } catch (PrinterException ex) {
            }
            return textHeight / scale;
        }

        @Override
        public void print(Graphics2D g2) throws PrinterException {
            double dx;
            TextLayout nextLayout;
            Point2D.Double pen = new Point2D.Double(x, y);

            FontRenderContext frc = new FontRenderContext(null, true, true);
            AttributedCharacterIterator charIterator = attStr.getIterator();
            // A new measurer is built on each call, so the measuring pass and the real print break
            // the lines in exactly the same places.
            LineBreakMeasurer measurer = new LineBreakMeasurer(charIterator, frc);
            float wrappingWidth = (float) width;
            TextLayout layout = measurer.nextLayout(wrappingWidth);

            // Font and colour of the first character are set on g2; each line's layout draws its
            // runs in their own font and colour.
            font = (Font) charIterator.getAttribute(TextAttribute.FONT);
            foreground = (Color) charIterator.getAttribute(TextAttribute.FOREGROUND);
            while (layout != null) {
                nextLayout = measurer.nextLayout(wrappingWidth);

                // Every line but the last is stretched to the full width. The last line keeps its
                // natural width.
                if (justify && nextLayout != null) {
                    layout = layout.getJustifiedLayout(wrappingWidth);
                }

                // Right-to-left lines are shifted left by their advance, so x becomes their right
                // end.
                dx = layout.isLeftToRight() ? 0 : -layout.getAdvance();

                if (g2 != null) {
                    g2.setFont(font);
                    g2.setPaint(foreground);
                    layout.draw(g2, (float) (pen.x + dx), (float) pen.y);
                }

                // With an interLine of 0 the step is the line's natural ascent + descent +
                // leading. Otherwise it is the fixed step already converted to points.
                if (interLine == 0) {
                    pen.y += layout.getAscent()
                            + layout.getDescent() + layout.getLeading();
                } else {
                    pen.y += interLine;
                }

                layout = nextLayout;
            }

            // The first line is drawn with its baseline at y. The height is the total pen advance
            // in points, including a full step after the last line.
            textHeight = pen.y - y;
        }

        @Override
        public Rectangle getArea() {
            // Measures the paragraph again on every call and converts the height back to points.
            return new Rectangle((int) x, (int) y,
                    (int) width, (int) (getTextHeight() * scale));
        }
        private final double x;
        private final double y;
        private final double width;
        private final double interLine;
        private final AttributedString attStr;
        private final boolean justify;
        /**
         * Read only by getTextHeight, which runs the measuring pass first.
         */
        private double textHeight = 0; // after (and assuming) print method invoked
        private Font font = null;
        private Color foreground = null;
    }
}
