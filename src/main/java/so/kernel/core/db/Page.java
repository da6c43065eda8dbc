/*
 * Base for a block of table rows, identified by its TableDef, sort column, first row and row
 * count, that several threads load and read under the page's monitor. A page is claimed with use
 * and released with unused. The loaded and loading flags let tryLoading or tryLoadingWait make one
 * thread at a time the loader, which ends its pass with leaveLoading. Two single-slot requests run
 * beside this: a forced row that setRow clears, and a needed row handed over by setNeedRow and
 * getNeededRow; waiters block in wait and are woken by notifyAll.
 */
package so.kernel.core.db;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Page {

    private static final Logger logger = Logger.getLogger("so.debug");
    private boolean used = false;
    private TableDef tableDef;
    private int scolumn;
    private int start;
    private int len;
    private boolean loaded = false;
    private boolean loading = false;
    /**
     * Row index posted through setNeedRow; -1 means the slot is free.
     */
    private int neededRow = -1;
    /**
     * Row being forced through forseLoading; -1 means none, and only one row can be forced at a
     * time.
     */
    private int forseLoadingRow = -1;

    protected Page() {
    }

    public abstract boolean isNeededPage();

    protected abstract boolean hasPageToLoad();

    public abstract boolean isLoadedRow(int footRowIndex);

    public abstract Row getGlobalRow(int rIndex);

    protected abstract void setRowImpl(Row row, int rIndex);

    public abstract Row getRow(int rIndex);

    public abstract int getRevision();

    protected void clear() {
        loaded = false;
        loading = false;
    }

    protected synchronized boolean isUsed() {
        return used;
    }

    /**
     * Resets every flag and request slot so the page can be claimed again; clear() runs last, so
     * any subclass override of it also takes part.
     */
    protected synchronized void unused() {
        used = false;
        loaded = false;
        loading = false;
        neededRow = -1;
        forseLoadingRow = -1;

        clear();
    }

    /**
     * Precondition: the page is not in use, otherwise IllegalStateException is thrown, so a page
     * must go through unused() before it is given another range.
     */
    protected synchronized void use(TableDef tableDef, int scolumn, int start, int len) {
        if (used) {
            throw new IllegalStateException("This page is already used!");
        }

        this.tableDef = tableDef;
        this.scolumn = scolumn;
        this.start = start;
        this.len = len;
        used = true;
    }

    //////////////////////////////////////////////////////////////////////////
    // Loading metodi, ktore mi pomahaju ked ine vlakno potrebuje loadovat
    // danu page tak sa to da zistit a cakat.
    //////////////////////////////////////////////////////////////////////////
    public synchronized void checkUsing() {
        if (!used) {
            throw new IllegalStateException("This page is not using.");
        }
    }

    /**
     * Returns true only to the caller that moves the page from idle to loading; it returns false
     * while the page is loaded or another thread holds loading.
     */
    public synchronized boolean tryLoading() {
        checkUsing();

        if (loaded || loading) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest(Thread.currentThread() + " " + this + " return false");
            }
            return false;
        }
        loading = true;
        if (logger.isLoggable(Level.FINEST)) {
            logger.fine(Thread.currentThread() + " " + this + " return true");
        }
        return true;
    }

    public synchronized boolean tryLoadingWait() {
        checkUsing();

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(Thread.currentThread() + " enter " + this);
        }
        if (loaded) {
            return false;
        }

        // Blocks while another thread loads, and an interrupt is logged before the wait resumes.
        // Afterwards tryLoading decides: a page the other thread finished gives false, while one
        // with rows left gives true and makes this caller the loader.
        while (loading) {
            try {
                wait();
            } catch (InterruptedException ex) {
                Logger.getLogger(Page.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        boolean rval = tryLoading();
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(Thread.currentThread() + " exit return " + rval);
        }
        return rval;
    }

    public synchronized void leaveLoading() {
        loading = false;
        // The page counts as loaded only if hasPageToLoad reports nothing left; otherwise the next
        // tryLoading can claim it for another pass, and notifyAll wakes threads waiting in
        // tryLoadingWait.
        loaded = !hasPageToLoad();
        logger.fine(Thread.currentThread() + " " + this + " loaded=" + loaded);
        notifyAll();
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns true at once if the row is already present. Otherwise it waits until no other row is
     * being forced, records this row so getForseLoading reports it, and returns whether the row is
     * loaded now; the slot stays set until setRow receives that row or unused() runs.
     */
    public synchronized boolean forseLoading(int footRowIndex) {
        checkUsing();

        logger.fine(Thread.currentThread() + " enter row=" + footRowIndex + " page=" + this);
        if (isLoadedRow(footRowIndex)) {
            logger.fine(Thread.currentThread() + " exit row=" + footRowIndex + " page=" + this + " return " + true + "  <loaded>");
            return true;
        }

        while (forseLoadingRow != -1) {
            try {
                wait();
            } catch (InterruptedException ex) {
                Logger.getLogger(Page.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        forseLoadingRow = footRowIndex;
        while (loading && !loaded && (forseLoadingRow != footRowIndex)) {
            try {
                wait();
            } catch (InterruptedException ex) {
                Logger.getLogger(Page.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        boolean rval = isLoadedRow(footRowIndex);
        logger.fine(Thread.currentThread() + " exit row=" + footRowIndex + " page=" + this + " return " + rval);
        return rval;
    }

    public final synchronized int getForseLoading() {
        return forseLoadingRow;
    }

    public final synchronized void setRow(Row row, int rIndex) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(Thread.currentThread() + " rIndex=" + rIndex + ",page=<" + this + ">");
        }

        setRowImpl(row, rIndex);
        // Delivering the forced row frees the slot and wakes threads blocked in forseLoading.
        if (rIndex == forseLoadingRow) {
            forseLoadingRow = -1;
            notifyAll();
        }
    }

    public TableDef getTableDef() {
        return tableDef;
    }

    public int getSortColumn() {
        return scolumn;
    }

    public int getStartRow() {
        return start;
    }

    public int getRowCount() {
        return len;
    }

    /**
     * Takes the pending request and clears it, returning -1 if none was posted; notifyAll lets a
     * thread blocked in setNeedRow post its row.
     */
    public synchronized int getNeededRow() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(Thread.currentThread() + " neededRow=" + neededRow + ",page=<" + this + ">");
        }

        int retval = neededRow;
        neededRow = -1;
        notifyAll();
        return retval;
    }

    /**
     * Waits until the previous request has been taken, e.g. with 5 pending, a call with 7 blocks
     * until getNeededRow returns 5 and then stores 7.
     */
    public synchronized void setNeedRow(int rIndex) {
        checkUsing();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(Thread.currentThread() + " enter neededRow=" + neededRow + ",page=<" + this + ">");
        }

        while (neededRow != -1) {
            try {
                wait();
            } catch (InterruptedException ex) {
                Logger.getLogger(Page.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        neededRow = rIndex;

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(Thread.currentThread() + " leave neededRow=" + neededRow + ",page=<" + this + ">");
        }
    }

    @Override
    public String toString() {
        return ("Page " + scolumn + "," + start + "," + len);
    }
}
