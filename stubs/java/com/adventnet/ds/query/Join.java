// Stand-in for the product's persistence framework (outside code): a join of two tables on columns; type 1 is a left join.
package com.adventnet.ds.query;

public class Join {
    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public String getBaseTable() {
        return baseTable;
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    public String[] getBaseColumns() {
        return baseColumns;
    }

    public String[] getReferencedColumns() {
        return referencedColumns;
    }

    public int getJoinType() {
        return joinType;
    }
}
