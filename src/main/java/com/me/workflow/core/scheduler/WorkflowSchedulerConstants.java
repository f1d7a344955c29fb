/*
 * Holds the scheduler task name, the executor's class name as a string, and the property keys for
 * execution ID and execution time.
 */
package com.me.workflow.core.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;

public class WorkflowSchedulerConstants extends SchedulerConstants {
    public static final String WORKFLOW_EXECUTION_TASK = "WorkflowExecutionTask";
    public static final String WORKFLOW_EXECUTION_SCHEDULER_CLASS = "com.me.workflow.core.engine.WorkflowExecutor";
    public static final String WORKFLOW_EXECUTION_ID = "workflowExecutionID";
    public static final String EXECUTION_TIME = "executionTime";
}
