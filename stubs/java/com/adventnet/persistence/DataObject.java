// Stand-in for the product's persistence framework (outside code): the rows of one or more tables, read from or
// to be written to the in-memory store.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject implements Cloneable {
    private final Map<String, List<Row>> rows = new LinkedHashMap<>();

    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        rows.values().forEach(all::addAll);
        return all;
    }

    public void addRow(Row row) {
        rows.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
    }

    /** Takes the row in place of the row with its primary key, or adds it. */
    public void updateRow(Row row) {
        List<Row> list = rows.computeIfAbsent(row.getTableName(), t -> new ArrayList<>());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == row) {
                return;
            }
            if (Persistence.getInstance().table(row.getTableName()).samePrimaryKey(list.get(i), row)) {
                list.set(i, row);
                return;
            }
        }
        list.add(row);
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> found = new ArrayList<>();
        for (Row row : rows.getOrDefault(tableName, new ArrayList<>())) {
            if (criteria == null || criteria.matches(row)) {
                found.add(row);
            }
        }
        return found;
    }

    public Row getRow(String tableName) {
        return getRow(tableName, null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        List<Row> found = matching(tableName, criteria);
        return found.isEmpty() ? null : found.get(0);
    }

    public Iterator<Row> getRows(String tableName) {
        return getRows(tableName, null);
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public void set(String tableName, String columnName, Object value) {
        set(tableName, columnName, value, null);
    }

    public void set(String tableName, String columnName, Object value, Criteria criteria) {
        for (Row row : matching(tableName, criteria)) {
            row.set(columnName, value);
        }
    }

    public DataObject getDataObject(String tableName, Criteria criteria) {
        DataObject dataObject = new DataObject();
        matching(tableName, criteria).forEach(dataObject::addRow);
        return dataObject;
    }

    public boolean containsTable(String tableName) {
        return !rows.getOrDefault(tableName, new ArrayList<>()).isEmpty();
    }

    public boolean isEmpty() {
        return allRows().isEmpty();
    }

    public void merge(DataObject other) {
        other.allRows().forEach(this::updateRow);
    }

    void replace(Object placeholder, Object value) {
        for (Row row : allRows()) {
            row.values.replaceAll((column, old) -> old == placeholder ? value : old);
        }
    }

    @Override
    public DataObject clone() {
        DataObject copy = new DataObject();
        allRows().forEach(row -> copy.addRow(new Row(row)));
        return copy;
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
