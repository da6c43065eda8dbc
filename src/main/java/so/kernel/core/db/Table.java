/*
 * Abstract table that supplies its TableDef, a TableConnection per sort field, and a reset; the
 * final column accessors only read getTableDef(), so they always agree with it.
 */
package so.kernel.core.db;

public abstract class Table {
    
    protected Table(){
    }

    public abstract TableDef getTableDef();

    public abstract TableConnection getConnection(int sortField);

    public abstract void reset();

    //////////////////////////////////////////////////////////////////////////
    // getColumn methods
    //////////////////////////////////////////////////////////////////////////
    public final int getColumnCount(){
        return getTableDef().getColumnCount();
    }

    public final String getColumnName(int columnIndex){
        return getTableDef().getColumnName(columnIndex);
    }

    public final int getColumnType(int columnIndex){
        return getTableDef().getColumnType(columnIndex);
    }
}
