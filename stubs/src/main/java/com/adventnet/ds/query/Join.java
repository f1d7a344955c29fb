// Stand-in for the host server's class: a join of two tables on pairs of columns.
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final Table baseTable;
    final Table referenceTable;
    final String[] baseColumns;
    final String[] referenceColumns;
    final int joinType;

    public Join(String baseTable, String referenceTable, String[] baseColumns, String[] referenceColumns, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referenceTable), baseColumns, referenceColumns, joinType);
    }

    public Join(Table baseTable, Table referenceTable, String[] baseColumns, String[] referenceColumns, int joinType) {
        this.baseTable = baseTable;
        this.referenceTable = referenceTable;
        this.baseColumns = baseColumns;
        this.referenceColumns = referenceColumns;
        this.joinType = joinType;
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableAlias() {
        return referenceTable.getTableAlias();
    }

    public String[] getBaseTableColumns() {
        return baseColumns;
    }

    public String[] getReferencedTableColumns() {
        return referenceColumns;
    }

    String condition() {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i == 0 ? "" : " AND ")
                    .append(new Column(getBaseTableAlias(), baseColumns[i]).toSQL()).append(" = ")
                    .append(new Column(getReferencedTableAlias(), referenceColumns[i]).toSQL());
        }
        return sql.toString();
    }
}
