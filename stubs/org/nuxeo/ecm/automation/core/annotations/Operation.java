/*
 * Plain stand-in for the Nuxeo Platform automation operation annotation.
 */
package org.nuxeo.ecm.automation.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fewer attributes than Nuxeo's annotation, which also has since and aliases.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Operation {

    String id();

    String category() default "";

    String label() default "";

    String description() default "";
}
