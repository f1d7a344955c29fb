/*
 * Carries a whole workflow definition as exchanged in JSON: identity and version fields, author
 * and creation time, and the stages keyed by numeric id. Jackson maps it through its fields,
 * ignores unknown properties and leaves null wrapper fields out of output. The int fields status
 * and version can never be null, so they are always written, as 0 when unset.
 */
package com.me.workflow.core.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;

/**
 * A workflow definition with its stages keyed by stage id. Unknown JSON properties are ignored,
 * null fields are left out of output, and private fields are serialized directly.
 */
@JsonIgnoreProperties(
    ignoreUnknown = true
)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY
)
public class Workflow {

    /**
     * Stays the same across saves; the definition tests see version go from 1 to 2 when a
     * definition is saved again under the same workflowID.
     */
    private Long workflowID;
    private Long workflowVersionID;
    private String name;
    private String description;
    /**
     * Primitive, so it defaults to 0 and is always serialized even though null fields are left
     * out.
     */
    private int status;
    private int version;
    private Long createdBy;
    private Long createdTime;
    /**
     * A LinkedHashMap keeps stages in the order they were read, so they serialize in that order;
     * when read back from the API the start stage sits under key 0.
     */
    private LinkedHashMap<Long, Stage> stages;

    public Long getWorkflowID() {
        return workflowID;
    }

    public void setWorkflowID(Long workflowID) {
        this.workflowID = workflowID;
    }

    public Long getWorkflowVersionID() {
        return workflowVersionID;
    }

    public void setWorkflowVersionID(Long workflowVersionID) {
        this.workflowVersionID = workflowVersionID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public LinkedHashMap<Long, Stage> getStages() {
        return stages;
    }

    public void setStages(LinkedHashMap<Long, Stage> stages) {
        this.stages = stages;
    }
}
