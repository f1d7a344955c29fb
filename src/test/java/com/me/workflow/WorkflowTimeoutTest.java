/*
 * Starts the server with the stage timeout setting at "0" and the refresh cycle at one minute. The
 * test then runs one workflow twice and waits until both runs have an event ID. Computer 301
 * reports on only one of the runs. After the test waits past the refresh cycle, the run with no
 * report must be Failed and the run with one report PartiallyCompleted.
 */
package com.me.workflow;

import static com.me.workflow.TestHost.await;
import static com.me.workflow.TestHost.sample;
import static com.me.workflow.TestHost.save;
import static com.me.workflow.WorkflowExecutionTest.execute;
import static com.me.workflow.WorkflowExecutionTest.report;
import static org.junit.Assert.assertEquals;

import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** A run whose computers have not all reported when its timeout (here one minute) runs out. */
public class WorkflowTimeoutTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        // Settings are passed as name and value pairs.
        TestHost.start("ei.workflow.stage_execution.timeout_in_minutes", "0", "ei.workflow.refresh_cycle.time_in_minutes", "1");
    }

    /**
     * Reads the run's EVENT_ID, which stays null until the run has been given an event.
     */
    private static Callable<Object> eventOf(long executionID) {
        return () -> DBUtil.getValueFromDB("WorkflowExecution", "WORKFLOW_EXECUTION_ID", executionID, "EVENT_ID");
    }

    @Test
    public void marksRunsByHowManyComputersReported() throws Exception {
        long workflowID = save(sample("Timed"));
        long silentRun = execute(workflowID, true);
        long partialRun = execute(workflowID, true);
        await(eventOf(silentRun));
        await(eventOf(partialRun));
        report(301, partialRun, "{\"0\":{\"status\":\"Completed\"}}");
        // 61 seconds is just past the one-minute refresh cycle set at start.
        Thread.sleep(61000);
        // Only the Failed status is awaited; the PartiallyCompleted status is read once, after it.
        assertEquals("Failed", await(() -> DBUtil.getValueFromDB("WorkflowExecution", "WORKFLOW_EXECUTION_ID", silentRun, "STATUS")));
        assertEquals("PartiallyCompleted", DBUtil.getValueFromDB("WorkflowExecution", "WORKFLOW_EXECUTION_ID", partialRun, "STATUS"));
    }
}
