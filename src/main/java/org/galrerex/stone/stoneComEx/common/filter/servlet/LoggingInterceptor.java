/*
 * Logs each request handled by Spring MVC to the "bLog" logger twice: once on entry with method,
 * path, headers, parameters and client IP, and once on completion with the elapsed time. The start
 * time goes from preHandle to afterCompletion through a thread-local, so both calls must run on
 * the same thread. Credential headers are masked by headerValueForLog before they reach the log.
 * The request body is logged only when the request is a ContentCachingRequestWrapper, such as the
 * one ThreadLocalRequestAndResponseFilter wraps around each request. That wrapper holds only what
 * has been read so far, so the body usually shows up in the completion entry rather than the entry
 * log.
 */
package org.galrerex.stone.stoneComEx.common.filter.servlet;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;
import org.springframework.core.NamedThreadLocal;
import org.springframework.http.HttpHeaders;
import org.springframework.security.web.firewall.FirewalledRequest;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestWrapper;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.WebUtils;
import org.galrerex.stone.commmon.util.JsonUtil;
import org.galrerex.stone.commmon.util.ValueUtils;
import org.galrerex.stone.stoneComEx.common.Constant;
import org.galrerex.stone.stoneComEx.common.exception.servlet.ServletErrorEnum;
import org.galrerex.stone.stoneComEx.util.IpUtil;

/**
 * @Title: LoggingInterceptor
 * @Description: 上下文日志记录拦截器
 */
public class LoggingInterceptor extends HandlerInterceptorAdapter {

    // 基础日志配置（用于拦截器记录的日志输出）
    protected final Logger logger = LogManager.getLogger("bLog");

    /**
     * Holds the start time per thread; preHandle sets it and afterCompletion reads and removes it,
     * so pooled threads do not carry a stale value into the next request.
     */
    private NamedThreadLocal<Long> startTimeThreadLocal = new NamedThreadLocal<>("StopWatch-StartTime");

