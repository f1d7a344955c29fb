// Stand-in for the host server's class: one cell being rendered, with the other columns of its row.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.DMDataSetWrapper;

import java.util.HashMap;

public class TransformerContext {
    private final ViewContext viewContext;
    private final String propertyName;
    private final DMDataSetWrapper dataSet;
    private final HashMap<String, Object> renderedAttributes = new HashMap<>();

    public TransformerContext(ViewContext viewContext, String propertyName, DMDataSetWrapper dataSet) {
        this.viewContext = viewContext;
        this.propertyName = propertyName;
        this.dataSet = dataSet;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getPropertyValue() {
        return dataSet.getValue(propertyName);
    }

    public Object getAssociatedPropertyValue(String columnAlias) {
        return dataSet.getValue(columnAlias);
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }
}
