/*
 * The single provider key under which workflow Jersey controllers are registered and looked up.
 */
package com.me.workflow.core.jersey;

import com.me.ems.framework.common.core.JerseyControllerLoader;

public enum WorkflowProvider implements JerseyControllerLoader.Provider
{
     WORKFLOWAPI
}
