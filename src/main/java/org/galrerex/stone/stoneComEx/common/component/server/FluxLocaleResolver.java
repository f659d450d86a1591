package org.galrerex.stone.stoneComEx.common.component.server;

import org.springframework.web.server.i18n.AcceptHeaderLocaleContextResolver;

/**
 * 反应式 语言环境: 取请求头 Accept-Language
 */
public class FluxLocaleResolver extends AcceptHeaderLocaleContextResolver {
}
