/*
 * Starts workflow runs and reports on them as response maps. executeWorkflow loads the latest
 * stored workflow and runs the execution handler's preSave and save. It then builds an execution
 * model from the new record and schedules it as a one-time job before postSave. getExecutionStatus
 * folds one run's summary rows into per-stage counts plus run-level fields. getExecutionList turns
 * a workflow's execution rows into a list. Each public method returns APIExceptions as they are,
 * and logs any other failure and turns it into a generic internal-error APIException.
 */
package com.me.workflow.core.api.v1.service;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.workflow.core.dao.WorkflowDAO;
import com.me.workflow.core.dao.WorkflowDAOImpl;
import com.me.workflow.core.dao.WorkflowDBUtil;
import com.me.workflow.core.dao.WorkflowExecutionDAO;
import com.me.workflow.core.dao.WorkflowExecutionDAOImpl;
import com.me.workflow.core.models.Workflow;
import com.me.workflow.core.models.WorkflowExecution;
import com.me.workflow.core.util.WorkflowCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class WorkflowExecutionServiceImpl implements WorkflowExecutionService {

	private static final Logger LOGGER = Logger.getLogger(WorkflowExecutionServiceImpl.class.getName());

	@Override
	public Map executeWorkflow(Long workflowID, Boolean isImmediate) throws APIException {
		// Filled only after the job is scheduled; the map is returned only if postSave also
		// succeeds.
		Map responseMap = new HashMap();
		try{

			WFPersistenceHandler wfExecutionPersistenceHandler = new WFExecutionPersistenceHandler();

			WorkflowDAO workflowDAO = new WorkflowDAOImpl();
			DataObject workflowDO = workflowDAO.getLatestWorkflowDO(workflowID, null);
			// A missing or empty workflow stops the run with a bad-request error before any
			// execution record is written.
			if (workflowDO == null || workflowDO.isEmpty()) {
				LOGGER.log(Level.WARNING, "workflow not found");
				throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",
						I18N.getMsg("wf.error.msg.workflow_not_found", new Object[0]));
			}
			Workflow workflow = WorkflowCommonUtil.constructWorkflow(workflowDO);

			// PreWorkflow Execute
			wfExecutionPersistenceHandler.preSave(workflow);

			//Save Workflow Execution
			DataObject workflowExecutionDO = wfExecutionPersistenceHandler.save(workflow);

			//Fetching the Workflow Execution ID
			Long workflowExecutionID = workflowExecutionDO.getFirstRow("WorkflowExecution").getLong("WORKFLOW_EXECUTION_ID");

		 /*
			Constructing the workflow Execution Object
		  */

			WorkflowExecution workflowExecution = new WorkflowExecution();
			// The execution ID from the saved row goes into the model that the scheduled job
			// receives, together with the workflow and its stored rows.
			Row row = workflowExecutionDO.getFirstRow("WorkflowExecution");
			Long executionID = row.getLong("WORKFLOW_EXECUTION_ID");
			workflowExecution.setWorkflowExecutionID(executionID);

			workflowExecution.setWorkflow(workflow);
			workflowExecution.setWorkflowDO(workflowDO);

			// 2 for immediate execution, 1 otherwise
			workflowExecution.setActionType(isImmediate ? 2 : 1);
			workflowExecution.setStatus(WorkflowExecution.Status.RUNNING);

			Properties executionProps = new Properties();
			// The job finds the execution model under the key workflowExecution in these
			// properties.
			executionProps.put("workflowExecution",workflowExecution);

			//Schedule the workflow in one time with the above workflow execution Object
			WorkflowCommonUtil.createOneTimeJobScheduler(executionProps);

			//ResponseObject creation
			responseMap.put("workflowExecutionID", workflowExecutionID);
			responseMap.put("status", "success");

			// PostWorkflow Execute
			wfExecutionPersistenceHandler.postSave(workflowExecutionDO);
		} catch (Exception e) {
			// APIExceptions keep their own status and message; anything else is logged and
			// reported as a generic internal error.
			if(e instanceof APIException){
				throw (APIException)e;
			}
			LOGGER.log(Level.SEVERE, "Exception in executeWorkflow",e);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}
		return responseMap;
	}

	@Override
	public Map getExecutionStatus(Long workflowExecutionID, Map resourceIDMap) throws APIException {
		try {
			HashMap workflowSummaryMap = new HashMap();
			WorkflowExecutionDAO workflowExecutionDAO = new WorkflowExecutionDAOImpl();

			// The same total is written into every stage entry and into the top-level summary.
			int totalResourceCount = WorkflowDBUtil.getTotalResourceCount();
			// A null map or a missing resourceList key gives an empty list, which is passed on to
			// the summary query.
			List resourceList = resourceIDMap != null ? (List) resourceIDMap.getOrDefault("resourceList",new ArrayList()) : new ArrayList();

			DMDataSetWrapper summaryDataSet = workflowExecutionDAO.getExecutionSummaryDO(workflowExecutionID, resourceList);
			HashMap stageSummary = new HashMap();
			int summarySize = summaryDataSet.getSize();
			// No summary rows means no status is known for this run, reported as a bad request.
			if (summarySize <= 0) {
				LOGGER.log(Level.INFO, "Execution Status Not Found for {0}",workflowExecutionID);
				throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",
						I18N.getMsg("wf.error.msg.workflow_execution_status_not_found", new Object[0]));
			}
			// Each row holds a stage ID and that stage's status; only rows with a STATUS value add
			// a status count to the stage summary.
			for(int i=0;i<summarySize;i++){
				summaryDataSet.next();
				Long stageID = (Long) summaryDataSet.getValue("STAGE_ID");
				String summaryStatus = (String) summaryDataSet.getValue("STAGE_EXECUTION_STATUS");
				if (summaryDataSet.getValue("STATUS") != null) {
					String status = (String) summaryDataSet.getValue("STATUS");
					int resourceCount = (Integer) summaryDataSet.getValue("RESOURCE_COUNT");
					// getOrDefault returns the stage's existing map when there is one, so several
					// statuses of one stage collect in one map keyed by status name.
					HashMap stageSummaryMap = (HashMap) stageSummary.getOrDefault(stageID, new HashMap());
					stageSummaryMap.put(status, resourceCount);
					stageSummaryMap.put("status", WorkflowCommonUtil.getStatusCode(summaryStatus));
					stageSummaryMap.put("totalResourceCount", totalResourceCount);
					// Adds this row's count to the stage's running total: stage 12 with rows
					// SUCCESS 3 then FAILED 2 ends with SUCCESS 3, FAILED 2 and
					// respondedResourceCount 5.
					stageSummaryMap.put("respondedResourceCount", stageSummary.containsKey(stageID) ? ((int) ((HashMap) stageSummary.get(stageID)).get("respondedResourceCount")) + resourceCount : resourceCount);
					stageSummary.put(stageID, stageSummaryMap);
				}
			}
			
			// The loop leaves the cursor on the last row, so the run-level fields are read from
			// that row.
			Long executionTime = (Long) summaryDataSet.getValue("EXECUTION_TIME");
			Long executedBy = (Long) summaryDataSet.getValue("EXECUTED_BY");
			String executionMode = (String) summaryDataSet.getValue("EXECUTION_MODE");
			String workflowExecutionStatus = (String) summaryDataSet.getValue("WORKFLOW_EXECUTION_STATUS");
			// A null responded count is reported as 0.
			int respondedResourceCount = summaryDataSet.getValue("RESPONDED_RESOURCE_COUNT") != null?(int)summaryDataSet.getValue("RESPONDED_RESOURCE_COUNT"):0;

			workflowSummaryMap.put("workflowExecutionID", workflowExecutionID.toString());
			workflowSummaryMap.put("executionTime",Utils.getTime(executionTime));
			workflowSummaryMap.put("executedBy",DMUserHandler.getUserName(executedBy));
			workflowSummaryMap.put("executionMode", executionMode);
			// The stage and run statuses both go through getStatusCode, so they use the same
			// coding in the response.
			workflowSummaryMap.put("status",WorkflowCommonUtil.getStatusCode(workflowExecutionStatus));
			workflowSummaryMap.put("totalResourceCount",totalResourceCount);
			workflowSummaryMap.put("respondedResourceCount",respondedResourceCount);
			workflowSummaryMap.put("stageSummary",stageSummary);

			return workflowSummaryMap;
		} catch (Exception e) {
			if(e instanceof APIException){
				throw (APIException)e;
			}
			LOGGER.log(Level.SEVERE, "Exception in getExecutionStatus",e);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}
	}

	@Override
	public Map getExecutionList(Long workflowID) throws APIException {
		Map responseMap = new HashMap<>();
		ArrayList<Map> executionArray = new ArrayList();
		try {
			WorkflowExecutionDAO workflowExecutionDAO = new WorkflowExecutionDAOImpl();
			DataObject dataObject = workflowExecutionDAO.getWorkflowExecutionList(workflowID);

			// A null or empty result leaves out the executionList key, so the caller gets an empty
			// map, not an empty list.
			if(!(dataObject == null || dataObject.isEmpty())){
				Iterator iterator = dataObject.getRows("WorkflowExecution");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					Map executionMap = new HashMap();
					// IDs are sent as strings, and each row becomes one entry in the order the
					// rows are returned.
					executionMap.put("workflowVersionID",row.getLong("WORKFLOW_VERSION_ID").toString());
					executionMap.put("executionTime",Utils.getTime(row.getLong("EXECUTION_TIME")));
					executionMap.put("executedBy", DMUserHandler.getUserName(row.getLong("EXECUTED_BY")));
					executionMap.put("executionMode",row.get("EXECUTION_MODE"));
					executionMap.put("workflowExecutionID",row.getLong("WORKFLOW_EXECUTION_ID").toString());
					executionArray.add(executionMap);
				}
				responseMap.put("executionList", executionArray);
			}
		} catch (Exception e) {
			if(e instanceof APIException){
				throw (APIException)e;
			}
			LOGGER.log(Level.SEVERE, "Exception in getExecutionList",e);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}
		return responseMap;
	}
}
