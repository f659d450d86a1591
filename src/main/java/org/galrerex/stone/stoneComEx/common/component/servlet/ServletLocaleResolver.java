package org.galrerex.stone.stoneComEx.common.component.servlet;

import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * 语言环境: 取session中的语言, 没有时取请求头 Accept-Language
 */
public class ServletLocaleResolver extends SessionLocaleResolver {
}
