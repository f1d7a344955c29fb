package com.me.workflow.core.models;

import com.adventnet.persistence.DataObject;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One run of a workflow version, handed to the scheduled executor with the workflow and the
 * DataObject it was read from.
 */
@JsonIgnoreProperties(
    ignoreUnknown = true
)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY
)
public class WorkflowExecution {

    /**
     * State of the run while it is being handed to the executor.
     */
    public enum Status {
        RUNNING
    }

    private Long workflowExecutionID;
    private Workflow workflow;
    private DataObject workflowDO;
    /**
     * 2 for an immediate run, 1 otherwise.
     */
    private Integer actionType;
    private Status status;

    public Long getWorkflowExecutionID() {
        return workflowExecutionID;
    }

    public void setWorkflowExecutionID(Long workflowExecutionID) {
        this.workflowExecutionID = workflowExecutionID;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    public DataObject getWorkflowDO() {
        return workflowDO;
    }

    public void setWorkflowDO(DataObject workflowDO) {
        this.workflowDO = workflowDO;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }


    public void setStatus(Status status) {
        this.status = status;
    }
}
