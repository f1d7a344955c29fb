// Stand-in for the host server's class: the roles a call needs, all of them; the stand-in user has every role.
package com.me.eafw.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.security.RolesAllowed;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AllRolesMatched {
    RolesAllowed value();
}
