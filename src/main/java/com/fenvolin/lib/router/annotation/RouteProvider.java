/*
 * Marks a class as a provider under one or more names. singleton defaults to false and tag to an
 * empty string. CLASS retention keeps both out of runtime reflection.
 */
package com.fenvolin.lib.router.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface RouteProvider {

    /**
     * @return 路由节点, 用于代码中引用
     */
    String[] name();

    /**
     * @return 是否单例
     */
    boolean singleton() default false;

    /**
     * @return 标签, 默认为空
     */
    String tag() default "";
}
