/*
 * Builds persistence rows for workflow stages, links them to one another, and assembles read
 * queries for workflows and their executions. Callers key stageRowMap by the stage ids carried in
 * the incoming Stage models. Each value is the row whose STAGE_ID holds the stored id, so
 * stage-flow links, module-action mappings and expression rewrites all resolve through that map.
 * Rows from createStageRow must be in the map before insertChildStages or
 * insertIntoModuleActionMappingTable runs for that stage. replaceExpressionStageID rewrites
 * "${<id>." references in EIExpression cells from model ids to stored ids and persists the whole
 * DataObject.
 */
package com.me.workflow.core.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.workflow.core.models.InputParameter;
import com.me.workflow.core.models.Stage;
import com.me.workflow.core.util.WorkflowCommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

public class WorkflowDBUtil {
    private static final Logger LOGGER = Logger.getLogger(WorkflowDBUtil.class.getName());

    /**
     * Copies the model's descriptive fields into a new Stage row tied to the given version;
     * STAGE_ID is not set here, so callers read it from the row later.
     */
    public static Row createStageRow(Stage stage, Object workflowVersionID) throws Exception {
        Row stageRow = new Row("Stage");
        stageRow.set("NAME", stage.getName());
        stageRow.set("DESCRIPTION", stage.getDescription());
        stageRow.set("TYPE", stage.getType());
        stageRow.set("EXECUTION_ENVIRONMENT", stage.getExecutionEnvironment());
        stageRow.set("NOTIFY_POLICY", stage.getNotifyPolicy());
        stageRow.set("WORKFLOW_VERSION_ID", workflowVersionID);
        return stageRow;
    }

    /**
     * For each non-null child id, adds a WFStageFlow row linking the parent's STAGE_ID to the
     * child's, both read from stageRowMap. Ids pass through toString before Long.valueOf, so a
     * child id of 12 or "12" both look up key 12. A missing child row throws, and any flow rows
     * added before the throw stay in workflowDO.
     */
    public static DataObject insertChildStages(
            Stage stage,
            Map<Long, Row> stageRowMap,
            DataObject workflowDO) throws Exception {
        if (stage == null) {
            LOGGER.log(Level.SEVERE, "invalid stage null");
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002", I18N.getMsg("wf.error.msg.invalid_stage", new Object[0]));
        }
        // getChildStages() must not be null, or this line throws before any row is added.
        int count = stage.getChildStages().size();
        LOGGER.log(Level.INFO, "{0} : child stages count {1}",
                new Object[]{stage.getStageID(),count});
        for (Object childStageID : stage.getChildStages()) {
            if (childStageID != null) {
                Row wfStageFlowRow = new Row("WFStageFlow");
                Row childStageRow = stageRowMap.get(Long.valueOf(childStageID.toString()));
                if (childStageRow != null) {
                    wfStageFlowRow.set("CHILD_STAGE_ID", childStageRow.get("STAGE_ID"));
                    // The parent stage must also be in stageRowMap, otherwise reading its STAGE_ID
                    // throws.
                    wfStageFlowRow.set("STAGE_ID", stageRowMap.get(stage.getStageID()).get("STAGE_ID"));
                    workflowDO.addRow(wfStageFlowRow);
                } else {
                    LOGGER.log(Level.SEVERE,"Child stageRow not found for stage {0}", new Object[]{stage.getStageID()});
                    throw new Exception("Child stage row not found");
                }
            }
        }
        LOGGER.log(Level.INFO,"Stage ID - {0} : Stage Flow added",new Object[]{stage.getStageID()});
        return workflowDO;
    }

    /**
     * Maps a model stage id to its stored STAGE_ID as a string. stageID must parse as a long and
     * be a key in the map, otherwise this throws; a null map or id gives null.
     */
    public static String getOriginalStageID(Map<Long, Row> stageRowMap, String stageID) {
        if (stageRowMap!=null && stageID!=null) {
            return stageRowMap.get(Long.valueOf(stageID)).get("STAGE_ID").toString();
        }
        return null;
    }

