/*
 * Builds the set of JAX-RS classes for the workflow API. The set holds the shared JSON mapping,
 * the authentication, authorization, exception-mapping and response filters and services, and the
 * two workflow controllers. The private constructor leaves only the static method for use. Each
 * call returns a new HashSet, so a caller may change it without affecting later calls.
 */
package com.me.workflow.core.jersey;

import com.me.eafw.filters.EIRestAuthorizationFilter;
import com.me.ems.framework.common.api.filters.APIAuthenticationServiceImpl;
import com.me.ems.framework.common.api.filters.AuthorizationServiceImpl;
import com.me.ems.framework.common.api.filters.ObjectMapperProvider;
import com.me.ems.framework.common.api.filters.Priorities;
import com.me.ems.framework.common.api.filters.ResponseServiceImpl;
import com.me.ems.framework.common.api.filters.RestAuthenticationFilter;
import com.me.ems.framework.common.api.filters.RestAuthorizationFilter;
import com.me.ems.framework.common.api.filters.RestExceptionMapper;
import com.me.ems.framework.common.api.filters.RestResponseFilter;
import com.me.workflow.core.api.v1.controller.WorkflowController;
import com.me.workflow.core.api.v1.controller.WorkflowExecutionController;

import java.util.HashSet;
import java.util.Set;

public class WorkflowJerseyController
{
    private WorkflowJerseyController()
    {

    }

    public static Set<Class<?>> workflowJerseyController()
    {
        final Set<Class<?>> resources = new HashSet<>();

        // These provider and filter classes are registered by class, not as instances.
        resources.add(ObjectMapperProvider.class);
        resources.add(RestAuthenticationFilter.class);
        resources.add(RestAuthorizationFilter.class);
        resources.add(RestExceptionMapper.class);
        resources.add(RestResponseFilter.class);
        resources.add(ResponseServiceImpl.class);
        resources.add(Priorities.class);
        resources.add(AuthorizationServiceImpl.class);
        resources.add(APIAuthenticationServiceImpl.class);
        // This filter is added alongside the common RestAuthorizationFilter; because the result is
        // a Set, adding the same class twice would have no effect.
        resources.add(EIRestAuthorizationFilter.class);

        //Add controller class here --> If controller file is added manually
         resources.add(WorkflowExecutionController.class);
         resources.add(WorkflowController.class);
        
        return resources;
    }
}
