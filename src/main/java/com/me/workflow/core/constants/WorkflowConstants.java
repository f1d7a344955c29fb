/*
 * Shared string constants for workflow code. They cover configuration keys that name API and
 * implementation classes, the library type tags action and sensor, a method name for library
 * details, a logger name, a separator and a code marking an edited extension.
 */
package com.me.workflow.core.constants;

public class WorkflowConstants {

    public static final String WORKFLOW_DATA_API = "WORKFLOW_DATA_API_CLASS";
    public static final String SENSOR_LIBRARY_DETAILS = "getLibraryDetails";
    public static final String LIBRARY_TYPE_ACTION = "action";
    public static final String LIBRARY_TYPE_SENSOR = "sensor";
    public static final String WORKFLOW_LOGGER = "WorkflowLogger";
    public static final String STAGE_API_CLASS = "STAGE_API_CLASS";
    public static final String UNDERSCORE = "_";
    public static final String MODULE_API_CLASS = "MODULE_API_CLASS";
    public static final String IMPL_CLASS = "IMPL_CLASS";
    public static final String EXTENSION_EDITED = "EAEX002";
}