    // Expressions reference a stage as "${<stageId>."; returns that stage id.
    public static String extractOldId(String inputExpression) {
        // Group 1 captures only the digits between "${" and the dot, and only the first match is
        // returned, so "${7.out} ${9.x}" gives "7".
        Pattern pattern = Pattern.compile("\\$\\{(\\d+)\\.");
        Matcher matcher = pattern.matcher(inputExpression);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    public static String replaceId(String inputExpression, String newId) {
        String regex = "\\$\\{\\d+\\.";
        // The escaped "\\$\\{" and "\\." in the replacement emit a literal "${" and "."; every
        // match is rewritten, so "${7.out}" with newId "42" becomes "${42.out}".
        String replacedExpression = inputExpression.replaceAll(regex, "\\$\\{" + newId + "\\.");
        return replacedExpression;
    }

    public static DataObject insertIntoModuleActionMappingTable(
            Stage stage,
            DataObject workflowDO,
            Map<Long, Row> stageRowMap) throws Exception {
        LOGGER.log(Level.INFO, "insertIntoModuleActionMappingTable called for stage type : {0}", new Object[]{stage.getType()});
        Row stageRow = stageRowMap.get(stage.getStageID());
        // Only the first input parameter is read; a stage with no input parameters throws here.
        InputParameter inputParameters = stage.getInputParameters().get(0);
        Long moduleActionId = Long.valueOf(inputParameters.getModuleActionID());
        // A mapping row is added only for a nonzero id and a stage present in stageRowMap;
        // otherwise workflowDO comes back unchanged.
        if (moduleActionId != null && !moduleActionId.equals("") && moduleActionId != 0 && stageRow != null) {
            Row stageAction = new Row("WFModuleActionMapping");
            stageAction.set("STAGE_ID", stageRow.get("STAGE_ID"));
            // ACTION_TYPE copies the stage row's TYPE, so the mapping records which kind of action
            // the id belongs to.
            stageAction.set("ACTION_TYPE", stageRow.get("TYPE"));
            stageAction.set("ACTION_ID", moduleActionId);
            workflowDO.addRow(stageAction);
            LOGGER.log(Level.INFO, "ModuleActionMapping inserted for stage id {0}", new Object[]{stageRow.get("STAGE_ID")});
        }
        return workflowDO;
    }

    /**
     * Reverses the mapping by finding the WFModuleActionMapping row for stageID and wrapping its
     * ACTION_ID in a single moduleAction input parameter. If workflowDO is null, empty or lacks
     * that table, the list still holds one parameter, with its type set and no module action id.
     */
    public static List<InputParameter> getIDFromModuleActionMappingTable(
            DataObject workflowDO,
            Long stageID) throws Exception {
        Row moduleActionMappingRow;
        String stageType = null;
        List<InputParameter> inputParamArray = new ArrayList<>();
        InputParameter stageInputParamMap = new InputParameter();
        if (workflowDO != null && !workflowDO.isEmpty() && workflowDO.containsTable("WFModuleActionMapping")) {
            Criteria sensorCriteria = new Criteria(new Column("WFModuleActionMapping", "STAGE_ID"), stageID, QueryConstants.EQUAL);
            // When the table is present, a row for stageID is assumed to exist, because the result
            // is read without a check.
            moduleActionMappingRow = workflowDO.getRow("WFModuleActionMapping", sensorCriteria);
            stageType = moduleActionMappingRow.getString("ACTION_TYPE");
            stageInputParamMap.setModuleActionId(moduleActionMappingRow.getLong("ACTION_ID").toString());
        }
        LOGGER.log(Level.INFO, "getIDFromModuleActionMappingTable called for stage type : {0} ", new Object[]{stageType});
        stageInputParamMap.setInputParamType("moduleAction");
        inputParamArray.add(stageInputParamMap);
        return inputParamArray;
    }

    /**
     * The inner join drops executions that have no WFStageExecutionSummary row. An execution with
     * several summaries yields one result row per summary.
     */
    public static SelectQuery getWorkflowExecutionQuery() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkflowExecution"));
        selectQuery.addSelectColumn(new Column("WorkflowExecution", "WORKFLOW_EXECUTION_ID"));
        selectQuery.addSelectColumn(new Column("WorkflowExecution", "EXECUTION_TIME"));
        selectQuery.addSelectColumn(new Column("WorkflowExecution", "EXECUTION_MODE"));
        selectQuery.addSelectColumn(new Column("WorkflowExecution", "EXECUTED_BY"));
        selectQuery.addSelectColumn(new Column("WorkflowExecution", "STATUS"));
        selectQuery.addSelectColumn(new Column("WorkflowExecution", "WORKFLOW_VERSION_ID"));
        selectQuery.addSelectColumn(new Column("WFStageExecutionSummary", "STAGE_EXECUTION_SUMMARY_ID"));
        selectQuery.addSelectColumn(new Column("WFStageExecutionSummary", "STAGE_ID"));
        // An inner join is used here while the workflow query uses a left join, so the two
        // queries join differently.
        selectQuery.addJoin(new Join("WorkflowExecution", "WFStageExecutionSummary",
                new String[]{"WORKFLOW_EXECUTION_ID"}, new String[]{"WORKFLOW_EXECUTION_ID"}, Join.INNER_JOIN));
        return selectQuery;
    }

