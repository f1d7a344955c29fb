/*
 * Resolves workflow service implementations by name through the inherited getImplClassInstance
 * lookup. The core API instance is cached in a static field. Module, stage and sensor APIs are
 * looked up again on every call. Their key is the uppercased name, the UNDERSCORE constant and a
 * suffix constant for each kind, and a null name returns null.
 */
package com.me.workflow.core.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.eafw.factory.sensors.SensorsAPI;
import com.me.eafw.factory.workflow.ModuleActionAPI;
import com.me.workflow.core.constants.WorkflowConstants;

public class WorkflowFactoryProvider extends ApiFactoryProvider {
    private static WorkflowCoreAPI workflowCoreAPI = null;

    public WorkflowFactoryProvider() {
    }

    public static WorkflowCoreAPI getWorkflowCoreAPI() {
        // A null result from the lookup is not cached, so the next call looks it up again.
        if (workflowCoreAPI == null) {
            workflowCoreAPI = (WorkflowCoreAPI)getImplClassInstance(WorkflowConstants.WORKFLOW_DATA_API);
        }

        return workflowCoreAPI;
    }

    public static ModuleActionAPI getModuleActionAPI(String moduleName) {
        // For example, the name "abc" becomes "ABC" followed by UNDERSCORE and MODULE_API_CLASS.
        return moduleName != null ? (ModuleActionAPI)getImplClassInstance(moduleName.toUpperCase() + WorkflowConstants.UNDERSCORE + WorkflowConstants.MODULE_API_CLASS) : null;
    }

    public static WorkflowStageAPI getWorkflowStageAPI(String stageName) {
        return stageName != null ? (WorkflowStageAPI)getImplClassInstance(stageName.toUpperCase() + WorkflowConstants.UNDERSCORE + WorkflowConstants.STAGE_API_CLASS) : null;
    }

    public static SensorsAPI getSensorStageAPI(String stageName) {
        return stageName != null ? (SensorsAPI)getImplClassInstance(stageName.toUpperCase() + WorkflowConstants.UNDERSCORE + WorkflowConstants.IMPL_CLASS) : null;
    }
}
