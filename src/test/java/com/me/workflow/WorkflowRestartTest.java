/*
 * Checks that a workflow run survives a restart of the server. The server first runs as a child
 * JVM with its own home folder, H2 file database and free port. A workflow is saved and run there,
 * and computer 301 reports before the child is stopped. The server is then started again through
 * TestHost.start on the same home and database, and computers 302 and 303 report. The run must end
 * Completed, with all three reports counted. The TestHost static fields base and home tie the
 * helpers to whichever server is up.
 */
package com.me.workflow;

import static com.me.workflow.TestHost.await;
import static com.me.workflow.TestHost.sample;
import static com.me.workflow.TestHost.save;
import static com.me.workflow.WorkflowExecutionTest.execute;
import static com.me.workflow.WorkflowExecutionTest.report;
import static com.me.workflow.WorkflowExecutionTest.status;
import static org.junit.Assert.assertEquals;

import com.me.devicemanagement.framework.server.HostServer;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A run left InProgress by a stopped program is closed by the reports that reach its next start,
 * counted with the reports from before the stop.
 */
public class WorkflowRestartTest {

    /**
     * One report before the stop and two after it must add up to three responders in the run's
     * stage summary.
     */
    @Test
    public void rearmsInProgressRunsAtStart() throws Exception {
        File home = TestHost.newHome();
        // The database is an H2 file under the home folder, so the run's rows outlive the first
        // process and the second start reads them back.
        String dbUrl = "jdbc:h2:file:" + new File(home, "data/workflow").getAbsolutePath();
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so that the
        // child server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The child uses this JVM's java binary and classpath. Home, database URL and port are
        // passed to HostServer as system properties, and its output and errors go to first.log in
        // the home folder.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, "-Ddb.url=" + dbUrl, "-Dserver.port=" + port,
                HostServer.class.getName()).redirectErrorStream(true).redirectOutput(new File(home, "first.log")).start();
        long executionID;
        try {
            // These must be set before the first save, since the TestHost helpers read them to
            // reach the child server.
            TestHost.base = "http://127.0.0.1:" + port;
            TestHost.home = home;
            // While the child is still starting, the save fails with ConnectException and the
            // lambda gives null instead of a workflow ID.
            long workflowID = await(() -> {
                try {
                    return save(sample("Restarted"));
                } catch (java.net.ConnectException notYetUp) {
                    return null;
                }
            });
            executionID = execute(workflowID, true);
            // The report is sent only after the run's workflows-meta.json has been written under
            // client-data.
            await(() -> new File(home, "client-data/agent-meta/workflows-meta.json").exists());
            report(301, executionID, "{\"0\":{\"status\":\"Completed\"}}");
            // The output file for computer 301 shows that its report was stored before the server
            // is stopped.
            await(() -> new File(home, "client-data/intelligence/workflow/output/" + executionID + "/301.json").exists());
        } finally {
            // waitFor makes sure the child has exited, releasing the database file and the port,
            // before the server starts again.
            first.destroy();
            first.waitFor();
        }

        // The same home and database URL are used, so the run left InProgress is the one the later
        // reports are counted against.
        TestHost.start(home, dbUrl);
        report(302, executionID, "{\"0\":{\"status\":\"Completed\"}}");
        report(303, executionID, "{\"0\":{\"status\":\"Completed\"}}");
        // Completed is reached only once 302 and 303 are counted together with 301 from before the
        // stop.
        await(() -> "Completed".equals(DBUtil.getValueFromDB("WorkflowExecution", "WORKFLOW_EXECUTION_ID", executionID, "STATUS")));
        // Polls the status until respondedResourceCount is 3 (301, 302 and 303), then takes its
        // stageSummary.
        JSONObject stageSummary = await(() -> status(executionID).getInt("respondedResourceCount") == 3 ? status(executionID) : null).getJSONObject("stageSummary");
        JSONObject startStage = stageSummary.getJSONObject(stageSummary.keys().next());
        assertEquals(3, startStage.getInt("respondedResourceCount"));
        assertEquals(1, startStage.getInt("status"));
    }
}
