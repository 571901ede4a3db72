// Stand-in for the plug-in framework's marker of an init task that starts itself (for example from a
// bundle lifecycle callback): the framework creates it but does not run it.
package com.qualator.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CheckTask {
}
