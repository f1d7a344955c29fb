// Stand-in for the host server's start: opens the database and serves the module on 127.0.0.1.
package com.me.devicemanagement.framework.server;

import com.adventnet.client.view.web.ViewServlet;
import com.adventnet.persistence.DataAccess;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.eafw.factory.ExtensionsServlet;
import com.me.workflow.core.jersey.WorkflowApplicationLoader;
import com.me.workflow.core.webclient.servlet.WorkflowAgentStatusServlet;
import com.me.workflow.onpremise.utils.WorkflowOPImpl;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class HostServer {
    private static Server server;

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("server.port", 8080));
        server.join();
    }

    /** Starts on the port (0 picks a free one) and returns the port it listens on. */
    public static int start(int port) throws Exception {
        String home = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
        DataAccess.open(System.getProperty("db.url", "jdbc:h2:file:" + home + File.separator + "data" + File.separator + "workflow"),
                "workflow-schema.sql", "host-schema.sql");
        if (SyMUtil.getPersistence().get("ManagedComputer", null).isEmpty()) {
            DataAccess.runScript("host-data.sql");
        }
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        ResourceConfig application = ResourceConfig.forApplication(new WorkflowApplicationLoader()).register(JacksonFeature.class);
        context.addServlet(new ServletHolder(new ServletContainer(application)), "/api/v1/workflow/*");
        context.addServlet(WorkflowAgentStatusServlet.class, "/workflowAgentStatus");
        context.addServlet(ViewServlet.class, "/views/*");
        context.addServlet(ExtensionsServlet.class, "/extensions/*");
        server.setHandler(context);
        server.start();
        WorkflowOPImpl.updateInProgressEvents();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
