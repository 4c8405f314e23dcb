// Stand-in for the product's persistence framework (outside code): the in-memory relational store itself,
// loaded on first use from the schema and data file /schema.txt on the class path.
// Writing replaces every generated-key placeholder of a DataObject by a Long, in place; an update writes the new
// rows and only the changed columns of stored rows, by primary key; a transaction's rollback restores the state
// at its begin.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

public class Persistence {
    static class TableDef {
        final String name;
        final Map<String, String> types = new LinkedHashMap<>();
        final List<String> primaryKey = new ArrayList<>();
        String generated;
        long nextId = 1;

        TableDef(String name) {
            this.name = name;
        }

        Object convert(String column, Object value) {
            String type = types.get(column);
            if (type == null) {
                throw new IllegalArgumentException("Unknown column " + name + "." + column);
            }
            if (value == null || value instanceof Row.GeneratedKey) {
                return value;
            }
            String text = value.toString().trim();
            switch (type) {
                case "Long":
                    return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : text.isEmpty() ? null : Long.valueOf(text);
                case "Integer":
                    return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : text.isEmpty() ? null : Integer.valueOf(text);
                case "Boolean":
                    return value instanceof Boolean ? value : Boolean.valueOf(text);
                default:
                    return value.toString();
            }
        }

        boolean samePrimaryKey(Row a, Row b) {
            for (String column : primaryKey) {
                if (!Criteria.same(a.values.get(column), b.values.get(column), true)) {
                    return false;
                }
            }
            return !primaryKey.isEmpty();
        }
    }

    private static Persistence instance;
    private final Map<String, TableDef> tables = new HashMap<>();
    private Map<String, List<Row>> data = new LinkedHashMap<>();
    private final ThreadLocal<Map<String, List<Row>>> snapshot = new ThreadLocal<>();

    public static synchronized Persistence getInstance() {
        if (instance == null) {
            instance = new Persistence();
            instance.load();
        }
        return instance;
    }

    TableDef table(String name) {
        TableDef table = tables.get(name);
        if (table == null) {
            throw new IllegalArgumentException("Unknown table " + name);
        }
        return table;
    }

