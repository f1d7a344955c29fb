/*
 * Builds the meta data that agents read for running workflows. generateWorkflowsMeta runs under a
 * fair lock keyed on the shared instance and writes a JSON file for the execution's workflow
 * version if none exists yet. It then queries every InProgress execution, groups execution IDs by
 * version, and attaches one child meta per version, each carrying its ID list, to a workflows
 * parent meta under the root meta before running meta generation. getWorkflowExecutionMetaJSON
 * builds the file content from the workflow's stages, asking a per-type stage factory for input
 * parameters. Failures inside the lock are only logged; failures around it and in the private
 * helpers become SyMException with code 1002.
 */
package com.me.workflow.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.eafw.factory.FrameworkProvider;
import com.me.eafw.meta.AgentMeta;
import com.me.eafw.meta.AgentMetaUtil;
import com.me.workflow.core.factory.WorkflowFactoryProvider;
import com.me.workflow.core.factory.WorkflowStageAPI;
import com.me.workflow.core.models.Stage;
import com.me.workflow.core.models.Workflow;
import com.me.workflow.core.models.WorkflowExecution;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFMetaDataUtil {

    private static final Logger LOGGER = Logger.getLogger(WFMetaDataUtil.class.getName());
    private static WFMetaDataUtil wfMetaDataUtil = null;

    /**
     * Synchronized, so concurrent first calls share one instance and the fair lock keyed on it.
     */
    public static synchronized WFMetaDataUtil getInstance() {
        if (wfMetaDataUtil == null) {
            wfMetaDataUtil = new WFMetaDataUtil();
        }
        return wfMetaDataUtil;
    }

    /**
     * customerId appears only in log messages and exception text; the files and meta written here
     * are not keyed by it.
     */
    public void generateWorkflowsMeta(WorkflowExecution workflowExecution, Long customerId) throws SyMException {
        try {
            // The body runs only inside FairLockInvocationHandler.execute below; it catches every
            // exception itself, so its own failures are logged and never thrown out of the lambda.
            FairLockImpAPI fairLockImpAPI = object -> {
                try {
                    AgentMetaUtil agentMetaUtil = AgentMetaUtil.getInstance();

                    Workflow workflow = workflowExecution.getWorkflow();
                    Long workflowVersionID = workflow.getWorkflowVersionID();
                    String cdPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator;
                    // Relative path recorded in the meta, e.g. the meta folder path followed
                    // directly by workflow/17.json for version 17; the file itself is written
                    // under the client data directory prefix added next.
                    String workflowPath = FrameworkProvider.getAgentMetaDataAPI().getMetaFolderPath() + WorkflowCommonConstants.WORKFLOW + File.separator + workflowVersionID + ".json";
                    String workflowsCDPath = cdPath + workflowPath;

                    // Each version's file is written once, so later executions of the same version
                    // reuse the content produced from the first one; the child meta registered
                    // here carries no custom meta.
                    if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(workflowsCDPath)) {
                        generateWorkflowJsonForCustomer(workflowExecution, workflowsCDPath, customerId);
                        AgentMeta agentMeta = AgentMetaUtil.generateChildMetaWithoutCustomMeta(WorkflowCommonConstants.WORKFLOW + WorkflowCommonConstants.UNDERSCORE + workflowVersionID.toString(), WorkflowCommonConstants.WORKFLOWS_META_KEY, workflowPath);
                        agentMetaUtil.addOrUpdateAgentMetaTable(agentMeta);
                    }

                    String workflowsMetaPath = FrameworkProvider.getAgentMetaDataAPI().getMetaFolderPath() + WorkflowCommonConstants.WORKFLOWS_META_JSON;
                    String workflowMetaKey = FrameworkProvider.getAgentMetaDataAPI().getRootMetaKey();

                    // The parent meta, keyed workflows_meta, points at workflows-meta.json and is
                    // filled with children below before being attached to the root.
                    AgentMeta workflowsParentMeta = AgentMetaUtil.generateParentMeta(WorkflowCommonConstants.WORKFLOWS_META_KEY, workflowMetaKey, workflowsMetaPath);

                    SelectQuery workflowsMetaQuery = workflowsMetaQuery();
                    // The query covers every InProgress execution, not just the one passed in, so
                    // the meta lists all running versions.
                    DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(workflowsMetaQuery);

                    JSONObject versionExecutionJSON = new JSONObject();
                    // Groups execution IDs by version ID; rows (101, 7), (102, 7) and (103, 9)
                    // give {"7":[101,102],"9":[103]}. This reuses workflowVersionID, so after the
                    // loop it no longer holds the passed execution's version.
                    while (dataSet.next()) {
                        Long workflowExecutionID = (Long) dataSet.getValue("WORKFLOW_EXECUTION_ID");
                        workflowVersionID = (Long) dataSet.getValue("WORKFLOW_VERSION_ID");

                        JSONArray executionIDArray;
                        if (versionExecutionJSON.has(workflowVersionID.toString())) {
                            executionIDArray = versionExecutionJSON.getJSONArray(workflowVersionID.toString());
                        } else {
                            executionIDArray = new JSONArray();
                        }
                        executionIDArray.put(workflowExecutionID);
                        // Re-putting is needed only for a new array; an existing one is the same
                        // object already stored under that key.
                        versionExecutionJSON.put(workflowVersionID.toString(), executionIDArray);
                    }
                    Iterator<String> itr = versionExecutionJSON.keys();

                    while (itr.hasNext()) {
                        String versionID = itr.next();
                        JSONArray executionIDArray = versionExecutionJSON.getJSONArray(versionID);

                        // Rebuilt the same way as above so each child meta points at the file for
                        // its version; the child key is workflow_ followed by the version ID, e.g.
                        // workflow_7.
                        workflowPath = FrameworkProvider.getAgentMetaDataAPI().getMetaFolderPath() + WorkflowCommonConstants.WORKFLOW + File.separator + versionID + ".json";

                        JSONObject customMetaObject = new JSONObject();
                        // The grouped execution IDs travel as custom meta under
                        // workflow_execution_ids.
                        customMetaObject.put("workflow_execution_ids", executionIDArray);
                        AgentMeta workflowMeta = AgentMetaUtil.generateChildMetaWithCustomMeta(WorkflowCommonConstants.WORKFLOW + WorkflowCommonConstants.UNDERSCORE + versionID.toString(), WorkflowCommonConstants.WORKFLOWS_META_KEY, workflowPath, customMetaObject);
                        agentMetaUtil.addChildMetaToParentMeta(workflowsParentMeta, workflowMeta);
                    }
                    AgentMeta eaRootAgentMeta = FrameworkProvider.getAgentMetaDataAPI().getRootMeta();
                    // Children are attached before the parent joins the root, and generation runs
                    // last on the whole tree.
                    agentMetaUtil.addChildMetaToParentMeta(eaRootAgentMeta, workflowsParentMeta);
                    agentMetaUtil.metaGenerationFlow(eaRootAgentMeta);
                } catch (Exception e) {
                    String exceptionStr = "Exception while generating workflows meta for customer: " + customerId;
                    LOGGER.log(Level.WARNING, exceptionStr, e);
                }

                return null;
            };
            // The lock is taken on this instance, which getInstance shares across callers.
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception e) {
            String exceptionStr = "Caught exception while generating meta data for customerId: " + customerId;
            LOGGER.log(Level.WARNING, exceptionStr, e);
            throw new SyMException(1002, e.getMessage(), e);
        }
    }

    /**
     * Writes the execution meta JSON as bytes in the platform default charset to the given full
     * path; any failure is logged and rethrown as SyMException 1002, which the caller's lambda
     * catches and logs.
     */
    private void generateWorkflowJsonForCustomer(WorkflowExecution workflowExecution, String workflowPath, Long customerId) throws SyMException {
        try {
            JSONObject workflowExecutionMetaJSON = getWorkflowExecutionMetaJSON(workflowExecution);
            LOGGER.log(Level.INFO, "Workflow Execution Meta JSON : {0}", new Object[]{workflowExecutionMetaJSON});
            ApiFactoryProvider.getFileAccessAPI().writeFile(workflowPath, workflowExecutionMetaJSON.toString().getBytes());

            LOGGER.log(Level.INFO, "{0} Workflow execution meta generated for customer {1} file path {2} ", new Object[]{workflowExecution.getWorkflowExecutionID(), customerId, workflowPath});
        } catch (Exception e) {
            String exceptionStr = "Caught exception while generating meta data for customerId: " + customerId;
            LOGGER.log(Level.WARNING, exceptionStr, e);
            throw new SyMException(1002, e.getMessage(), e);
        }
    }

    /**
     * Follows WorkflowExecution to WorkflowVersions to Workflow with inner joins, so executions
     * lacking a version or workflow row are left out, and keeps only rows whose execution STATUS
     * equals InProgress.
     */
    private SelectQuery workflowsMetaQuery() throws SyMException {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkflowExecution"));
            selectQuery.addJoin(new Join("WorkflowExecution", "WorkflowVersions", new String[]{"WORKFLOW_VERSION_ID"}, new String[]{"WORKFLOW_VERSION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("WorkflowVersions", "Workflow", new String[]{"WORKFLOW_ID"}, new String[]{"WORKFLOW_ID"}, Join.INNER_JOIN));

            selectQuery.addSelectColumn(new Column("WorkflowExecution", "WORKFLOW_EXECUTION_ID"));
            selectQuery.addSelectColumn(new Column("WorkflowExecution", "WORKFLOW_VERSION_ID"));
            selectQuery.addSelectColumn(new Column("WorkflowExecution", "EXECUTION_TIME"));

            selectQuery.addSelectColumn(new Column("Workflow", "WORKFLOW_ID"));
            selectQuery.addSelectColumn(new Column("Workflow", "NAME"));
            selectQuery.addSelectColumn(new Column("WorkflowVersions", "WORKFLOW_VERSION_ID"));

            Criteria criteria = new Criteria(new Column("WorkflowExecution", "STATUS"), WorkflowCommonConstants.IN_PROGRESS, QueryConstants.EQUAL);

            selectQuery.setCriteria(criteria);

            return selectQuery;
        } catch (Exception e) {
            String exceptionStr = "Caught exception in workflowsMetaQuery";
            LOGGER.log(Level.WARNING, exceptionStr, e);
            throw new SyMException(1002, e.getMessage(), e);
        }
    }

    /**
     * Produces {"name": ..., "stages": {...}} with stages keyed by ID; when the execution has no
     * workflow, the result is an empty object.
     */
    public static JSONObject getWorkflowExecutionMetaJSON(WorkflowExecution workflowExecution) throws Exception {
        JSONObject executionMetaJSON = new JSONObject();

        Workflow workflow = workflowExecution.getWorkflow();

        if (workflow != null) {
            executionMetaJSON.put("name", workflow.getName());
            Map<Long, Stage> stages = workflow.getStages();
            JSONObject stagesJSON = new JSONObject();
            for (Map.Entry<Long, Stage> entry : stages.entrySet()) {
                Long stageId = entry.getKey();
                Stage stage = entry.getValue();
                JSONObject stageJSON = new JSONObject();
                stageJSON.put("name", stage.getName());
                stageJSON.put("type", stage.getType());
                stageJSON.put("executionEnvironment", stage.getExecutionEnvironment());
                stageJSON.put("notifyPolicy", stage.getNotifyPolicy());
                stageJSON.put("timeoutPolicy", stage.getTimeoutPolicy());
                stageJSON.put("timeoutSeconds", stage.getTimeoutSeconds());
                DataObject executionDO = workflowExecution.getWorkflowDO();
                stageJSON.put("childStages", stage.getChildStages());

                // With no factory for the stage type, inputParameters still holds one empty
                // object; the array always has exactly one element.
                WorkflowStageAPI stageFactory = WorkflowFactoryProvider.getWorkflowStageAPI(stage.getType());
                JSONObject inputParamJSON = new JSONObject();
                if(stageFactory!=null) {
                    // The stage ID goes through toString and parseLong, so an ID that is not a
                    // decimal number throws NumberFormatException out of this method.
                    inputParamJSON = stageFactory.getInputJSONForMeta(executionDO, Long.parseLong(stage.getStageID().toString()));
                }
                JSONArray inputParamArray = new JSONArray();
                inputParamArray.put(inputParamJSON);

                stageJSON.put("inputParameters", inputParamArray);

                if(stage.getType().equalsIgnoreCase(WorkflowCommonConstants.START)) { //The start stage is always keyed as 0
                    stagesJSON.put("0", stageJSON);
                } else {
                    // Other stages are keyed by their stage ID string; since put replaces, a
                    // second START stage would overwrite the first under "0".
                    stagesJSON.put(stage.getStageID().toString(), stageJSON);
                }
            }
            executionMetaJSON.put("stages", stagesJSON);
        }

        return executionMetaJSON;
    }
}
