// Stand-in for the host server's class: a table of a query, named and aliased by its table name.
package com.adventnet.ds.query;

import java.util.List;

public class Table {
    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableAlias() {
        return tableName;
    }

    String toSQL(List<Object> params) {
        return SelectQueryImpl.quote(tableName);
    }
}
