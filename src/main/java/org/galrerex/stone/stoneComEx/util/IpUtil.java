/*
 * Resolves a client IP for both servlet requests and WebFlux ServerRequests. Each entry point
 * gathers the same two headers and the connection address, then applies one shared precedence rule
 * in the private helper.
 */
package org.galrerex.stone.stoneComEx.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.server.ServerRequest;

/**
 * 客户端IP: 取 X-Forwarded-For 的第一个, 其次 X-Real-IP, 再次连接的地址
 */
public class IpUtil {

    private static final String X_FORWARDED_FOR = "X-Forwarded-For";

    private static final String X_REAL_IP = "X-Real-IP";

    public static String getIp(HttpServletRequest request) {
        return getIp(request.getHeader(X_FORWARDED_FOR), request.getHeader(X_REAL_IP), request.getRemoteAddr());
    }

    public static String getIpByServerRequest(ServerRequest request) {
        HttpHeaders headers = request.headers().asHttpHeaders();
        // An absent remote address becomes an empty string, so the helper still gets a non-null
        // last fallback.
        String remoteAddress = request.remoteAddress().map(address -> address.getHostString()).orElse("");
        return getIp(headers.getFirst(X_FORWARDED_FOR), headers.getFirst(X_REAL_IP), remoteAddress);
    }

    private static String getIp(String forwardedFor, String realIp, String remoteAddress) {
        if (StringUtil.isNotEmpty(forwardedFor)) {
            // Takes the first comma-separated entry, trimmed; for example, "a, b" gives "a".
            return forwardedFor.split(",")[0].trim();
        }
        // An empty or missing X-Real-IP falls through to the connection address.
        return StringUtil.isNotEmpty(realIp) ? realIp : remoteAddress;
    }
}
