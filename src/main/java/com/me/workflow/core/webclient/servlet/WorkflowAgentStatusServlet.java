/*
 * Receives execution results posted by an agent and hands them to a processing queue. doPost reads
 * the whole body and checks that the agentResourceIdentifier and ResourceID parameters agree. On
 * success it wraps the body, with the resource and execution ids, into a queue entry. It answers
 * 403 on a mismatch and 500 on any exception.
 */
package com.me.workflow.core.webclient.servlet;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.workflow.core.util.WorkflowCommonUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class WorkflowAgentStatusServlet extends HttpServlet {
    Logger logger = Logger.getLogger(WorkflowAgentStatusServlet.class.getName());

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        InputStream resultObject = null;
        try {
            resultObject = request.getInputStream();
            // The body is read before validation, so even rejected requests are consumed in full.
            String resultString = IOUtils.toString(resultObject, StandardCharsets.UTF_8);
            request.getHeader("Content-Type");
            String agentResourceIdentifier = DMIAMEncoder.encodeSQL(request.getParameter("agentResourceIdentifier"));
            String resourceId = DMIAMEncoder.encodeSQL(request.getParameter("ResourceID"));
            boolean valid = WorkflowCommonUtil.validateIdentifier(agentResourceIdentifier, resourceId);
            if(!valid){
                logger.log(Level.SEVERE,"agentResourceIdentifier and ResourceID are different");
                // Nothing is queued on rejection; the success path sets no status and writes no
                // body.
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            else{
                String workflowInstanceId = DMIAMEncoder.encodeSQL(request.getParameter("workflow_execution_id"));
                DCQueueData queueData = new DCQueueData();
                long postTime = System.currentTimeMillis();
                queueData.postTime = postTime;
                queueData.queueData = resultString;
                // A Hashtable rejects null values, so if either encoded id is null the put throws
                // and the request ends with a 500.
                Map<String, Object> mappingTable = new Hashtable<>();
                mappingTable.put("RESOURCE_ID", resourceId);
                mappingTable.put("WORKFLOW_INSTANCE_ID", workflowInstanceId);
                queueData.queueExtnTableData = mappingTable;
                // The same two ids travel both as extension table data and as a JSON string.
                queueData.operationValue = new JSONObject(mappingTable).toString();
                queueData.contentType = "application/json";
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                // The name combines customer id and post time; for example, customer 5 posting at
                // 123456 gives 5-agentdata-123456.txt.
                queueData.fileName = customerId+"-agentdata-"+postTime+".txt";
                DCQueueHandler.addToQueue("workflowagent-data-queue",queueData);
                logger.log(Level.INFO,"Added data to queue successfully...");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred in adding queue data",e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
