// Stand-in for the host server's class: builds a view's base query from its definition.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMViewRetrieverAction {

    /** The definition's table, joins and columns, each column aliased "Table.COLUMN". */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        JSONObject definition = viewCtx.getDefinition();
        SelectQuery query = new SelectQueryImpl(Table.getTable(definition.getString("table")));
        JSONArray joins = definition.getJSONArray("joins");
        for (int i = 0; i < joins.length(); i++) {
            JSONObject join = joins.getJSONObject(i);
            query.addJoin(new Join(join.getString("from"), join.getString("to"), strings(join.getJSONArray("fromColumns")),
                    strings(join.getJSONArray("toColumns")), join.getInt("type")));
        }
        for (Object alias : definition.getJSONArray("selectColumns")) {
            String[] parts = alias.toString().split("\\.");
            Column column = new Column(parts[0], parts[1]);
            column.setColumnAlias(alias.toString());
            query.addSelectColumn(column);
        }
        return query;
    }

    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
    }

    private static String[] strings(JSONArray array) {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }
}
