/*
 * Exposes one snapshot of a table as a data table view. Every resource name is built from the
 * table id plus the snapshot id, so snapshot files sit apart from the base table's. The
 * constructor loads the stored info right away, and each save also passes the info's timestamp to
 * the snapshots view.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArefFSDataTableViewSpi extends ArefFSDataTableView {

    private ArefFSSnapshotsTableView shTableView;
    private FSSnapshot sh;

    /* package */ArefFSDataTableViewSpi(ArefFSSnapshotsTableView shTableView, FSSnapshot sh) {
        super(shTableView.fsTable);
        this.shTableView = shTableView;
        this.sh = sh;
        try {
            // A load failure is only logged, so the view is still built with whatever info it
            // already holds.
            loadTableInfo();
        } catch (IOException ex) {
            Logger.getLogger(ArefFSDataTableViewSpi.class.getName()).log(Level.SEVERE, null, ex);
        }
        check();
    }

    @Override
    protected void check() {
        // The inherited check runs only when a snapshot is set.
        if (sh != null) {
            super.check();
        }
    }

    @Override
    public String getId() {
        // For table id "T" and snapshot id "S" this gives "T.S". The names below add suffixes, so
        // column 3's index becomes "T.S.3.ix".
        return fsTable.getId() + "." + sh.getId();
    }

    @Override
    public String getTableInfoName() {
        return getFSTable().getId() + "." + sh.getId() + ".ifo";
    }

    @Override
    public String getSIndex(int scolumn) {
        return getFSTable().getId() + "." + sh.getId() + "." + scolumn + ".ix";
    }

    @Override
    public String getRowIndexName() {
        return getFSTable().getId() + "." + sh.getId() + ".rix";
    }

    @Override
    public String getRowIdName() {
        return getFSTable().getId() + "." + sh.getId() + ".rid";
    }

    @Override
    public String getRowDataName() {
        return getFSTable().getId() + "." + sh.getId() + ".dat";
    }

    @Override
    protected void saveTableInfo() throws IOException {
        // The info is saved first, and only then is the snapshot's timestamp updated in the
        // snapshots view.
        super.saveTableInfo();
        shTableView.updateTimestamp(sh, info.getTimestamp());
    }
}
