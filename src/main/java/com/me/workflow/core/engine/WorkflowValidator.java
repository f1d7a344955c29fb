/*
 * Validates a workflow's stage graph and workflow-level rules, and separately decides whether the
 * per-organisation execution limit has been reached. validateWorkflow makes a single pass over the
 * stages. It counts START stages, keeps the last END stage, rejects duplicate names, checks SWITCH
 * wiring and missing children, and runs a depth-first loop check from every stage. After the pass
 * it checks the stage totals, that the END stage has no children, and that the name is unique in
 * the database. Draft workflows skip the SWITCH checks, the child-presence check and the
 * minimum-count check; the loop, start, maximum, END and name checks apply to drafts too. Each
 * rule fails by throwing an APIException.
 */
package com.me.workflow.core.engine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.workflow.core.factory.WorkflowCoreAPI;
import com.me.workflow.core.factory.WorkflowFactoryProvider;
import com.me.workflow.core.models.InputParameter;
import com.me.workflow.core.models.Stage;
import com.me.workflow.core.models.Workflow;
import com.me.workflow.core.util.WorkflowCommonConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class WorkflowValidator {
    private static final Logger LOGGER = Logger.getLogger(WorkflowValidator.class.getName());

    /**
     * Checks run in a fixed order and the first failure throws, so a workflow that breaks several
     * rules reports only the earliest one reached.
     */
    public static void validateWorkflow(Workflow workflow) throws APIException {
        Map<Long, Boolean> visitedStages = new HashMap<>();
        int startStageCount = 0;
        int stageCount = 0;
        Stage endStage = null;
        int workflowStatus = workflow.getStatus();
        String stageMaxCount = WorkflowFactoryProvider.getWorkflowCoreAPI().fetchProperty("ei.workflow.max_stage_count");
        // The limit defaults to 25 when the property is absent; a non-numeric value throws
        // NumberFormatException rather than APIException.
        int maxCount = stageMaxCount != null ? Integer.parseInt(stageMaxCount): 25;
        Set<String> stageNames = new HashSet<>();
        for (Map.Entry<Long, Stage> entry : workflow.getStages().entrySet()) {
            Long stageID = entry.getKey();
            Stage stage = entry.getValue();
            // The map key is copied into the stage because validateStage and the log lines rely on
            // getStageID.
            stage.setStageID(stageID);

            // Count start stages and find the end stage
            if ("START".equals(stage.getType())) {
                startStageCount++;
            }
            if ("END".equals(stage.getType())) {
                // If several END stages exist, only the last one in iteration order is kept for
                // the final child check.
                endStage = stage;
            }

            // Validate stage names are unique
            if (!"END".equals(stage.getType()) && stageNames.contains(stage.getName())) {
                LOGGER.log(Level.SEVERE, "Duplicate stage name found!!!");
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",
                        I18N.getMsg("wf.error.msg.duplicate_stage_name"));
            } else {
                stageNames.add(stage.getName());
            }
            // Count stages
            stageCount++;

            // Case count and child stages count must be equal
            if("SWITCH".equals(stage.getType())){
                // A SWITCH stage must have at least one input parameter, or get(0) throws; its
                // cases are read from the first parameter only.
                List<InputParameter.SwitchCase> switchCases = stage.getInputParameters().get(0).getSwitchCases();
                if(workflowStatus != WorkflowCommonConstants.DRAFT_WORKFLOW) {
                    // For example, three cases with two child stages is rejected as incomplete.
                    if (switchCases.size() != stage.getChildStages().size()) {
                        LOGGER.log(Level.SEVERE, "Case count and child stages count are mismatched");
                        throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",
                                I18N.getMsg("wf.error.msg.in_complete_workflow"));
                    }
                    // Target Stage ID should not be null
                    boolean allHaveTargetStageID = switchCases.stream()
                            .allMatch(switchCase -> switchCase.getTargetStageID() != null);
                    if (!allHaveTargetStageID) {
                        LOGGER.log(Level.SEVERE, "Target Stage ID is missing");
                        throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",
                                I18N.getMsg("wf.error.msg.in_complete_workflow"));
                    }
                    // Target stage ID and child stage ID should match
                    boolean allTargetStageIDsValid = switchCases.stream()
                            .map(InputParameter.SwitchCase::getTargetStageID)
                            .allMatch(stage.getChildStages()::contains);
                    if (!allTargetStageIDsValid) {
                        LOGGER.log(Level.SEVERE, "Target Stage ID and Child stages are mismatched");
                        throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",
                                I18N.getMsg("wf.error.msg.in_complete_workflow"));
                    }
                }
            }
            if(workflowStatus != WorkflowCommonConstants.DRAFT_WORKFLOW) {
                // Each stage except end stage must have child stages
                if (!"END".equals(stage.getType()) && stage.getChildStages().size() == 0) {
                    LOGGER.log(Level.SEVERE, "In Complete workflow {0}", stageID);
                    throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",
                            I18N.getMsg("wf.error.msg.in_complete_workflow"));
                }
            }
            // Validate looping stages
            if (!validateStage(stage, visitedStages, workflow)) {
                LOGGER.log(Level.SEVERE, "Looping detected at stage: {0}", stageID);
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",
                        I18N.getMsg("wf.error.msg.looping_not_allowed"));
            }
            
        }
        // Start stage count must be equal to 1
        if (startStageCount != 1) {
            LOGGER.log(Level.SEVERE, "Workflow must have exactly one start stage.");
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",
                    I18N.getMsg("wf.error.msg.start_stage_error"));
        }
        if(workflowStatus != WorkflowCommonConstants.DRAFT_WORKFLOW) {
            // Ensure that there are more than 2 stages
            if (stageCount <= 2) {
                LOGGER.log(Level.SEVERE, "Invalid Workflow");
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",
                        I18N.getMsg("wf.error.msg.invalid_workflow"));
            }
        }
        // Stage count must not exceed maxCount
        if (stageCount > maxCount) {
            LOGGER.log(Level.SEVERE, "Workflow must not have more than 15 stages.");
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",
                    I18N.getMsg("wf.error.msg.stage_limit_error"));
        }
        // End stage must not have child stages
        if (endStage != null && !endStage.getChildStages().isEmpty()) {
            LOGGER.log(Level.SEVERE, "End stage must not have child stages.");
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002",
                    I18N.getMsg("wf.error.msg.child_stage_error"));
        }
        // Runs last because it queries the database.
        if(!isValidWorkflowName(workflow)){
            LOGGER.log(Level.WARNING, "Workflow {0} already exists. Please use a different name", new Object[]{workflow.getName()});
            throw new APIException(Response.Status.NOT_ACCEPTABLE, "GENERIC0002",
                    I18N.getMsg("workflow.failure.already_exists"));
        }
    }

    /**
     * Depth-first search in which visitedStages holds only the current path, since each stage is
     * removed on the way back. For A→B, A→C, B→D, C→D, D is reached twice without error. For
     * A→B→A, A is still on the path when reached from B, so false is returned.
     */
    private static boolean validateStage(Stage stage, Map<Long, Boolean> visitedStages, Workflow workflow) {
        Long stageID = stage.getStageID();
        if (visitedStages.containsKey(stageID)) {
            return false;  // Looping detected
        }

        visitedStages.put(stageID, true);  // Mark current stage as visited

        // Child IDs are converted through toString to Long: null entries are skipped, and a
        // non-numeric value throws NumberFormatException.
        for (Object childStageID : stage.getChildStages()) {
            if (childStageID != null) {
                Stage childStage = getStageById(Long.valueOf(childStageID.toString()), workflow);
                // An unknown child stage is treated as invalid
                if (childStage == null || !validateStage(childStage, visitedStages, workflow)) {
                    return false;
                }
            }
        }

        visitedStages.remove(stageID);  // Remove current stage from visited map
        return true;
    }

    /**
     * Linear scan of the stage map; it also writes the key into the found stage, as
     * validateWorkflow does.
     */
    private static Stage getStageById(Long stageID, Workflow workflow) {
        // Returns null if no stage has the given ID
        for (Map.Entry<Long, Stage> entry : workflow.getStages().entrySet()) {
            Stage stage = entry.getValue();
            Long id = entry.getKey();
            if (id.equals(stageID)) {
                stage.setStageID(id);
                return stage;
            }
        }
        return null;
    }
	
    /**
     * Returns true only when the current refresh window has not yet elapsed and the cached count
     * has reached the limit. This method only reads the cache. For example, with limit 10 and a
     * 90-minute window: a start time 30 minutes ago and a count of 10 gives true, while a start
     * time 100 minutes ago gives false whatever the count.
     */
    public static boolean isExecutionLimitReached()throws Exception{

        WorkflowCoreAPI workflowCoreAPI = WorkflowFactoryProvider.getWorkflowCoreAPI();
        //Check if the execution limit has been reached
        Integer executionCount = (Integer) CacheAccess.getIntegerImpl().OrgCache.key("WORKFLOW_EXECUTION_COUNT").get();
        // A missing cached count is treated as zero executions.
        executionCount = executionCount != null ? executionCount : 0;

        int executionLimitPerLifeCycle = workflowCoreAPI.fetchProperty("ei.workflow.execution.limit_per_life_cycle")!= null ? Integer.parseInt(workflowCoreAPI.fetchProperty("ei.workflow.execution.limit_per_life_cycle")) : 10;
        long currentExecutionTime = SyMUtil.getCurrentTimeInMillis();
        //Fall back to the current time if no start time is set
        Long refreshIntervalStartTime = (Long) CacheAccess.getLongImpl().OrgCache.key("WF_EXECUTION_REFRESH_INTERVAL_START_TIME").get();
        // With no stored start time the difference is zero, so the call is treated as inside the
        // window.
        refreshIntervalStartTime = refreshIntervalStartTime != null ? refreshIntervalStartTime : currentExecutionTime;
        long timeDifference = currentExecutionTime - refreshIntervalStartTime;

        long refreshCycleFrequencyTimeInMillis = workflowCoreAPI.fetchProperty("ei.workflow.refresh_cycle.time_in_minutes")!= null ? TimeUnit.MINUTES.toMillis(Long.valueOf(workflowCoreAPI.fetchProperty("ei.workflow.refresh_cycle.time_in_minutes"))) : TimeUnit.MINUTES.toMillis(90L);
        // The comparison is strict, so at exactly the window length the count is still checked.
        if (timeDifference > refreshCycleFrequencyTimeInMillis) {
            return false;
        }

        if (executionCount >= executionLimitPerLifeCycle) {
            return true;
        }else{
            return false;
        }
    }
    
    private static boolean isValidWorkflowName(Workflow workflow) throws APIException {
        // The name is trimmed before comparison; a null name throws NullPointerException.
        String workflowName = workflow.getName().trim();
        Long workflowID = workflow.getWorkflowID();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Workflow"));
            query.addSelectColumn(new Column("Workflow", "WORKFLOW_ID"));
            query.addSelectColumn(new Column("Workflow", "NAME"));
            query.addSelectColumn(new Column("Workflow", "CREATED_BY"));
            query.addSelectColumn(new Column("Workflow", "STATUS"));

            Criteria criteria = new Criteria(new Column("Workflow", "NAME"), workflowName, QueryConstants.EQUAL, false);
            // Deleted workflows are excluded, so their names can be reused.
            criteria = criteria.and(new Criteria(new Column("Workflow", "STATUS"), WorkflowCommonConstants.DELETED_WORKFLOW, QueryConstants.NOT_EQUAL));

            // When updating, the workflow's own row is excluded so that keeping its current name
            // passes; a new workflow without an ID is compared against all rows.
            if (workflowID != null) {
                criteria = criteria.and(new Criteria(new Column("Workflow", "WORKFLOW_ID"), workflowID, QueryConstants.NOT_EQUAL));
            }

            query.setCriteria(criteria);

            DataObject dataObject = SyMUtil.getPersistence().get(query);

            // Any matching row counts as a duplicate.
            if (dataObject.containsTable("Workflow")) {
                // Duplicate workflow found
                return false;
            }

        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching workflow details while checking for duplicates", e);
            // A database failure also returns false, so validateWorkflow reports it as the
            // "already exists" error with NOT_ACCEPTABLE.
            return false;
        }

        return true;
    }

}
