/*
 * Versioned vendor media types that the workflow REST endpoints use to tell their request and
 * response payload formats apart.
 */
package com.me.workflow.core.api.v1.utils;

public class WFMimeTypes {
	//Workflow
	public static final String WORKFLOW_META_JSON = "application/WorkflowMeta.v1+json";
	/**
	 * The v1 segment versions each payload. Media types are matched as exact strings, so changing
	 * any value changes which requests a matching endpoint accepts.
	 */
	public static final String WORKFLOW_META_UPDATE_STATUS_JSON = "application/WorkflowMetaUpdateStatus.v1+json";
	public static final String MOVE_WORKFLOW_TO_TRASH_JSON = "application/moveWorkflowToTrash.v1+json";
	public static final String MOVE_WORKFLOW_TO_TRASH_STATUS_UPDATE_JSON = "application/moveWorkflowToTrashStatusUpdate.v1+json";
	public static final String RESTORE_WORKFLOW_JSON = "application/restoreWorkflow.v1+json";
	public static final String RESTORE_WORKFLOW_STATUS_UPDATE_JSON = "application/restoreWorkflowStatusUpdate.v1+json";
	public static final String DELETE_WORKFLOW_JSON = "application/deleteWorkflow.v1+json";
	public static final String DELETE_WORKFLOW_STATUS_UPDATE_JSON = "application/deleteWorkflowStatusUpdate.v1+json";
	/**
	 * Unlike the names above, these names lack the _JSON suffix, but their values are still +json
	 * types.
	 */
	public static final String EXECUTE_WORKFLOW = "application/ExecuteWorkflow.v1+json";
	public static final String WORKFLOW_EXECUTION_STATUS = "application/WorkflowExecutionStatus.v1+json";
	public static final String WORKFLOW_TARGETS = "application/WorkflowTargets.v1+json";
	public static final String WORKFLOW_EXECUTION_LIST = "application/WorkflowExecutionList.v1+json";
	public static final String WORKFLOW_EXTENSION_STATUS = "application/WorkflowExtensionStatus.v1+json";
	public static final String WORKFLOW_EXTENSION_UPDATE = "application/WorkflowExtensionUpdate.v1+json";
	
	
	
	
}
