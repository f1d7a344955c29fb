/*
 * Exposes workflow execution as REST endpoints under /execute: starting a run, reading the status
 * of a run, and listing the runs of a workflow. Each handler validates the X-Customer header
 * through WFAPIUtil and then delegates to WorkflowExecutionService, returning its map as the
 * entity. Only the start handler writes a SecurityOneLineLogger audit record; all three pass
 * APIExceptions through and turn other exceptions into a 500 with code GENERIC0005.
 */
package com.me.workflow.core.api.v1.controller;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.eafw.annotations.AllRolesMatched;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.workflow.core.api.v1.service.WorkflowExecutionService;
import com.me.workflow.core.api.v1.service.WorkflowExecutionServiceImpl;
import com.me.workflow.core.api.v1.utils.WFAPIUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

@Path("/execute")
public class WorkflowExecutionController {

    private static final Logger LOGGER = Logger.getLogger(WorkflowExecutionController.class.getName());

    /**
     * Concrete service created by the initializer and held final; all three handlers share it.
     */
    private final WorkflowExecutionService workflowExecutionService = new WorkflowExecutionServiceImpl();

    WFAPIUtil wfapiUtil = new WFAPIUtil();

    /**
     * Read from the X-Customer header and checked by validateCustomer at the start of each
     * handler; an absent header arrives as null.
     */
    @HeaderParam("X-Customer")
    private String customerIdStr;

    /**
     * Executes a workflow
     * @param workflowID
     * @param isImmediate
     * @throws APIException
     */
    @POST
    @CustomerSegmented
    @Path("/{workflowID}")
    @Consumes({"application/ExecuteWorkflow.v1+json"})
    @Produces({"application/json"})
    @AllRolesMatched(@RolesAllowed({"UEMSWorkflow_Write", "All_Managed_Computer"}))
    public Response executeWorkflow(@PathParam("workflowID") Long workflowID,
                                    @QueryParam("immediate") Boolean isImmediate) throws APIException {
		JSONObject logData = new JSONObject();
        try {
            Long customerId = wfapiUtil.validateCustomer(customerIdStr);
            logData.put("CUSTOMER_ID", customerId);
            // isImmediate is a boxed Boolean from the optional immediate query parameter, so an
            // absent parameter hands the service null rather than false.
            Map response = workflowExecutionService.executeWorkflow(workflowID, isImmediate);
            // Set only after the service returns, so a failed start logs the catch block's REMARKS
            // instead.
            logData.put("REMARKS", "Successfully started workflow execution");
            return Response.status(Response.Status.OK).entity(response).build();
        } catch (Exception ex) {
            logData.put("REMARKS", "Failed to start workflow Execution");
            if (ex instanceof APIException) {
                throw ex;
            }
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        } finally {
            // Runs on every path, so every failure is logged with its REMARKS.
            SecurityOneLineLogger.log("UEMSWorkflow", "EXECUTE_WORKFLOW", logData, Level.INFO);

        }

    }

    /**
     * Get an detailed overview of execution of the workflow 
     * @param workflowExecutionID
     * @param resourceIDMap list of resource ids whose detailed overview is needed
     * @throws APIException
     */
    @GET
    @CustomerSegmented
    @Path("/{workflowExecutionID}/status")
    @Produces({"application/WorkflowExecutionStatus.v1+json"})
    @AllRolesMatched(@RolesAllowed({"UEMSWorkflow_Read", "All_Managed_Computer"}))
    public Response executionStatus(@PathParam("workflowExecutionID") Long workflowExecutionID, Map resourceIDMap) throws APIException {
        try {
            wfapiUtil.validateCustomer(customerIdStr);
            // resourceIDMap carries no parameter annotation, so JAX-RS reads it from the request
            // body even on this GET; it goes to the service unchanged together with the execution
            // id from the path.
            Map response = workflowExecutionService.getExecutionStatus(workflowExecutionID, resourceIDMap);
            return Response.status(Response.Status.OK).entity(response).build();
        } catch (Exception ex) {
            if (ex instanceof APIException) {
                throw ex;
            }
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }

    }

    /**
     * Lists the executions of the workflow named by the path id; read-only, so there is no audit
     * logging, and errors follow the same pass-through-or-500 rule as the other handlers.
     */
    @GET
    @CustomerSegmented
    @Path("/executionList/{workflowID}")
    @Produces({"application/WorkflowExecutionList.v1+json"})
    @AllRolesMatched(@RolesAllowed({"UEMSWorkflow_Read", "All_Managed_Computer"}))
    public Response getWorkflowExecutionList(@PathParam("workflowID") Long workflowID) throws APIException {
        try {
            wfapiUtil.validateCustomer(customerIdStr);
            Map responseMap = workflowExecutionService.getExecutionList(workflowID);
            return Response.status(Response.Status.OK).entity(responseMap).build();
        } catch (Exception ex) {
            if (ex instanceof APIException) {
                throw ex;
            }
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }

    }

}
