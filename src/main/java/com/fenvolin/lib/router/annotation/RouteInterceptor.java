/*
 * Marks a class as a route interceptor. The default name, a single empty string, means a global
 * interceptor, and priority has no default, so each use must set it.
 */
package com.fenvolin.lib.router.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface RouteInterceptor {

    /**
     * @return 路由节点, 用于代码中引用, 空则为全局拦截器
     */
    String[] name() default {""};

    /**
     * @return 优先级
     */
    int priority();
}
