// Stand-in for the product's persistence framework (outside code): sets columns on the rows of a table that match.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public String getTableName() {
        return tableName;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }
}
