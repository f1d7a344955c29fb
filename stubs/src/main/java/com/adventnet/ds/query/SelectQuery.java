// Stand-in for the host server's class: a select over a table and its joins.
package com.adventnet.ds.query;

public interface SelectQuery extends Query {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    void setGroupByClause(GroupByClause groupByClause);
}
