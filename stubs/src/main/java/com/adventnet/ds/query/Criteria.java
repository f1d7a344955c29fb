// Stand-in for the host server's class: a condition on columns, as SQL or tested on rows in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class Criteria {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this(column, value, comparator);
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, Criteria right) {
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, criteria);
    }

    /** The column of the first condition, naming the table a delete works on. */
    public Column getColumn() {
        return left != null ? left.getColumn() : column;
    }

    public String toSQL(List<Object> params) {
        if (left != null) {
            return "(" + left.toSQL(params) + " AND " + right.toSQL(params) + ")";
        }
        String expression = column.toSQL();
        if (!caseSensitive) {
            expression = "UPPER(" + expression + ")";
        }
        String parameter = caseSensitive ? "?" : "UPPER(?)";
        switch (comparator) {
            case 0:
            case 1:
                if (value == null) {
                    return expression + (comparator == 0 ? " IS NULL" : " IS NOT NULL");
                }
                if (value instanceof Column) {
                    return expression + (comparator == 0 ? " = " : " <> ") + ((Column) value).toSQL();
                }
                params.add(value);
                return expression + (comparator == 0 ? " = " : " <> ") + parameter;
            case 4:
                params.add(value);
                return expression + " >= " + parameter;
            case 8:
            case 9:
                List<Object> values = values();
                if (values.isEmpty()) {
                    return comparator == 8 ? "1 = 0" : "1 = 1";
                }
                StringBuilder sql = new StringBuilder(expression).append(comparator == 8 ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(parameter);
                    params.add(values.get(i));
                }
                return sql.append(")").toString();
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    /** Tests a row: the column is matched by name, and values compare in the row's type. */
    public boolean matches(Row row) {
        if (left != null) {
            return left.matches(row) && right.matches(row);
        }
        Object rowValue = row.get(column.getColumnName());
        switch (comparator) {
            case 0:
                return same(rowValue, value);
            case 1:
                return !same(rowValue, value);
            case 8:
            case 9:
                boolean found = false;
                for (Object candidate : values()) {
                    found = found || same(rowValue, candidate);
                }
                return found == (comparator == 8);
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    private boolean same(Object rowValue, Object criteriaValue) {
        if (rowValue == null || criteriaValue == null) {
            return rowValue == criteriaValue;
        }
        String expected = Row.convert(criteriaValue, rowValue.getClass()).toString();
        return caseSensitive ? rowValue.toString().equals(expected) : rowValue.toString().equalsIgnoreCase(expected);
    }

    private List<Object> values() {
        List<Object> values = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value instanceof List) {
            values.addAll((List<?>) value);
        } else {
            values.add(value);
        }
        return values;
    }
}
