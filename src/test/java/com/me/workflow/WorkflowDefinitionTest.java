/*
 * Exercises the workflow definition REST endpoints end to end against a program started once for
 * the class. It covers saving and reading, validation refusals, the msp customer header, the trash
 * life cycle, paging of managed computers and the lock on installed extensions. Requests are built
 * from the shared sample, and replies are checked together with rows read straight from the
 * database through DBUtil and the persistence layer. All tests share one database, so each test
 * saves under its own name; a name clash is itself one of the refusals tested.
 */
package com.me.workflow;

import static com.me.workflow.TestHost.call;
import static com.me.workflow.TestHost.get;
import static com.me.workflow.TestHost.sample;
import static com.me.workflow.TestHost.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Saving and managing workflow definitions over the REST application. */
public class WorkflowDefinitionTest {
    /**
     * Media type the save endpoint expects; calls that post directly to see a refusal send it too.
     */
    private static final String META = "application/WorkflowMeta.v1+json";

    @BeforeClass
    public static void startProgram() throws Exception {
        TestHost.start();
    }

    /** The module actions that the sensor and remote-action modules hold for the workflow. */
    private static int mappings(long workflowID) throws Exception {
        // Counts the WorkflowModuleMapping rows the persistence layer returns for the workflow id;
        // the sample's module action stages give 2.
        return SyMUtil.getPersistence().get("WorkflowModuleMapping", new Criteria(new Column("WorkflowModuleMapping", "WORKFLOW_ID"), workflowID, 0))
                .size("WorkflowModuleMapping");
    }

    /**
     * Takes the first stage of a type in the JSONObject's key order, so it suits types the sample
     * holds once; putting "id" on the returned stage also changes it inside the stages object
     * passed in.
     */
    private static JSONObject stageOfType(JSONObject stages, String type) {
        for (String id : stages.keySet()) {
            if (stages.getJSONObject(id).getString("type").equals(type)) {
                return stages.getJSONObject(id).put("id", id);
            }
        }
        throw new AssertionError("No " + type + " stage");
    }

    @Test
    public void savesAndReadsWorkflowWithStoredStageIdsAndNewVersions() throws Exception {
        long workflowID = save(sample("Saved"));
        assertEquals(2, mappings(workflowID));

        JSONObject second = new JSONObject(sample("Saved")).put("workflowID", workflowID).put("description", "second");
        // Changes the value of expression 1 in the switch stage's first case so that it refers to
        // stages 2 and 1 by their request ids.
        second.getJSONObject("stages").getJSONObject("3").getJSONArray("inputParameters").getJSONObject(0).getJSONArray("switchCases")
                .getJSONObject(0).getJSONObject("expressions").getJSONObject("1").put("value", "${2.freeSpace} - ${1.reserved}");
        // Saving with the existing workflowID keeps the id and raises the version to 2.
        assertEquals(workflowID, save(second.toString()));

        JSONObject workflow = get("/api/v1/workflow/flow/" + workflowID).json();
        assertEquals(2, workflow.getInt("version"));
        assertEquals("second", workflow.getString("description"));
        JSONObject stages = workflow.getJSONObject("stages");
        // The start stage comes back under key 0 and the others under their stored ids, which is
        // why the test finds them by type.
        assertEquals("START", stages.getJSONObject("0").getString("type"));
        String sensorID = stageOfType(stages, "SENSOR").getString("id");
        JSONObject switchStage = stageOfType(stages, "SWITCH");
        assertEquals(sensorID, stages.getJSONObject("0").getJSONArray("childStages").getString(0));
        assertEquals("101", stages.getJSONObject(sensorID).getJSONArray("inputParameters").getJSONObject(0).getString("moduleActionID"));
        JSONObject lowCase = switchStage.getJSONArray("inputParameters").getJSONObject(0).getJSONArray("switchCases").getJSONObject(0);
        // Stage references inside expressions are rewritten from request ids to stored ids, so
        // ${2.freeSpace} becomes ${<sensor id>.freeSpace}.
        assertEquals("${" + sensorID + ".freeSpace}", lowCase.getJSONObject("expressions").getJSONObject("1").getString("key"));
        // The parent of the sensor stage in WFStageFlow is the stored start stage, the one the
        // request calls stage 1; its stored id must replace 1 in the value.
        Object startID = DBUtil.getValueFromDB("WFStageFlow", "CHILD_STAGE_ID", Long.valueOf(sensorID), "STAGE_ID");
        assertEquals("${" + sensorID + ".freeSpace} - ${" + startID + ".reserved}", lowCase.getJSONObject("expressions").getJSONObject("1").getString("value"));
        assertEquals(stageOfType(stages, "REMOTE_ACTION").getString("id"), lowCase.getString("targetStageID"));

        // An unknown id is answered with 400.
        assertEquals(400, get("/api/v1/workflow/flow/999999").status);
    }

