/*
 * Serves the workflow API: saving a workflow inside a transaction, reading one version, moving
 * workflows to trash, restoring and deleting them, paging through managed computers as targets,
 * and reading or advancing a workflow's extension relation status. Most methods follow one error
 * rule: an APIException raised inside the try passes through unchanged, and any other exception is
 * logged and replaced by a 500 APIException with code GENERIC0005. Results go back as maps with a
 * "status" entry, and often an I18N text under "message" or "errorMsg". The only shared state is
 * the static list of flow-control stage types, which deleteWorkflow reads.
 */
package com.me.workflow.core.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.workflow.core.dao.WorkflowDAO;
import com.me.workflow.core.dao.WorkflowDAOImpl;
import com.me.workflow.core.dao.WorkflowDBUtil;
import com.me.workflow.core.factory.WorkflowFactoryProvider;
import com.me.workflow.core.models.Workflow;
import com.me.workflow.core.template.ExtensionsFactoryImpl;
import com.me.workflow.core.util.WorkflowCommonUtil;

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

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.TransactionManager;
import javax.ws.rs.core.Response;

public class WorkflowServiceImpl implements WorkflowService {
    private static final Logger LOGGER = Logger.getLogger(WorkflowServiceImpl.class.getName());
    /**
     * Stage types that deleteWorkflow skips when it collects stages whose module mappings must be
     * removed; the code here only reads this list.
     */
    private static List<String> flowControlStages = new ArrayList<>(Arrays.asList("START", "END", "SWITCH"));

    /**
     * Runs preSave, save and postSave in one transaction, so a failure in any step rolls back all
     * three; postSave receives whatever save returned, even null or empty.
     */
    @Override
    public Map saveWorkflow(Workflow workflow) throws APIException {
        Map<String, Object> responseMap = new HashMap<>();
        TransactionManager transactionManager = DataAccess.getTransactionManager();
        try {
            // Commit any transaction already in progress
            if (transactionManager.getStatus() == Status.STATUS_ACTIVE) {
                transactionManager.commit();
            }
            transactionManager.begin();
            WFPersistenceHandler wfPersistenceHandler = new WFPersistenceHandlerImpl();
            wfPersistenceHandler.preSave(workflow);
            DataObject workflowDO = wfPersistenceHandler.save(workflow);
            // The map gets workflowID and "success" only when save returns rows; otherwise the
            // transaction still commits and the caller gets an empty map.
            if(workflowDO != null && !workflowDO.isEmpty()){
                Row workflowRow = workflowDO.getFirstRow("Workflow");
                Long workflowID = workflowRow.getLong("WORKFLOW_ID");
                responseMap.put("workflowID", workflowID);
                responseMap.put("status", "success");
                LOGGER.log(Level.INFO,"Workflow - {0} saved, status - {1}", new Object[]{workflowID, responseMap.get("status")});
            }
            wfPersistenceHandler.postSave(workflowDO);
            transactionManager.commit();
        } catch (Exception e) {
            try {
                // If the rollback itself fails, the generic 500 is thrown and the original
                // exception is neither logged nor rethrown.
                transactionManager.rollback();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in transaction rollback", ex);
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
            }if (e instanceof APIException) {
                throw (APIException) e;
            } else {
                LOGGER.log(Level.SEVERE, "Exception in saveWorkflow", e);
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
            }
        }
        return responseMap;
    }

    /**
     * Loads the DataObject for the given workflow and version through the DAO and turns it into
     * the response map; no rows gives a 400 with GENERIC0002.
     */
    @Override
    public Map getWorkFlow(Long workflowID, Long versionID) throws APIException {
        try {
            WorkflowDAO workflowDAO = new WorkflowDAOImpl();
            DataObject workflowDO = workflowDAO.getLatestWorkflowDO(workflowID, versionID);
            if (workflowDO == null || workflowDO.isEmpty()) {
                LOGGER.log(Level.INFO, "Workflow Not Found");
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002", I18N.getMsg("wf.error.msg.workflow_id_not_present"));
            }
            return WorkflowCommonUtil.constructWorkflowMap(workflowDO);
        } catch (Exception e) {
            if (e instanceof APIException) {
                throw (APIException) e;
            } else {
                LOGGER.log(Level.SEVERE, "Exception in getWorkFlow", e);
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
            }
        }
    }

