/*
 * Declares the execution operations: start a workflow run, report one run's status filtered by
 * resources, and list a workflow's runs.
 */
package com.me.workflow.core.api.v1.service;

import com.me.ems.framework.common.api.utils.APIException;

import java.util.Map;

public interface WorkflowExecutionService {
	
	Map executeWorkflow(Long workflowID,Boolean isImmediate) throws APIException;
	
	Map getExecutionStatus(Long workflowExecutionID, Map resourceIDMap) throws APIException;

	Map getExecutionList(Long workflowID) throws APIException;
}
