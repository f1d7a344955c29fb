/*
 * Exposes workflow save, read, trash, restore, permanent delete, target listing and
 * extension-status calls as REST endpoints under /flow, each a thin wrapper around
 * WorkflowService. Every handler first passes the X-Customer header value to
 * WFAPIUtil.validateCustomer, then hands its path, query or body input to the matching service
 * method and returns the service's map as the response entity. APIExceptions pass through
 * unchanged, and any other failure becomes a 500 with code GENERIC0005. The state-changing
 * handlers gather audit fields in a JSONObject and write them with SecurityOneLineLogger in a
 * finally block, so each such call is logged whether it succeeds or fails.
 */
package com.me.workflow.core.api.v1.controller;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.eafw.annotations.AllRolesMatched;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.workflow.core.api.v1.service.WorkflowService;
import com.me.workflow.core.api.v1.service.WorkflowServiceImpl;
import com.me.workflow.core.api.v1.utils.WFAPIUtil;
import com.me.workflow.core.models.Workflow;

import java.util.Map;
import java.util.logging.Level;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

@Path("/flow")
public class WorkflowController {
    
    /**
     * Built with its concrete implementation by the field initializer; every handler delegates its
     * real work to this object.
     */
    WorkflowService workflowService = new WorkflowServiceImpl();
    
    /**
     * Supplies the customer check run at the start of each handler and, for saves, the
     * extension-edit check.
     */
    WFAPIUtil wfapiUtil = new WFAPIUtil();

    /**
     * Filled from the X-Customer request header and judged only by validateCustomer; when the
     * header is absent the field is null when that check runs.
     */
    @HeaderParam("X-Customer")
    private String customerIdStr;
    
    /**
     * Saves the Workflow details provided by user
     * @param workflow
     * @return The result of the save, or an error code if the workflow's extensions were edited
     * @throws APIException
     */
    @POST
    @CustomerSegmented
    @Consumes({"application/WorkflowMeta.v1+json"})
    @Produces({"application/WorkflowMetaUpdateStatus.v1+json"})
    @AllRolesMatched(@RolesAllowed({"UEMSWorkflow_Write", "All_Managed_Computer"}))
    public Response createWorkflow(Workflow workflow) throws APIException
    {
        // Audit record written in the finally block; fields are added as steps complete, so a
        // failed call logs only what was reached, e.g. a customer that fails validation leaves
        // just the failure REMARKS.
        JSONObject logData = new JSONObject();
        try {
            // Runs first so that a rejected customer stops the save and the validated id can go
            // into the audit record.
            Long customerId = wfapiUtil.validateCustomer(customerIdStr);
            logData.put("CUSTOMER_ID", customerId);
            
            Map response;
            // When the util reports the workflow's extensions as edited, saveWorkflow is skipped
            // entirely.
            boolean isExtensionEdited = wfapiUtil.validateExtensionEdit(workflow.getWorkflowID()); 
            if (isExtensionEdited) {
                logData.put("REMARKS", "edited Extensions");
                logData.put("errorCode", "EAEX002");
                // The refusal still goes out with status 200, so callers must look for errorCode
                // EAEX002 in the body; that body is the audit JSON itself and so also carries
                // CUSTOMER_ID and REMARKS.
                return Response.status(Response.Status.OK).entity(logData.toString()).build(); 
            }else {
                 response = workflowService.saveWorkflow(workflow);
            }
            // Set only after saveWorkflow returns; if the save throws, the catch block's REMARKS
            // is logged instead.
            logData.put("REMARKS", "Successfully saved workflow");
            return Response.status(Response.Status.OK).entity(response).build();
        } catch (Exception ex) {
            logData.put("REMARKS", "Failed to save Workflow");
            // APIExceptions keep their own status and code; any other exception, such as a runtime
            // failure in the service, is reported only as the generic 500 below.
            if (ex instanceof APIException) {
                throw (APIException) ex;
            }
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        } finally {
            SecurityOneLineLogger.log("UEMSWorkflow", "SAVE_WORKFLOW", logData, Level.INFO);
        }
        
    }
    
