/*
 * Draws a fixed header and footer on a PrintablePage in centimetre units, with gray italic serif
 * text and lines of thickness 2. The header places its text and an optional icon at the top, draws
 * a line under them, then moves the page's top bound down by 1 so content starts below it. The
 * footer reserves a bottom margin of 1 and draws a line, the footer text on the left and a page
 * label on the right, all below the printable height.
 */
package so.kernel.core;

import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class StandardHeaderAndFooter implements PrintableHeaderAndFooter
{
	public static final Color headerColor= Color.gray;
	public static final Font headerFont= new Font("Serif", Font.ITALIC, 12);
	public static final int headerLineThickness= 2;
	
	public static final Color footerColor= Color.gray;
	public static final Font footerFont= new Font("Serif", Font.ITALIC, 10);
	public static final int footerLineThickness= 2;
	
	@Override
	public void addHeader(final PrintablePage page, final String headerStr, final ImageIcon icon) {
		// Header
		page.setCmUnit();
		
		// Texte et image de droite
		page.addString(0.1, 0.5, headerStr, headerFont, headerColor);
		if(icon != null){
			final JLabel iconLabel= new JLabel(icon);
			iconLabel.setSize(icon.getIconWidth(), icon.getIconHeight());
			// The label is first sized to the icon's pixel dimensions, then placed 0.7 in from the
			// printable width.
			page.addComponent(page.getPrintableWidth() - 0.7, 0.1, 0.6, iconLabel);
		}
		
		// Line
		page.addHorizontalLine(0.7, headerLineThickness, headerColor);
		
		// page marge 1cm top
		page.setY1(page.getY1() + 1);
	}
	
	@Override
	public void addFooter(final PrintablePage page, final String footerStr, final int pageNo) {
		// Footer
		page.setCmUnit();
		page.setMarginBottom(1.0);
		
		// Line
		page.addHorizontalLine(page.getPrintableHeight() + 0.2, footerLineThickness, footerColor);
		
		// Texte de gauche
		page.addString(0.1, page.getPrintableHeight() + 0.7, footerStr, footerFont, footerColor);
		
		// Texte de droite
		String pageStr= "Page" + " - " + pageNo + " -";
		// For page 3 the label reads "Page - 3 -", placed 2.0 before the right end of the
		// printable width.
		page.addString(page.getPrintableWidth() - 2.0, page.getPrintableHeight() + 0.7, pageStr, footerFont, footerColor);
	}
}
