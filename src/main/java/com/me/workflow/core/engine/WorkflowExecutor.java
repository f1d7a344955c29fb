/*
 * Runs one workflow execution as a scheduler task. It reads a WorkflowExecution from the task
 * properties and builds group-event properties holding the execution's devices, customer ID and a
 * timeout derived from the stage count. It then registers status listeners and a group
 * notification under an action name tied to the execution ID, and stores the returned event ID on
 * the execution record. Finally it generates the workflow metadata. getGroupNotifyProps must run
 * before addIntoGroupNotifyListener, which reads the device list back from the event properties
 * under "deviceArray".
 */
package com.me.workflow.core.engine;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.workflow.core.dao.WorkflowExecutionDAO;
import com.me.workflow.core.dao.WorkflowExecutionDAOImpl;
import com.me.workflow.core.models.WorkflowExecution;
import com.me.workflow.core.util.WFMetaDataUtil;
import com.me.workflow.core.util.WorkflowCommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkflowExecutor implements SchedulerExecutionInterface {
	private static final Logger LOGGER = Logger.getLogger(WorkflowExecutor.class.getName());

	@Override
	public void executeTask(Properties props) {
		// Every exception is logged here and not rethrown, so a failed run never reaches the
		// scheduler as an error.
		try {
			// The task properties must hold a WorkflowExecution under "workflowExecution"; if the
			// key is absent, the next line throws NullPointerException, which is caught below.
			WorkflowExecution workflowExecution = (WorkflowExecution) props.get("workflowExecution");
			Long workflowExecutionID= workflowExecution.getWorkflowExecutionID();
			LOGGER.log(Level.INFO,".....Inside WorkflowExecutionScheduler - executeTask .....ExecutionID : {0} ",workflowExecutionID);
			int stageCount = WorkflowCommonUtil.getStageCount(workflowExecution.getWorkflow());
			LOGGER.log(Level.INFO, "Workflow Stage count : {0} ",stageCount);
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			Properties groupNotifyProps = getGroupNotifyProps(workflowExecution, customerID);
			GroupEventProperties gEventProps = new GroupEventProperties();
			gEventProps.setCustomProperties(groupNotifyProps);
			// The timeout comes from WorkflowCommonUtil and depends on how many stages the
			// workflow has.
			gEventProps.setTimeOut(WorkflowCommonUtil.getWorkflowExecutionTimeOut(stageCount));
			//Add the group id in eventdatabase
			addIntoGroupNotifyListener(workflowExecutionID, gEventProps);
			//Generate workflow-meta.json
			LOGGER.log(Level.INFO,"Execution starts for workflow : {0} at {1} for customer {2}" ,new Object[]{workflowExecution.getWorkflow().getName(),SyMUtil.getCurrentTime(),customerID});
			// Runs after the event ID is stored, so if metadata generation fails, the notification
			// registration already made is not undone.
			WFMetaDataUtil.getInstance().generateWorkflowsMeta(workflowExecution,customerID);
			// Action type 2 selects the on-demand branch, which builds a request DataObject
			// holding only a WorkflowExecution row keyed by this execution ID.
			boolean isImmediate = workflowExecution.getActionType().intValue() == 2;
			if(isImmediate){
				LOGGER.log(Level.INFO,"Workflow OnDemand Execution Starts");
				Row wfExecutionRow = new Row("WorkflowExecution");
				wfExecutionRow.set("WORKFLOW_EXECUTION_ID", workflowExecutionID);
				DataObject onDemandRequestDO = SyMUtil.getPersistence().constructDataObject();
				onDemandRequestDO.addRow(wfExecutionRow);
				Properties onDemandProps = new Properties();
				onDemandProps.put("REQUEST_DO",onDemandRequestDO);
				ArrayList list = (ArrayList) gEventProps.getProperties().get("deviceArray");
			} 
			LOGGER.log(Level.INFO,"workflows-meta.json file generated");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in WorkflowExecutionScheduler task", e);
		}
	}

	/**
	 * Builds the custom properties for the group notification: the associated devices under
	 * "deviceArray" plus customer ID, execution ID and the fixed event name "DEVICE_EVENT".
	 */
	public static Properties getGroupNotifyProps(WorkflowExecution workflowExecution, Long customerID) throws Exception {
		Properties groupNotifyProps = new Properties();
		Long workflowExecutionID = workflowExecution.getWorkflowExecutionID();
		groupNotifyProps.put("deviceArray", WorkflowCommonUtil.getAssociatedDeviceList(workflowExecutionID, true));
		groupNotifyProps.put("customerId", customerID);
		groupNotifyProps.put("workflowExecutionID", workflowExecutionID);
		groupNotifyProps.put("event", "DEVICE_EVENT");
		return groupNotifyProps;
	}

	public static void addIntoGroupNotifyListener(Long workflowExecutionID, GroupEventProperties gEventProps) throws Exception {
		ArrayList deviceArray = (ArrayList) gEventProps.getProperties().get("deviceArray");
		List<String> listeners = WorkflowCommonUtil.getExecutionStatusListeners();
		// The action name is "WorkflowExecutionStatusUpdate_" plus the execution ID, for example
		// "WorkflowExecutionStatusUpdate_42". The same string is used for the listener
		// registration and the group IDs, so the listeners are bound to this execution only.
		GroupEventNotifier.addEventListenerForAction("WorkflowExecutionStatusUpdate_"+workflowExecutionID, listeners);
		Long eventID = GroupEventNotifier.getInstance().addGroupIdsForNotification(deviceArray, "WorkflowExecutionStatusUpdate_"+workflowExecutionID, gEventProps);
		//Add eventID into table against workflowExecutionID
		WorkflowExecutionDAO executionDAO = new WorkflowExecutionDAOImpl();
		// Persists the notifier's event ID against the execution so that later status updates can
		// be matched to this execution.
		executionDAO.updateEventIDForExecution(workflowExecutionID,eventID);
		LOGGER.log(Level.INFO,"Group Notify Listener added for workflowExecution : {0}",workflowExecutionID);
	}

}
