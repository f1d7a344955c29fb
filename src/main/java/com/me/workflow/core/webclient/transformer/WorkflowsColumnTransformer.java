/*
 * Shapes each cell of the workflow list and trash tables after the default renderer has run.
 * renderCell picks a branch by column alias and overwrites the VALUE shown and, for link, status
 * and checkbox columns, a PAYLOAD JSON object. It reads other columns of the same row through
 * associated property values. Execution columns can be empty for workflows that have never run,
 * which several branches turn into "--", and any exception in a cell also leaves "--".
 * checkIfColumnRendererable hides the Action column on export, and hides both Action and checkbox
 * whenever the request carries an actionID.
 */
package com.me.workflow.core.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.workflow.core.util.WorkflowCommonConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class WorkflowsColumnTransformer extends DefaultTransformer {
    private static final Logger LOGGER = Logger.getLogger(WorkflowsColumnTransformer.class.getName());

    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            // Default rendering runs first so the attributes map is filled before the branches
            // below overwrite its entries.
            super.renderCell(tableContext);
            String viewName = tableContext.getViewContext().getUniqueId();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object data = tableContext.getPropertyValue();
            String columnAlias = tableContext.getPropertyName();
            if (columnAlias.equals("Workflow.NAME")) {
                String workflowName = (String) data;
                // A null workflow id fails at toString below and falls to the catch, which shows
                // "--".
                Long workflowID = (Long) tableContext.getAssociatedPropertyValue("Workflow.WORKFLOW_ID");
                JSONObject link = new JSONObject();
                String urlParams = workflowID.toString();
                link.put("urlParams", urlParams);
                JSONObject payload = new JSONObject();
                payload.put("link", link);
                columnProperties.put("PAYLOAD", payload);
                columnProperties.put("VALUE", workflowName);

            } else if (columnAlias.equals("Action")) {
                Long workflowID = (Long) tableContext.getAssociatedPropertyValue("Workflow.WORKFLOW_ID");
                Object workflowExecutionID = tableContext.getAssociatedPropertyValue("WORKFLOW_EXECUTION_ID");
                Object workflowExecutionVersionID = tableContext.getAssociatedPropertyValue("WORKFLOW_VERSION_ID");
                Object status = tableContext.getAssociatedPropertyValue("STATUS");
                Object workflowStatus = tableContext.getAssociatedPropertyValue("Workflow.STATUS");
                JSONObject link = new JSONObject();
                // Execution fields are added only when present, so a never-run workflow's link
                // carries just workflowStatus and workflowID.
                if (workflowExecutionID != null) {
                    link.put("workflowExecutionID", workflowExecutionID.toString());
                }
                if (workflowExecutionVersionID != null) {
                    link.put("workflowExecutionVersionID", workflowExecutionVersionID.toString());
                }
                if (status != null) {
                    // Status text becomes a code: Completed 1, InProgress 0, Failed -1,
                    // PartiallyCompleted 2; any other text adds no status key.
                    if ("Completed".equals(status)) {
                        link.put("status", "1");
                    } else if ("InProgress".equals(status)) {
                        link.put("status", "0");
                    } else if ("Failed".equals(status)) {
                        link.put("status", "-1");
                    } else if ("PartiallyCompleted".equals(status)) {
                        link.put("status", "2");
                    }
                }

                link.put("workflowStatus", workflowStatus);
                link.put("workflowID", workflowID.toString());
                JSONObject payload = new JSONObject();
                payload.put("link", link);
                columnProperties.put("PAYLOAD", payload);
                // VALUE is the workflow id as text, not a label.
                columnProperties.put("VALUE", workflowID.toString());
            } else if (columnAlias.equals("WorkflowExecution.STATUS")) {
                Object status = tableContext.getAssociatedPropertyValue("STATUS");
                JSONObject statusObj = new JSONObject();
                // Same codes as the Action branch in a different order; the chain is exclusive, so
                // the order does not change the result.
                if ("Completed".equals(status)) {
                    statusObj.put("status", "1");
                } else if ("PartiallyCompleted".equals(status)) {
                    statusObj.put("status", "2");
                } else if ("InProgress".equals(status)) {
                    statusObj.put("status", "0");
                } else if ("Failed".equals(status)) {
                    statusObj.put("status", "-1");
                }
                Long workflowID = (Long) tableContext.getAssociatedPropertyValue("Workflow.WORKFLOW_ID");
                Object workflowExecutionID = tableContext.getAssociatedPropertyValue("WORKFLOW_EXECUTION_ID");
                if (workflowExecutionID != null) {
                    statusObj.put("workflowExecutionID", workflowExecutionID.toString());
                }
                // Unlike the Action branch, the id goes in as a Long rather than a string.
                statusObj.put("workflowID", workflowID);
                columnProperties.put("PAYLOAD", statusObj);
                // The raw status text stays as the shown value; a null status leaves VALUE null.
                columnProperties.put("VALUE", status);
            } else if (columnAlias.equals("Workflow.CREATED_BY") || columnAlias.equals("Workflow.MODIFIED_BY")) {
                // The cast assumes these columns hold Long login ids; null shows "--" without a
                // user lookup.
                Long loginID = (Long) data;
                String userName = "--";
                if (loginID != null) {
                    userName = DMUserHandler.getUserName(loginID);
                }
                columnProperties.put("VALUE", userName);
            } else if (columnAlias.equals("WorkflowExecution.EXECUTED_BY")) {
                // Going through toString accepts any numeric type the row holds; a missing
                // executor, as for a never-run workflow, shows "--".
                Long loginID = tableContext.getAssociatedPropertyValue("EXECUTED_BY") != null ? Long.valueOf(tableContext.getAssociatedPropertyValue("EXECUTED_BY").toString()) : null;
                String userName = "--";
                if (loginID != null) {
                    userName = DMUserHandler.getUserName(loginID);
                }
                columnProperties.put("VALUE", userName);
            } else if (columnAlias.equals("checkbox")) {
                Boolean status = false;
                Object executionStatus = tableContext.getAssociatedPropertyValue("STATUS");
                // The checkbox is disabled only in WorkflowsListView and only while the latest
                // execution is InProgress; in the trash view it stays enabled.
                if (executionStatus != null && viewName.equals("WorkflowsListView") && "InProgress".equals(executionStatus)) {
                    status = true;
                }
                JSONObject val = new JSONObject();
                columnProperties.put("VALUE", "");
                val.put("isDisabled", status);
                columnProperties.put("PAYLOAD", val);
            } else if (columnAlias.equals("Workflow.STATUS")) {
                // Statuses other than active, inactive and draft keep the value from default
                // rendering; a null status throws and shows "--".
                int workflowStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue("Workflow.STATUS").toString());
                if (workflowStatus == WorkflowCommonConstants.ACTIVE_WORKFLOW) {
                    columnProperties.put("VALUE", I18N.getMsg("wf.view.active.workflow"));
                } else if (workflowStatus == WorkflowCommonConstants.IN_ACTIVE_WORKFLOW) {
                    columnProperties.put("VALUE", I18N.getMsg("wf.view.inactive.workflow"));
                } else if (workflowStatus == WorkflowCommonConstants.DRAFT_WORKFLOW) {
                    columnProperties.put("VALUE", I18N.getMsg("wf.view.draft.workflow"));
                }

            } else if(columnAlias.equals("WorkflowExecution.EXECUTION_TIME")){
                Object executionTime = tableContext.getAssociatedPropertyValue("EXECUTION_TIME");
                if(executionTime != null){
                    // The stored value is parsed as a Long before formatting; a never-run workflow
                    // shows "--".
                    columnProperties.put("VALUE", Utils.getTime(Long.valueOf(executionTime.toString())));
                }
                else{
                    columnProperties.put("VALUE", "--");
                }
            }else if(columnAlias.equals("WorkflowExecution.EXECUTION_MODE")){
                Object executionMode = tableContext.getAssociatedPropertyValue("EXECUTION_MODE");
                if(executionMode != null){
                    columnProperties.put("VALUE", executionMode);
                }else{
                    columnProperties.put("VALUE", "--");
                }
            } else if(columnAlias.equals("EAWorkFlowExtensionsRel.STATUS")){
                // Any non-null value counts as extension-created; only null means manual.
                if(data == null){
                    columnProperties.put("VALUE", I18N.getMsg("wf.creation.manual"));
                }else {
                    columnProperties.put("VALUE", I18N.getMsg("wf.creation.extension"));
                }
            }
        } catch (Exception e) {
            // Whichever branch failed, VALUE falls back to "--", while any PAYLOAD already written
            // stays.
            LOGGER.log(Level.WARNING, "Exception occurred while rendering cell value in  WorkflowsColumnTransformer: ", e);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }


    }

    @Override
    protected boolean checkIfColumnRendererable(final TransformerContext tableContext)
            throws Exception {

        final ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String columnAlias = tableContext.getPropertyName();
        String actionID = request.getParameter("actionID");
        String isExport = request.getParameter("isExport");
        // isExport is compared ignoring case, so "TRUE" also hides Action.
        if (isExport != null && isExport.equalsIgnoreCase("true") && columnAlias.equalsIgnoreCase("Action")) {
            return false;
        } else if(!(columnAlias.equals("checkbox")|| columnAlias.equals("Action")) || actionID == null){
            return super.checkIfColumnRendererable(tableContext);
        }
        return false;

    }


}
