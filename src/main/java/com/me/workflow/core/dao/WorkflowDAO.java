/*
 * Persistence operations for workflows. They load a workflow's data object, write versioned
 * workflow and stage rows, fetch one version together with its stages, and change status for
 * trash, restore and delete. createOrUpdateWorkflowDO must come before persistStageDO, because the
 * latter reads the version row the former marks as latest.
 */
package com.me.workflow.core.dao;

import com.adventnet.persistence.DataObject;
import com.me.workflow.core.models.Stage;
import com.me.workflow.core.models.Workflow;

import java.util.List;
import java.util.Map;

public interface WorkflowDAO {

    public DataObject getWorkflowDO(Long workflowID) throws Exception;

    public DataObject createOrUpdateWorkflowDO(Workflow workflow, DataObject workflowDO) throws Exception;

    public Map persistStageDO(Map<Long, Stage> stages, DataObject workflowDO) throws Exception;

    public boolean moveWorkflowToTrash(List<Long> workflowIDs) throws Exception;
    
    public boolean restoreWorkflow(Long workflowID) throws Exception;
    
    public boolean deleteWorkflow(List<Long> workflowIDs) throws Exception;
    
    public DataObject getLatestWorkflowDO(Long workflowID, Long versionID) throws Exception;
    
    public DataObject getWorkflowStageList(List workflowIDs) throws Exception;

}
