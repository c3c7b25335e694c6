package com.melnelor.bdf.util.data;

/** Stand-in for the framework's DataTable: a named table of rows. */
public class DataTable {

    private final String tableName;

    private final DataRowCollection rows = new DataRowCollection();

    public DataTable(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public DataRowCollection getRows() {
        return rows;
    }
}
