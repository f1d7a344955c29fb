/*
 * Names the queue that carries workflow agent data.
 */
package com.me.workflow.core.queue;

import com.me.devicemanagement.framework.server.queue.DCQueueConstants;

public class WorkflowQueueConstants implements DCQueueConstants {
    public static final String WORKFLOW_DATA_QUEUE = "workflowagent-data-queue";
}
