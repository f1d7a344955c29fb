// Stand-in for the host server's class: a service of the REST framework that the stand-in filters do not need.
package com.me.ems.framework.common.api.filters;

public class APIAuthenticationServiceImpl {
}
