/*
 * Restores tracking for workflow executions still marked InProgress, and exposes workflow property
 * lookup. updateInProgressEvents reads each in-progress execution and works out how much of its
 * timeout is left. It then registers a status-update notification for the devices that have not
 * yet responded. Each execution gets its own action name built from its ID, the listeners attached
 * to that name, and a GroupEventProperties carrying the execution ID, event ID and remaining
 * timeout. An exception stops the remaining rows and is only logged.
 */
package com.me.workflow.onpremise.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.workflow.core.factory.WorkflowCoreAPI;
import com.me.workflow.core.util.WorkflowCommonPropertiesUtil;
import com.me.workflow.core.util.WorkflowCommonUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkflowOPImpl implements WorkflowCoreAPI {
	public static final Logger LOGGER = Logger.getLogger(WorkflowOPImpl.class.getName());

	@Override
	public String fetchProperty(String propName) {
		// Delegates the lookup and returns whatever WorkflowCommonPropertiesUtil yields for the
		// given name.
		return WorkflowCommonPropertiesUtil.getProperty(propName);
	}

    /**
     * An exception partway through the loop skips all later rows, while rows already handled keep
     * their registration.
     */
    public static void updateInProgressEvents()
    {
        try {
            LOGGER.log(Level.INFO, "inside updateInProgressGroupEventListener method");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkflowExecution"));
            selectQuery.addSelectColumn(new Column("WorkflowExecution", "WORKFLOW_EXECUTION_ID"));
            selectQuery.addSelectColumn(new Column("WorkflowExecution", "EVENT_ID"));
            selectQuery.addSelectColumn(new Column("WorkflowExecution", "TIMEOUT_SECONDS"));
            selectQuery.addSelectColumn(new Column("WorkflowExecution", "EXECUTION_TIME"));
            // Only executions whose STATUS equals InProgress are fetched; every other status is
            // left untouched.
            selectQuery.setCriteria(new Criteria(new Column("WorkflowExecution", "STATUS"), "InProgress", QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // A null or empty result means nothing is in progress, so nothing is logged after the
            // entry message.
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("WorkflowExecution");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long executionID = row.getLong("WORKFLOW_EXECUTION_ID");
                    Long eventID = row.getLong("EVENT_ID");
                    Long timeOutSec = row.getLong("TIMEOUT_SECONDS");
                    Long currentMillis = SyMUtil.getCurrentTimeInMillis();
                    Long executionTime = row.getLong("EXECUTION_TIME");
                    // Example: a timeout of 600000 with 120000 elapsed since EXECUTION_TIME leaves
                    // 480000; with 700000 elapsed the result is -100000, which the next line
                    // replaces.
                    Long remainingTime = timeOutSec - (currentMillis - executionTime);
                    // an already expired timeout is given a short grace period
                    remainingTime = remainingTime < 0L ? 30000L : remainingTime;

                    GroupEventProperties groupEventProperties = new GroupEventProperties();
                    // the event id has no setter, so it is set through reflection
                    Field groupEventId = GroupEventProperties.class.getDeclaredField("groupEventId");
                    groupEventId.setAccessible(true);
                    // If the field does not exist or cannot be set, the reflection call throws and
                    // the outer catch ends the whole pass.
                    groupEventId.set(groupEventProperties, eventID);
                    Properties groupNotifyProps = new Properties();
                    groupNotifyProps.put("workflowExecutionID", executionID);
                    // The custom properties carry the execution ID and event type with the
                    // notification.
                    groupNotifyProps.put("event", "DEVICE_EVENT");
                    groupEventProperties.setCustomProperties(groupNotifyProps);
                    groupEventProperties.setTimeOut(remainingTime);

                    ArrayList deviceArray = WorkflowCommonUtil.getAssociatedDeviceList(executionID, true);
                    ArrayList respondedDeviceArray = WorkflowCommonUtil.getRespondedDeviceList(executionID);

                    // Copying keeps the associated list unchanged while responded devices are
                    // removed. For example, devices [1, 2, 3] with responded [2] leave [1, 3].
                    // removeAll drops every occurrence of a responded device.
                    ArrayList yetToRespondDeviceArray = new ArrayList(deviceArray);
                    yetToRespondDeviceArray.removeAll(respondedDeviceArray);
                    List<String> listeners = WorkflowCommonUtil.getExecutionStatusListeners();
                    // Listeners are attached to the per-execution action name first, and the
                    // pending devices are then registered under that same name.
                    GroupEventNotifier.addEventListenerForAction("WorkflowExecutionStatusUpdate_" + executionID, listeners);
                    GroupEventNotifier.getInstance().addGroupIdsForNotification(yetToRespondDeviceArray, "WorkflowExecutionStatusUpdate_" + executionID, groupEventProperties);
		            LOGGER.log(Level.INFO, "updated GroupEventNotifier for ExecutionID :{0}", executionID);
                }
                // Logged only when the query returned at least one row.
                LOGGER.log(Level.INFO, "Updated yet to responded devices for all in progress Execution ID");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in updateInProgressGroupEventListener", e);
        }
    }
}