    /**
     * Returns a workflow
     * @param workflowID
     * @param workflowVersionID
     * @return Returns the details of the workflow
     * @throws APIException
     */
    @GET
    @CustomerSegmented
    @Path("/{workflowID}")
    @Produces({"application/WorkflowMeta.v1+json"})
    @AllRolesMatched(@RolesAllowed({"UEMSWorkflow_Read", "All_Managed_Computer"}))
    public Response getWorkflow(@PathParam("workflowID") Long workflowID,
             @QueryParam("workflowVersionID") Long workflowVersionID) throws APIException {
        try {
            // The validated id is discarded; the call only rejects an unacceptable customer before
            // the read, and no audit record is built for reads.
            wfapiUtil.validateCustomer(customerIdStr);
            // workflowVersionID comes from an optional query parameter, so when it is absent
            // JAX-RS passes null and that null reaches the service unchanged.
            Map workflowMap = workflowService.getWorkFlow(workflowID, workflowVersionID);
            return Response.status(Response.Status.OK).entity(workflowMap).build();
        } catch (Exception ex) {
            if (ex instanceof APIException) {
                throw (APIException) ex;
            }
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }
    
    /**
     * Moves a workflow from created workflow list to trash
     * @param workflowIdMap
     * @throws APIException
     */
    @POST
    @CustomerSegmented
    @Path("/moveToTrash")
    @Consumes({"application/moveWorkflowToTrash.v1+json"})
    @Produces({"application/moveWorkflowToTrashStatusUpdate.v1+json"})
    @AllRolesMatched(@RolesAllowed({"UEMSWorkflow_Write", "All_Managed_Computer"}))
    public Response moveWorkflowToTrash(Map workflowIdMap) throws APIException {
		JSONObject logData = new JSONObject();
        try {
            Long customerId = wfapiUtil.validateCustomer(customerIdStr);
            logData.put("CUSTOMER_ID", customerId);
            // The request body map is forwarded as is; which keys it must hold is decided by the
            // service.
            Map responseMap = workflowService.moveWorkflowToTrash(workflowIdMap);
            logData.put("REMARKS", "Successfully workflow moved to trash");
            // The explicit type sets the response Content-Type to application/json in place of the
            // vendor type named in @Produces.
            return Response.status(Response.Status.OK).entity(responseMap).type("application/json").build();
        } catch (Exception ex) {
            logData.put("REMARKS", "Failed to move workflow to trash");
            if (ex instanceof APIException) {
                throw (APIException) ex;
            }
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        } finally {
            SecurityOneLineLogger.log("UEMSWorkflow", "MOVE_TO_TRASH", logData, Level.INFO);
        }
    }
    
    /**
     * Restore a workflow from trash to created workflow list
     * @param workflowID
     * @throws APIException
     */
    @POST
    @CustomerSegmented
    @Path("/trash/restore/{workflowID}")
    @Consumes({"application/restoreWorkflow.v1+json"})
    @Produces({"application/restoreWorkflowStatusUpdate.v1+json"})
    @AllRolesMatched(@RolesAllowed({"UEMSWorkflow_Write", "All_Managed_Computer"}))
    public Response restoreWorkflow(@PathParam("workflowID") Long workflowID) throws APIException {
		JSONObject logData = new JSONObject();
        try {
            Long customerId = wfapiUtil.validateCustomer(customerIdStr);
            logData.put("CUSTOMER_ID", customerId);
            // The id comes from the path; a value that is not a number fails JAX-RS conversion
            // with a 404 before this method runs.
            Map responseMap = workflowService.restoreWorkflow(workflowID);
            logData.put("REMARKS", "Successfully workflow restored");
            return Response.status(Response.Status.OK).entity(responseMap).type("application/json").build();
        } catch (Exception ex) {
            logData.put("REMARKS", "Failed to restore workflow");
            if (ex instanceof APIException) {
                throw (APIException) ex;
            }
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        } finally {
            SecurityOneLineLogger.log("UEMSWorkflow", "RESTORE_WORKFLOW", logData, Level.INFO);
        }
    }

        /**
     * Updates the status of the extension after Edit process
     * @param extensionData map holding the workflowID and the extensionEdit flag
     * @throws APIException
     */
    @PUT
    @CustomerSegmented
    @Path("/updateExtensionStatus")
    @Produces({"application/WorkflowExtensionUpdate.v1+json"})
    @AllRolesMatched(@RolesAllowed({"UEMSWorkflow_Write", "All_Managed_Computer"}))
    public Response updateExtensionStatus(Map extensionData) throws APIException {
        // Audit fields here use descriptive phrases as keys instead of CUSTOMER_ID and REMARKS,
        // and no customer id is logged because the validated value is discarded.
        JSONObject logData = new JSONObject();
        try {
            wfapiUtil.validateCustomer(customerIdStr);
            // toString then parseLong accepts a JSON number or a numeric string, e.g. 42 and "42"
            // both give 42L; a missing key or non-numeric text throws and ends as the generic 500.
            Long workflowID = Long.parseLong(extensionData.get("workflowID").toString());
            // The cast needs a real JSON boolean: a string such as "true" throws
            // ClassCastException, and a missing flag gives null, which throws when unboxed in the
            // if below; both end as the generic 500.
            Boolean extensionEdit= (Boolean) extensionData.get("extensionEdit");
            logData.put("Extension status updated extension status", extensionEdit);
            // Only a true flag does any work; false falls through to the bare 400 with no body at
            // the end.
            if(extensionEdit){
                logData.put("Extension status updated sensor ID",workflowID);
                Map responseMap = workflowService.updateExtensionStatus(workflowID);
                // The service reports an unknown workflow through its status value rather than an
                // exception, so that case becomes a 400 carrying the map; any other status is
                // returned with 200, and a map without status throws here and becomes a 500.
                if(responseMap.get("status").equals("extensionNotFound")){
                    return Response.status(Response.Status.BAD_REQUEST).entity(responseMap).build();
                }else{
                    logData.put("Extension status updated response", responseMap.get("status"));
                    return Response.status(Response.Status.OK).entity(responseMap).build();
                }
            }
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (APIException ex){
            throw ex;
        } catch (Exception ex) {
            logData.put("REMARKS", "Failed to update the extensions");
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        } finally {
            SecurityOneLineLogger.log("UEMSWorkflow", "EXTENSION_WORKFLOW", logData, Level.INFO);
        }
    }
    
    /**
     * Deletes a workflow from trash permanently (Irrecoverable)
     * @param workflowIdMap
     * @throws APIException
     */
    @DELETE
    @CustomerSegmented
    @Path("/trash/delete")
    @Consumes({"application/deleteWorkflow.v1+json"})
    @Produces({"application/deleteWorkflowStatusUpdate.v1+json"})
    @AllRolesMatched(@RolesAllowed({"UEMSWorkflow_Write", "All_Managed_Computer"}))
    public Response deleteWorkflow(Map workflowIdMap) throws APIException {
		JSONObject logData = new JSONObject();
        try {
            Long customerId = wfapiUtil.validateCustomer(customerIdStr);
            logData.put("CUSTOMER_ID", customerId);
            // Same shape as moveWorkflowToTrash, differing only in the service call, the log
            // action name and the REMARKS text.
            Map responseMap = workflowService.deleteWorkflow(workflowIdMap);
            logData.put("REMARKS", "Successfully workflow deleted");
            return Response.status(Response.Status.OK).entity(responseMap).type("application/json").build();
        } catch (Exception ex) {
            logData.put("REMARKS", "Failed to delete workflow");
            if (ex instanceof APIException) {
                throw (APIException) ex;
            }
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        } finally {
            SecurityOneLineLogger.log("UEMSWorkflow", "DELETE_WORKFLOW", logData, Level.INFO);
        }
    }
    
    /**
     * Get the resources included in the execution
     * @param workflowID
     * @param page
     * @param request
     * @return Returns a response object containing the Workflow Target View
     * @throws APIException
     */
    @GET
    @CustomerSegmented
    @Path("/resourceList/{workflowID}")
    @Produces({"application/WorkflowTargets.v1+json"})
    @AllRolesMatched(@RolesAllowed({"UEMSWorkflow_Read", "All_Managed_Computer"}))
    public Response getWorkflowTargets(@PathParam("workflowID") Long workflowID,
                                       @DefaultValue("0") @QueryParam("page")  Integer page,
                                       @Context HttpServletRequest request) throws APIException {
        try{
            wfapiUtil.validateCustomer(customerIdStr);
            // page defaults to 0 when the query parameter is absent, so the service receives 0
            // rather than null; the servlet request is passed along too, for the service to read
            // from directly.
            Map responseMap = workflowService.getWorkflowTargets(workflowID,page, request);
            return Response.status(Response.Status.OK).entity(responseMap).build();
        }catch (APIException ex)
        {
            throw ex;
        } catch (Exception ex) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }

    }
    
    /**
     * Returns the extension status of the given workflow.
     * @param workflowID
     * @throws APIException
     */
    @GET
    @CustomerSegmented
    @Path("/getExtensionStatus/{workflowID}")
    @Produces({"application/WorkflowExtensionStatus.v1+json"})
    @AllRolesMatched(@RolesAllowed({"UEMSWorkflow_Read", "All_Managed_Computer"}))
    public Response getExtensionStatus(@PathParam("workflowID") Long workflowID) throws APIException {
        try {
            wfapiUtil.validateCustomer(customerIdStr);
            // Read-only like getWorkflow: only the customer check runs before delegating, and no
            // audit record is written.
            Map responseMap = workflowService.getExtensionStatus(workflowID);
            return Response.status(Response.Status.OK).entity(responseMap).build();
        } catch (APIException ex){
            throw ex;
        } catch (Exception ex) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

}
