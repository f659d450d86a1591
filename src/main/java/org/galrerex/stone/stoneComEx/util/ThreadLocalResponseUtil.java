package org.galrerex.stone.stoneComEx.util;

import javax.servlet.http.HttpServletResponse;

public class ThreadLocalResponseUtil {
    private static ThreadLocal<HttpServletResponse>  requests = new ThreadLocal <HttpServletResponse>();

    public static void setResponse(HttpServletResponse response){
        if(response != null )
        {
            requests.set(response);
        } else {
            requests.remove();
        }
    }

    public static HttpServletResponse getResponse(){
        HttpServletResponse response = requests.get();
        return response;
    }
}
