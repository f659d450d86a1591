/*
 * Keeps one HttpServletResponse per thread so code without a response parameter can reach it.
 * Passing null to setResponse removes the thread's entry, and getResponse returns null when
 * nothing is set.
 */
package org.galrerex.stone.stoneComEx.util;

import javax.servlet.http.HttpServletResponse;

public class ThreadLocalResponseUtil {
    private static ThreadLocal<HttpServletResponse>  responses = new ThreadLocal <HttpServletResponse>();

    public static void setResponse(HttpServletResponse response){
        if(response != null )
        {
            responses.set(response);
        } else {
            responses.remove();
        }
    }

    public static HttpServletResponse getResponse(){
        return responses.get();
    }
}