    /**
     * Requires a non-empty "workflowIds" list in the request map; a missing key or empty list
     * gives a 400, and a value that is not a List fails the cast and becomes a 500.
     */
    @Override
    public Map moveWorkflowToTrash(Map workflowIDMap) throws APIException {
        Map responseMap = new HashMap();
        String responseStatus = "failure";
        String responseKey,messageKey;
        boolean status = Boolean.FALSE;
        try {
            WorkflowDAO workflowDAO = new WorkflowDAOImpl();
            List workflowList;
            if(workflowIDMap.containsKey("workflowIds") && ((List) workflowIDMap.get("workflowIds")).size() > 0) {
                workflowList = ((List) workflowIDMap.get("workflowIds"));
            } else {
                LOGGER.log(Level.INFO, "Workflow id not present");
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002", I18N.getMsg("wf.error.msg.workflow_id_not_present"));
            }
            status = workflowDAO.moveWorkflowToTrash(workflowList);
            // The DAO result picks both the key and the text: true gives "message" with the
            // success text, false gives "errorMsg" with the failure text. Every catch path throws,
            // so both keys are set by the time the map is built.
            responseStatus = (status) ? "success" : "failure";
            responseKey = (status)?"message":"errorMsg";
            messageKey = (status)?"wf.move_to_trash.success":"wf.move_to_trash.failure";
        } catch (Exception e) {
            if (e instanceof APIException) {
                throw (APIException) e;
            } else {
                LOGGER.log(Level.SEVERE, "Exception in registerWorkflowDef", e);
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
            }
        }
        responseMap.put(responseKey, I18N.getMsg(messageKey));
        responseMap.put("status", responseStatus);
        return responseMap;
    }

