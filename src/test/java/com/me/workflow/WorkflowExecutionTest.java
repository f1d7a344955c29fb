/*
 * Runs a saved workflow and plays the part of agents reporting stage results. It checks the run's
 * database rows, the files the program writes under the server home and the status API. The class
 * starts the program with an execution limit of 3 per life cycle, which the second test runs into.
 * The first test follows one run from start to end: the run gets an event id and agent metadata
 * files, three computers report, and the run's status turns to 1 once all have responded.
 * Background steps are waited for with await rather than fixed sleeps.
 */
package com.me.workflow;

import static com.me.workflow.TestHost.await;
import static com.me.workflow.TestHost.call;
import static com.me.workflow.TestHost.get;
import static com.me.workflow.TestHost.sample;
import static com.me.workflow.TestHost.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Running a workflow on the managed computers, the agents' reports and the run's status. */
public class WorkflowExecutionTest {
    static final String EXECUTE = "application/ExecuteWorkflow.v1+json";

    @BeforeClass
    public static void startProgram() throws Exception {
        // A limit of 3 lets the limit test reach a refusal within four runs.
        TestHost.start("ei.workflow.execution.limit_per_life_cycle", "3");
    }

    static long execute(long workflowID, boolean immediate) throws Exception {
        // immediate goes in the query string and the body is empty; with immediate=false the run
        // is recorded as Manual.
        TestHost.Reply reply = call("POST", "/api/v1/workflow/execute/" + workflowID + "?immediate=" + immediate, EXECUTE, "");
        // On failure the assertion message is the reply body.
        assertEquals(reply.body, 200, reply.status);
        return reply.json().getLong("workflowExecutionID");
    }

    static int report(long resourceID, long executionID, String stages) throws Exception {
        // Posts as an agent; this helper always passes the same id as agentResourceIdentifier and
        // ResourceID, since a pair that differs is refused with 403.
        return call("POST", "/workflowAgentStatus?agentResourceIdentifier=" + resourceID + "&ResourceID=" + resourceID
                + "&workflow_execution_id=" + executionID, "application/json", "{\"stages\":" + stages + "}").status;
    }

    static JSONObject status(long executionID) throws Exception {
        return get("/api/v1/workflow/execute/" + executionID + "/status").json();
    }

    static JSONObject readJSON(String path) throws Exception {
        // Returns null while the file does not exist, so await keeps polling until the program
        // writes it.
        File file = new File(TestHost.home, "client-data/" + path);
        return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
    }

    @Test
    public void runsUntilEveryComputerHasReported() throws Exception {
        long workflowID = save(sample("Run"));
        long executionID = execute(workflowID, false);
        assertEquals("InProgress", DBUtil.getValueFromDB("WorkflowExecution", "WORKFLOW_EXECUTION_ID", executionID, "STATUS"));
        assertEquals("Manual", DBUtil.getValueFromDB("WorkflowExecution", "WORKFLOW_EXECUTION_ID", executionID, "EXECUTION_MODE"));
        assertEquals(6900000L, DBUtil.getValueFromDB("WorkflowExecution", "WORKFLOW_EXECUTION_ID", executionID, "TIMEOUT_SECONDS"));
        // EVENT_ID is filled in by a background step, so it is waited for rather than read at
        // once.
        await(() -> DBUtil.getValueFromDB("WorkflowExecution", "WORKFLOW_EXECUTION_ID", executionID, "EVENT_ID"));

        Object versionID = DBUtil.getValueFromDB("WorkflowExecution", "WORKFLOW_EXECUTION_ID", executionID, "WORKFLOW_VERSION_ID");
        // Agent metadata is written per workflow version: the overall file keys entries as
        // workflow_<versionID> with their execution ids, and a file per version holds the stages.
        JSONObject meta = await(() -> readJSON("agent-meta/workflows-meta.json"));
        assertEquals(executionID, meta.getJSONObject("workflow_" + versionID).getJSONArray("workflow_execution_ids").getLong(0));
        JSONObject stages = readJSON("agent-meta/workflow/" + versionID + ".json").getJSONObject("stages");
        assertEquals("START", stages.getJSONObject("0").getString("type"));
        String sensorID = stages.getJSONObject("0").getJSONArray("childStages").getString(0);
        // In the agent copy the module action id is a number named actionID, not the
        // moduleActionID string of the definition API.
        assertEquals(101, stages.getJSONObject(sensorID).getJSONArray("inputParameters").getJSONObject(0).getInt("actionID"));

        // agentResourceIdentifier 301 differs from ResourceID 302, so the report is refused with
        // 403.
        assertEquals(403, call("POST", "/workflowAgentStatus?agentResourceIdentifier=301&ResourceID=302&workflow_execution_id=" + executionID,
                "application/json", "{\"stages\":{}}").status);
        assertEquals(200, report(301, executionID, "{\"0\":{\"status\":\"Completed\"},\"" + sensorID + "\":{\"status\":\"Failed\"}}"));
        await(() -> readJSON("intelligence/workflow/output/" + executionID + "/301.json"));
        // Polls until one resource has responded, then returns a fresh status; status 0 means the
        // run has not finished.
        JSONObject summary = await(() -> status(executionID).getInt("respondedResourceCount") == 1 ? status(executionID) : null);
        assertEquals(0, summary.getInt("status"));
        assertEquals(1, summary.getJSONObject("stageSummary").getJSONObject(sensorID).getInt("Failed"));
        // The total is 3, so the run still waits for computers 302 and 303.
        assertEquals(3, summary.getInt("totalResourceCount"));

        report(302, executionID, "{\"0\":{\"status\":\"Completed\"},\"" + sensorID + "\":{\"status\":\"YetToStart\"}}");
        report(303, executionID, "{\"0\":{\"status\":\"Completed\"}}");
        // Once all three have reported, the status becomes 1.
        await(() -> status(executionID).getInt("status") == 1);
        // With one Failed report, one YetToStart report and one computer reporting only the start
        // stage, the sensor stage summary is PartiallyCompleted.
        assertEquals("PartiallyCompleted", DBUtil.getValueFromDB("WFStageExecutionSummary", "STAGE_ID", Long.valueOf(sensorID), "STATUS"));

        JSONObject run = get("/api/v1/workflow/execute/executionList/" + workflowID).json().getJSONArray("executionList").getJSONObject(0);
        assertEquals(String.valueOf(executionID), run.getString("workflowExecutionID"));
        assertEquals("admin", run.getString("executedBy"));
    }

    @Test
    public void refusesUnknownWorkflowsAndRunsPastTheLimit() throws Exception {
        // An unknown id gives 400 both for running and for status.
        assertEquals(400, call("POST", "/api/v1/workflow/execute/999999?immediate=true", EXECUTE, "").status);
        assertEquals(400, get("/api/v1/workflow/execute/999999/status").status);
        long workflowID = save(sample("Limited"));
        TestHost.Reply reply = null;
        // Runs until one call is refused; with the limit of 3 this should happen by the fourth
        // call, and the assertions check the last reply.
        for (int run = 0; run < 4; run++) {
            reply = call("POST", "/api/v1/workflow/execute/" + workflowID + "?immediate=true", EXECUTE, "");
            if (reply.status != 200) {
                break;
            }
        }
        assertEquals(400, reply.status);
        // Only part of the message is matched, so the wording around it can change.
        assertTrue(reply.body.contains("limit of workflow executions"));
    }
}
