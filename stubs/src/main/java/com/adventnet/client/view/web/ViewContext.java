// Stand-in for the host server's class: one request for a view, with the view's definition.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ViewContext {
    private final String uniqueId;
    private final HttpServletRequest request;
    private final JSONObject definition;

    public ViewContext(String uniqueId, HttpServletRequest request, JSONObject definition) {
        this.uniqueId = uniqueId;
        this.request = request;
        this.definition = definition;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public JSONObject getDefinition() {
        return definition;
    }
}
