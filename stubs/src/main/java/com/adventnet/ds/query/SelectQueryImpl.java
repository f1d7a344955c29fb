// Stand-in for the host server's class: builds the SQL of a select; values go in as parameters.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectQueryImpl implements SelectQuery {
    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<Table> joinedTables = new ArrayList<>();
    private final Set<String> presentTables = new LinkedHashSet<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupByClause;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
        presentTables.add(baseTable.getTableAlias());
    }

    static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    /** A join between two tables that the query joins already is taken as present. */
    @Override
    public void addJoin(Join join) {
        boolean basePresent = presentTables.contains(join.getBaseTableAlias());
        boolean referencePresent = presentTables.contains(join.getReferencedTableAlias());
        if (basePresent && referencePresent) {
            return;
        }
        Table joined = referencePresent ? join.baseTable : join.referenceTable;
        presentTables.add(joined.getTableAlias());
        joins.add(join);
        joinedTables.add(joined);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public String toSQL(List<Object> params) {
        return toSQL(selectColumns, params);
    }

    /** The SQL of this select with the given columns in place of its own. */
    public String toSQL(List<Column> columns, List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (columns.stream().anyMatch(Column::isDistinctValue)) {
            sql.append("DISTINCT ");
        }
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            sql.append(i == 0 ? "" : ", ").append(column.toSQL());
            if (!"*".equals(column.getColumnName())) {
                sql.append(" AS ").append(quote(column.getColumnAlias()));
            }
        }
        sql.append(" FROM ").append(baseTable.toSQL(params));
        for (int i = 0; i < joins.size(); i++) {
            Join join = joins.get(i);
            sql.append(join.joinType == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ")
                    .append(joinedTables.get(i).toSQL(params)).append(" ON ").append(join.condition());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        if (groupByClause != null) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < groupByClause.columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(groupByClause.columns.get(i).toSQL());
            }
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            SortColumn sortColumn = sortColumns.get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sortColumn.column.toSQL())
                    .append(sortColumn.ascending ? " ASC" : " DESC");
        }
        if (range != null) {
            sql.append(" LIMIT ").append(range.count).append(" OFFSET ").append(range.offset);
        }
        return sql.toString();
    }
}
