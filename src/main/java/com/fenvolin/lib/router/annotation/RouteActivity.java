/*
 * Marks a class as an activity route under one or more node names and a scheme. CLASS retention
 * keeps the annotation in bytecode but hides it from runtime reflection.
 */
package com.fenvolin.lib.router.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface RouteActivity {

    /**
     * @return 路由节点
     */
    String[] name();

    /**
     * @return 路由的 scheme
     */
    String scheme() default "kdbridge";

}
