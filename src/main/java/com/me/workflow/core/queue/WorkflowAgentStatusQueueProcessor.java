/*
 * Takes workflow agent status reports off a queue and records each reported stage's result.
 * preProcessQueueData accepts an item only if it carries a WORKFLOW_INSTANCE_ID, found either in
 * the extension table map or in the JSON in operationValue. processData reads the resource and
 * instance IDs from the same place and parses queueData as JSON. saveWorkflowExecutionData then
 * adds one WFStageExecution row per stage of an InProgress execution, writes the raw report to a
 * file and raises a group event. Failures are logged and never rethrown.
 */
package com.me.workflow.core.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorkflowAgentStatusQueueProcessor extends DCQueueDataProcessor {
    private Logger logger = Logger.getLogger(WorkflowAgentStatusQueueProcessor.class.getName());

    /**
     * The JSON in operationValue is checked only when no extension map is attached; if parsing
     * throws, the decision falls to the superclass.
     */
    @Override
    public boolean preProcessQueueData(DCQueueData qData) {
        try {
            if (qData.queueExtnTableData == null) {
                String resourceIdJson = qData.operationValue;
                JSONObject resourceIdObj = new JSONObject(resourceIdJson);
                return resourceIdObj.has("WORKFLOW_INSTANCE_ID");
            }
            return qData.queueExtnTableData.containsKey("WORKFLOW_INSTANCE_ID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in preProcessQueueData", e);
        }
        return super.preProcessQueueData(qData);
    }

    /**
     * The key names must match preProcessQueueData: with no extension map the IDs come from
     * operationValue, e.g. {"RESOURCE_ID":5,"WORKFLOW_INSTANCE_ID":9}, otherwise from the map
     * values via toString and parseLong. A missing or non-numeric ID throws and is logged, so
     * nothing is saved.
     */
    public void processData(DCQueueData dcQueueData) {
        logger.log(Level.INFO, "Inside processData of WorkflowAgentStatusQueueProcessor");
        try {
            if (dcQueueData == null) {
                logger.info("qData is null");
                return;
            }
            Long resourceID;
            Long workflowInstanceId;
            if (dcQueueData.queueExtnTableData == null) {
                String resourceIdJson = dcQueueData.operationValue;
                JSONObject resourceIdObj = new JSONObject(resourceIdJson);
                resourceID = resourceIdObj.getLong("RESOURCE_ID");
                workflowInstanceId = resourceIdObj.getLong("WORKFLOW_INSTANCE_ID");
            }
            else {
                resourceID = Long.parseLong(dcQueueData.queueExtnTableData.get("RESOURCE_ID").toString());
                workflowInstanceId = Long.parseLong(dcQueueData.queueExtnTableData.get("WORKFLOW_INSTANCE_ID").toString());
            }
            // queueData must be a String holding a JSON object; any other type fails the cast and
            // ends in the catch.
            String queueContent = (String) dcQueueData.queueData;
            JSONObject jsonObject = new JSONObject(queueContent);
            if (jsonObject == null) {
                return;
            }
            else {
                saveWorkflowExecutionData(jsonObject, workflowInstanceId, resourceID);
            }
        } catch (Exception e) {
            this.logger.log(Level.WARNING, "Caught exception in processData() of WorkflowAgentStatusQueueProcessor ", e);
        }
    }

    /**
     * jsonObject must hold a "stages" object keyed by stage ID, each entry with a "status" string.
     * Rows are collected in a fresh DataObject, so the update persists only the WFStageExecution
     * rows built here.
     */
    private void saveWorkflowExecutionData(JSONObject jsonObject, Long workflowExecutionID, Long resourceId) {
        try {
            JSONObject stagesExecutionObject = jsonObject.getJSONObject("stages");
            DataObject workflowExecutionDO = SyMUtil.getPersistence().constructDataObject();
            JSONObject stages = jsonObject.getJSONObject("stages");
            // The joins to WorkflowExecution and Stage let both the summary IDs and the START
            // stage ID be read from one result. The STATUS criterion means reports for executions
            // that are not InProgress match no rows.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFStageExecutionSummary"));
            selectQuery.addJoin(new Join("WFStageExecutionSummary", "WorkflowExecution",
                    new String[]{"WORKFLOW_EXECUTION_ID"}, new String[]{"WORKFLOW_EXECUTION_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(new Column("WFStageExecutionSummary", "STAGE_EXECUTION_SUMMARY_ID"));
            selectQuery.addSelectColumn(new Column("WFStageExecutionSummary", "STAGE_ID"));
            selectQuery.addSelectColumn(new Column("Stage", "STAGE_ID"));
            selectQuery.addSelectColumn(new Column("Stage", "TYPE"));
            selectQuery.addJoin(new Join("WFStageExecutionSummary", "Stage", new String[]{"STAGE_ID"}, new String[]{"STAGE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(new Column("WFStageExecutionSummary", "WORKFLOW_EXECUTION_ID"), workflowExecutionID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("WorkflowExecution", "STATUS"), "InProgress", QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            for (String stageId : stagesExecutionObject.keySet()) {
                JSONObject stage = stages.getJSONObject(stageId);
                // Stage id "0" refers to the workflow's START stage
                if("0".equals(stageId)){
                    // The reported "0" is swapped for the database STAGE_ID of the Stage row whose
                    // TYPE is START, so the summary lookup below uses a real ID.
                    Row startStageRow=dataObject.getRow("Stage",new Criteria(new Column("Stage","TYPE"),"START",QueryConstants.EQUAL));
                    stageId=startStageRow.getLong("STAGE_ID").toString();
                }

                // When the query matched nothing, no rows are added, but the file write and event
                // below still run.
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row summaryRow = dataObject.getRow("WFStageExecutionSummary",
                            new Criteria(new Column("WFStageExecutionSummary", "STAGE_ID"), stageId, QueryConstants.EQUAL));
                    Row wfStageExecution = new Row("WFStageExecution");
                    wfStageExecution.set("STAGE_EXECUTION_SUMMARY_ID", summaryRow.get("STAGE_EXECUTION_SUMMARY_ID"));
                    wfStageExecution.set("RESOURCE_ID", resourceId);
                    wfStageExecution.set("STATUS", stage.getString("status"));
                    workflowExecutionDO.addRow(wfStageExecution);
                }
            }
            SyMUtil.getPersistence().update(workflowExecutionDO);
            // For execution 9 and resource 5 the path ends in
            // intelligence/workflow/output/9/5.json under the client data directory, so a later
            // report for the same pair targets the same file.
            String outputFilePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "intelligence" + File.separator + "workflow" + File.separator + "output" + File.separator + workflowExecutionID + File.separator + resourceId + ".json";
            ApiFactoryProvider.getFileAccessAPI().writeFile(outputFilePath, jsonObject.toString().getBytes());
            // The event name is the fixed prefix plus the execution ID, e.g.
            // WorkflowExecutionStatusUpdate_9, raised for this resource.
            GroupEventNotifier.getInstance().actionCompleted(resourceId, "WorkflowExecutionStatusUpdate_" + workflowExecutionID);
        } catch (Exception e) {
            // Any failure skips the remaining steps, so a failed DB update also means no file and
            // no event.
            this.logger.log(Level.SEVERE, "Exception while storing value in DB", e);
        }
    }
}
