// Stand-in for the product's persistence framework (outside code): a condition on column values.
// Comparators: 0 equal, 2 like (the callers give no wildcard, so equal with the case flag), 4 greater or equal,
// 8 in (an array or a collection). Numbers compare by value.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class Criteria {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private boolean isAnd;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this(column, value, comparator);
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, Criteria right, boolean isAnd) {
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, other, true);
    }

    public Criteria or(Criteria other) {
        return new Criteria(this, other, false);
    }

    public String getTableName() {
        return left != null ? left.getTableName() : column.getTableAlias();
    }

    public boolean matches(Row row) {
        return matches(Collections.singletonMap(row.getTableName(), row));
    }

    /** A condition on a table that the map does not name holds; a table mapped to null has null values. */
    public boolean matches(Map<String, Row> rows) {
        if (left != null) {
            return isAnd ? left.matches(rows) && right.matches(rows) : left.matches(rows) || right.matches(rows);
        }
        if (!rows.containsKey(column.getTableAlias())) {
            return true;
        }
        Row row = rows.get(column.getTableAlias());
        Object actual = row == null ? null : row.get(column.getColumnName());
        switch (comparator) {
            case 0:
            case 2:
                return same(actual, value, caseSensitive);
            case 4:
                return actual != null && value != null && compare(actual, value) >= 0;
            case 8:
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                for (Object candidate : values) {
                    if (same(actual, candidate, caseSensitive)) {
                        return true;
                    }
                }
                return false;
            default:
                throw new UnsupportedOperationException("Comparator " + comparator);
        }
    }

    public static boolean same(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            return isNumber(a) && isNumber(b) && compare(a, b) == 0;
        }
        if (!(a instanceof String || a instanceof Boolean) || !(b instanceof String || b instanceof Boolean)) {
            return a == b;
        }
        return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
    }

    private static boolean isNumber(Object o) {
        try {
            Long.parseLong(o.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static int compare(Object a, Object b) {
        if (isNumber(a) && isNumber(b)) {
            return Long.compare(Long.parseLong(a.toString()), Long.parseLong(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
