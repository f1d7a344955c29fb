/*
 * Builds and filters the query behind the workflow list and trash views. getSelectQuery takes the
 * framework's query and, only for WorkflowsListView, left-joins each workflow to its most recent
 * execution through two nested derived tables. It then adds that execution's columns. setCriteria
 * keeps latest versions and narrows by workflow status per view, optionally by a comma-separated
 * id list, and, when an actionID parameter is present, to workflows whose stages map that action,
 * before handing on to the framework's own setCriteria.
 */
package com.me.workflow.core.webclient.retriver;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.workflow.core.util.WorkflowCommonConstants;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkflowsListViewController extends DMViewRetrieverAction {

    private static final Logger LOGGER = Logger.getLogger(WorkflowsListViewController.class.getName());

    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {

        // Other views get the framework's query back untouched; only the list view is extended
        // below.
        SelectQuery query = super.getSelectQuery(customViewId, viewCtx);
        String viewName = viewCtx.getUniqueId();
        if (viewName.equals("WorkflowsListView")) {
            // Innermost query: one row per WORKFLOW_ID with the largest EXECUTION_TIME across
            // executions of all its versions. For example, executions at 100 under version 1 and
            // 250 under version 2 of workflow 7 give the row (7, 250).
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkflowExecution"));
            Column wfIDCol = new Column("WorkflowVersions", "WORKFLOW_ID");
            selectQuery.addSelectColumn(wfIDCol);
            Column maxExecutionTime = new Column("WorkflowExecution", "EXECUTION_TIME").maximum();
            maxExecutionTime.setColumnAlias("MAX_EXECUTION_TIME");
            selectQuery.addSelectColumn(maxExecutionTime);
            selectQuery.addJoin(new Join("WorkflowExecution", "WorkflowVersions", new String[]{"WORKFLOW_VERSION_ID"}, new String[]{"WORKFLOW_VERSION_ID"}, Join.INNER_JOIN));
            ArrayList groupByColumns = new ArrayList();
            groupByColumns.add(wfIDCol);
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setGroupByClause(groupByClause);
            DerivedTable derivedTable = new DerivedTable("LATEST", selectQuery);

            // Outer derived query keeps whole execution rows whose time equals their own workflow's
            // latest time; two executions of one workflow sharing that exact time both survive and
            // can repeat a workflow row.
            SelectQuery latestExecutionQuery = new SelectQueryImpl(Table.getTable("WorkflowExecution"));
            // Selects every execution column plus WORKFLOW_ID, which is what the outer left join
            // at the end matches on.
            latestExecutionQuery.addSelectColumn(new Column("WorkflowExecution", "*"));
            latestExecutionQuery.addSelectColumn(new Column("WorkflowVersions", "WORKFLOW_ID"));
            latestExecutionQuery.addJoin(new Join("WorkflowExecution", "WorkflowVersions", new String[]{"WORKFLOW_VERSION_ID"}, new String[]{"WORKFLOW_VERSION_ID"}, Join.INNER_JOIN));
            // The join matches on time; the criteria keeps it to the execution's own workflow, so
            // another workflow's maximum at the same time does not match.
            latestExecutionQuery.addJoin(new Join(Table.getTable("WorkflowExecution"), derivedTable, new String[]{"EXECUTION_TIME"}, new String[]{"MAX_EXECUTION_TIME"}, Join.INNER_JOIN));
            latestExecutionQuery.setCriteria(new Criteria(new Column("WorkflowVersions", "WORKFLOW_ID"), new Column("LATEST", "WORKFLOW_ID"), QueryConstants.EQUAL));
            // Aliasing this derived table as WorkflowExecution makes the WorkflowExecution columns
            // selected below read from the latest-execution row.
            DerivedTable latestExecutionTable = new DerivedTable("WorkflowExecution", latestExecutionQuery);
            // A left join, unlike the inner joins inside, so workflows never executed still appear
            // with empty execution columns.
            query.addJoin(new Join(Table.getTable("WorkflowVersions"), latestExecutionTable, new String[]{"WORKFLOW_ID"}, new String[]{"WORKFLOW_ID"}, Join.LEFT_JOIN));
            // With LATEST_VERSION filtering in setCriteria, each latest workflow version pairs
            // with its workflow's latest execution, whichever version ran it.
            query.addSelectColumn(new Column("WorkflowExecution", "WORKFLOW_EXECUTION_ID"));
            query.addSelectColumn(new Column("WorkflowExecution", "EXECUTION_TIME"));
            query.addSelectColumn(new Column("WorkflowExecution", "EXECUTED_BY"));
            query.addSelectColumn(new Column("WorkflowExecution", "STATUS"));
            query.addSelectColumn(new Column("WorkflowExecution", "EXECUTION_MODE"));
            query.addSelectColumn(new Column("WorkflowExecution", "WORKFLOW_VERSION_ID"));

        }
        return query;

    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        // Every criteria change below happens inside the try, so a failure part way keeps whatever
        // was already set and still reaches the framework's setCriteria.
        String viewName = "";
        try {
            HttpServletRequest request = viewCtx.getRequest();
            viewName = viewCtx.getUniqueId();
            String workflowIDStr = DMIAMEncoder.encodeSQL(request.getParameter("workflowIds"));
            String actionId = DMIAMEncoder.encodeSQL(request.getParameter("actionID"));
            // Every branch starts from LATEST_VERSION true; a view name other than the two handled
            // sets no criteria here unless actionID is present.
            Criteria criteria = new Criteria(new Column("WorkflowVersions", "LATEST_VERSION"), true, QueryConstants.EQUAL);

            if (viewName.equals("WorkflowsListView")) {
                // With both encoded values null, both the trashed and deleted status constants go
                // into the status condition; a request carrying either parameter uses only the
                // deleted constant.
                if (actionId == null && workflowIDStr == null) {
                    criteria = criteria.and(new Criteria(new Column("Workflow", "STATUS"), new int[]{WorkflowCommonConstants.TRASHED_WORKFLOW, WorkflowCommonConstants.DELETED_WORKFLOW}, 9));
                } else {
                    criteria = criteria.and(new Criteria(new Column("Workflow", "STATUS"), new int[]{WorkflowCommonConstants.DELETED_WORKFLOW}, 9));
                }
                // An empty string is skipped; otherwise "3,8" becomes the strings "3" and "8" in
                // an IN condition on Workflow.WORKFLOW_ID.
                if (workflowIDStr != null && !workflowIDStr.isEmpty()) {
                    String[] workflowIds = workflowIDStr.split(",");
                    criteria = criteria.and(new Criteria(new Column("Workflow", "WORKFLOW_ID"), (Object[]) workflowIds, QueryConstants.IN));
                }
                selectQuery.setCriteria(criteria);
            } else if (viewName.equals("WorkflowsListTrashView")) {
                criteria = criteria.and(new Criteria(new Column("Workflow", "STATUS"), WorkflowCommonConstants.TRASHED_WORKFLOW, QueryConstants.EQUAL));
                selectQuery.setCriteria(criteria);
            }
            //Setting the criteria while making actions
            if (actionId != null) {
                // Parsed before any join is added, so a non-numeric actionID throws straight to
                // the catch with no extra joins on the query.
                Long actionID = Long.parseLong(actionId);
                // These inner joins drop workflows whose version has no stage mapped to the
                // action; a version with several matching mappings yields one row per mapping.
                selectQuery.addJoin(new Join("Workflow", "WorkflowVersions", new String[]{"WORKFLOW_ID"}, new String[]{"WORKFLOW_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("WorkflowVersions", "Stage", new String[]{"WORKFLOW_VERSION_ID"}, new String[]{"WORKFLOW_VERSION_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Stage", "WFModuleActionMapping", new String[]{"STAGE_ID"}, new String[]{"STAGE_ID"}, Join.INNER_JOIN));
                Criteria actionCriteria = new Criteria(new Column("WFModuleActionMapping", "ACTION_ID"), actionID, QueryConstants.EQUAL);
                criteria = criteria.and(actionCriteria);
                // Replaces the criteria set above with the same conditions plus the action match,
                // so the view's status and id filters still apply.
                selectQuery.setCriteria(criteria);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in WorkflowsListViewController setCriteria ", e);
        }
        // Runs after success or failure alike, so the framework's own criteria handling always
        // follows.
        super.setCriteria(selectQuery, viewCtx);
    }
}
