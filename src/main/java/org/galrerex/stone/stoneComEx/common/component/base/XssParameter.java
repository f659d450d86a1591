/*
 * Runtime-retained marker for fields and methods whose xss flag, true by default, selects whether
 * string values are HTML-escaped.
 */
package org.galrerex.stone.stoneComEx.common.component.base;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 返回前端时字符串属性的xss处理, 未标注或 xss=true 时进行html转义
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface XssParameter {
	boolean xss() default true;
}
