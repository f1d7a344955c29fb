/*
 * Handles persistence for one workflow run in three steps meant to be called in order. preSave
 * rejects the run with a bad-request error when the validator reports that the execution limit is
 * reached. save writes an execution record for the workflow through the execution DAO and returns
 * the stored data object. postSave then refreshes the execution data held in cache. Nothing is
 * kept between the calls, so each step depends only on its argument.
 */
package com.me.workflow.core.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.workflow.core.dao.WorkflowExecutionDAO;
import com.me.workflow.core.dao.WorkflowExecutionDAOImpl;
import com.me.workflow.core.engine.WorkflowValidator;
import com.me.workflow.core.models.Workflow;
import com.me.workflow.core.util.WorkflowCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class WFExecutionPersistenceHandler implements WFPersistenceHandler{
	
	private static final Logger LOGGER = Logger.getLogger(WFExecutionPersistenceHandler.class.getName());

	@Override
	public void preSave(Workflow workflow) throws Exception {
		if(WorkflowValidator.isExecutionLimitReached()){
			LOGGER.log(Level.INFO, "Execution Limit Reached!!!");
			throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002", I18N.getMsg("wf.error.msg.workflow_execution_limit_reached", new Object[0]));
		}
	}

	@Override
	public DataObject save(Workflow workflow) throws Exception {
		WorkflowExecutionDAO workflowExecutionDAO = new WorkflowExecutionDAOImpl();
		DataObject workflowExecutionDO = workflowExecutionDAO.saveWorkflowExecution(workflow);
		return workflowExecutionDO;
	}

	@Override
	public void postSave(DataObject workflowDO) throws Exception {
		WorkflowCommonUtil.updateExecutionInCache();
        LOGGER.log(Level.INFO, "Workflow Execution updated in Cache");
	}

}
