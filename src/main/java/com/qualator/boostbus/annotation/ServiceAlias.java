package com.qualator.boostbus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a method as a service under a name (ServiceRegistry). The method takes one Bundle;
 * with runInBackground it runs on the bus executor when called through callService.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServiceAlias {
    String name();

    boolean runInBackground() default false;
}
