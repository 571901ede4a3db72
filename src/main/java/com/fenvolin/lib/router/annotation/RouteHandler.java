/*
 * Marks a class as the route handler for each listed scheme. The scheme array has no default, so
 * every use must supply it.
 */
package com.fenvolin.lib.router.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface RouteHandler {

    /**
     * @return 指定需要处理的 Scheme
     */
    String[] scheme();

}