    /**
     * @Msg: 在拦截器中，preHandle方法处理的是项目接口请求的进入时，记录下接口、请求头、参数及IP信息
     * @param request
     * @param response
     * @param handler
     * @return
     * @throws Exception
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // 记录请求的开始时间
        long beginTime = System.currentTimeMillis();
        // Saved before anything else so the measured time includes the header and parameter
        // logging below.
        startTimeThreadLocal.set(beginTime);
        // Copies every header into a map with masked values; for a header sent several times,
        // getHeader returns only its first value.
        Enumeration<String> names = request.getHeaderNames();
        Map<String, String> nameMap = new HashMap<>();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = headerValueForLog(name, request.getHeader(name));
            nameMap.put(name, value);
        }
        //记录请求接口,参数，IP
        logger.info(MessageFormat.format("请求接口:{0} {1} {2} 调用参数:{3} IP:{4} ", request.getMethod(), ValueUtils.isStringNull(request.getAttribute(ServletErrorEnum.URL.getTypeName()), request.getRequestURI()), JsonUtil.toJson(nameMap), JsonUtil.toJson(getRequestMap(request)), IpUtil.getIp(request)));
        // HandlerInterceptorAdapter.preHandle returns true, so the request always continues to the
        // handler.
        return super.preHandle(request, response, handler);
    }

    /**
     * @Msg: 在拦截器中，afterCompletion方法处理的是项目接口请求的返回时，记录下接口信息和执行用时
     * @param request
     * @param response
     * @param handler
     * @param ex
     * @throws Exception
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        long beginTime = startTimeThreadLocal.get();
        // Elapsed milliseconds, e.g. start 1000 and now 1350 give 350.
        long time = System.currentTimeMillis() - beginTime;
        Enumeration<String> names = request.getHeaderNames();
        Map<String, String> nameMap = new HashMap<>();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = headerValueForLog(name, request.getHeader(name));
            nameMap.put(name, value);
        }
        // Cleared before the body is gathered, so the thread-local is still removed if
        // getRequestMap throws.
        startTimeThreadLocal.remove();
        // Gathered again here because the handler has now read the body into the caching wrapper.
        Map<String, String> requestMap = getRequestMap(request);
        //超过配置的记录日志时间才记录
        //不论时间长短，requestBody有内容，都会记录
        if (time > Constant.DEFAULT_TIME_LOG.intValue() || StringUtils.isNotBlank(requestMap.get("requestBody"))) {
            // For multipart requests the map has no "requestBody" key, get returns null, and only
            // the time threshold decides. MessageFormat formats the time as a locale number, so a
            // large value may show grouping separators.
            logger.info(MessageFormat.format("调用接口过程:{0} {1} {2} 调用参数:{3} 花费时间:{4} IP:{5}  ", request.getMethod(), ValueUtils.isStringNull(request.getAttribute(ServletErrorEnum.URL.getTypeName()), request.getRequestURI()), JsonUtil.toJson(nameMap), JsonUtil.toJson(requestMap), time, IpUtil.getIp(request)));
        }
    }

    /**
     * Replaces the values of Authorization, Proxy-Authorization and Cookie, matched
     * case-insensitively, with asterisks; a null value stays null and every other header passes
     * through unchanged.
     */
    public static String headerValueForLog(String name, String value) {
        if (value != null && (HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name)
                || HttpHeaders.PROXY_AUTHORIZATION.equalsIgnoreCase(name)
                || HttpHeaders.COOKIE.equalsIgnoreCase(name))) {
            return "******";
        }
        return value;
    }

    /**
     * Flattens the query and form parameters into one string per name, then adds a "requestBody"
     * entry for non-multipart requests. That entry is empty when no caching wrapper is found.
     */
    private Map<String, String> getRequestMap(HttpServletRequest request) throws Exception {
        Object requestObj = request;
        // 通过request容器获取请求参数的map
        final Map<String, String[]> parameterMap = request.getParameterMap();
        //map中key和value是数组的形式，需要改成String和String的形式
        final Map<String, String> map = new HashMap<>();
        final Iterator<String> it = parameterMap.keySet().iterator();
        String key;
        String[] values;
        while (it.hasNext()) {
            key = it.next();
            values = parameterMap.get(key);
            // Repeated parameters are joined, e.g. a=1&a=2 becomes "a" -> "1,2".
            map.put(key, StringUtils.join(values, ","));// 对于数组类型的数据，用逗号，隔开
        }

        // Multipart bodies may hold file data, so for these no "requestBody" entry is added.
        final boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        // 非multipart请求时读取缓存的请求体
        if (!isMultipart) {
            //针对Spring Security包装的请求，取出底层请求
            String requestBody = "";
            // Steps through three layers: the Spring Security wrapper, its inner
            // HttpServletRequestWrapper, and the FirewalledRequest. The request under those is
            // what the caching check below sees.
            if (requestObj instanceof SecurityContextHolderAwareRequestWrapper) {
                final SecurityContextHolderAwareRequestWrapper w = (SecurityContextHolderAwareRequestWrapper) requestObj;
                final HttpServletRequestWrapper r = (HttpServletRequestWrapper) w.getRequest();
                final FirewalledRequest f = (FirewalledRequest) r.getRequest();
                requestObj = f.getRequest();
            }
            // WebUtils.getNativeRequest walks the wrapper chain from the original request to find
            // the caching wrapper; its cached bytes are decoded as UTF-8.
            if (requestObj instanceof ContentCachingRequestWrapper) {
                //从缓存中读取，避免直接读取只能读一遍的请求流
                ContentCachingRequestWrapper wrapper = WebUtils.getNativeRequest(request, ContentCachingRequestWrapper.class);
                //获取request中的参数
                requestBody = new String(wrapper.getContentAsByteArray(), StandardCharsets.UTF_8);
            }
            map.put("requestBody", requestBody);
        }
        return map;
    }
}
