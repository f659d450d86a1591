/*
 * Wraps each request once in a ContentCachingRequestWrapper so its body can be read again after
 * the handler has consumed it. For the length of the filter chain, the wrapper and the response
 * are published through ThreadLocalRequestUtil and ThreadLocalResponseUtil.
 */
package org.galrerex.stone.stoneComEx.common.filter.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.galrerex.stone.stoneComEx.util.ThreadLocalRequestUtil;
import org.galrerex.stone.stoneComEx.util.ThreadLocalResponseUtil;

/**
 * @Title: ThreadLocalRequestAndResponseFilter
 * @Description: ServletRequest&Response, 在当前线程中，通过过滤器，设置变量到调用过程中的当前线程内
 */
public class ThreadLocalRequestAndResponseFilter extends OncePerRequestFilter {

    @Override
    public void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // A request that is already a caching wrapper passes through as is, and the thread-local
        // holders are left untouched.
        if (request instanceof ContentCachingRequestWrapper) {
            chain.doFilter(request, response);
        } else {
            final ContentCachingRequestWrapper requestWrapper = new ContentCachingRequestWrapper(request);
            ThreadLocalRequestUtil.setRequest(requestWrapper);
            ThreadLocalResponseUtil.setResponse(response);
            try {
                chain.doFilter(requestWrapper, response);
            } finally {
                // Reset in finally so the pooled thread drops the request and response even when
                // the chain throws.
                ThreadLocalRequestUtil.setRequest(null);
                ThreadLocalResponseUtil.setResponse(null);
            }
        }

    }
}