    /**
     * A null id gives a 400; otherwise the DAO's boolean result becomes "success" or "failure".
     */
    @Override
    public Map restoreWorkflow(Long workflowID) throws APIException {
        Map responseMap = new HashMap();
        String responseMsg = "failure";
        boolean status = Boolean.FALSE;
        WorkflowDAO workflowDAO = new WorkflowDAOImpl();
        try {
            if(workflowID != null){
                status = workflowDAO.restoreWorkflow(workflowID);
                responseMsg = (status) ? "success" : "failure";
            }else{
                LOGGER.log(Level.INFO, "Invalid Workflow ID");
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002", I18N.getMsg("wf.error.msg.workflow_id_not_present"));
            }
        } catch (Exception e) {
            if (e instanceof APIException) {
                throw (APIException) e;
            } else {
                LOGGER.log(Level.SEVERE, "Exception in registerWorkflowDef", e);
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
            }
        }
        responseMap.put("status", responseMsg);
        // The message is formatted with the workflow's NAME, read by id after the restore; this
        // lookup runs outside the try, so its failures skip the usual conversion to a generic API
        // error.
        responseMap.put((status)?"message":"errorMsg",
                                I18N.getMsg((status)?"wf.restore.success":"wf.restore.failure", WorkflowDAOImpl.getParticularColumnDetails("Workflow", "WORKFLOW_ID",workflowID,"NAME")));
        return responseMap;
    }
    // Deletes the given workflows and removes their sensor and remote action module mappings
    @Override
    public Map deleteWorkflow(Map workflowIDMap) throws Exception {
        Map responseMap = new HashMap();
        String responseMsg = "failure";
        boolean status = Boolean.FALSE;
        WorkflowDAO workflowDAO = new WorkflowDAOImpl();
        try {
            List workflowList;
            if (workflowIDMap.containsKey("workflowIds") && ((List) workflowIDMap.get("workflowIds")).size() > 0) {
                workflowList = ((List) workflowIDMap.get("workflowIds"));
            } else {
                LOGGER.log(Level.INFO, "Invalid Workflow IDs");
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002", I18N.getMsg("wf.error.msg.workflow_id_not_present"));
            }
            // The workflows are deleted first; stage lookup and mapping removal run only when the
            // DAO reports success.
            status = workflowList.size() > 0 ? workflowDAO.deleteWorkflow(workflowList) : false;
            if(status){
                // The returned DataObject holds both Stage and WorkflowVersions rows; each stage
                // is tied to its workflow through its version row, read from the same DataObject
                // without another query.
                DataObject dataObject = workflowDAO.getWorkflowStageList(workflowList);
                Map<String,Set<Long>> stageTypes = new HashMap<>();
                if(dataObject != null && !dataObject.isEmpty()) {
                    Iterator rows = dataObject.getRows("Stage");
                    while (rows.hasNext()) {
                        Row stageRow = (Row) rows.next();
                        Long workflowVersionID = stageRow.getLong("WORKFLOW_VERSION_ID");
                        Row workflowVersionRow =  dataObject.getRow("WorkflowVersions",new Criteria(new Column("WorkflowVersions","WORKFLOW_VERSION_ID"),workflowVersionID,QueryConstants.EQUAL));
                        Long workflowID = workflowVersionRow.getLong("WORKFLOW_ID");
                        String stageType = stageRow.getString("TYPE");
                        // START, END and SWITCH are skipped, and of the rest only SENSOR and
                        // REMOTE_ACTION (any case) are kept, keyed by the type string as stored.
                        // Workflow ids go into a set, so if workflow 7 has SENSOR stages in two
                        // versions, SENSOR maps to {7} and its mapping is removed once.
                        if(!flowControlStages.contains(stageType)){
                            if("SENSOR".equalsIgnoreCase(stageType) || "REMOTE_ACTION".equalsIgnoreCase(stageType))
                                stageTypes.computeIfAbsent(stageType, type -> new HashSet<>()).add(workflowID);
                        }
                    }
                }
                // For each collected type and workflow, the type's sensor stage API removes the
                // module mapping, then the workflow's extension relation is removed. A workflow
                // with both SENSOR and REMOTE_ACTION stages has its extension relation removed
                // twice.
                stageTypes.entrySet().stream().forEach(entry -> entry.getValue().forEach(workflowID -> {
                    try {
                        WorkflowFactoryProvider.getSensorStageAPI(entry.getKey()).removeModuleMapping(workflowID);
                        ExtensionsFactoryImpl extensionFactory = new ExtensionsFactoryImpl();
                        extensionFactory.removeExtensionRel(workflowID);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while removing sensor/remote action module mapping", e);
                        // The lambda cannot throw checked exceptions, so failures are wrapped; the
                        // wrapper stops the remaining removals and reaches the outer catch, which
                        // answers with a 500 even though the deletion already succeeded.
                        throw new RuntimeException(e);
                    }
                }));
                LOGGER.log(Level.INFO, "Module Mapping Removed for workflow {0}", new Object[]{workflowList});
            }
        } catch (Exception e) {
            if (e instanceof APIException) {
                throw (APIException) e;
            } else {
                LOGGER.log(Level.SEVERE, "Exception in registerWorkflowDef", e);
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
            }
        }
        // On success the response carries the delete-from-trash success text under "message",
        // otherwise the failure text under "errorMsg".
        responseMsg = (status) ? "success" : "failure";
        responseMap.put("status", responseMsg);
        responseMap.put((status) ? "message" : "errorMsg",
                I18N.getMsg((status) ? "wf.delete_from_trash.success" : "wf.delete_from_trash.failure"));
        return responseMap;
    }

