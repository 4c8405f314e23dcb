// Stand-in for the product's persistence framework (outside code): a column of a table in the in-memory store.
package com.adventnet.ds.query;

public class Column {
    private final String tableAlias;
    private final String columnName;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }
}
