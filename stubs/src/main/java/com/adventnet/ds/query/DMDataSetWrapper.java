// Stand-in for the host server's class: the rows of a select, read by column alias.
package com.adventnet.ds.query;

import com.adventnet.persistence.DataAccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DMDataSetWrapper {
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private int position = -1;

    public static DMDataSetWrapper executeQuery(SelectQuery query) throws Exception {
        List<Object> params = new ArrayList<>();
        String sql = ((SelectQueryImpl) query).toSQL(params);
        DMDataSetWrapper dataSet = new DMDataSetWrapper();
        DataAccess.execute(connection -> {
            try (PreparedStatement statement = DataAccess.prepare(connection, sql, params);
                 ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = metaData.getColumnCount(); i >= 1; i--) {
                        row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                    }
                    dataSet.rows.add(row);
                }
            }
            return null;
        });
        return dataSet;
    }

    public int getSize() {
        return rows.size();
    }

    /** Moves to the next row; past the last one, the last row stays readable. */
    public boolean next() {
        if (position + 1 < rows.size()) {
            position++;
            return true;
        }
        return false;
    }

    public Object getValue(String columnAlias) {
        return position < 0 ? null : rows.get(position).get(columnAlias);
    }
}
