// Stand-in for the product's persistence framework (outside code): a row of a table of the in-memory store.
// A generated primary key holds a placeholder until the row is written; the row remembers the columns set since
// it was read, and values keep the column's type from the schema.
package com.adventnet.persistence;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Row {
    /** Stands for a generated key until the row is written: neither a Long nor a String. */
    public static final class GeneratedKey {
        @Override
        public String toString() {
            return "<generated>";
        }
    }

    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    final Set<String> changed = new HashSet<>();
    boolean stored;

    public Row(String tableName) {
        this.tableName = tableName;
        Persistence.TableDef table = Persistence.getInstance().table(tableName);
        for (String column : table.types.keySet()) {
            values.put(column, column.equals(table.generated) ? new GeneratedKey() : null);
        }
    }

    Row(Row other) {
        this.tableName = other.tableName;
        this.values.putAll(other.values);
        this.changed.addAll(other.changed);
        this.stored = other.stored;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, Persistence.getInstance().table(tableName).convert(columnName, value));
        changed.add(columnName);
    }

    public Object get(String columnName) {
        Persistence.getInstance().table(tableName).convert(columnName, null);
        return values.get(columnName);
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
    }

    public Boolean getBoolean(String columnName) {
        Object value = get(columnName);
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
