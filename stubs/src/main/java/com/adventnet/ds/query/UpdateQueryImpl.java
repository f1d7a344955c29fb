// Stand-in for the host server's class: builds the SQL of an update; values go in as parameters.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private final SelectQueryImpl rowQuery;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
        this.rowQuery = new SelectQueryImpl(Table.getTable(tableName));
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public void addJoin(Join join) {
        rowQuery.addJoin(join);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        rowQuery.setCriteria(criteria);
    }

    /** Updates the rows whose key the joined select finds. */
    public String toSQL(List<String> keyColumns, List<Object> params) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(SelectQueryImpl.quote(tableName)).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
            sql.append(i++ == 0 ? "" : ", ").append(SelectQueryImpl.quote(entry.getKey())).append(" = ?");
            params.add(entry.getValue());
        }
        String key = keyColumns.get(0);
        rowQuery.getSelectColumns().clear();
        rowQuery.addSelectColumn(new Column(tableName, key));
        return sql.append(" WHERE ").append(SelectQueryImpl.quote(key)).append(" IN (")
                .append(rowQuery.toSQL(params)).append(")").toString();
    }
}
