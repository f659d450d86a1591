/*
 * Holds one servlet request per thread: setRequest stores a non-null request for the calling
 * thread and removes the entry on null; getRequest returns it or null.
 */
package org.galrerex.stone.stoneComEx.util;

import javax.servlet.http.HttpServletRequest;

public class ThreadLocalRequestUtil {
    private static ThreadLocal<HttpServletRequest>  requests = new ThreadLocal <HttpServletRequest>();

    public static void setRequest(HttpServletRequest request){
        if(request != null )
        {
            requests.set(request);
        } else {
            requests.remove();
        }
    }

    public static HttpServletRequest getRequest(){
        return requests.get();
    }
}
