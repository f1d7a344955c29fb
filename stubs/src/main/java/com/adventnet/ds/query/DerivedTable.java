// Stand-in for the host server's class: a sub-select joined like a table and read by its alias.
package com.adventnet.ds.query;

import java.util.List;

public class DerivedTable extends Table {
    private final SelectQueryImpl subQuery;

    public DerivedTable(String alias, Query subQuery) {
        super(alias);
        this.subQuery = (SelectQueryImpl) subQuery;
    }

    @Override
    String toSQL(List<Object> params) {
        return "(" + subQuery.toSQL(params) + ") " + SelectQueryImpl.quote(getTableAlias());
    }
}
