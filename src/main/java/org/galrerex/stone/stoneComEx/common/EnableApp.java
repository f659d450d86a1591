/*
 * Annotation that, when placed on a Spring configuration or application class, imports the App
 * configuration into the context.
 */
package org.galrerex.stone.stoneComEx.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import(App.class)
public @interface EnableApp {
}
