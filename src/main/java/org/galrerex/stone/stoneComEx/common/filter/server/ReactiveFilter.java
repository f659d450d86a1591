package org.galrerex.stone.stoneComEx.common.filter.server;

import org.springframework.web.server.WebFilter;

/**
 * 反应式编程 对于反应式编程的请求过程加以处理
 */
public interface ReactiveFilter extends WebFilter {
}
