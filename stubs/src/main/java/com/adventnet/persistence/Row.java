// Stand-in for the host server's class: one row of a table; a generated key is drawn at creation.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row {
    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    final Set<String> changedColumns = new LinkedHashSet<>();
    boolean stored;

    /** A row read from the database, with no key drawn. */
    Row(String tableName, boolean read) {
        this.tableName = tableName;
    }

    public Row(String tableName) {
        this.tableName = tableName;
        DataAccess.TableMeta meta = DataAccess.meta(tableName);
        if (meta.generatedKey) {
            set(meta.keyColumns.get(0), DataAccess.nextKey(tableName));
        }
    }

    public String getTableName() {
        return tableName;
    }

    /** Sets a column, converted to the column's type. */
    public void set(String columnName, Object value) {
        Class<?> type = DataAccess.meta(tableName).columnTypes.get(columnName);
        values.put(columnName, value == null || type == null ? value : convert(value, type));
        changedColumns.add(columnName);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : (Long) convert(value, Long.class);
    }

    public Integer getInt(String columnName) {
        Object value = get(columnName);
        return value == null ? null : (Integer) convert(value, Integer.class);
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    /** The key values, or null while a key column is unset. */
    List<Object> key() {
        List<Object> key = new ArrayList<>();
        for (String column : DataAccess.meta(tableName).keyColumns) {
            Object value = values.get(column);
            if (value == null) {
                return null;
            }
            key.add(value.toString());
        }
        return key;
    }

    public static Object convert(Object value, Class<?> type) {
        if (type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text.trim());
        }
        if (type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text.trim());
        }
        if (type == Boolean.class) {
            return Boolean.valueOf(text.trim());
        }
        return type == String.class ? text : value;
    }
}
