// Stand-in for the host server's class: a column to order by, ascending or descending.
package com.adventnet.ds.query;

public class SortColumn {
    final Column column;
    final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }
}
