package so.kernel.core.aref;

import java.util.Properties;

import so.aref.SortArefObject;

public class SortArefModel extends AbstractArefModel {

    private final ArefModel decorate;

    public SortArefModel(SortArefObject arefObject, ArefModel decorate) {
        // Null substitute: column naming is delegated to decorate, so this model needs no
        // substitute of its own.
        super(arefObject, (Properties) null); // TODO: znajac decorate tylko wycholac substitute i je raz wykorzystac
        this.decorate = decorate;
    }

    /**
     * Nil values are placed at the beginning by default.
     */
    public SortArefModel(ArefModel decorate, int scolumn) {
        this(decorate, scolumn, true);
    }

    /**
     *
     * @param decorate
     * @param scolumn kolumna po ktorej bedzie sortowanie
     * @param nilAtBeginning okresla czy nil'i maja byc na poczatku - tak jak w
     * Q regule
     */
    public SortArefModel(ArefModel decorate, int scolumn, boolean nilAtBeginning) {
        // Wraps the decorated model's object, so sorting reads the same data without copying the
        // model.
        this(new SortArefObject(decorate.getArefObject(), scolumn, nilAtBeginning), decorate);
    }

    @Override
    public String getColumnName(int column) {
        // Column names come from the decorated model because sorting changes row order, not
        // columns.
        return decorate.getColumnName(column);
    }

    @Override
    public int findColumnName(String columnName) {
        return decorate.findColumnName(columnName);
    }
}
