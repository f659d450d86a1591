package org.galrerex.stone.stoneComEx.common.component.servlet;

import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 自定义 mapping
 */
public class SimpleRequestMappingHandlerMapping extends RequestMappingHandlerMapping {
}