    @Test
    public void needsTheCustomerHeaderOnlyInMspMode() throws Exception {
        long workflowID = save(sample("Customer"));
        // msp is a JVM-wide system property, so it is cleared in finally to keep the other tests
        // in this JVM out of msp mode.
        System.setProperty("msp", "true");
        try {
            TestHost.Reply reply = get("/api/v1/workflow/flow/" + workflowID);
            assertEquals(400, reply.status);
            assertEquals("The header X-Customer is missing.", reply.json().getString("error_description"));
        } finally {
            System.clearProperty("msp");
        }
        // Outside msp mode the same request without X-Customer succeeds.
        assertEquals(200, get("/api/v1/workflow/flow/" + workflowID).status);
    }

    @Test
    public void refusesInvalidWorkflows() throws Exception {
        JSONObject twoStarts = new JSONObject(sample("Two starts"));
        // Adds a second START stage under id 6 that points at stage 2.
        twoStarts.getJSONObject("stages").put("6", new JSONObject("{\"name\":\"Start 2\",\"type\":\"START\",\"childStages\":[\"2\"]}"));
        TestHost.Reply reply = call("POST", "/api/v1/workflow/flow", META, twoStarts.toString());
        assertEquals(400, reply.status);
        assertEquals("A workflow must have exactly one start stage.", reply.json().getString("error_description"));

        JSONObject loop = new JSONObject(sample("Loop"));
        // Pointing stage 4 back at stage 3 makes a cycle.
        loop.getJSONObject("stages").getJSONObject("4").put("childStages", new JSONArray().put("3"));
        assertEquals("A workflow must not loop back to an earlier stage.",
                call("POST", "/api/v1/workflow/flow", META, loop.toString()).json().getString("error_description"));

        JSONObject mismatch = new JSONObject(sample("Mismatch"));
        // Removing the second case of the switch stage is refused with 400; only the status is
        // checked here.
        mismatch.getJSONObject("stages").getJSONObject("3").getJSONArray("inputParameters").getJSONObject(0).getJSONArray("switchCases").remove(1);
        assertEquals(400, call("POST", "/api/v1/workflow/flow", META, mismatch.toString()).status);

        save(sample("Taken"));
        // The name clash ignores case: TAKEN after Taken gets 406.
        assertEquals(406, call("POST", "/api/v1/workflow/flow", META, sample("TAKEN")).status);
    }

    @Test
    public void trashesRestoresAndDeletesWorkflows() throws Exception {
        long workflowID = save(sample("Trashed"));
        String ids = "{\"workflowIds\":[" + workflowID + "]}";
        TestHost.Reply trashed = call("POST", "/api/v1/workflow/flow/moveToTrash", "application/moveWorkflowToTrash.v1+json", ids);
        assertEquals("The workflows were moved to the trash.", trashed.json().getString("message"));
        // In these checks the Workflow STATUS column reads 3 after the move to trash, 2 after
        // restore and -1 after delete.
        assertEquals(3, DBUtil.getValueFromDB("Workflow", "WORKFLOW_ID", workflowID, "STATUS"));

        JSONObject restored = call("POST", "/api/v1/workflow/flow/trash/restore/" + workflowID, "application/restoreWorkflow.v1+json", "").json();
        assertEquals("The workflow Trashed was restored.", restored.getString("message"));
        assertEquals(2, DBUtil.getValueFromDB("Workflow", "WORKFLOW_ID", workflowID, "STATUS"));
        // The restored workflow is no longer in the trash, and deleting it reports failure.
        assertEquals("failure", call("DELETE", "/api/v1/workflow/flow/trash/delete", "application/deleteWorkflow.v1+json", ids).json().getString("status"));

        long otherID = save(sample("Trashed too"));
        String both = "{\"workflowIds\":[" + workflowID + "," + otherID + "]}";
        call("POST", "/api/v1/workflow/flow/moveToTrash", "application/moveWorkflowToTrash.v1+json", both);
        JSONObject deleted = call("DELETE", "/api/v1/workflow/flow/trash/delete", "application/deleteWorkflow.v1+json", both).json();
        assertEquals("success", deleted.getString("status"));
        // Deletion keeps the row with STATUS -1 but removes the module mappings of both workflows.
        assertEquals(-1, DBUtil.getValueFromDB("Workflow", "WORKFLOW_ID", workflowID, "STATUS"));
        assertEquals(0, mappings(workflowID));
        assertEquals(0, mappings(otherID));

        // An empty id list is refused with 400.
        assertEquals(400, call("POST", "/api/v1/workflow/flow/moveToTrash", "application/moveWorkflowToTrash.v1+json", "{\"workflowIds\":[]}").status);
    }

