/*
 * Stores workflows through the persistence framework. createOrUpdateWorkflowDO adds versioned
 * Workflow and WorkflowVersions rows to a DataObject the caller passes in, and persistStageDO then
 * adds Stage rows plus type-specific params and child links to that same object. Neither method
 * writes the object, so the caller must call them in that order and persist the result. Reads and
 * the trash, restore and delete status changes go straight to the database through
 * SyMUtil.getPersistence().
 */
package com.me.workflow.core.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.workflow.core.factory.WorkflowFactoryProvider;
import com.me.workflow.core.factory.WorkflowStageAPI;
import com.me.workflow.core.models.Stage;
import com.me.workflow.core.models.Workflow;
import com.me.workflow.core.template.ExtensionsFactoryImpl;
import com.me.workflow.core.util.WorkflowCommonConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkflowDAOImpl implements WorkflowDAO {

    private static final Logger LOGGER = Logger.getLogger(WorkflowDAOImpl.class.getName());

    /**
     * Chooses update or insert by whether the workflow has an ID and the DataObject already holds
     * rows. On update, the stored version is read, the old version row is flagged not-latest and a
     * new row is added with version+1; for example, a stored VERSION 3 yields a new row with
     * VERSION 4. On insert, both rows are new and the version is 1. Either way, one version row is
     * added with LATEST_VERSION true, and the Workflow object's version is set to match it.
     */
    @Override
    public DataObject createOrUpdateWorkflowDO(Workflow workflow, DataObject workflowDO) throws Exception {

        int version = 1;
        Row workflowVersionRow = new Row("WorkflowVersions");

        if ((workflow.getWorkflowID() != null) && (workflowDO != null && !workflowDO.isEmpty())) { //update the workflow row

            // The first WorkflowVersions row in the object is taken as the current version, and
            // its VERSION is the base for the increment.
            Row oldVersionRow = workflowDO.getFirstRow("WorkflowVersions");
            version = oldVersionRow.getInt("VERSION");
            workflow.setVersion(version+1);

            //set status of previous version row
            oldVersionRow.set("LATEST_VERSION", false);
            // Without this, two rows of the workflow would carry LATEST_VERSION true, and the
            // LATEST_VERSION lookups in persistStageDO and the query methods could match either
            // one.
            workflowDO.updateRow(oldVersionRow);

            //update workflow row
            Row workflowRow = workflowDO.getFirstRow("Workflow");
            workflowVersionRow.set("WORKFLOW_ID", workflow.getWorkflowID());
            workflowRow.set("NAME", workflow.getName());
            workflowRow.set("DESCRIPTION", workflow.getDescription());
            workflowRow.set("STATUS", workflow.getStatus());
            // On update, the Workflow's createdBy and createdTime become MODIFIED_BY and
            // MODIFIED_TIME, while the stored CREATED_BY and CREATED_TIME stay untouched.
            workflowRow.set("MODIFIED_BY", workflow.getCreatedBy());
            workflowRow.set("MODIFIED_TIME", workflow.getCreatedTime());
            workflowDO.updateRow(workflowRow);
            // Each new version of an existing workflow sets its extension status to EDITED.
            new ExtensionsFactoryImpl().updateExtensionStatus(workflow.getWorkflowID(), "EDITED");

            // The doubled single quotes are MessageFormat escapes, so the name prints inside
            // single quotes.
            LOGGER.log(Level.INFO, "Workflow ''{0}'' already exists. Creating a new version - {1}", new Object[]{workflow.getName(), workflow.getVersion()});

        } else { //Insert the workflow row

            //set row details in version
            workflow.setVersion(version);
            Row workflowRow = new Row("Workflow");
            workflowRow.set("NAME", workflow.getName());
            workflowRow.set("DESCRIPTION", workflow.getDescription());
            workflowRow.set("STATUS", workflow.getStatus());
            workflowRow.set("CREATED_BY", workflow.getCreatedBy());
            workflowRow.set("CREATED_TIME", workflow.getCreatedTime());
            workflowRow.set("MODIFIED_BY", workflow.getCreatedBy());
            workflowRow.set("MODIFIED_TIME", workflow.getCreatedTime());

            //insert workflow row
            workflowDO.addRow(workflowRow);
            // WORKFLOW_ID is read from the workflow row after addRow, so the version row points at
            // the ID held by the newly added workflow row.
            workflowVersionRow.set("WORKFLOW_ID", workflowRow.get("WORKFLOW_ID"));

            LOGGER.log(Level.INFO, "Workflow ''{0}'' does not exist. Creating it as version {1}", new Object[]{workflow.getName(), version});
        }

        // By this point both branches have set the Workflow's version, to 1 on insert or to stored
        // version+1 on update.
        workflowVersionRow.set("VERSION", workflow.getVersion());
        workflowVersionRow.set("LATEST_VERSION", true);
        workflowDO.addRow(workflowVersionRow);

        return workflowDO;
    }

    /**
     * Adds one Stage row per map entry under the latest version row in the DataObject, then lets
     * each stage type's API add input params and child stage links. Returns the stage rows keyed
     * by the map's keys. Throws when the map is empty or no row has LATEST_VERSION true, as
     * happens if createOrUpdateWorkflowDO has not run on this object.
     */
    @Override
    public Map persistStageDO(Map<Long, Stage> stages, DataObject workflowDO) throws Exception {
        Map<Long, Row> stageRowMap = new HashMap<>();
        if (!stages.isEmpty()) {
            // Matches the row createOrUpdateWorkflowDO just added, since on update it flags the
            // older row false.
            Row workflowRow = workflowDO.getRow("WorkflowVersions", new Criteria(new Column("WorkflowVersions", "LATEST_VERSION"), Boolean.TRUE, QueryConstants.EQUAL));

            Object workflowVersionID = workflowRow != null ? workflowRow.get("WORKFLOW_VERSION_ID") : null;
            // -1 marks a missing row, so the check below rejects it together with a null version
            // ID.
            int version = workflowRow != null ? workflowRow.getInt("VERSION") : -1;

            if (workflowVersionID != null && version != -1) {
                LOGGER.log(Level.INFO, "inserting stages for Workflow Version: {0}", new Object[]{version});

                for (Map.Entry<Long, Stage> entry : stages.entrySet()) {
                    Long stageID = entry.getKey();
                    Stage stage = entry.getValue();

                    //create stage row
                    Row stageRow = WorkflowDBUtil.createStageRow(stage, workflowVersionID);
                    
                    // Copies the map key onto the stage, so stageRowMap is keyed the same way as
                    // the input map.
                    stage.setStageID(stageID);
                    workflowDO.addRow(stageRow);
                    stageRowMap.put(stage.getStageID(), stageRow);
                    
                }

                // A second pass follows because each stage's params and child links receive the
                // full stageRowMap, which is only complete once every stage row has been added.
                for (Map.Entry<Long, Stage> entry : stages.entrySet()) {
                    Stage stage = entry.getValue();
                    // The API is picked by stage type, so each type decides how its params and
                    // child stages are stored.
                    WorkflowStageAPI workflowStageAPI = WorkflowFactoryProvider.getWorkflowStageAPI(stage.getType());

                    //set input params details
                    workflowDO = workflowStageAPI.insertInputParams(stage, workflowDO, stageRowMap);

                    //set child stages
                    workflowDO = workflowStageAPI.insertChildStages(stage, stageRowMap, workflowDO);

                }
            } else {
                LOGGER.log(Level.WARNING, "Workflow ID or Version is invalid. Unable to persist stages.");
                throw new Exception("Workflow ID or Version is invalid. Unable to persist stages.");
            }

        } else {
            LOGGER.log(Level.WARNING, "Stages is null or empty. Unable to persist stages.");
            throw new Exception("Stages Map is null or empty. Unable to persist stages.");
        }
        
        return stageRowMap;
    }

    /**
     * Loads one workflow version with its stages, stage flows, switch stages with their expression
     * groups and expressions, and module action mappings. A null versionID selects the row marked
     * LATEST_VERSION; otherwise that exact WORKFLOW_VERSION_ID is used. Only workflows whose
     * STATUS is ACTIVE_WORKFLOW or DRAFT_WORKFLOW match.
     */
    @Override
    public DataObject getLatestWorkflowDO(Long workflowID, Long versionID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Workflow"));

        selectQuery.addSelectColumn(new Column("Workflow", "*"));
        selectQuery.addSelectColumn(new Column("WorkflowVersions", "*"));
        selectQuery.addSelectColumn(new Column("Stage", "*"));
        selectQuery.addSelectColumn(new Column("WFStageFlow", "*"));
        selectQuery.addSelectColumn(new Column("WFSwitchStage", "*"));
        selectQuery.addSelectColumn(new Column("EIExpressionGroup", "*"));
        selectQuery.addSelectColumn(new Column("EIExpression", "*"));
        selectQuery.addSelectColumn(new Column("WFModuleActionMapping", "*"));

        //WF JOIN//
        selectQuery.addJoin(new Join("Workflow", "WorkflowVersions", new String[]{"WORKFLOW_ID"}, new String[]{"WORKFLOW_ID"}, Join.INNER_JOIN));
        // Because Stage is an inner join, a version with no stages returns no rows at all, not
        // even its Workflow row.
        selectQuery.addJoin(new Join("WorkflowVersions", "Stage", new String[]{"WORKFLOW_VERSION_ID"}, new String[]{"WORKFLOW_VERSION_ID"}, Join.INNER_JOIN));
        // Left joins keep stages that have no flow, switch or action mapping rows.
        selectQuery.addJoin(new Join("Stage", "WFStageFlow", new String[]{"STAGE_ID"}, new String[]{"STAGE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Stage", "WFSwitchStage", new String[]{"STAGE_ID"}, new String[]{"SOURCE_STAGE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("WFSwitchStage", "EIExpressionGroup", new String[]{"EXPRESSION_GROUP_ID"}, new String[]{"EXPRESSION_GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("EIExpressionGroup", "EIExpression", new String[]{"EXPRESSION_GROUP_ID"}, new String[]{"EXPRESSION_GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Stage", "WFModuleActionMapping", new String[]{"STAGE_ID"}, new String[]{"STAGE_ID"}, Join.LEFT_JOIN));

        //core criteria//
        Criteria criteria = new Criteria(new Column("Workflow", "STATUS"), new Integer[]{WorkflowCommonConstants.ACTIVE_WORKFLOW, WorkflowCommonConstants.DRAFT_WORKFLOW}, QueryConstants.IN);
        criteria = criteria.and(new Criteria(new Column("Workflow", "WORKFLOW_ID"), workflowID, QueryConstants.EQUAL));
        if(versionID != null ){
            criteria = criteria.and(new Criteria(new Column("WorkflowVersions", "WORKFLOW_VERSION_ID"), versionID, QueryConstants.EQUAL));
        }else {
            criteria = criteria.and(new Criteria(new Column("WorkflowVersions", "LATEST_VERSION"), Boolean.TRUE, QueryConstants.EQUAL));
        }
        //order the switch results//
        selectQuery.addSortColumn(new SortColumn(new Column("WFSwitchStage", "WF_SWITCH_STAGE_ID"), true));
        // Readers iterating the result see switch rows by ascending ID, then stages by ascending
        // ID.
        selectQuery.addSortColumn(new SortColumn(new Column("Stage", "STAGE_ID"), true));

        selectQuery.setCriteria(criteria);
        return SyMUtil.getPersistence().get(selectQuery);
        
    }

	/**
	 * Fetches only the ID and TYPE columns of the stages in the latest version of each listed
	 * workflow. Unlike getLatestWorkflowDO, it applies no STATUS filter.
	 */
	@Override
    public DataObject getWorkflowStageList(List workflowIDs) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Workflow"));

        selectQuery.addSelectColumn(new Column("Workflow", "WORKFLOW_ID"));
        selectQuery.addSelectColumn(new Column("WorkflowVersions", "WORKFLOW_VERSION_ID"));
        selectQuery.addSelectColumn(new Column("WorkflowVersions", "WORKFLOW_ID"));
        selectQuery.addSelectColumn(new Column("Stage", "STAGE_ID"));
        selectQuery.addSelectColumn(new Column("Stage", "TYPE"));
        selectQuery.addSelectColumn(new Column("Stage", "WORKFLOW_VERSION_ID"));

        //WF JOIN//
        selectQuery.addJoin(new Join("Workflow", "WorkflowVersions", new String[]{"WORKFLOW_ID"}, new String[]{"WORKFLOW_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("WorkflowVersions", "Stage", new String[]{"WORKFLOW_VERSION_ID"}, new String[]{"WORKFLOW_VERSION_ID"}, Join.INNER_JOIN));
        
        //core criteria//
        Criteria criteria = new Criteria(new Column("Workflow", "WORKFLOW_ID"), workflowIDs.toArray(), QueryConstants.IN);
        criteria = criteria.and(new Criteria(new Column("WorkflowVersions", "LATEST_VERSION"), Boolean.TRUE, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);

        return SyMUtil.getPersistence().get(selectQuery);
    }
    
	/**
	 * Sets STATUS to TRASHED_WORKFLOW for the listed workflows and stamps MODIFIED_TIME and
	 * MODIFIED_BY with the current time and the logged-in user. Returns true when at least one row
	 * changed: two matching IDs give true, and no matching ID gives false.
	 */
	@Override
    public boolean moveWorkflowToTrash(List<Long> workflowIDs) throws Exception {
        boolean status = false;
        UpdateQuery updateQuery = new UpdateQueryImpl("Workflow");
        updateQuery.setUpdateColumn("STATUS", WorkflowCommonConstants.TRASHED_WORKFLOW);
        updateQuery.setUpdateColumn("MODIFIED_TIME", SyMUtil.getCurrentTime());
        
        updateQuery.addJoin(new Join("Workflow", "WorkflowVersions", new String[]{"WORKFLOW_ID"}, new String[]{"WORKFLOW_ID"}, Join.INNER_JOIN));
        updateQuery.addJoin(new Join("WorkflowVersions", "WorkflowExecution", new String[]{"WORKFLOW_VERSION_ID"}, new String[]{"WORKFLOW_VERSION_ID"}, Join.LEFT_JOIN));
        updateQuery.setCriteria(new Criteria(new Column("WorkflowExecution", "STATUS"), "InProgress", QueryConstants.NOT_EQUAL));
        
        Long currentUserLoginId = DMUserHandler.getLoginId();
        updateQuery.setUpdateColumn("MODIFIED_BY", currentUserLoginId);
        Criteria criteria = new Criteria(new Column("Workflow", "WORKFLOW_ID"), workflowIDs.toArray(), QueryConstants.IN);
        updateQuery.setCriteria(criteria);
        status = SyMUtil.getPersistence().update(updateQuery) > 0;
        return status;
    }
    
	/**
	 * Deletion is a status change, not row removal. Only listed workflows already in
	 * TRASHED_WORKFLOW move to DELETED_WORKFLOW, and the result is true if any row changed.
	 */
	@Override
    public boolean deleteWorkflow(List<Long> workflowIDs) throws Exception {
        boolean status = false;
        UpdateQuery updateQuery = new UpdateQueryImpl("Workflow");
        updateQuery.setUpdateColumn("STATUS", WorkflowCommonConstants.DELETED_WORKFLOW);
        updateQuery.setUpdateColumn("MODIFIED_TIME", SyMUtil.getCurrentTime());
        Long currentUserLoginId = DMUserHandler.getLoginId();
        updateQuery.setUpdateColumn("MODIFIED_BY", currentUserLoginId);
        Criteria criteria = new Criteria(new Column("Workflow", "WORKFLOW_ID"), workflowIDs.toArray(), QueryConstants.IN);
        // Requiring the trashed status makes trash come before delete. For example, given IDs 1
        // and 2 where only 2 is trashed, only 2 changes and the result is still true.
        criteria = criteria.and(new Criteria(new Column("Workflow", "STATUS"), WorkflowCommonConstants.TRASHED_WORKFLOW, QueryConstants.EQUAL));
        updateQuery.setCriteria(criteria);
        status = SyMUtil.getPersistence().update(updateQuery) > 0;
        return status;
    }
    
	/**
	 * Moves one trashed workflow back to DRAFT_WORKFLOW, whatever its status was before trashing.
	 * Returns false if the ID is unknown or the workflow is not trashed.
	 */
	@Override
    public boolean restoreWorkflow(Long workflowID) throws Exception {
        boolean status = false;
        UpdateQuery updateQuery = new UpdateQueryImpl("Workflow");
        updateQuery.setUpdateColumn("STATUS", WorkflowCommonConstants.DRAFT_WORKFLOW);
        updateQuery.setUpdateColumn("MODIFIED_TIME", SyMUtil.getCurrentTime());
        Long currentUserLoginId = DMUserHandler.getLoginId();
        updateQuery.setUpdateColumn("MODIFIED_BY", currentUserLoginId);
        Criteria criteria = new Criteria(new Column("Workflow", "WORKFLOW_ID"), workflowID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("Workflow", "STATUS"), WorkflowCommonConstants.TRASHED_WORKFLOW, QueryConstants.EQUAL));
        updateQuery.setCriteria(criteria);
        status = SyMUtil.getPersistence().update(updateQuery) > 0;
        return status;
    }

    /**
     * When this object is passed to createOrUpdateWorkflowDO, an empty result makes that method
     * insert rather than update.
     */
    @Override
    public DataObject getWorkflowDO(Long workflowID) throws Exception {
        SelectQuery selectQuery = WorkflowDBUtil.getWorkflowSelectQuery(workflowID);
        return SyMUtil.getPersistence().get(selectQuery);
    }

	/**
	 * Returns one column from the row whose primaryColumn equals the given key. A null key skips
	 * the lookup, and any exception is logged and swallowed, so a null result may mean a null key,
	 * a null value or a failed lookup.
	 */
	public static Object getParticularColumnDetails(String table, String primaryColumn, Object workflowID, String targetColumn) {
		Object result = null;
		try {
			if (workflowID != null) {
				result = DBUtil.getValueFromDB(table, primaryColumn, workflowID, targetColumn);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "No workflow exists in table for Workflow WORKFLOW.WORKFLOW_ID : " + workflowID, ex);
		}
		return result;
	}

}
