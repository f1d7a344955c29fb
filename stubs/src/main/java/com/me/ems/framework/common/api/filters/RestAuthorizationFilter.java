// Stand-in for the host server's class: sign-in is not rebuilt, every request passes.
package com.me.ems.framework.common.api.filters;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

public class RestAuthorizationFilter implements ContainerRequestFilter {
    @Override
    public void filter(ContainerRequestContext requestContext) {
    }
}
