// Stand-in for the host server's class: an update of the rows of one table that a query selects.
package com.adventnet.ds.query;

public interface UpdateQuery {
    void setUpdateColumn(String columnName, Object value);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);
}
