/*
 * Saves a workflow definition and then registers its sensor and remote-action stages. preSave
 * stamps the creator and creation time and runs validation. save then builds or updates the
 * workflow rows, adds stage rows and commits them. postSave reads the committed rows, rewrites
 * stage references in expressions and hands each stage type's action IDs to that type's sensor
 * API. save keeps its stage-row map in an instance field for postSave, so both calls must run on
 * the same instance and in that order.
 */
package com.me.workflow.core.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.eafw.factory.sensors.SensorsAPI;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.workflow.core.dao.WorkflowDAO;
import com.me.workflow.core.dao.WorkflowDAOImpl;
import com.me.workflow.core.dao.WorkflowDBUtil;
import com.me.workflow.core.engine.WorkflowValidator;
import com.me.workflow.core.factory.WorkflowFactoryProvider;
import com.me.workflow.core.models.Workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class WFPersistenceHandlerImpl implements WFPersistenceHandler{
	
	private static final Logger LOGGER = Logger.getLogger(WFPersistenceHandlerImpl.class.getName());
	/**
	 * Filled by save from persistStageDO and read by postSave when temporary stage keys are
	 * replaced with stored stage IDs.
	 */
	private Map stageRowMap;
	/**
	 * Stage types that only steer the flow; postSave skips them before it looks for action
	 * mappings.
	 */
	private static List<String> flowControlStages = new ArrayList<String>(Arrays.asList("START","END","SWITCH"));

	@Override
	public void preSave(Workflow workflow) throws APIException {
		try{

			// Set created by
			Long currentUserLoginId = DMUserHandler.getLoginId();
			// The creator and time are set before validation, so the validator sees a complete
			// model.
			workflow.setCreatedBy(currentUserLoginId);
			workflow.setCreatedTime(SyMUtil.getCurrentTimeInMillis());

			WorkflowValidator.validateWorkflow(workflow);
		}catch(Exception e){
			// Validation errors pass through unchanged; any other failure is logged and becomes a
			// generic internal-error response.
			if(e instanceof APIException){
				throw (APIException)e;
			}
			LOGGER.log(Level.SEVERE, "Exception in preSave workflow", e);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}

		LOGGER.log(Level.INFO,"Workflow validation completed successfully");

	}

	@Override
	public DataObject save(Workflow workflow) throws Exception{
		// The ID is parsed from its text form, so whatever type the model holds becomes a Long; a
		// null ID keeps the empty data object built below and treats the workflow as new.
		Long workflowID = workflow.getWorkflowID() != null ? Long.parseLong(workflow.getWorkflowID().toString()) : null;

		// workflowDO to persist
		DataObject workflowDO = SyMUtil.getPersistence().constructDataObject();

		WorkflowDAO workflowDAO = new WorkflowDAOImpl();

		// For an existing workflow the empty object is replaced by the stored one, so the DAO
		// steps build on its current rows.
		if(workflowID != null){

			/**
			 * fetch existing workflowDO from DB for update
			 */
			workflowDO = workflowDAO.getWorkflowDO(workflowID);
		}

		// The DAO returns the object to carry forward, so the reassigned reference must be used
		// for the stage step.
		workflowDO = workflowDAO.createOrUpdateWorkflowDO(workflow, workflowDO);

		// persist stage DO
		stageRowMap = workflowDAO.persistStageDO(workflow.getStages(), workflowDO);

		// update workflowDO in db
		workflowDO = SyMUtil.getPersistence().update(workflowDO);
		LOGGER.log(Level.INFO,"workflow saved successfully");
		return workflowDO;
	}

	@Override
	public void postSave(DataObject workflowDO) throws Exception {

		if(workflowDO != null && !workflowDO.isEmpty()){

			// Only the first Workflow row is read, so one workflow per data object is expected.
			Long workflowID = workflowDO.getFirstRow("Workflow").getLong("WORKFLOW_ID");
			/*
			 * Replacing the tempStageID from the stageMap key with the stageID generated in DB for Expression Evaluation
			 */
			WorkflowDBUtil.replaceExpressionStageID(workflowDO, stageRowMap);
			
			Map<String, Set<Long>> moduleActionListMap = new HashMap<String, Set<Long>>();
			Iterator stageIterator = workflowDO.getRows("Stage");
			while (stageIterator.hasNext()) {
				Row stageRow = (Row) stageIterator.next();
				String stageType = stageRow.getString("TYPE");
				if (flowControlStages.contains(stageType)) {
					continue;
				}
				// Only SENSOR and REMOTE_ACTION stages, in any letter case, are collected; the
				// type string is kept as stored and used as the map key.
				if (!("SENSOR".equalsIgnoreCase(stageType) || "REMOTE_ACTION".equalsIgnoreCase(stageType))) {
					continue;
				}
				Long stageID = stageRow.getLong("STAGE_ID");
				Row moduleActionMappingRow = workflowDO.getRow("WFModuleActionMapping",
						new Criteria(new Column("Stage", "STAGE_ID"), stageID, QueryConstants.EQUAL));
				Long moduleActionID = moduleActionMappingRow.getLong("ACTION_ID");
				// Action IDs are grouped per stage type in a set, so repeats collapse: two SENSOR
				// stages on action 7 and one REMOTE_ACTION on 9 give SENSOR {7} and REMOTE_ACTION
				// {9}.
				moduleActionListMap.computeIfAbsent(stageType, k -> new HashSet<>()).add(moduleActionID);
			}

			for (String stageType : moduleActionListMap.keySet()) {
				// Each collected type needs a sensor API; a type without one stops the call with a
				// bad-request error, after any types handled earlier have already been mapped.
				SensorsAPI sensorsAPI = WorkflowFactoryProvider.getSensorStageAPI(stageType);
				if (sensorsAPI == null) {
					throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",I18N.getMsg("wf.error.msg.invalid_stage", new Object[0]));
				}
				List<Long> moduleActionIDsList = new ArrayList<Long>(moduleActionListMap.get(stageType));
				// Passes the workflow ID, the deduplicated action IDs as a list and a fixed 1.
				sensorsAPI.addOrUpdateModuleMapping(workflowID, moduleActionIDsList, 1);
			}
		}

		LOGGER.log(Level.INFO,"postSaveWorkflow completed successfully");
	}
}
