/*
 * Static helpers for the workflow engine: they turn persisted workflow and stage rows into either
 * Workflow and Stage models or plain maps for API responses, build queries over managed resources,
 * and read device and stage-execution data through WorkflowExecutionDAOImpl and the persistence
 * layer. Stage building hands child-stage and input-parameter lookup to a WorkflowStageAPI chosen
 * by each stage's TYPE. The remaining helpers compute status codes, paging, per-stage status and
 * execution timeouts. updateExecutionInCache and getWorkflowExecutionTimeOut read the same
 * refresh-cycle property, each falling back to 90 minutes, and the org cache holds an execution
 * count for the current refresh interval.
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
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.workflow.core.dao.WorkflowExecutionDAO;
import com.me.workflow.core.dao.WorkflowExecutionDAOImpl;
import com.me.workflow.core.factory.WorkflowCoreAPI;
import com.me.workflow.core.factory.WorkflowFactoryProvider;
import com.me.workflow.core.factory.WorkflowStageAPI;
import com.me.workflow.core.listener.WorkflowExecutionStatusListener;
import com.me.workflow.core.models.InputParameter;
import com.me.workflow.core.models.Stage;
import com.me.workflow.core.models.Workflow;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class WorkflowCommonUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkflowCommonUtil.class.getName());

    private static WorkflowCommonUtil workflowCommonUtil;

    

    /**
     * Collects the RESOURCE_ID of each EIManagedResource row in the data object the DAO returns
     * for this execution; isAllComputer is passed straight to the DAO, which decides what it
     * changes. When the data object is empty the list stays empty.
     */
    public static ArrayList getAssociatedDeviceList(Long workflowExecutionID, boolean isAllComputer) throws Exception {
        ArrayList<Long> deviceArray = new ArrayList();
        WorkflowExecutionDAO workflowExecutionDAO = new WorkflowExecutionDAOImpl();
        DataObject dataObject = workflowExecutionDAO.getWorkflowExecutionDeviceList(workflowExecutionID, isAllComputer);
        Iterator rows = dataObject.getRows("EIManagedResource");
        if (dataObject != null && !dataObject.isEmpty()) {
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                deviceArray.add(row.getLong("RESOURCE_ID"));
            }
        }
        return deviceArray;
    }

    /**
     * Returns a new mutable list holding only the WorkflowExecutionStatusListener class name, so a
     * caller can add to its copy without touching anyone else's.
     */
    public static ArrayList<String> getExecutionStatusListeners() throws Exception {
        return new ArrayList<>(Collections.singletonList(WorkflowExecutionStatusListener.class.getName()));
    }

    /**
     * Steps through the DAO's data set one row at a time and adds each RESOURCE_ID as a Long, in
     * row order; an execution with no responses gives an empty list.
     */
    public static ArrayList getRespondedDeviceList(Long workflowExecutionID) throws Exception {
        ArrayList respondedDeviceList = new ArrayList();

        WorkflowExecutionDAO workflowExecutionDAO = new WorkflowExecutionDAOImpl();
        DMDataSetWrapper dataSet = workflowExecutionDAO.getRespondedDeviceList(workflowExecutionID);
        while (dataSet.next()) {
            Long resourceID = (Long) dataSet.getValue("RESOURCE_ID");
            respondedDeviceList.add(resourceID);
        }

        return respondedDeviceList;
    }
     /**
      * Lists the resource ID and full name of EIManagedResource rows whose STATUS is "1" and whose
      * ManagedComputer row has MANAGED_STATUS "61". The inner join drops any resource that has no
      * ManagedComputer row.
      */
     public static SelectQuery getEIManagedResourcesQuery(){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
        Join managedComputerJoin = new Join("EIManagedResource", "ManagedComputer", 
                new String[]{"RESOURCE_ID"}, 
                new String[]{"RESOURCE_ID"}, 
                Join.INNER_JOIN);
        selectQuery.addJoin(managedComputerJoin);
        Column resourceIDCol = new Column("EIManagedResource","RESOURCE_ID");
        selectQuery.addSelectColumn(resourceIDCol);
        selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("ManagedComputer","FULL_NAME"));
        Criteria managedCriteria = new Criteria(new Column("EIManagedResource","STATUS"), "1", QueryConstants.EQUAL);        
        Criteria statusCriteria= new Criteria(new Column("ManagedComputer","MANAGED_STATUS"), "61", QueryConstants.EQUAL);
        selectQuery.setCriteria(managedCriteria.and(statusCriteria));
        return selectQuery;
    }
     /**
      * Uses the same join and the same two criteria as getEIManagedResourcesQuery but selects one
      * count aliased EIManagedResourceCount. A count only matches the listed rows while both
      * queries keep the same filters, so a filter change belongs in both.
      */
     public static SelectQuery getEIManagedResourcesCountQuery(){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
        Join managedComputerJoin = new Join("EIManagedResource", "ManagedComputer", 
                new String[]{"RESOURCE_ID"}, 
                new String[]{"RESOURCE_ID"}, 
                Join.INNER_JOIN);
        selectQuery.addJoin(managedComputerJoin);
        Column resourceCountCol = new Column("EIManagedResource","RESOURCE_ID").count();
        resourceCountCol.setColumnAlias("EIManagedResourceCount");
        selectQuery.addSelectColumn(resourceCountCol);
        Criteria managedCriteria = new Criteria(new Column("EIManagedResource","STATUS"), "1", QueryConstants.EQUAL);        
        Criteria statusCriteria= new Criteria(new Column("ManagedComputer","MANAGED_STATUS"), "61", QueryConstants.EQUAL);
        selectQuery.setCriteria(managedCriteria.and(statusCriteria));
        return selectQuery;
    }
     
    /**
     * Accepts either the spaced upper-case or the camel-case spelling of a status and maps it to 1
     * for completed, 2 for partially completed, -1 for failed and -2 for yet to start. Switching
     * on a null string throws NullPointerException.
     */
    public static int getStatusCode(String status){

        switch (status) {
            case "Completed":
            case "COMPLETED":
                return 1;
            case "PartiallyCompleted":
            case "PARTIALLY COMPLETED":
                return 2;
            case "Failed":
            case "FAILED":
                return -1;
            case "YET TO START":
            case "YetToStart":
                return -2;

            // The in-progress labels fall through to default, so any unrecognised string, such as
            // "Done", also yields 0.
            case "IN PROGRESS":
            case "InProgress":
            default:
            return 0;

        }
    }

    /**
     * Asks the scheduler to run WorkflowExecutor once, timed at the current time, with taskProps
     * handed through as the task properties. taskProps is expected to hold a Long under
     * "workflowExecutionID". Any exception, including a wrong type under that key, is logged and
     * swallowed, so the caller gets no signal that scheduling failed.
     */
    public static void createOneTimeJobScheduler(Properties taskProps) {
        try {
            Long workflowExecutionID = (Long) taskProps.get("workflowExecutionID");
            LOGGER.log(Level.INFO, "Creating Asynchronous task for workflow executionID : {0}",new Object[]{workflowExecutionID});
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "WorkflowExecutionTask");
            taskInfoMap.put("schedulerTime", SyMUtil.getCurrentTime());
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.workflow.core.engine.WorkflowExecutor", taskInfoMap, taskProps, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in creating one time job scheduler....",e);
        }
    }

    /**
     * Fills the model from the first Workflow row and the first WorkflowVersions row, then
     * attaches the stages built by constructStage. A null or empty data object, or one without a
     * Workflow table, gives back a Workflow with no fields set rather than an error.
     */
    public static Workflow constructWorkflow(DataObject workflowDO) throws Exception {

        Workflow workflow = new Workflow();

        if (workflowDO != null && !workflowDO.isEmpty() && workflowDO.containsTable("Workflow")) {
            Row workflowRow = workflowDO.getFirstRow("Workflow");
            workflow.setWorkflowID(workflowRow.getLong("WORKFLOW_ID"));
            workflow.setName(workflowRow.getString("NAME"));
            workflow.setDescription(workflowRow.getString("DESCRIPTION"));
            Long loginID = workflowRow.getLong("CREATED_BY");
            workflow.setCreatedBy(loginID);
            workflow.setCreatedTime(workflowRow.getLong("CREATED_TIME"));

            Row workflowVersionRow = workflowDO.getFirstRow("WorkflowVersions");
            workflow.setWorkflowVersionID(workflowVersionRow.getLong("WORKFLOW_VERSION_ID"));
            workflow.setVersion(workflowVersionRow.getInt("VERSION"));

            LinkedHashMap<Long, Stage> stages = constructStage(workflowDO);
            workflow.setStages(stages);
        }
        return workflow;
    }

    /**
     * Builds the response map: the workflow ID becomes a string, CREATED_BY is resolved to a user
     * name, and CREATED_TIME is formatted by Utils.getTime. Unlike constructWorkflow it does not
     * check that the Workflow table is present. Its stages come from constructStageMap, which
     * throws when no start stage exists.
     */
    public static HashMap constructWorkflowMap(DataObject workflowDO) throws Exception {

        HashMap workflowMap = new HashMap();

        if (workflowDO != null && !workflowDO.isEmpty()) {

            Row workflowRow = workflowDO.getFirstRow("Workflow");

            workflowMap.put("workflowID", workflowRow.getLong("WORKFLOW_ID").toString());
            workflowMap.put("name", workflowRow.get("NAME"));
            workflowMap.put("description", workflowRow.get("DESCRIPTION"));

            Long loginID = workflowRow.getLong("CREATED_BY");
            String userName = DMUserHandler.getUserName(loginID);

            workflowMap.put("createdBy", userName);

            Long createdTime = workflowRow.getLong("CREATED_TIME");
            workflowMap.put("createdTime", Utils.getTime(createdTime));

            Row workflowVersionRow = workflowDO.getFirstRow("WorkflowVersions");
            workflowMap.put("version", workflowVersionRow.get("VERSION"));
            workflowMap.put("status", workflowRow.get("STATUS"));

            LinkedHashMap stages = constructStageMap(workflowDO);
            workflowMap.put("stages", stages);
        }

        return workflowMap;
    }

    /**
     * Turns each Stage row into a map of name, description, type, child stage IDs and input
     * parameters. Child stages and input parameters come from the WorkflowStageAPI registered for
     * the row's TYPE, and an unknown type aborts the whole build with BAD_REQUEST. The
     * LinkedHashMap keeps stages in row order.
     */
    public static LinkedHashMap constructStageMap(DataObject workflowDO) throws Exception {

        LinkedHashMap stages = new LinkedHashMap();

        Iterator stageRows = workflowDO.getRows("Stage");
        while (stageRows.hasNext()) {

            HashMap stageMap = new HashMap();
            Row stageRow = (Row) stageRows.next();
            Long stageId = stageRow.getLong("STAGE_ID");

            String type = stageRow.getString("TYPE");
            stageMap.put("name", stageRow.get("NAME"));
            stageMap.put("description", stageRow.get("DESCRIPTION"));
            stageMap.put("type", type);

            WorkflowStageAPI workflowStageAPI = WorkflowFactoryProvider.getWorkflowStageAPI(type);
            if (workflowStageAPI == null) {
                LOGGER.log(Level.SEVERE, "unknown stage type : {0}",new Object[]{type});
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002"
                        , I18N.getMsg("wf.error.msg.invalid_stage", new Object[0]));
            }
            LinkedList childStages = workflowStageAPI.getChildStages(workflowDO, stageId);
            stageMap.put("childStages", childStages);

            List<InputParameter> inputParams = workflowStageAPI.getInputParams(workflowDO, stageId);
            stageMap.put("inputParameters", inputParams);

            // The start stage is always keyed as "0"
            if ("START".equalsIgnoreCase(stageMap.get("type").toString())) {
                // A second START row would replace the first one's value under "0" while that key
                // keeps its original position in the map.
                stages.put("0", stageMap);
            } else {
                stages.put(stageId.toString(), stageMap);
            }
        }
        LOGGER.log(Level.INFO, "stage construction completed");

        // A workflow with no START stage is rejected, and so is a data object with no Stage rows
        // at all.
        if (!stages.containsKey("0")) {
            LOGGER.log(Level.SEVERE, "Start stage not found");
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002"
                    , I18N.getMsg("wf.error.msg.start_stage_not_found", new Object[0]));
        }
        return stages;
    }

    /**
     * The model counterpart of constructStageMap. It returns an empty map for missing data and
     * does not require a start stage. Map keys are always the stored STAGE_ID, but a START stage
     * gets its own stageID set to 0; for example, a START row with STAGE_ID 17 is stored under key
     * 17 and its getStageID returns 0.
     */
    public static LinkedHashMap<Long, Stage> constructStage(DataObject workflowDO) throws Exception {

        LinkedHashMap<Long, Stage> stages = new LinkedHashMap<>();

        if (workflowDO == null || workflowDO.isEmpty() || !workflowDO.containsTable("Stage")) {
            LOGGER.log(Level.INFO, "stage construction completed");
            return stages;
        }

        Iterator stageRows = workflowDO.getRows("Stage");
        while (stageRows.hasNext()) {

            Stage stage = new Stage();
            Row stageRow = (Row) stageRows.next();
            Long stageId = stageRow.getLong("STAGE_ID");

            String type = stageRow.getString("TYPE");
            stage.setType(type);
            stage.setName(stageRow.getString("NAME"));
            stage.setDescription(stageRow.getString("DESCRIPTION"));

            WorkflowStageAPI workflowStageAPI = WorkflowFactoryProvider.getWorkflowStageAPI(type);
            if (workflowStageAPI == null) {
                LOGGER.log(Level.SEVERE, "unknown stage type : {0}",new Object[]{type});
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002"
                        , I18N.getMsg("wf.error.msg.invalid_stage", new Object[0]));
            }
            LinkedList childStages = workflowStageAPI.getChildStages(workflowDO, stageId);
            stage.setChildStages(childStages);

            List<InputParameter> inputParams = workflowStageAPI.getInputParams(workflowDO, stageId);
            stage.setInputParameters(inputParams);

            if ("START".equalsIgnoreCase(stage.getType())) {
                stage.setStageID(0L);
            } else {
                stage.setStageID(stageId);
            }
            stages.put(stageId, stage);

        }
        LOGGER.log(Level.INFO, "stage construction completed");
        return stages;
    }

    /**
     * Filters the WFStageFlow rows already loaded in the data object, without querying the
     * database, for rows whose STAGE_ID equals stageID. Their CHILD_STAGE_ID values are returned
     * as strings in row order, and a stage with no outgoing flow gives an empty list.
     */
    public static LinkedList getChildStages(DataObject workflowDO, Long stageID) throws Exception {

        LinkedList childStages = new LinkedList();
        Iterator childStageRows = workflowDO.getRows("WFStageFlow",
                new Criteria(new Column("WFStageFlow", "STAGE_ID"), stageID, QueryConstants.EQUAL));

        while (childStageRows.hasNext()) {
            Row childStage = (Row) childStageRows.next();
            childStages.add(childStage.getLong("CHILD_STAGE_ID").toString());
        }

        return childStages;
    }

    /**
     * Finds the execution summary ID of the START stage for one workflow execution by joining the
     * execution to its version and the version's stages to their execution summaries. Returns -1
     * when no such row exists, and the first row when there are several.
     */
    public static Long getStartStageExecutionID(Long workflowInstanceID) throws Exception {
        Long startStageExecutionID = -1L;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkflowVersions"));
        selectQuery.addJoin(new Join("WorkflowVersions", "WorkflowExecution", new String[]{"WORKFLOW_VERSION_ID"}, new String[]{"WORKFLOW_VERSION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("WorkflowVersions", "Stage", new String[]{"WORKFLOW_VERSION_ID"}, new String[]{"WORKFLOW_VERSION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Stage", "WFStageExecutionSummary", new String[]{"STAGE_ID"}, new String[]{"STAGE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("WFStageExecutionSummary", "STAGE_EXECUTION_SUMMARY_ID"));
        Criteria criteria = new Criteria(new Column("WorkflowExecution", "WORKFLOW_EXECUTION_ID"), workflowInstanceID, QueryConstants.EQUAL);
        // The stage join alone would also match summaries from other executions of the same
        // version, so the summary rows are limited to this execution ID as well.
        criteria = criteria.and(new Criteria(new Column("WFStageExecutionSummary", "WORKFLOW_EXECUTION_ID"), workflowInstanceID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("Stage", "TYPE"), "START", QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Row startRow = dataObject.getFirstRow("WFStageExecutionSummary");
            startStageExecutionID = startRow.getLong("STAGE_EXECUTION_SUMMARY_ID");
        }

        return startStageExecutionID;

    }
    
     /**
      * Ceiling division. With 25 resources and pageLength 10, 25 % 10 is 5, so the result is 2 + 1
      * = 3; with 20 resources it is exactly 2; with 0 resources it is 0. A pageLength of 0 throws
      * ArithmeticException.
      */
     public static int calculateTotalPage(long resourceCount, int pageLength) {
        return (int) ((resourceCount % pageLength) == 0 ? resourceCount / pageLength : resourceCount / pageLength + 1);
    }

    /**
     * Copies every request parameter, URL-encoded, into the returned URL and replaces the value of
     * "page" with the next page number. The "page" parameter must parse as an integer.
     */
    public static String constructUrlForNextPage(HttpServletRequest request, int totalPages) throws UnsupportedEncodingException {
        // Each parameter is appended with a leading "&", so the query string always begins with
        // "?&".
        String url = request.getRequestURI() + "?";
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String paramName = parameterNames.nextElement();

            String[] paramValues = request.getParameterValues(paramName);
            for (String paramValue : paramValues) {
                // The new page value is read from request.getParameter("page"), not from
                // paramValue, so repeated page values each append the same entry. For page=2 with
                // totalPages 3 this appends "&page=3". For page=3 with totalPages 3, the check 3
                // >= 4 fails, nextPageNumber stays null and "&page=null" is appended. The page
                // value is not URL-encoded, and a non-integer page throws NumberFormatException.
                if (paramName.equals("page")) {

                    Integer nextPageNumber = null;
                    if (totalPages >= Integer.parseInt(request.getParameter("page")) + 1) {
                        nextPageNumber = Integer.parseInt(request.getParameter("page")) + 1;
                    }
                    url += "&page=" + nextPageNumber;
                } else {
                    url += "&" + URLEncoder.encode(paramName, "UTF-8") + "=" + URLEncoder.encode(paramValue, "UTF-8");
                }
            }
        }

        return url;
    }
    /**
     * Counts executions in the org cache per refresh interval. The method is synchronized on the
     * class, so within this JVM the read, increment and write of the counter do not interleave.
     */
    public static synchronized void updateExecutionInCache() {
        WorkflowCoreAPI workflowCoreAPI = WorkflowFactoryProvider.getWorkflowCoreAPI();
        Integer executionCount = (Integer) CacheAccess.getIntegerImpl().OrgCache.key("WORKFLOW_EXECUTION_COUNT").get();
        executionCount = executionCount != null ? executionCount : 0;
        CacheAccess.getIntegerImpl().OrgCache.key("WORKFLOW_EXECUTION_COUNT").set(++executionCount);

        long currentExecutionTime = SyMUtil.getCurrentTimeInMillis();
        Long refreshIntervalStartTime = (Long) CacheAccess.getLongImpl().OrgCache.key("WF_EXECUTION_REFRESH_INTERVAL_START_TIME").get();
        long timeDifference = 0;
        if (refreshIntervalStartTime != null) {
            timeDifference = currentExecutionTime - refreshIntervalStartTime;
        }

        // The interval length comes from the property in minutes, falling back to 90; for example,
        // 30 becomes 1,800,000 ms. A non-numeric property value throws NumberFormatException.
        long refreshCycleFrequencyTimeInMillis = workflowCoreAPI.fetchProperty("ei.workflow.refresh_cycle.time_in_minutes") != null
                ? TimeUnit.MINUTES.toMillis(Long.valueOf(workflowCoreAPI.fetchProperty("ei.workflow.refresh_cycle.time_in_minutes")))
                : TimeUnit.MINUTES.toMillis(90L);

        // Start a new refresh interval and reset the counter once the current interval has elapsed
        if (refreshIntervalStartTime == null || timeDifference > refreshCycleFrequencyTimeInMillis) {
            // This branch runs on the first call or once the interval has passed. It overwrites
            // the increment above with 1, so the new interval counts only this execution. For
            // example, with a 90-minute interval and a start time 100 minutes ago, 6,000,000 ms
            // exceeds 5,400,000 ms and the reset happens.
            CacheAccess.getLongImpl().OrgCache.key("WF_EXECUTION_REFRESH_INTERVAL_START_TIME").set(currentExecutionTime);
            CacheAccess.getIntegerImpl().OrgCache.key("WORKFLOW_EXECUTION_COUNT").set(1);
        }
    }


    /**
     * Returns -1 rather than 0 when there are no stages; passed to getWorkflowExecutionTimeOut, -1
     * subtracts one stage timeout from the total.
     */
    public static int getStageCount(Workflow workflow) {
        Map<Long, Stage> stages = workflow.getStages();
        if (stages != null && !stages.isEmpty()) {
            return stages.size();
        } else {
            return -1;
        }
    }

    /**
     * The timeout is the per-stage timeout (default 5) times stageCount plus the refresh cycle
     * (default 90), taken as minutes and converted to milliseconds. With 4 stages and both
     * defaults this is 4 × 5 + 90 = 110 minutes, or 6,600,000 ms; with stageCount -1 it is 85
     * minutes.
     */
    public static long getWorkflowExecutionTimeOut(int stageCount) {
        int stageExecutionTimeOut =WorkflowFactoryProvider.getWorkflowCoreAPI().fetchProperty("ei.workflow.stage_execution.timeout_in_minutes") != null
                ? Integer.parseInt(WorkflowFactoryProvider.getWorkflowCoreAPI().fetchProperty("ei.workflow.stage_execution.timeout_in_minutes"))
                : 5;
        int refreshCycleFrequencyTime = WorkflowFactoryProvider.getWorkflowCoreAPI().fetchProperty("ei.workflow.refresh_cycle.time_in_minutes") != null ?
                Integer.parseInt(WorkflowFactoryProvider.getWorkflowCoreAPI().fetchProperty("ei.workflow.refresh_cycle.time_in_minutes"))
                : 90;
        Long executionTimeOut = TimeUnit.MINUTES.toMillis(stageExecutionTimeOut*stageCount+ refreshCycleFrequencyTime);
        LOGGER.log(Level.INFO, "Workflow Execution timeout in millis: {0}",executionTimeOut);
        return executionTimeOut;
    }
    /**
     * Each stage's map gives per-status resource counts. The checks run in order: Completed when
     * every resource completed, Failed when every resource failed, PartiallyCompleted when any
     * count is positive, and InProgress otherwise. With 10 resources: 10 completed gives
     * Completed, 6 completed and 4 failed gives PartiallyCompleted, and no counts gives
     * InProgress. With a totalResourceCount of 0 and no counts, 0 == 0 makes the stage Completed.
     */
    public static Map<Long, String> determineStageStatus(Map<Long, Map<String, Integer>> stageSummaryMap, int totalResourceCount) {
        Map<Long, String> result = new HashMap<>();
        for (Map.Entry<Long, Map<String, Integer>> entry : stageSummaryMap.entrySet()) {
            Long stageId = entry.getKey();
            Map<String, Integer> stages = entry.getValue();

            int completedCount = stages.getOrDefault("Completed", 0);
            int inProgressCount = stages.getOrDefault("InProgress", 0);
            int failedCount = stages.getOrDefault("Failed",0);

            if (completedCount == totalResourceCount) {
                result.put(stageId, "Completed");
            } else if (failedCount == totalResourceCount){
                result.put(stageId,"Failed");
            } else if (completedCount + inProgressCount + failedCount >0) {
                result.put(stageId, "PartiallyCompleted");
            } else {
                result.put(stageId, "InProgress");
            }
        }
        return result;
    }

    /**
     * A null resourceID means there is nothing to match, so the check passes. Otherwise identifier
     * must equal resourceID exactly and case-sensitively, and a mismatch is logged at WARNING
     * before false is returned.
     */
    public static boolean validateIdentifier(String identifier,String resourceID){
        boolean isValidIdentifier = resourceID==null || (identifier!=null && identifier.equals(resourceID));
        if(!isValidIdentifier){
            LOGGER.log(Level.WARNING, "Identifier Mismatched..!");
        }
        return isValidIdentifier;
    }
}
