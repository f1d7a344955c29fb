// Stand-in for the host server's class: reads selects into DataObjects and writes them back.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Persistence {
    static final Persistence INSTANCE = new Persistence();

    public static Persistence getInstance() {
        return INSTANCE;
    }

    public DataObject constructDataObject() {
        return new DataObject();
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /**
     * Reads the plain columns of real tables, with their keys, into one row per table and key;
     * rows whose key is null (the empty side of a left join) are left out.
     */
    public DataObject get(SelectQuery selectQuery) throws DataAccessException {
        SelectQueryImpl query = (SelectQueryImpl) selectQuery;
        Map<String, List<String>> tableColumns = new LinkedHashMap<>();
        for (Column column : query.getSelectColumns()) {
            String table = column.getTableAlias();
            if (!DataAccess.isTable(table) || column.isAggregate()) {
                continue;
            }
            List<String> names = tableColumns.computeIfAbsent(table, key -> new ArrayList<>(DataAccess.meta(table).keyColumns));
            for (String name : "*".equals(column.getColumnName()) ? DataAccess.meta(table).columnTypes.keySet() : Collections.singleton(column.getColumnName())) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        List<Column> columns = new ArrayList<>();
        tableColumns.forEach((table, names) -> names.forEach(name -> columns.add(new Column(table, name))));
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(columns, params);
        DataObject dataObject = new DataObject();
        DataAccess.execute(connection -> {
            try (PreparedStatement statement = DataAccess.prepare(connection, sql, params);
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    int index = 1;
                    for (Map.Entry<String, List<String>> entry : tableColumns.entrySet()) {
                        Row row = new Row(entry.getKey(), true);
                        for (String name : entry.getValue()) {
                            row.values.put(name, resultSet.getObject(index++));
                        }
                        dataObject.load(row);
                    }
                }
            }
            return null;
        });
        return dataObject;
    }

    /** Inserts the added rows in order, then updates the changed columns of updated rows by key. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        for (Row row : dataObject.addedRows) {
            if (!row.stored) {
                List<Object> params = new ArrayList<>(row.values.values());
                StringBuilder names = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (String name : row.values.keySet()) {
                    names.append(names.length() == 0 ? "" : ", ").append('"').append(name).append('"');
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                }
                executeUpdate("INSERT INTO \"" + row.getTableName() + "\" (" + names + ") VALUES (" + marks + ")", params);
                row.stored = true;
                row.changedColumns.clear();
            }
        }
        dataObject.addedRows.clear();
        for (Row row : dataObject.updatedRows) {
            if (row.stored && !row.changedColumns.isEmpty()) {
                List<Object> params = new ArrayList<>();
                StringBuilder sql = new StringBuilder("UPDATE \"").append(row.getTableName()).append("\" SET ");
                for (String name : row.changedColumns) {
                    sql.append(params.isEmpty() ? "" : ", ").append('"').append(name).append("\" = ?");
                    params.add(row.values.get(name));
                }
                List<String> keyColumns = DataAccess.meta(row.getTableName()).keyColumns;
                for (int i = 0; i < keyColumns.size(); i++) {
                    sql.append(i == 0 ? " WHERE \"" : " AND \"").append(keyColumns.get(i)).append("\" = ?");
                    params.add(row.values.get(keyColumns.get(i)));
                }
                executeUpdate(sql.toString(), params);
                row.changedColumns.clear();
            }
        }
        dataObject.updatedRows.clear();
        return dataObject;
    }

    public int update(UpdateQuery updateQuery) throws DataAccessException {
        UpdateQueryImpl query = (UpdateQueryImpl) updateQuery;
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(DataAccess.meta(query.getTableName()).keyColumns, params);
        return executeUpdate(sql, params);
    }

    private int executeUpdate(String sql, List<Object> params) throws DataAccessException {
        return DataAccess.execute(connection -> {
            try (PreparedStatement statement = DataAccess.prepare(connection, sql, params)) {
                return statement.executeUpdate();
            }
        });
    }
}
