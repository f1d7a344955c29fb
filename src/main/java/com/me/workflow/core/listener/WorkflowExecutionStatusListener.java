/*
 * When a group event completes or times out, writes the overall status of the workflow execution
 * named in the event's properties and a derived status for each of its stage summaries. Completion
 * marks the execution Completed. A timeout picks Completed, PartiallyCompleted or Failed from how
 * many of the event's members responded. Resource counts from WorkflowExecutionDAO are grouped by
 * stage and status, and WorkflowCommonUtil.determineStageStatus turns each group into one status.
 * Those statuses are set on the WFStageExecutionSummary rows fetched with the execution, and
 * everything is saved in one persistence update. The action callbacks only log.
 */
package com.me.workflow.core.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventListener;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.workflow.core.dao.WorkflowExecutionDAO;
import com.me.workflow.core.dao.WorkflowExecutionDAOImpl;
import com.me.workflow.core.util.WorkflowCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkflowExecutionStatusListener implements GroupEventListener
{
    private static final Logger LOGGER = Logger.getLogger(WorkflowExecutionStatusListener.class.getName());

    @Override
    public void onGroupEventCompleted(GroupEventProperties groupEventProperties)
    {
        LOGGER.log(Level.INFO, "inside onGroupEventCompleted WorkflowExecutionStatusListener");
        updateWorkflowExecutionStatus(groupEventProperties, false);
    }

    @Override
    public void onGroupEventTimeOut(GroupEventProperties groupEventProperties)
    {
        LOGGER.log(Level.INFO, "inside onGroupEventTimeOut WorkflowExecutionStatusListener");
        updateWorkflowExecutionStatus(groupEventProperties, true);

    }

    @Override
    public void onActionCompleted(GroupEventProperties groupEventProperties)
    {
        LOGGER.log(Level.INFO, "inside onActionCompleted WorkflowExecutionStatusListener");

    }

    @Override
    public void onActionCleaned(List<GroupEventProperties> list)
    {
        LOGGER.log(Level.INFO, "inside onActionCleaned WorkflowExecutionStatusListener");
    }

    /**
     * Any failure is logged and swallowed, so nothing is written and the caller sees no exception.
     * That includes a missing workflowExecutionID property or a bad count.
     */
    public static void updateWorkflowExecutionStatus(GroupEventProperties groupEventProperties, boolean isTimeOut)
    {
        try
        {
            // The property may be any object whose toString parses as a long; for example, a Long
            // 42 and the string "42" both give 42.
            Long workflowExecutionID = Long.valueOf(groupEventProperties.getProperties().get("workflowExecutionID").toString());
            WorkflowExecutionDAO workflowExecutionDAO = new WorkflowExecutionDAOImpl();
            // The rows of this data set are read below by their STAGE_ID, STATUS and
            // RESOURCE_COUNT columns.
            DMDataSetWrapper summaryDataSet = workflowExecutionDAO.getExecutionSummaryDO(workflowExecutionID, new ArrayList<>());
            int totalResourceCount = groupEventProperties.getMembersList().size();
            // A missing completed-member list counts as zero responses.
            int respondedCount = groupEventProperties.getCompletedMembers() != null ? groupEventProperties.getCompletedMembers().size() : 0;

            String status = "InProgress";
            // On a timeout with 5 members, 5 responses give Completed, 2 give PartiallyCompleted
            // and 0 give Failed; size() is never negative, so one branch always replaces the
            // InProgress default.
            if (isTimeOut)
            {
                if (totalResourceCount == respondedCount)
                {
                    status = "Completed";
                }
                else if (respondedCount > 0)
                {
                    status = "PartiallyCompleted";
                }
                else if (respondedCount == 0)
                {
                    status = "Failed";
                }
            }
            else
            {
                status = "Completed";
            }

            // Fetches the execution row together with its stage summary rows, so that both can be
            // changed and saved in one update.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkflowExecution"));
            selectQuery.addSelectColumn(new Column("WorkflowExecution", "WORKFLOW_EXECUTION_ID"));
            selectQuery.addSelectColumn(new Column("WorkflowExecution", "STATUS"));
            selectQuery.addSelectColumn(new Column("WFStageExecutionSummary", "STAGE_EXECUTION_SUMMARY_ID"));
            selectQuery.addSelectColumn(new Column("WFStageExecutionSummary", "STAGE_ID"));
            selectQuery.addSelectColumn(new Column("WFStageExecutionSummary", "STATUS"));

            // An inner join; the criteria below restrict it to this one execution.
            Join summaryJoin = new Join("WorkflowExecution", "WFStageExecutionSummary", new String[] { "WORKFLOW_EXECUTION_ID" }, new String[] { "WORKFLOW_EXECUTION_ID" }, Join.INNER_JOIN);

            selectQuery.addJoin(summaryJoin);
            selectQuery.setCriteria(new Criteria(new Column("WorkflowExecution", "WORKFLOW_EXECUTION_ID"), workflowExecutionID, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            HashMap<Long, Map<String, Integer>> stageSummaryMap = new HashMap<Long, Map<String, Integer>>();

            // Each row adds its status count to that stage's map, so a stage keeps every status
            // read for it.
            while(summaryDataSet.next())
            {
                Long stageID = (Long)summaryDataSet.getValue("STAGE_ID");
                Map<String, Integer> stageMap = stageSummaryMap.getOrDefault(stageID, new HashMap<String, Integer>());
                String stageStatus = (String)summaryDataSet.getValue("STATUS");
                // The value is unboxed to int, so a null RESOURCE_COUNT throws and aborts the
                // whole update.
                int stageWiseRespondedCount = (Integer)summaryDataSet.getValue("RESOURCE_COUNT");

                // A repeated stage and status pair replaces the earlier count rather than adding
                // to it; for example, stage 7 rows (Success, 3) and (Failed, 1) give {Success=3,
                // Failed=1}.
                stageMap.put(stageStatus, stageWiseRespondedCount);
                stageSummaryMap.put(stageID, stageMap);
            }

            // Each stage is judged against the event's full member count, not against the number
            // of members that responded.
            Map<Long, String> stageSummaryStatus = WorkflowCommonUtil.determineStageStatus(stageSummaryMap, totalResourceCount);

            for(Map.Entry<Long, String> entry : stageSummaryStatus.entrySet())
            {
                Long stageId = entry.getKey();
                String summaryStatus = entry.getValue();

                // The match is on STAGE_ID alone, which is enough because the query already
                // limited the rows to this execution.
                Row summaryExecutionRow = dataObject.getRow("WFStageExecutionSummary", new Criteria(new Column("WFStageExecutionSummary", "STAGE_ID"), stageId, QueryConstants.EQUAL));
                summaryExecutionRow.set("STATUS", summaryStatus);
                dataObject.updateRow(summaryExecutionRow);
            }

            // The criteria admit only this execution's WorkflowExecution row, so looking it up by
            // table name finds that row.
            Row workflowExecutionRow = dataObject.getRow("WorkflowExecution");
            workflowExecutionRow.set("STATUS", status);
            dataObject.updateRow(workflowExecutionRow);
            // The stage and execution changes are written together in one call, after all rows
            // have been changed in memory.
            SyMUtil.getPersistence().update(dataObject);

            LOGGER.log(Level.INFO, "Workflow Execution ID : {0} status -{1} updated in db", new Object[] { workflowExecutionID, status });
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in updateWorkflowExecutionStatus", e);
        }
    }
}
