/*
 * Drives the extension install endpoint over HTTP and checks the results in the
 * EAWorkFlowExtensionsRel table and through the workflow API. A first install creates the workflow
 * with a CREATED relation. A later version with addAsNew false updates that workflow in place.
 * Once the workflow is marked as edited and saved, an install with addAsNew true creates a copy
 * named after the display version. Both tests share one program started once for the class, so the
 * extension names cleanup and invalid must stay distinct.
 */
package com.me.workflow;

import static com.me.workflow.TestHost.call;
import static com.me.workflow.TestHost.get;
import static com.me.workflow.TestHost.sample;
import static com.me.workflow.TestHost.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Installing workflows as extensions through the start's extension calls. */
public class ExtensionsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        TestHost.start();
    }

    /**
     * Wraps the workflow JSON as the extensions object together with the name, numeric version,
     * addAsNew flag and display version, and posts it; the reply comes back whatever its status.
     */
    private static TestHost.Reply install(String workflow, String name, long version, boolean addAsNew, String displayVersion) throws Exception {
        JSONObject body = new JSONObject().put("extensions", new JSONObject(workflow)).put("extensionsName", name)
                .put("extensionsVersion", version).put("addAsNew", addAsNew).put("displayVersion", displayVersion);
        return call("POST", "/extensions/workflow", "application/json", body.toString());
    }

    /**
     * Reads one column of the extension relation row for a workflow; null means there is no such
     * value, as the test expects for the original after a copy install.
     */
    private static Object relation(long workflowID, String column) throws Exception {
        return DBUtil.getValueFromDB("EAWorkFlowExtensionsRel", "WORKFLOW_ID", workflowID, column);
    }

    @Test
    public void installsUpdatesAndCopiesAnEditedExtension() throws Exception {
        JSONObject first = install(sample("Cleanup"), "cleanup", 1, false, "1.0").json();
        assertEquals("WORKFLOW", first.getString("moduleName"));
        assertEquals("Cleanup", first.getString("name"));
        long workflowID = first.getLong("extensionId");
        assertEquals("CREATED", relation(workflowID, "STATUS"));
        JSONObject lookUp = get("/extensions/workflow?extensionsName=cleanup").json();
        assertEquals(1, lookUp.getLong("version"));
        assertEquals(workflowID, lookUp.getLong("installedID"));

        assertEquals(workflowID, install(sample("Cleanup"), "cleanup", 2, false, "2.0").json().getLong("extensionId"));
        assertEquals("UPDATED", relation(workflowID, "STATUS"));
        assertEquals(2L, relation(workflowID, "VERSION"));
        assertEquals(2, get("/api/v1/workflow/flow/" + workflowID).json().getInt("version"));

        // Marks the installed extension as edited, which lets the following save through and turns
        // on the lookup's edited flag.
        call("PUT", "/api/v1/workflow/flow/updateExtensionStatus", "application/json", "{\"workflowID\":" + workflowID + ",\"extensionEdit\":true}");
        save(new JSONObject(sample("Cleanup")).put("workflowID", workflowID).put("description", "edited").toString());
        assertTrue(get("/extensions/workflow?extensionsName=cleanup").json().getBoolean("edited"));

        // With addAsNew true the edited original keeps its description, and a new workflow named
        // from name plus display version, Cleanup_3.0, takes the CREATED relation.
        JSONObject copy = install(sample("Cleanup"), "cleanup", 3, true, "3.0").json();
        long copyID = copy.getLong("extensionId");
        assertEquals("Cleanup_3.0", get("/api/v1/workflow/flow/" + copyID).json().getString("name"));
        assertEquals("CREATED", relation(copyID, "STATUS"));
        assertNull(relation(workflowID, "STATUS"));
        assertEquals("edited", get("/api/v1/workflow/flow/" + workflowID).json().getString("description"));
    }

    @Test
    public void installsNothingThatTheValidatorRefuses() throws Exception {
        JSONObject invalid = new JSONObject(sample("Invalid"));
        // Removing stage 2 makes the sample fail validation, so the install must answer 400 and
        // leave no installedID behind.
        invalid.getJSONObject("stages").remove("2");
        assertEquals(400, install(invalid.toString(), "invalid", 1, false, "1.0").status);
        JSONObject lookUp = get("/extensions/workflow?extensionsName=invalid").json();
        assertFalse(lookUp.has("installedID"));
        assertFalse(lookUp.getBoolean("edited"));
    }
}
