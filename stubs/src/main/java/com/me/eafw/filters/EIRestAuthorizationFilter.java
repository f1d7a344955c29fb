// Stand-in for the host server's class: authorization is not rebuilt, every request passes.
package com.me.eafw.filters;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

public class EIRestAuthorizationFilter implements ContainerRequestFilter {
    @Override
    public void filter(ContainerRequestContext requestContext) {
    }
}
