/*
 * Contract for something that draws itself onto a Graphics2D and reports the rectangle it
 * occupies.
 */
package so.kernel.core;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PrinterException;

public interface PrintableObject {
    public void print(final Graphics2D g2) throws PrinterException;

    public Rectangle getArea();
}
