/*
 * Reads and writes workflow execution records through the persistence layer that SyMUtil returns.
 * Starting an execution writes one WorkflowExecution row and one InProgress
 * WFStageExecutionSummary row for each stage, all in a single update. Other methods attach an
 * event id, list a workflow's recent executions, load one execution's full definition graph and
 * report which resources responded at each stage. WFStageExecution rows link to summaries by
 * STAGE_EXECUTION_SUMMARY_ID, and summaries link to executions by WORKFLOW_EXECUTION_ID. The class
 * keeps no state, and each method builds its own query.
 */
package com.me.workflow.core.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.workflow.core.models.Workflow;
import com.me.workflow.core.util.WorkflowCommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WorkflowExecutionDAOImpl implements WorkflowExecutionDAO{
	@Override
	public DataObject getWorkflowExecutionDO(final Long workflowExecutionID) throws Exception {
		final SelectQuery selectQuery = WorkflowDBUtil.getWorkflowExecutionQuery();
		selectQuery.addSelectColumn(new Column("Workflow","*"));
		selectQuery.addSelectColumn(new Column("WorkflowVersions","*"));
		selectQuery.addSelectColumn(new Column("Stage","*"));
		selectQuery.addSelectColumn(new Column("WFStageFlow","*"));
		selectQuery.addSelectColumn(new Column("WFSwitchStage","*"));
		selectQuery.addSelectColumn(new Column("EIExpressionGroup","*"));
		selectQuery.addSelectColumn(new Column("EIExpression", "*"));
		selectQuery.addSelectColumn(new Column("WFModuleActionMapping", "*"));
		// The inner joins drop the execution from the result unless its version, its workflow and
		// at least one stage of that version exist; the left joins only add optional rows such as
		// flows, switch conditions and action mappings.
		selectQuery.addJoin(new Join("WorkflowExecution", "WorkflowVersions", new String[]{"WORKFLOW_VERSION_ID"}, new String[]{"WORKFLOW_VERSION_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("WorkflowVersions", "Workflow", new String[]{"WORKFLOW_ID"}, new String[]{"WORKFLOW_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("WorkflowVersions", "Stage", new String[]{"WORKFLOW_VERSION_ID"}, new String[]{"WORKFLOW_VERSION_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Stage", "WFStageFlow", new String[]{"STAGE_ID"}, new String[]{"STAGE_ID"},Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Stage", "WFSwitchStage", new String[]{"STAGE_ID"}, new String[]{"SOURCE_STAGE_ID"},Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("WFSwitchStage", "EIExpressionGroup", new String[]{"EXPRESSION_GROUP_ID"}, new String[]{"EXPRESSION_GROUP_ID"},Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("EIExpressionGroup", "EIExpression", new String[]{"EXPRESSION_GROUP_ID"}, new String[]{"EXPRESSION_GROUP_ID"},Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Stage", "WFModuleActionMapping", new String[]{"STAGE_ID"}, new String[]{"STAGE_ID"},Join.LEFT_JOIN));
		// EQUAL matches the execution id exactly, so at most one execution's graph is
		// returned.
		final Criteria criteria = new Criteria(new Column("WorkflowExecution", "WORKFLOW_EXECUTION_ID"), workflowExecutionID, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);                                                           
		// The result covers all selected tables, so the caller can read the workflow definition
		// that was in force for this execution from one DataObject.
		final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		return dataObject;
	}

	@Override
	public DataObject saveWorkflowExecution(final Workflow workflow) throws Exception{
		DataObject workflowExecutionDO = SyMUtil.getPersistence().constructDataObject();
		final Row workflowExecutionRow = new Row("WorkflowExecution");
		// The start time, the logged-in user and the version come from the current request, so
		// this must run on a thread where DMUserHandler can resolve the login id.
		workflowExecutionRow.set("EXECUTION_TIME", SyMUtil.getCurrentTime()); 
		final Long currentUserLoginId = DMUserHandler.getLoginId();
		workflowExecutionRow.set("EXECUTED_BY", currentUserLoginId);
		workflowExecutionRow.set("WORKFLOW_VERSION_ID", workflow.getWorkflowVersionID());
		workflowExecutionRow.set("STATUS", "InProgress");
		workflowExecutionRow.set("EXECUTION_MODE", "Manual");
		// The timeout grows from the stage count computed from the workflow model, so it must be
		// set before the stage rows are added.
		final int stageCount =  WorkflowCommonUtil.getStageCount(workflow);
		final Long timeOut = WorkflowCommonUtil.getWorkflowExecutionTimeOut(stageCount);
		workflowExecutionRow.set("TIMEOUT_SECONDS", timeOut);
		workflowExecutionDO.addRow(workflowExecutionRow);
		// The stage summary rows are added to the same DataObject, so the single update below
		// writes the execution row and all its stage rows together.
		workflowExecutionDO=saveStageExecution(workflow, workflowExecutionDO);
		// The returned DataObject is the one the persistence update hands back, which is where
		// callers should read stored values.
		return SyMUtil.getPersistence().update(workflowExecutionDO);
	}
	private static DataObject saveStageExecution(final Workflow workflow,DataObject workflowExecutionDO) throws Exception {
		// Here the DataObject always holds the execution row just added; for a null or empty one,
		// the input is returned unchanged and no stage rows are made.
		if(workflowExecutionDO!=null && !workflowExecutionDO.isEmpty()) {
			final Row workflowExecutionRow = workflowExecutionDO.getFirstRow("WorkflowExecution");
			// Each key of the stages map gives exactly one summary row, so a workflow with three
			// stages yields three InProgress rows.
			for (final Long stageID : workflow.getStages().keySet()) {
				final Row stageExecutionRow = new Row("WFStageExecutionSummary");
				// The id is copied from the execution row before it has been saved, so both rows
				// must stay in this one DataObject for the link to be written consistently.
				stageExecutionRow.set("WORKFLOW_EXECUTION_ID",workflowExecutionRow.get("WORKFLOW_EXECUTION_ID"));
				stageExecutionRow.set("STAGE_ID",stageID);
				stageExecutionRow.set("STATUS","InProgress");
				workflowExecutionDO.addRow(stageExecutionRow);
			}
		}
		return workflowExecutionDO;
	}
	@Override
	public DataObject getWorkflowExecutionDeviceList(final Long workflowExecutionID,final boolean isAllComputer)throws Exception {
		DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
		// Only the all-computers case runs a query, and it returns every resource the
		// managed-resources query selects; when the flag is false, the empty DataObject made above
		// is returned.
		if(isAllComputer) {
			final SelectQuery selectQuery = WorkflowCommonUtil.getEIManagedResourcesQuery();
			dataObject = SyMUtil.getPersistence().get(selectQuery);
			return dataObject;
		}
		return dataObject;
	}
	
	@Override
	public DMDataSetWrapper getRespondedDeviceList(final Long workflowExecutionID) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFStageExecution"));
		selectQuery.addJoin(new Join("WFStageExecution", "WFStageExecutionSummary", new String[] { "STAGE_EXECUTION_SUMMARY_ID" }, new String[] { "STAGE_EXECUTION_SUMMARY_ID" }, Join.INNER_JOIN));
		// Distinct makes a resource that responded at several stages appear once, and the alias
		// lets readers of the wrapper fetch it by the name RESOURCE_ID.
		Column column = new Column("WFStageExecution", "RESOURCE_ID").distinct();
		column.setColumnAlias("RESOURCE_ID");
		selectQuery.addSelectColumn(column);
		selectQuery.setCriteria(new Criteria(new Column("WFStageExecutionSummary", "WORKFLOW_EXECUTION_ID"), workflowExecutionID, QueryConstants.EQUAL));
		
		return DMDataSetWrapper.executeQuery(selectQuery);

	}

	@Override
	public void updateEventIDForExecution(Long workflowExecutionID, Long eventID) throws Exception {
		final UpdateQuery updateQuery = new UpdateQueryImpl("WorkflowExecution");
		// Sets EVENT_ID directly in the database, with no prior read, on the execution row whose
		// id matches.
		updateQuery.setUpdateColumn("EVENT_ID", eventID);
		updateQuery.setCriteria(new Criteria(new Column("WorkflowExecution", "WORKFLOW_EXECUTION_ID"), workflowExecutionID, QueryConstants.EQUAL));
		SyMUtil.getPersistence().update(updateQuery);
	}
	
	@Override
	public DataObject getWorkflowExecutionList(final Long workflowID) throws Exception {
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkflowExecution"));
		selectQuery.addSelectColumn(new Column("WorkflowExecution", "WORKFLOW_VERSION_ID"));
		selectQuery.addSelectColumn(new Column("WorkflowExecution", "WORKFLOW_EXECUTION_ID"));
		selectQuery.addSelectColumn(new Column("WorkflowExecution", "EXECUTION_TIME"));
		selectQuery.addSelectColumn(new Column("WorkflowExecution", "EXECUTION_MODE"));
		selectQuery.addSelectColumn(new Column("WorkflowExecution", "EXECUTED_BY"));
		selectQuery.addSelectColumn(new Column("WorkflowExecution", "STATUS"));

		
		// The joins up to Workflow let one workflow id select executions of every version of that
		// workflow.
		selectQuery.addJoin(new Join("WorkflowExecution", "WorkflowVersions", new String[] { "WORKFLOW_VERSION_ID" },
				new String[] { "WORKFLOW_VERSION_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("WorkflowVersions", "Workflow", new String[] { "WORKFLOW_ID" },
				new String[] { "WORKFLOW_ID" }, Join.INNER_JOIN));

		Criteria criteria = new Criteria(new Column("Workflow", "WORKFLOW_ID"), workflowID, QueryConstants.EQUAL);
		
		long fromDay = (SyMUtil.getCurrentTimeInMillis() - (TimeUnit.DAYS.toMillis(30)));	// Show only executions of the last 30 days
		// The cut-off is in milliseconds: with a current time of 3,000,000,000,000, subtracting 30
		// days (2,592,000,000 ms) gives 2,997,408,000,000.
		criteria = criteria.and(new Criteria(new Column("WorkflowExecution", "EXECUTION_TIME"), fromDay, 4));
		selectQuery.setCriteria(criteria);
		
		// Passing false as the ascending flag sorts by execution time in descending order, newest
		// execution first.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("WorkflowExecution", "EXECUTION_TIME"), false));
		
		return SyMUtil.getPersistence().get(selectQuery);
	}
	
	/*
	 * Fetches per stage of the given workflow execution:
	 * {WORKFLOW_EXECUTION_ID, EXECUTION_TIME, EXECUTED_BY, EXECUTION_MODE,
	 * WORKFLOW_EXECUTION_STATUS, STAGE_ID, STAGE_EXECUTION_STATUS, STATUS,
	 * RESOURCE_COUNT, RESPONDED_RESOURCE_COUNT}
	 * When resourceIDs is not empty, only those resources are counted.
	 */
	@Override
	public DMDataSetWrapper getExecutionSummaryDO(final Long workflowExecutionID,final List<Long> resourceIDs) throws Exception {
		final SelectQuery summaryQuery = new SelectQueryImpl(Table.getTable("WorkflowExecution"));
		final Column wfExecutionIDCol = new Column("WorkflowExecution", "WORKFLOW_EXECUTION_ID");
		final Column executionTimeCol = new Column("WorkflowExecution", "EXECUTION_TIME");
		final Column executedByCol = new Column("WorkflowExecution", "EXECUTED_BY");
		final Column executionModeCol = new Column("WorkflowExecution", "EXECUTION_MODE");
		final Column wfExecutionStatusCol = new Column("WorkflowExecution", "STATUS");
		// The execution and stage summary tables both have a STATUS column, so aliases keep the
		// two apart; the WFStageExecution status keeps its own name.
		wfExecutionStatusCol.setColumnAlias("WORKFLOW_EXECUTION_STATUS");
		final Column stageIDCol = new Column("WFStageExecutionSummary", "STAGE_ID");
		final Column stageExecutionStatusCol = new Column("WFStageExecutionSummary", "STATUS");
		stageExecutionStatusCol.setColumnAlias("STAGE_EXECUTION_STATUS");
		final Column stageStatusCol = new Column("WFStageExecution", "STATUS");
		// Rows are grouped by stage and stage status, so RESOURCE_COUNT counts distinct resources
		// per stage and status: resources 1, 1 and 2 with one status give 2.
		final Column respondedCountCol = new Column("WFStageExecution", "RESOURCE_ID").distinct().count();
		respondedCountCol.setColumnAlias("RESOURCE_COUNT");
		summaryQuery.addSelectColumn(wfExecutionIDCol);
		summaryQuery.addSelectColumn(executionTimeCol);
		summaryQuery.addSelectColumn(executedByCol);
		summaryQuery.addSelectColumn(wfExecutionStatusCol);
		summaryQuery.addSelectColumn(executionModeCol);
		summaryQuery.addSelectColumn(stageIDCol);
		summaryQuery.addSelectColumn(stageExecutionStatusCol);
		summaryQuery.addSelectColumn(stageStatusCol);
		summaryQuery.addSelectColumn(respondedCountCol);
		// The subquery counts distinct responding resources across all stages of the execution, so
		// a resource seen at two stages counts once in the total.
		final SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WFStageExecution"));
		final Column respondedCount = new Column("WFStageExecution", "RESOURCE_ID").distinct().count();
		respondedCount.setColumnAlias("RESPONDED_RESOURCE_COUNT");
		subQuery.addSelectColumn(respondedCount);
		final Column wfExecutionID = new Column("WFStageExecutionSummary", "WORKFLOW_EXECUTION_ID");
		subQuery.addSelectColumn(wfExecutionID);
		subQuery.addJoin(new Join("WFStageExecution", "WFStageExecutionSummary", new String[] { "STAGE_EXECUTION_SUMMARY_ID" }, new String[] { "STAGE_EXECUTION_SUMMARY_ID" }, Join.INNER_JOIN));
		// Grouping by the execution id alone, under this filter, gives the derived table one row,
		// or none if nothing responded.
		subQuery.setCriteria(new Criteria(Column.getColumn("WFStageExecutionSummary","WORKFLOW_EXECUTION_ID"), workflowExecutionID, QueryConstants.EQUAL));
		final ArrayList groupByList = new ArrayList();
		groupByList.add(wfExecutionID);
		final GroupByClause groupBy = new GroupByClause(groupByList);
		subQuery.setGroupByClause(groupBy);
	    final DerivedTable derivedTable = new DerivedTable("RESPONDED_RESOURCES",subQuery);
		final Column totalRespondedCount = new Column("RESPONDED_RESOURCES", "RESPONDED_RESOURCE_COUNT");
		summaryQuery.addSelectColumn(totalRespondedCount);
		summaryQuery.addJoin(new Join("WorkflowExecution", "WFStageExecutionSummary", new String[] { "WORKFLOW_EXECUTION_ID" }, new String[] { "WORKFLOW_EXECUTION_ID" }, Join.INNER_JOIN));
		summaryQuery.addJoin(new Join("WFStageExecutionSummary", "WFStageExecution", new String[] { "STAGE_EXECUTION_SUMMARY_ID" }, new String[] { "STAGE_EXECUTION_SUMMARY_ID" }, Join.LEFT_JOIN));
		// This is a left join, so an execution with no stage-execution rows still returns its
		// stages, with a null RESPONDED_RESOURCE_COUNT and a RESOURCE_COUNT of zero.
		summaryQuery.addJoin(new Join(Table.getTable("WorkflowExecution"), derivedTable, new String[] { "WORKFLOW_EXECUTION_ID" }, new String[] { "WORKFLOW_EXECUTION_ID" }, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(new Column("WorkflowExecution", "WORKFLOW_EXECUTION_ID"), workflowExecutionID, QueryConstants.EQUAL);
		// resourceIDs must not be null, and an empty list means no filter. The filter is on the
		// left-joined column, so stages with no matching rows drop out. The derived table's total
		// is not narrowed by this list.
		if (resourceIDs.size() > 0) {
			criteria = criteria.and(new Criteria(new Column("WFStageExecution", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
		}
		summaryQuery.setCriteria(criteria);
		// Every column selected without an aggregate is listed here, the derived total included,
		// so that the query groups by exactly those columns and the counts are the only
		// aggregates.
		final ArrayList grpByList = new ArrayList();
		grpByList.add(wfExecutionIDCol);
		grpByList.add(executionTimeCol);
		grpByList.add(executedByCol);
		grpByList.add(executionModeCol);
		grpByList.add(wfExecutionStatusCol);
		grpByList.add(stageIDCol);
		grpByList.add(stageExecutionStatusCol);
		grpByList.add(stageStatusCol);
		grpByList.add(totalRespondedCount);
		final GroupByClause groupByClause = new GroupByClause(grpByList);
		summaryQuery.setGroupByClause(groupByClause);

		return DMDataSetWrapper.executeQuery(summaryQuery);
	}
}
