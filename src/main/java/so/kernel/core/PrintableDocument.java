/*
 * Base for documents printed as a java.awt.print.Book: subclasses prepare pages for a Document and
 * PageFormat and append PrintablePage painters to the book.
 */
package so.kernel.core;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;

public abstract class PrintableDocument {
    /**
     * Null until reset is called; getNumberOfPages and append need reset first.
     */
    private Book book = null;

    public abstract void preparePrintedDocument(final Document doc, final PageFormat format);

    public void preparePageFormat(final PageFormat format) {
    }

    public abstract int getNumberOfPages(final Document doc, final PageFormat format);

    public abstract String getJobName(final Document doc);

    public void reset() {
        // Starts an empty book, dropping pages appended earlier.
        book = new Book();
    }

    public Pageable getPageable() {
        // Null before the first reset.
        return book;
    }

    public int getNumberOfPages() {
        return book.getNumberOfPages();
    }

    public void append(final PrintablePage painter, final PageFormat page) {
        book.append(painter, page);
    }
}
