// Stand-in for the host server's class: rows of several tables, one per key, written back together.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataObject {
    private final Map<String, Map<Object, Row>> tables = new LinkedHashMap<>();
    final List<Row> addedRows = new ArrayList<>();
    final Set<Row> updatedRows = new LinkedHashSet<>();

    public void addRow(Row row) {
        put(row);
        addedRows.add(row);
    }

    /** Keeps a row read from the database unless a row of that key is here already. */
    void load(Row row) {
        row.stored = true;
        row.changedColumns.clear();
        List<Object> key = row.key();
        if (key != null) {
            tables.computeIfAbsent(row.getTableName(), table -> new LinkedHashMap<>()).putIfAbsent(key, row);
        }
    }

    private void put(Row row) {
        List<Object> key = row.key();
        tables.computeIfAbsent(row.getTableName(), table -> new LinkedHashMap<>()).put(key != null ? key : new Object(), row);
    }

    public void updateRow(Row row) {
        updatedRows.add(row);
    }

    public boolean isEmpty() {
        return tables.values().stream().allMatch(Map::isEmpty);
    }

    public boolean containsTable(String tableName) {
        return size(tableName) > 0;
    }

    public int size(String tableName) {
        return rows(tableName).size();
    }

    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    public Row getRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator<Row> rows = getRows(tableName, criteria);
        return rows.hasNext() ? rows.next() : null;
    }

    public Iterator<Row> getRows(String tableName) {
        return rows(tableName).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return rows(tableName).stream().filter(criteria::matches).iterator();
    }

    /** The matching rows that have a partner row in the other table of the join. */
    public Stream<Row> getRowsAsStream(String tableName, Criteria criteria, Join join) {
        boolean isBase = join.getBaseTableAlias().equals(tableName);
        String[] ownColumns = isBase ? join.getBaseTableColumns() : join.getReferencedTableColumns();
        String[] partnerColumns = isBase ? join.getReferencedTableColumns() : join.getBaseTableColumns();
        List<Row> partners = rows(isBase ? join.getReferencedTableAlias() : join.getBaseTableAlias());
        return rows(tableName).stream().filter(criteria::matches).filter(row -> partners.stream().anyMatch(partner -> {
            for (int i = 0; i < ownColumns.length; i++) {
                Object value = row.get(ownColumns[i]);
                if (value == null || !value.toString().equals(String.valueOf(partner.get(partnerColumns[i])))) {
                    return false;
                }
            }
            return true;
        }));
    }

    private List<Row> rows(String tableName) {
        Map<Object, Row> rows = tables.get(tableName);
        return rows == null ? Collections.emptyList() : rows.values().stream().collect(Collectors.toList());
    }
}
