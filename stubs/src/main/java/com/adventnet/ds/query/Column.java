// Stand-in for the host server's class: a column of a table, aliased by its name unless set.
package com.adventnet.ds.query;

public class Column {
    private final String tableAlias;
    private final String columnName;
    private String columnAlias;
    private String function;
    private boolean distinct;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public Column distinct() {
        Column column = copy();
        column.distinct = true;
        return column;
    }

    public Column count() {
        Column column = copy();
        column.function = "COUNT";
        return column;
    }

    public Column maximum() {
        Column column = copy();
        column.function = "MAX";
        return column;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public boolean isAggregate() {
        return function != null;
    }

    boolean isDistinctValue() {
        return distinct && function == null;
    }

    private Column copy() {
        Column column = new Column(tableAlias, columnName);
        column.columnAlias = columnAlias;
        column.function = function;
        column.distinct = distinct;
        return column;
    }

    /** The expression without its alias; counts are read back as Integer. */
    String toSQL() {
        if ("*".equals(columnName)) {
            return SelectQueryImpl.quote(tableAlias) + ".*";
        }
        String expression = SelectQueryImpl.quote(tableAlias) + "." + SelectQueryImpl.quote(columnName);
        if (function == null) {
            return expression;
        }
        expression = function + "(" + (distinct ? "DISTINCT " : "") + expression + ")";
        return "COUNT".equals(function) ? "CAST(" + expression + " AS INT)" : expression;
    }
}
