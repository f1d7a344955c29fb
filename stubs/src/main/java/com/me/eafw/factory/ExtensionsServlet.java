// Stand-in for the host server's class: the extensions framework's calls at /extensions/{module}.
package com.me.eafw.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.filters.RestExceptionMapper;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ExtensionsServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(ExtensionsServlet.class.getName());

    private static ExtensionsFactory factory(HttpServletRequest request) {
        String module = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        return (ExtensionsFactory) ApiFactoryProvider.getImplClassInstance(module.toUpperCase() + "_EXTENSIONS_FACTORY_CLASS");
    }

    /** Installs: {"extensions":{...},"extensionsName":..,"extensionsVersion":..,"addAsNew":..,"displayVersion":..}. */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        try {
            JSONObject body = new JSONObject(IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
            JSONObject installed = factory(request).insertExtensionsIntoCustomerSpace(body.getJSONObject("extensions"),
                    body.getString("extensionsName"), body.getLong("extensionsVersion"), body.optBoolean("addAsNew"), body.optString("displayVersion"));
            response.getWriter().write(installed.toString());
        } catch (APIException e) {
            Response error = new RestExceptionMapper().toResponse(e);
            response.setStatus(error.getStatus());
            response.getWriter().write(error.getEntity().toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Extension install failed", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /** Looks up an installed extension by its name: ?extensionsName=... */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ExtensionsFactory factory = factory(request);
        String name = request.getParameter("extensionsName");
        response.setContentType("application/json");
        response.getWriter().write(new JSONObject().put("version", factory.getExtensionVersion(name))
                .put("installedID", factory.getExtensionInstalledID(name, null))
                .put("edited", factory.checkExtensionEdited(name)).toString());
    }
}
