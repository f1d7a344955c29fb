/*
 * JAX-RS Application whose resource set is every controller class that JerseyControllerLoader has
 * registered under the WORKFLOWAPI provider; it declares no classes itself.
 */
package com.me.workflow.core.jersey;

import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.Set;

import javax.ws.rs.core.Application;

public class WorkflowApplicationLoader extends Application
{
    @Override
    public Set<Class<?>> getClasses()
    {
        final Set<Class<?>> classes = JerseyControllerLoader.getInstance().getAllControllersForProvider(WorkflowProvider.WORKFLOWAPI);
        return classes;
    }
}
