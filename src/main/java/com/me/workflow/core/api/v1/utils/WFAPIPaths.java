/*
 * URL path fragments that the workflow REST resources join to build their endpoints.
 */
package com.me.workflow.core.api.v1.utils;

public class WFAPIPaths {
	
	public static final String WORKFLOW="/workflow";
	public static final String FLOW="/flow";
	/**
	 * Segments in braces are path-parameter templates, and the name inside must match the
	 * parameter name the resource binds, such as workflowID here.
	 */
	public static final String WORKFLOW_ID	= "/{workflowID}";
	public static final String WORKFLOW_EXECUTION_ID	= "/{workflowExecutionID}";
	public static final String EXECUTE = "/execute";
	/**
	 * Already carries the execution ID template, so putting it after WORKFLOW_EXECUTION_ID would
	 * repeat the parameter.
	 */
	public static final String STATUS = "/{workflowExecutionID}/status";
	public static final String MOVE_TO_TRASH="/moveToTrash";
	public static final String TRASH="/trash";
	public static final String RESTORE = "/trash/restore/{workflowID}";
	public static final String DELETE = "/trash/delete";
	public static final String RESOURCE_LIST = "/resourceList/{workflowID}";
	public static final String EXECUTION_LIST = "/executionList/{workflowID}";
	public static final String EXTENSION_STATUS = "/getExtensionStatus/{workflowID}";
	public static final String UPDATE_EXTENSION_STATUS = "/updateExtensionStatus";
	
}