    @Override
    public Map getWorkflowTargets(Long workflowID, int page, HttpServletRequest httpServletRequest) throws APIException {
        Map responseMap = new HashMap();
        try {
            ArrayList<Map> deviceArray = new ArrayList<>();
            SelectQuery selectQuery = WorkflowCommonUtil.getEIManagedResourcesQuery();
            // Pages are 50 rows and 1-based, with page 0 treated like page 1: page 3 gives offset
            // (3 - 1) * 50 = 100, so rows 101 to 150 are returned.
            int limit = 50, offset;
            if(page != 0)
                offset = (page - 1) * limit;
            else
                offset = 0;
            Range range = new Range(offset, limit);
            selectQuery.setRange(range);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // The total is counted separately from the paged query, since the DataObject holds at
            // most one page of rows.
            int totalResourceCount = WorkflowDBUtil.getTotalResourceCount();
            // The page count comes from all resources, not the rows of this page. The page size
            // passed here must match the limit used for the Range, or the page count will not line
            // up with the offsets.
            int totalPages = WorkflowCommonUtil.calculateTotalPage(totalResourceCount, limit);
            Iterator rows = dataObject.getRows("ManagedComputer");
            if (dataObject != null && !dataObject.isEmpty()) {
                while (rows.hasNext()) {
                    Map resourceMap = new HashMap();
                    Row row = (Row) rows.next();
                    // Each managed computer becomes a map with only its RESOURCE_ID and FULL_NAME.
                    resourceMap.put("resourceID", row.getLong("RESOURCE_ID"));
                    resourceMap.put("resourceName", row.getString("FULL_NAME"));
                    deviceArray.add(resourceMap);
                }
            }
            responseMap.put("resourceArray", deviceArray);
            // The next-page link is built from the incoming request and the page count worked out
            // above.
            responseMap.put("next", WorkflowCommonUtil.constructUrlForNextPage(httpServletRequest, totalPages));
        } catch (Exception e) {
            if (e instanceof APIException) {
                throw (APIException) e;
            } else {
                LOGGER.log(Level.SEVERE, "Exception in getResourceList", e);
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
            }
        }
        return responseMap;
    }
    /**
     * Reports true, with errorCode EAEX002, only when a relation row exists for the workflow and
     * its STATUS is neither EDITED nor NOTIFIED; with no row, or with one of those two values, it
     * reports false. Only the first row is read.
     */
    @Override
    public Map getExtensionStatus(Long workflowID) throws APIException {
        Map responseMap = new HashMap();
        Boolean status = false;
        DataObject dataObject = null;
        try {
            dataObject = SyMUtil.getPersistence().get("EAWorkFlowExtensionsRel",new Criteria(Column.getColumn("EAWorkFlowExtensionsRel","WORKFLOW_ID"),workflowID,QueryConstants.EQUAL));
            if(dataObject != null && !dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("EAWorkFlowExtensionsRel");
                String extensionStatus = row.getString("STATUS");
                if(!extensionStatus.equals("EDITED") && !extensionStatus.equals("NOTIFIED")){
                    status = true;
                    responseMap.put("errorCode", "EAEX002");
                }
            }
            responseMap.put("status", status);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting the Extension status", e);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return responseMap;
    }

    /**
     * Moves a CREATED or UPDATED extension relation to NOTIFIED and answers "updateSuccess"; any
     * other existing status answers "allReadyUpdate" with no change, and no row answers
     * "extensionNotFound". After a successful update, getExtensionStatus reports false for the
     * same workflow, because NOTIFIED is one of its excluded values.
     */
    @Override
    public Map updateExtensionStatus(Long workflowID) throws APIException {
        Map responseMap = new HashMap();
        DataObject dataObject = null;
        try {
            dataObject = SyMUtil.getPersistence().get("EAWorkFlowExtensionsRel",new Criteria(Column.getColumn("EAWorkFlowExtensionsRel","WORKFLOW_ID"),workflowID,QueryConstants.EQUAL));
            if(dataObject != null && !dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("EAWorkFlowExtensionsRel");
                String extensionStatus = row.getString("STATUS");
                if(extensionStatus.equals("CREATED") || extensionStatus.equals("UPDATED")){
                    ExtensionsFactoryImpl extensionFactory = new ExtensionsFactoryImpl();
                    // The status change goes through the extension factory rather than the
                    // DataObject read above, so this method makes no direct write.
                    extensionFactory.updateExtensionStatus(workflowID,"NOTIFIED");
                    responseMap.put("status", "updateSuccess");
                }
                else {
                    responseMap.put("status", "allReadyUpdate");
                }
            }
            else{
                responseMap.put("status", "extensionNotFound");
            }
        }
        catch (Exception e) {
            // All failures, including those from the factory update, become the generic 500.
            LOGGER.log(Level.SEVERE, "Exception in updating the Extension status", e);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return responseMap;
    }
}
