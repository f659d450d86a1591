/*
 * Method-level marker kept at runtime, inherited and documented, carrying a string value that
 * defaults to empty and an int result that defaults to 1.
 */
package org.galrerex.stone.stoneComEx.common.component.base;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LogWatch {
   String value() default "";

   int result() default 1;
}