    @Test
    public void pagesTheManagedComputersFiftyAtATime() throws Exception {
        // Adds 57 managed computers, each with its own EIManagedResource row.
        for (int id = 1; id <= 57; id++) {
            TestHost.sql("INSERT INTO \"ManagedComputer\" VALUES (?, ?, 61)", id, "pc-" + id);
            TestHost.sql("INSERT INTO \"EIManagedResource\" VALUES (?, 1)", id);
        }
        JSONObject first = get("/api/v1/workflow/flow/resourceList/1?page=1").json();
        assertEquals(50, first.getJSONArray("resourceArray").length());
        assertTrue(first.getString("next").endsWith("page=2"));
        JSONObject second = get("/api/v1/workflow/flow/resourceList/1?page=2").json();
        // 50 plus 10 is 60 against the 57 rows inserted here, so the list counts more resources
        // than this test adds; the last page reports a next link ending in page=null.
        assertEquals(10, second.getJSONArray("resourceArray").length());
        assertTrue(second.getString("next").endsWith("page=null"));
    }

    @Test
    public void blocksSavingAnInstalledExtensionUntilTheUserIsNotified() throws Exception {
        long workflowID = save(sample("Installed"));
        // Inserts a CREATED extension relation directly, as an install would.
        TestHost.sql("INSERT INTO \"EAWorkFlowExtensionsRel\" VALUES (?, 'ext', 1, 'CREATED')", workflowID);
        JSONObject status = get("/api/v1/workflow/flow/getExtensionStatus/" + workflowID).json();
        assertTrue(status.getBoolean("status"));
        assertEquals("EAEX002", status.getString("errorCode"));

        String edit = new JSONObject(sample("Installed")).put("workflowID", workflowID).toString();
        // Saving an installed extension before it is marked as edited is refused with error code
        // EAEX002, and the version stays at 1.
        assertEquals("EAEX002", call("POST", "/api/v1/workflow/flow", META, edit).json().getString("errorCode"));
        assertEquals(1, get("/api/v1/workflow/flow/" + workflowID).json().getInt("version"));

        String update = "{\"workflowID\":" + workflowID + ",\"extensionEdit\":true}";
        assertEquals("updateSuccess", call("PUT", "/api/v1/workflow/flow/updateExtensionStatus", "application/json", update).json().getString("status"));
        // A second identical call reports allReadyUpdate instead of updateSuccess.
        assertEquals("allReadyUpdate", call("PUT", "/api/v1/workflow/flow/updateExtensionStatus", "application/json", update).json().getString("status"));
        assertFalse(get("/api/v1/workflow/flow/getExtensionStatus/" + workflowID).json().getBoolean("status"));
        assertEquals(workflowID, save(edit));
        // Once marked, the save goes through and the relation status becomes EDITED.
        assertEquals("EDITED", DBUtil.getValueFromDB("EAWorkFlowExtensionsRel", "WORKFLOW_ID", workflowID, "STATUS"));
        // A workflowID of 0 is refused with 400.
        assertEquals(400, call("PUT", "/api/v1/workflow/flow/updateExtensionStatus", "application/json", "{\"workflowID\":0,\"extensionEdit\":true}").status);
    }
}
