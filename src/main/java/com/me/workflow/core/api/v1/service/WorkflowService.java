/*
 * Declares the workflow operations: save, read by workflow and version, move to trash, restore,
 * delete, list targets by resource basis for a request, and read or update extension status. Each
 * returns a response map. All except delete report failures as APIException.
 */
package com.me.workflow.core.api.v1.service;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.workflow.core.models.Workflow;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface WorkflowService {

	Map saveWorkflow(Workflow workflow) throws APIException;

	Map getWorkFlow(Long workflowID,Long workflowVersionID) throws APIException;

	Map moveWorkflowToTrash(Map params) throws APIException;

	Map restoreWorkflow(Long workflowID) throws APIException;

	Map deleteWorkflow(Map params) throws Exception;

	Map getWorkflowTargets(Long workflowID, int resourceBasis, HttpServletRequest request) throws APIException;

	Map getExtensionStatus(Long workflowID) throws APIException;

	Map updateExtensionStatus(Long workflowID) throws APIException;

}
