/*
 * Contract for giving a PrintablePage a header with text and a logo, and a footer with a
 * confidentiality text and the page number.
 */
package so.kernel.core;

import javax.swing.ImageIcon;

public interface PrintableHeaderAndFooter {
    public void addHeader(final PrintablePage page, final String text, final ImageIcon logo);

    public void addFooter(final PrintablePage page, final String confidential, final int pageNumber);
}
