/*
 * Marks a class as a service route under one or more names and a scheme. mainThread defaults to
 * false and has the same name as the flag ComponentService reads from JSON.
 */
package com.fenvolin.lib.router.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface RouteService {

    /**
     * @return 路由节点, 用于代码中引用
     */
    String[] name();

    /**
     * @return 路由的 scheme
     */
    String scheme() default "kdbridge";

    /**
     * @return 是否运行在主线程
     */
    boolean mainThread() default false;
}
