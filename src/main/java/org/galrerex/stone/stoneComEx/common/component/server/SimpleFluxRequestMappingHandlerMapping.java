package org.galrerex.stone.stoneComEx.common.component.server;

import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping;

/**
 * 反应式 自定义 mapping
 */
public class SimpleFluxRequestMappingHandlerMapping extends RequestMappingHandlerMapping {
}
