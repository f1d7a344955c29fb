/*
 * Shared constants for the workflow code: path and key names, execution status and mode strings,
 * workflow state and timeout policy codes, stage types, command and service numbers, role names
 * and property keys.
 */
package com.me.workflow.core.util;

public class WorkflowCommonConstants {
    /**
     * These two name the folders under conf that hold workflow-general.properties.
     */
    public static final String UEMSWORKFLOW = "UEMSWorkflow";
    public static final String ENDPOINT_INTELLIGENCE = "EndpointIntelligence";


    /**
     * Used as the per-version meta folder name and, with UNDERSCORE, as the child meta key prefix,
     * giving workflow_7 for version 7.
     */
    public static final String WORKFLOW = "workflow";
    public static final String WORKFLOWS_META_KEY = "workflows_meta";
    public static final String WORKFLOWS_META_JSON = "workflows-meta.json";

    public static final String INTELLIGENCE = "intelligence";

    /**
     * Matched against WorkflowExecution STATUS when listing running executions for the meta.
     */
    public static final String IN_PROGRESS = "InProgress";
    public static final String COMPLETED = "Completed";
    public static final String PARTIALLY_COMPLETED = "PartiallyCompleted";
    public static final String FAILED = "Failed";

    public static final String WF_EXECUTION_MODE_MANUAL = "Manual";
    public static final String WF_EXECUTION_MODE_SCHEDULED = "Scheduled";
    public static final String WF_EXECUTION_MODE_TRIGGER = "Trigger";

    public static final String OUTPUT = "output";

    public static final String UNDERSCORE = "_";

    public static final String WORKFLOW_EXECUTION_STATUS_UPDATE = "WorkflowExecutionStatusUpdate";





    /**
     * State codes are not in declaration order: draft is 2 and trashed is 3.
     */
    public static final int IN_ACTIVE_WORKFLOW = 0;
    public static final int ACTIVE_WORKFLOW = 1;
    public static final int TRASHED_WORKFLOW = 3;
    public static final int DRAFT_WORKFLOW = 2;
    public static final int DELETED_WORKFLOW = -1;

    public static final String SWITCH = "SWITCH";
    public static final String SENSOR = "SENSOR";
    public static final String REMOTE_ACTION = "REMOTE_ACTION";
    /**
     * A stage of this type, matched ignoring case, is keyed as "0" in the execution meta.
     */
    public static final String START = "START";
    public static final String END = "END";


    public static final int UNLIMITED_TIME_OUT_POLICY = -1;
    public static final int DEFAULT_TIME_OUT_POLICY = 0;
    public static final int USER_DEFINED_TIME_OUT_POLICY = 1;


    public static final int WORKFLOW_AGENT_REQUEST_COMMAND = 3000;
    public static final int WORKFLOW_SERVICE = 1;

    public static final String UEMSWORKFLOW_ADMIN = "UEMSWorkflow_Admin";
    public static final String UEMSWORKFLOW_WRITE = "UEMSWorkflow_Write";
    public static final String UEMSWORKFLOW_READ = "UEMSWorkflow_Read";

    public static final String WORKFLOW_EXECUTION_COUNT = "WORKFLOW_EXECUTION_COUNT";
    public static final String WF_EXECUTION_REFRESH_INTERVAL_START_TIME = "WF_EXECUTION_REFRESH_INTERVAL_START_TIME";
}
