/*
 * Declares the persistence operations for workflow executions: saving a run of a workflow, loading
 * one by id, listing runs per workflow, reading per-resource summaries, device and responder
 * lists, and attaching an event id.
 */
package com.me.workflow.core.dao;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.persistence.DataObject;
import com.me.workflow.core.models.Workflow;

import java.util.List;

public interface WorkflowExecutionDAO {
    public DataObject saveWorkflowExecution(Workflow workflow) throws Exception;
    public DataObject getWorkflowExecutionDO(Long executionID) throws Exception;
    public DMDataSetWrapper getExecutionSummaryDO(Long executionID,List<Long> resourceIDs) throws Exception;
    public DataObject getWorkflowExecutionList(Long workflowID) throws Exception;
    /**
     * True lists every managed computer; false gives an empty DataObject.
     */
    public DataObject getWorkflowExecutionDeviceList(Long executionID,boolean isAllComputer) throws Exception;
    public DMDataSetWrapper getRespondedDeviceList(Long executionID) throws Exception;
    public void updateEventIDForExecution(Long executionID, Long eventID) throws Exception;
}
