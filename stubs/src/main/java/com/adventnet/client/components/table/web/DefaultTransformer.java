// Stand-in for the host server's class: renders a cell as its column's value.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {

    public void renderHeader(TransformerContext tableContext) {
    }

    public void renderCell(TransformerContext tableContext) {
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getPropertyValue());
    }

    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        return true;
    }
}
