// Stand-in for the host server's class: serves /views/{viewName} as JSON rows of rendered cells.
package com.adventnet.client.view.web;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.SelectQuery;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ViewServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(ViewServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
        String viewName = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        response.setContentType("application/json");
        try {
            JSONObject definition = definitions().optJSONObject(viewName);
            if (definition == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No view " + viewName);
                return;
            }
            ViewContext viewContext = new ViewContext(viewName, request, definition);
            DMViewRetrieverAction retriever = (DMViewRetrieverAction) Class.forName(definition.getString("retriever")).getDeclaredConstructor().newInstance();
            DefaultTransformer transformer = (DefaultTransformer) Class.forName(definition.getString("transformer")).getDeclaredConstructor().newInstance();
            Method rendererable = DefaultTransformer.class.getDeclaredMethod("checkIfColumnRendererable", TransformerContext.class);
            rendererable.setAccessible(true);
            SelectQuery query = retriever.getSelectQuery(null, viewContext);
            retriever.setCriteria(query, viewContext);
            DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(query);
            JSONArray rows = new JSONArray();
            while (rows.length() < dataSet.getSize() && dataSet.next()) {
                JSONObject row = new JSONObject();
                for (Object column : definition.getJSONArray("columns")) {
                    TransformerContext cell = new TransformerContext(viewContext, column.toString(), dataSet);
                    if ((Boolean) rendererable.invoke(transformer, cell)) {
                        transformer.renderCell(cell);
                        row.put(column.toString(), new JSONObject(cell.getRenderedAttributes()));
                    }
                }
                rows.put(row);
            }
            response.getWriter().write(new JSONObject().put("viewName", viewName).put("rows", rows).toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "View " + viewName + " failed", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private static JSONObject definitions() throws Exception {
        try (InputStream in = ViewServlet.class.getClassLoader().getResourceAsStream("workflow-views.json")) {
            return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }
}