    public static SelectQuery getWorkflowSelectQuery(Long workflowID) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Workflow"));
        selectQuery.addSelectColumn(new Column("Workflow", "WORKFLOW_ID"));
        selectQuery.addSelectColumn(new Column("Workflow", "CREATED_BY"));
        selectQuery.addSelectColumn(new Column("Workflow", "CREATED_TIME"));
        selectQuery.addSelectColumn(new Column("WorkflowVersions", "WORKFLOW_VERSION_ID"));
        selectQuery.addSelectColumn(new Column("WorkflowVersions", "VERSION"));
        selectQuery.addJoin(new Join("Workflow", "WorkflowVersions",
            new String[]{"WORKFLOW_ID"}, new String[]{"WORKFLOW_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(new Column("Workflow", "WORKFLOW_ID"), workflowID, QueryConstants.EQUAL);
        // This condition sits in the WHERE criteria, so rows where the left join found no version
        // are filtered out. A workflow without a latest version therefore returns no row at all.
        criteria = criteria.and(new Criteria(new Column("WorkflowVersions", "LATEST_VERSION"), Boolean.valueOf(true), QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Rewrites KEY and VALUE of each EIExpression row and marks the row updated. It then persists
     * all pending changes in workflowDO and returns the DataObject produced by the update.
     */
    public static DataObject replaceExpressionStageID(DataObject workflowDO,Map<Long, Row> stageRowMap) throws Exception{
        Iterator eiExpIterator=workflowDO.getRows("EIExpression");
        while(eiExpIterator.hasNext()){
            Row row=(Row)eiExpIterator.next();
            replaceExpression(row,"KEY",stageRowMap);
            replaceExpression(row,"VALUE",stageRowMap);            
            workflowDO.updateRow(row);
        }
        return SyMUtil.getPersistence().update(workflowDO);
    }

    /**
     * Each stage reference takes the stored id of the stage it names; a null cell, or a reference
     * to a stage missing from stageRowMap, throws.
     */
    private static void replaceExpression(Row row,String column,Map<Long, Row> stageRowMap){
        String expression = row.getString(column);
        Matcher matcher = Pattern.compile("\\$\\{\\d+\\.").matcher(expression);
        // appendReplacement and appendTail copy the text between matches unchanged, so only the
        // "${<id>." prefixes change. For example, "${7.out}" with 7 mapped to 1501 becomes
        // "${1501.out}".
        StringBuffer updatedExpression = new StringBuffer();
        while (matcher.find()) {
            String oldId = extractOldId(matcher.group());
            String newId=getOriginalStageID(stageRowMap, oldId);
            // quoteReplacement keeps the rewritten prefix literal, so its "$" and "{" are not read
            // as group references.
            matcher.appendReplacement(updatedExpression, Matcher.quoteReplacement(replaceId(matcher.group(), newId)));
        }
        matcher.appendTail(updatedExpression);
        row.set(column, updatedExpression.toString());
    }

    /**
     * Runs the managed-resource count query and returns EIManagedResourceCount from the last row
     * read, or 0 when the query returns no row.
     */
    public static int getTotalResourceCount() throws Exception {
        int totalResourceCount = 0;
        SelectQuery selectQuery = WorkflowCommonUtil.getEIManagedResourcesCountQuery();
        DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
        while (dmDataSetWrapper != null && dmDataSetWrapper.next()) {
            // The value must be an integer string, otherwise parseInt throws.
            totalResourceCount = Integer.parseInt(dmDataSetWrapper.getValue("EIManagedResourceCount").toString());
        }
        return totalResourceCount;
    }
}
