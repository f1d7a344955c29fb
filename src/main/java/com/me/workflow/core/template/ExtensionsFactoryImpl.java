/*
 * Records which imported extension, by extension name and version, became which saved workflow, in
 * the EAWorkFlowExtensionsRel table, and tracks a status for each link.
 * insertExtensionsIntoCustomerSpace is the main path. It checks whether the installed copy was
 * edited, may drop the link and rename the incoming definition, and parses it into a Workflow with
 * Jackson. It then reuses a linked workflow ID when one exists, saves through WorkflowService and
 * writes the link with addTemplateID. Every lookup reads only the first matching row, and database
 * errors are logged and turned into null, false or no change, except in updateExtensionStatus,
 * which rethrows them.
 */
package com.me.workflow.core.template;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.eafw.factory.ExtensionsFactory;
import com.me.workflow.core.api.v1.service.WorkflowService;
import com.me.workflow.core.api.v1.service.WorkflowServiceImpl;
import com.me.workflow.core.models.Workflow;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExtensionsFactoryImpl implements ExtensionsFactory{

    private static final Logger LOGGER = Logger.getLogger(ExtensionsFactoryImpl.class.getName());
    /**
     * Key of the save service's result map; CREATED, UPDATED, EDITED and NOTIFIED are values of
     * the relation's STATUS column, and WORKFLOW is returned as the moduleName.
     */
    private static final String STATUS = "status";
    private static final String WORKFLOW = "WORKFLOW";
    private static final String UPDATED = "UPDATED";
    private static final String EDITED = "EDITED";
    private static final String CREATED = "CREATED";
    private static final String NOTIFIED = "NOTIFIED";

    @Override
    public JSONObject insertExtensionsIntoCustomerSpace(JSONObject extensions, String extensionsName, Long extensionsVersion, Boolean addAsNew, String displayVersion ) throws Exception {
        JSONObject jsonObject = new JSONObject();
        WorkflowService workflowService = new WorkflowServiceImpl();
        ObjectMapper objectMapper = new ObjectMapper();
        // The extension name serves as the EXTENSIONS_ID key in this check, in the removal below,
        // in the workflow ID lookup and in addTemplateID.
        Boolean status = checkExtensionEdited(extensionsName);
        // Only when the caller asks to add as new (null counts as no) and the installed copy is
        // marked EDITED are the links dropped, so the lookup below finds no workflow ID to reuse;
        // the incoming name gets the display version appended, e.g. "Patch" with "2.1" becomes
        // "Patch_2.1".
        if(addAsNew != null && addAsNew && status) {
            removeExtensionRelByExtension(extensionsName);
            String newName = extensions.getString("name")+"_"+displayVersion;
            extensions.put("name",newName);
        }
        String jsonString = extensions.toString();
        // The workflow is parsed after the rename above, so a new copy is saved under its new name.
        Workflow workflow = objectMapper.readValue(jsonString, Workflow.class);
        // A null version matches a link of any version; when one is found, its workflow ID is set
        // on the model before saving.
        Long workflowID = getExtensionInstalledID(extensionsName, null);
        if(workflowID != null) {
            workflow.setWorkflowID(workflowID);
        }
        Map responseMap = workflowService.saveWorkflow(workflow);
        // Any other outcome returns the empty JSONObject and writes no link; the containsKey check
        // keeps a missing key from reaching equals as null.
        if (responseMap.containsKey(STATUS) && responseMap.get(STATUS).equals("success")) {
            // The cast expects the service to put a Long under workflowID.
            Long workFlowId = (Long) responseMap.get("workflowID");
            jsonObject.put("extensionId", workFlowId.toString());
            jsonObject.put("moduleName", WORKFLOW);
            jsonObject.put("name", workflow.getName());
            // Runs after the save so the link holds the ID the service returned, which may be a
            // new one.
            addTemplateID(workFlowId, extensionsName, extensionsVersion);
        }
        return jsonObject;
    }

    @Override
    public Long getExtensionVersion(String extensionID) {
        Long extensionVersion=null;
        DataObject dataObject = null;
        try {
            dataObject = SyMUtil.getPersistence().get("EAWorkFlowExtensionsRel", new Criteria(Column.getColumn("EAWorkFlowExtensionsRel", "EXTENSIONS_ID"), extensionID, QueryConstants.EQUAL));
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("EAWorkFlowExtensionsRel");
                extensionVersion = row.getLong("VERSION");
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception on update the extension version", e);
        }
        return extensionVersion;
    }

    @Override
    public Boolean checkExtensionEdited(String extensionID) {
        try{
            Criteria criteria = new Criteria(Column.getColumn("EAWorkFlowExtensionsRel", "EXTENSIONS_ID"), extensionID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("EAWorkFlowExtensionsRel", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("EAWorkFlowExtensionsRel");
                String status = row.getString("STATUS");
                if(status.equals(EDITED))
                    return true;
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception checking version is edit or not", e);
        }
        return false;
    }

    @Override
    public void addTemplateID(Long workFlowID, String extensionsID, Long extensionsVersion) {
        try{
            Criteria criteria = new Criteria(Column.getColumn("EAWorkFlowExtensionsRel", "WORKFLOW_ID"), workFlowID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("EAWorkFlowExtensionsRel", criteria);
            // The empty DataObject from the read doubles as the container for the new row that
            // DataAccess.add persists.
            if (dataObject.isEmpty()) {
                Row workFlowRow = new Row("EAWorkFlowExtensionsRel");

                workFlowRow.set("WORKFLOW_ID", workFlowID);
                workFlowRow.set("EXTENSIONS_ID", extensionsID);
                workFlowRow.set("VERSION", extensionsVersion);
                workFlowRow.set("STATUS", CREATED);

                dataObject.addRow(workFlowRow);
                DataAccess.add(dataObject);
            }
            else{
                Row workFlowRow = dataObject.getFirstRow("EAWorkFlowExtensionsRel");

                workFlowRow.set("VERSION", extensionsVersion);
                workFlowRow.set("STATUS", UPDATED);

                dataObject.updateRow(workFlowRow);
                DataAccess.update(dataObject);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE,"Exception on update the template ID",e);
        }
    }

    @Override
    public Long getExtensionInstalledID(String extensionID, Long extensionVersion) {
        Long workFlowId = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("EAWorkFlowExtensionsRel", "EXTENSIONS_ID"), extensionID, QueryConstants.EQUAL);
            if(extensionVersion != null)
                criteria = criteria.and(new Criteria(Column.getColumn("EAWorkFlowExtensionsRel", "VERSION"), extensionVersion, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get("EAWorkFlowExtensionsRel", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("EAWorkFlowExtensionsRel");
                workFlowId = row.getLong("WORKFLOW_ID");
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception on get workflow id", e);
        }
        return workFlowId;
    }

    @Override
    public void removeExtensionRel(Long workFlowID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("EAWorkFlowExtensionsRel", "WORKFLOW_ID"), workFlowID, QueryConstants.EQUAL);
            DataAccess.delete(criteria);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception on get remove the workFlow version", e);
        }
    }

    /**
     * Same deletion keyed on EXTENSIONS_ID; insertExtensionsIntoCustomerSpace uses it to detach an
     * edited copy before saving a renamed one.
     */
    public void removeExtensionRelByExtension(String extensionID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("EAWorkFlowExtensionsRel", "EXTENSIONS_ID"), extensionID, QueryConstants.EQUAL);
            DataAccess.delete(criteria);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception on get remove the workFlow version", e);
        }
    }

    @Override
    public void updateExtensionStatus(Long workFlowID, String status) throws DataAccessException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("EAWorkFlowExtensionsRel", "WORKFLOW_ID"), workFlowID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("EAWorkFlowExtensionsRel", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("EAWorkFlowExtensionsRel");
                row.set("STATUS", status);
                dataObject.updateRow(row);
                DataAccess.update(dataObject);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception on get remove the sensor version", e);
            throw e;
        }
    }

    @Override
    public Boolean checkWorkFlowInstalled(Long workFlowID) {
        try{
            Criteria criteria = new Criteria(Column.getColumn("EAWorkFlowExtensionsRel", "WORKFLOW_ID"), workFlowID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("EAWorkFlowExtensionsRel", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("EAWorkFlowExtensionsRel");
                String status = row.getString("STATUS");
                if(!status.equals(EDITED) && !status.equals(NOTIFIED))
                    return true;
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while get the extension status", e);
        }
        return false;
    }
}
