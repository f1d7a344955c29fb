/*
 * Jackson-bound model of one workflow stage, holding its identity, descriptive text, input
 * parameters, execution settings and nested child stages. Fields are serialized directly whatever
 * their visibility. Unknown JSON properties are skipped on input and null fields are left out of
 * output. WorkflowStageAPI implementations receive it when storing a stage's parameters and
 * children.
 */
package com.me.workflow.core.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedList;
import java.util.List;

@JsonIgnoreProperties(
    ignoreUnknown = true
)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY
)
public class Stage {

    /**
     * The ID is a boxed Long, so a stage without an ID stays null and is omitted from output.
     */
    private Long stageID;
    private String name;
    private String description;
    private List<InputParameter> inputParameters;
    private String type;
    private String executionEnvironment;
    private String notifyPolicy;
    private String timeoutPolicy;
    /**
     * NON_NULL cannot omit a primitive, so this field is always written and reads as 0 when unset.
     */
    private int timeoutSeconds;
    /**
     * The list is a raw LinkedList, so Jackson fills it with untyped values, such as maps for JSON
     * objects, rather than Stage instances.
     */
    private LinkedList childStages;

    public Long getStageID() {
        return stageID;
    }

    public void setStageID(Long stageID) {
        this.stageID = stageID;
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

    public List<InputParameter> getInputParameters() {
        return inputParameters;
    }

    public void setInputParameters(List<InputParameter> inputParameters) {
        this.inputParameters = inputParameters;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExecutionEnvironment() {
        return executionEnvironment;
    }

    public void setExecutionEnvironment(String executionEnvironment) {
        this.executionEnvironment = executionEnvironment;
    }

    public String getNotifyPolicy() {
        return notifyPolicy;
    }

    public void setNotifyPolicy(String notifyPolicy) {
        this.notifyPolicy = notifyPolicy;
    }

    public String getTimeoutPolicy() {
        return timeoutPolicy;
    }

    public void setTimeoutPolicy(String timeoutPolicy) {
        this.timeoutPolicy = timeoutPolicy;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public LinkedList getChildStages() {
        return childStages;
    }

    public void setChildStages(LinkedList childStages) {
        this.childStages = childStages;
    }
}