    private void load() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(Persistence.class.getResourceAsStream("/schema.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("table ")) {
                    String[] parts = line.split("\\s+");
                    TableDef table = new TableDef(parts[1]);
                    for (int i = 2; i < parts.length; i++) {
                        String[] column = parts[i].split(":");
                        String type = column[1].replaceAll("[*!]$", "");
                        table.types.put(column[0], type);
                        if (!type.equals(column[1])) {
                            table.primaryKey.add(column[0]);
                        }
                        if (column[1].endsWith("*")) {
                            table.generated = column[0];
                        }
                    }
                    tables.put(table.name, table);
                    data.put(table.name, new ArrayList<>());
                } else if (line.startsWith("row ")) {
                    String[] parts = line.split("\\|");
                    Row row = new Row(parts[0].substring(4).trim());
                    for (int i = 1; i < parts.length; i++) {
                        int eq = parts[i].indexOf('=');
                        row.set(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
                    }
                    DataObject dataObject = new DataObject();
                    dataObject.addRow(row);
                    add(dataObject);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load /schema.txt", e);
        }
    }

    private void assignKeys(DataObject dataObject) {
        for (Row row : dataObject.allRows()) {
            TableDef table = table(row.getTableName());
            Object key = table.generated == null || row.stored ? null : row.values.get(table.generated);
            if (key instanceof Row.GeneratedKey || (table.generated != null && !row.stored && key == null)) {
                Long id = table.nextId++;
                row.values.put(table.generated, id);
                if (key != null) {
                    dataObject.replace(key, id);
                }
            } else if (key instanceof Long) {
                table.nextId = Math.max(table.nextId, (Long) key + 1);
            }
        }
    }

    private void insert(Row row) throws DataAccessException {
        TableDef table = table(row.getTableName());
        for (Row existing : data.get(table.name)) {
            if (table.samePrimaryKey(existing, row)) {
                throw new DataAccessException("Duplicate entry in " + table.name, 1062, "ER_DUP_ENTRY");
            }
        }
        row.stored = true;
        row.changed.clear();
        data.get(table.name).add(new Row(row));
    }

    public synchronized DataObject add(DataObject dataObject) throws DataAccessException {
        assignKeys(dataObject);
        for (Row row : dataObject.allRows()) {
            insert(row);
        }
        return dataObject;
    }

    public synchronized DataObject update(DataObject dataObject) throws DataAccessException {
        assignKeys(dataObject);
        for (Row row : dataObject.allRows()) {
            if (!row.stored) {
                insert(row);
                continue;
            }
            TableDef table = table(row.getTableName());
            for (Row existing : data.get(table.name)) {
                if (table.samePrimaryKey(existing, row)) {
                    for (String column : row.changed) {
                        existing.values.put(column, row.values.get(column));
                    }
                }
            }
            row.changed.clear();
        }
        return dataObject;
    }

    public synchronized int update(UpdateQueryImpl query) {
        int count = 0;
        TableDef table = table(query.getTableName());
        for (Row row : data.get(table.name)) {
            if (query.getCriteria() == null || query.getCriteria().matches(row)) {
                query.getUpdateColumns().forEach((column, value) -> row.values.put(column, table.convert(column, value)));
                count++;
            }
        }
        return count;
    }

    public synchronized int delete(Criteria criteria) {
        List<Row> rows = data.get(table(criteria.getTableName()).name);
        int before = rows.size();
        rows.removeIf(criteria::matches);
        return before - rows.size();
    }

    public synchronized DataObject get(List<String> tableNames, Criteria criteria) {
        DataObject dataObject = new DataObject();
        for (String tableName : tableNames) {
            for (Row row : data.get(table(tableName).name)) {
                if (criteria == null || criteria.matches(row)) {
                    dataObject.addRow(new Row(row));
                }
            }
        }
        return dataObject;
    }

    /** Reads the base table with its joins (left joins keep base rows without a match) and the criteria over them all. */
    public synchronized DataObject get(SelectQuery query) {
        List<Map<String, Row>> tuples = new ArrayList<>();
        for (Row row : data.get(table(query.getBaseTable().getTableName()).name)) {
            Map<String, Row> tuple = new LinkedHashMap<>();
            tuple.put(row.getTableName(), row);
            tuples.add(tuple);
        }
        for (Join join : query.getJoins()) {
            List<Map<String, Row>> joined = new ArrayList<>();
            for (Map<String, Row> tuple : tuples) {
                Row base = tuple.get(join.getBaseTable());
                boolean found = false;
                for (Row ref : data.get(table(join.getReferencedTable()).name)) {
                    boolean match = base != null;
                    for (int i = 0; match && i < join.getBaseColumns().length; i++) {
                        Object value = base.values.get(join.getBaseColumns()[i]);
                        match = value != null && Criteria.same(value, ref.values.get(join.getReferencedColumns()[i]), true);
                    }
                    if (match) {
                        Map<String, Row> copy = new LinkedHashMap<>(tuple);
                        copy.put(ref.getTableName(), ref);
                        joined.add(copy);
                        found = true;
                    }
                }
                if (!found && join.getJoinType() == 1) {
                    tuple.put(join.getReferencedTable(), null);
                    joined.add(tuple);
                }
            }
            tuples = joined;
        }
        DataObject dataObject = new DataObject();
        Set<Row> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map<String, Row> tuple : tuples) {
            if (query.getCriteria() == null || query.getCriteria().matches(tuple)) {
                for (Row row : tuple.values()) {
                    if (row != null && seen.add(row)) {
                        dataObject.addRow(new Row(row));
                    }
                }
            }
        }
        return dataObject;
    }

    private Map<String, List<Row>> copyOfData() {
        Map<String, List<Row>> copy = new LinkedHashMap<>();
        data.forEach((table, rows) -> {
            List<Row> list = new ArrayList<>();
            rows.forEach(row -> list.add(new Row(row)));
            copy.put(table, list);
        });
        return copy;
    }

    public UserTransaction getUserTransaction() {
        return new UserTransaction() {
            // JTA's begin throws NotSupportedException when the thread already has a transaction,
            // but this stub takes a fresh snapshot over the old one. A later rollback then goes
            // back only to the newer begin.
            public void begin() {
                synchronized (Persistence.this) {
                    snapshot.set(copyOfData());
                }
            }

            // JTA's commit throws IllegalStateException when the thread has no transaction, but
            // here it does nothing then. Writes went into the store as each call made them, so
            // commit only drops the thread's snapshot.
            public void commit() {
                snapshot.remove();
            }

            // JTA's rollback throws IllegalStateException when the thread has no transaction. This
            // stub then only clears the thread's snapshot and leaves the store as it is.
            public void rollback() {
                synchronized (Persistence.this) {
                    if (snapshot.get() != null) {
                        data = snapshot.get();
                    }
                    snapshot.remove();
                }
            }

            // JTA marks the transaction so that rolling back is its only outcome, but this stub
            // throws UnsupportedOperationException instead.
            public void setRollbackOnly() {
                throw new UnsupportedOperationException();
            }

            // Only STATUS_NO_TRANSACTION and STATUS_ACTIVE are reported here. The other JTA
            // states, such as marked for rollback or committed, never appear.
            public int getStatus() {
                return snapshot.get() == null ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
            }

            // JTA sets the timeout of transactions begun afterwards, with zero restoring the
            // default, but this stub throws UnsupportedOperationException for any value.
            public void setTransactionTimeout(int seconds) {
                throw new UnsupportedOperationException();
            }
        };
    }
}
