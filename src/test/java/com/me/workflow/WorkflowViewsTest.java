/*
 * Starts one server for all tests and saves two workflows, "Ran" and "Never ran". "Never ran" gets
 * module action 105 in stage "2". Only "Ran" is run, and setup waits until that run has an event
 * ID. The tests read /views/WorkflowsListView and /views/WorkflowsListTrashView as JSON rows keyed
 * by column alias, each cell holding a VALUE and sometimes a PAYLOAD. All tests share one server
 * and database, and some add workflows of their own. For that reason, row counts are checked only
 * on filtered lists or on the trash view.
 */
package com.me.workflow;

import static com.me.workflow.TestHost.await;
import static com.me.workflow.TestHost.call;
import static com.me.workflow.TestHost.get;
import static com.me.workflow.TestHost.sample;
import static com.me.workflow.TestHost.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The workflows list and trash views, as the start serves them. */
public class WorkflowViewsTest {
    /**
     * ID of the workflow run once during setup.
     */
    private static long ranID;
    /**
     * ID of the workflow that is never run and carries module action 105.
     */
    private static long otherID;

    @BeforeClass
    public static void startProgram() throws Exception {
        TestHost.start();
        ranID = save(sample("Ran"));
        JSONObject other = new JSONObject(sample("Never ran"));
        // Gives the first input parameter of stage "2" module action 105, so that the actionID=105
        // filter has exactly this workflow to find.
        other.getJSONObject("stages").getJSONObject("2").getJSONArray("inputParameters").getJSONObject(0).put("moduleActionID", "105");
        otherID = save(other.toString());
        long executionID = WorkflowExecutionTest.execute(ranID, true);
        // Waits for the run's EVENT_ID, so that the list view already has a last run for "Ran"
        // when the tests read it.
        await(() -> DBUtil.getValueFromDB("WorkflowExecution", "WORKFLOW_EXECUTION_ID", executionID, "EVENT_ID"));
    }

    /** The rows of a view by workflow name. */
    private static Map<String, JSONObject> rows(String view) throws Exception {
        Map<String, JSONObject> rows = new HashMap<>();
        // The view answers with a JSON object whose "rows" array holds one object per row.
        JSONArray array = get("/views/" + view).json().getJSONArray("rows");
        for (int i = 0; i < array.length(); i++) {
            // Rows are keyed by the VALUE of their Workflow.NAME cell; if two rows share a name,
            // the later one replaces the earlier.
            rows.put(array.getJSONObject(i).getJSONObject("Workflow.NAME").getString("VALUE"), array.getJSONObject(i));
        }
        return rows;
    }

    /**
     * "Ran" links to its own ID and shows its creator, last run and executor. Its checkbox is
     * disabled because it has run. "Never ran" shows "--" for run time and executor, and its
     * checkbox is enabled.
     */
    @Test
    public void listsTheLatestVersionOfEachWorkflowWithItsLastRun() throws Exception {
        Map<String, JSONObject> rows = rows("WorkflowsListView");
        JSONObject ran = rows.get("Ran");
        assertEquals(String.valueOf(ranID), ran.getJSONObject("Workflow.NAME").getJSONObject("PAYLOAD").getJSONObject("link").getString("urlParams"));
        assertEquals("Active", ran.getJSONObject("Workflow.STATUS").getString("VALUE"));
        assertEquals("admin", ran.getJSONObject("Workflow.CREATED_BY").getString("VALUE"));
        assertEquals("Manual", ran.getJSONObject("EAWorkFlowExtensionsRel.STATUS").getString("VALUE"));
        assertEquals("0", ran.getJSONObject("WorkflowExecution.STATUS").getJSONObject("PAYLOAD").getString("status"));
        assertEquals("admin", ran.getJSONObject("WorkflowExecution.EXECUTED_BY").getString("VALUE"));
        assertTrue(ran.getJSONObject("checkbox").getJSONObject("PAYLOAD").getBoolean("isDisabled"));
        JSONObject never = rows.get("Never ran");
        assertEquals("--", never.getJSONObject("WorkflowExecution.EXECUTION_TIME").getString("VALUE"));
        assertEquals("--", never.getJSONObject("WorkflowExecution.EXECUTED_BY").getString("VALUE"));
        assertFalse(never.getJSONObject("checkbox").getJSONObject("PAYLOAD").getBoolean("isDisabled"));
    }

    /**
     * "Twice" is run twice, and its earlier run is given the same EXECUTION_TIME (1000) as the
     * only run of "Once". Filtered to "Twice", the list must still give one row, even though two
     * runs now share that time.
     */
    @Test
    public void showsOneRowForAWorkflowWhoseEarlierRunSharesAnotherWorkflowsLastRunTime() throws Exception {
        long twiceID = save(sample("Twice"));
        long earlierRun = WorkflowExecutionTest.execute(twiceID, true);
        WorkflowExecutionTest.execute(twiceID, true);
        long otherRun = WorkflowExecutionTest.execute(save(sample("Once")), true);
        // Table and column names are quoted; the time and the two run IDs are passed as
        // parameters.
        TestHost.sql("UPDATE \"WorkflowExecution\" SET \"EXECUTION_TIME\" = ? WHERE \"WORKFLOW_EXECUTION_ID\" IN (?, ?)", 1000L, earlierRun, otherRun);
        assertEquals(1, get("/views/WorkflowsListView?workflowIds=" + twiceID).json().getJSONArray("rows").length());
    }

    @Test
    public void narrowsByWorkflowIdsAndActionAndLeavesColumnsOut() throws Exception {
        // Filtering by workflowIds keeps only the workflow named.
        assertEquals(1, get("/views/WorkflowsListView?workflowIds=" + otherID).json().getJSONArray("rows").length());
        JSONArray byAction = get("/views/WorkflowsListView?actionID=105").json().getJSONArray("rows");
        assertEquals(1, byAction.length());
        assertEquals("Never ran", byAction.getJSONObject(0).getJSONObject("Workflow.NAME").getString("VALUE"));
        // With the actionID filter, the rows carry neither the checkbox nor the Action column.
        assertFalse(byAction.getJSONObject(0).has("checkbox"));
        assertFalse(byAction.getJSONObject(0).has("Action"));
        // With isExport, the Action column is left out but the checkbox stays; only the first row
        // is checked.
        JSONObject exported = get("/views/WorkflowsListView?isExport=true").json().getJSONArray("rows").getJSONObject(0);
        assertFalse(exported.has("Action"));
        assertTrue(exported.has("checkbox"));
    }

    @Test
    public void showsTrashedWorkflowsInTheTrashViewOnly() throws Exception {
        long trashedID = save(sample("Trashed"));
        // Moves the workflow to trash with a POST and its own versioned content type.
        call("POST", "/api/v1/workflow/flow/moveToTrash", "application/moveWorkflowToTrash.v1+json", "{\"workflowIds\":[" + trashedID + "]}");
        // No other test trashes a workflow, so the trash view holds only "Trashed", and the main
        // list no longer shows it.
        assertEquals(1, rows("WorkflowsListTrashView").size());
        assertTrue(rows("WorkflowsListTrashView").containsKey("Trashed"));
        assertFalse(rows("WorkflowsListView").containsKey("Trashed"));
    }
}
