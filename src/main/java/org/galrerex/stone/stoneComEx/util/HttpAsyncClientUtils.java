/*
 * Sends GET and POST requests without blocking, through one shared Apache async HTTP client that
 * is built on first use, and passes each outcome to a caller-supplied Consumer as a ResultVO. Each
 * public send method calls getAsynClient and builds either an HttpGet with an encoded query string
 * or an HttpPost with a form body. It then hands the request to httpExecute, whose callback sets a
 * result code and runs the consumer on the client's I/O thread rather than on the caller's thread.
 * A daemon thread started with the client prunes expired and idle pooled connections. The main
 * method sends a batch of POSTs and times them.
 */
package org.galrerex.stone.stoneComEx.util;

import com.google.gson.internal.LinkedTreeMap;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.nio.reactor.IOReactorException;
import org.springframework.util.StopWatch;
import org.galrerex.stone.commmon.base.ResultVO;
import org.galrerex.stone.commmon.util.JsonUtil;
import org.galrerex.stone.commmon.util.ValueUtils;

public class HttpAsyncClientUtils {
    private HttpAsyncClientUtils() {}
    // 使用连接池
    private volatile static CloseableHttpAsyncClient closeableHttpAsyncClient = null;
    private static ReadWriteLock rwl = new ReentrantReadWriteLock();
    private static String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_3) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.151 Safari/535.19";

    /**
     * Double-checked lazy init: the outer check skips the lock once the client exists, and the
     * inner check under the write lock stops two racing threads from each building a client and a
     * pool. If creating the reactor throws IOReactorException, it is rethrown as
     * IllegalStateException and the field stays null, so the next call tries again.
     */
    static CloseableHttpAsyncClient getAsynClient() {
        if (null == closeableHttpAsyncClient) {
            rwl.writeLock().lock();
            try {
                if (null == closeableHttpAsyncClient) {
                    RequestConfig requestConfig = RequestConfig.custom()
                            // 读取数据超时
                            .setSocketTimeout(8000)
                            // 连接超时
                            .setConnectTimeout(8000)
                            .build();
                    DefaultConnectingIOReactor ioReactor = null;
                    try {
                        ioReactor = new DefaultConnectingIOReactor(IOReactorConfig.DEFAULT);
                    } catch (IOReactorException e) {
                        throw new IllegalStateException(e);
                    }
                    PoolingNHttpClientConnectionManager connManager = new PoolingNHttpClientConnectionManager(ioReactor);
                    // 最大连接数
                    connManager.setMaxTotal(880);
                    // 路由最大连接数
                    connManager.setDefaultMaxPerRoute(880);
                    closeableHttpAsyncClient = HttpAsyncClients.custom().setConnectionManager(connManager)
                            .setDefaultRequestConfig(requestConfig)
                            .setUserAgent(userAgent)
                            .disableCookieManagement()
                            .build();

                    // The async client must be started before execute can run requests, so it is
                    // started here before the client is handed out.
                    closeableHttpAsyncClient.start();
                    // 监控连接
                    AsyncIdleConnectionMonitorThread monitorThread
                            = new HttpAsyncClientUtils().new AsyncIdleConnectionMonitorThread(connManager);
                    monitorThread.setDaemon(true);
                    monitorThread.start();
                }
            }finally {
                rwl.writeLock().unlock();
            }
        }
        return closeableHttpAsyncClient;
    }


    /**
     * @param url
     * @param getParam
     * @param action
     * @param flag true: String  false: InputStream
     */
    public static void asynGet(String url, Map<String,String> getParam, Consumer<? super ResultVO> action, boolean flag) {
        CloseableHttpAsyncClient httpClient = getAsynClient();
        StringBuilder urlParam = new StringBuilder(url);
        StringBuilder queryString = new StringBuilder();
        if(MapUtil.isNotEmpty(getParam)) {
            urlParam.append(url.contains("?")? "&" : "?");
            Set<String> keys = getParam.keySet();
            int i = 0;
            for (String key : keys) {
                i++;
                try {
                    queryString.append(key).append("=").append(URLEncoder.encode(getParam.get(key),"UTF-8"));
                    // The counter puts '&' between pairs only, never after the last pair.
                    if (keys.size() != i) {
                        queryString.append("&");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // With null or empty params, queryString is empty and the URL is used as given.
        url = urlParam.append(queryString.toString()).toString();

        final HttpGet request = new HttpGet(url);

        httpExecute(action, httpClient, request, flag);
    }

    public static void asynGet(String url, Consumer<? super ResultVO> action, boolean flag) {
        asynGet(url, null, action, flag);
    }

    /**
     * Sets flag to true, so the response body reaches the consumer as a String.
     */
    public static void asynPost(String url, Map<String, Object> requestJson, Consumer<? super ResultVO> action) {
        asynPost(url, requestJson, action, true);
    }

    public static void asynPost(String url, Map<String, Object> requestJson, Consumer<? super ResultVO> action, boolean flag){
        CloseableHttpAsyncClient httpClient = getAsynClient();
        final HttpPost request = new HttpPost(url);
        List<NameValuePair> nvps = new ArrayList <>();
        try {

            // Values of type gson LinkedTreeMap (nested JSON objects) are sent as JSON text, and
            // all other values go through ValueUtils.isStringNull. A null map sends an empty form
            // body.
            if(requestJson != null) {
                Set<Map.Entry<String, Object>> entrySet = requestJson.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    if(entry.getValue() instanceof LinkedTreeMap){
                        nvps.add(new BasicNameValuePair(entry.getKey(), JsonUtil.toJson(entry.getValue())));
                    }else{
                        nvps.add(new BasicNameValuePair(entry.getKey(), ValueUtils.isStringNull(entry.getValue())));
                    }
                }
            }

            // If the encoding is unsupported, the error is printed and the request is still sent
            // without this entity.
            request.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        httpExecute(action, httpClient, request, flag);

    }

    /**
     * Runs the request asynchronously. The callbacks fire on the client's I/O thread, so a slow
     * consumer holds up that thread.
     */
    private static void httpExecute(final Consumer<? super ResultVO> action, CloseableHttpAsyncClient httpClient, HttpUriRequest request, boolean flag) {
        httpClient.execute(request, new FutureCallback<HttpResponse>() {
            public void completed(final HttpResponse response) {
                // A response with no entity is treated as an empty body, so the code below needs
                // no null checks.
                HttpEntity entity = response.getEntity() != null ? response.getEntity() : new ByteArrayEntity(new byte[0]);
                String content = null;
                Header encode = entity.getContentEncoding();
                ResultVO resultVO = new ResultVO();
                // "0" is the default code for any completed response. It is replaced by the "code"
                // field of the body when the body parses as JSON.
                resultVO.setCode("0");
                try {
                    // When flag is true, the whole body is read as a String, using the
                    // Content-Encoding header value as the charset if present and UTF-8 otherwise.
                    // When flag is false, the unread InputStream goes to the consumer, which then
                    // must read and close it.
                    if (flag) {
                        InputStream in = entity.getContent();
                        try {
                            content = IOUtils.toString(in, encode == null ? "utf-8" : encode.getValue());
                            resultVO.setData(content);
                        } finally {
                            IOUtils.closeQuietly(in);
                        }
                    } else {
                        resultVO.setData(entity.getContent());
                    }
                    // Any failure to parse the body or read its code is swallowed, and the code
                    // keeps its earlier value.
                    try {
                        resultVO.setCode((String) JsonUtil.jsonToMapString(content).get("code"));
                    } catch(Exception e) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // "2" marks a read error, the same code that failed reports.
                    resultVO.setCode("2");
                }
                // Consumer exceptions are caught and printed so they do not escape into the
                // client's callback thread.
                try {
                    action.accept(resultVO);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Transport failures and timeouts produce code "2" with no data. Unlike completed,
            // this path does not catch consumer exceptions.
            public void failed(final Exception ex) {
                ResultVO resultVO = new ResultVO();
                resultVO.setCode("2");
                action.accept(resultVO);
            }
            // "3" marks a cancelled request.
            public void cancelled() {
                ResultVO resultVO = new ResultVO();
                resultVO.setCode("3");
                action.accept(resultVO);
            }
        });
    }


    /**
     * Housekeeping thread for one connection pool. It is a daemon, so it does not keep the JVM
     * alive.
     */
    private class AsyncIdleConnectionMonitorThread extends Thread {
        private final PoolingNHttpClientConnectionManager connMgr;
        public AsyncIdleConnectionMonitorThread(PoolingNHttpClientConnectionManager connMgr) {
            super.setDaemon(true);
            this.connMgr = connMgr;
        }

        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    synchronized (this) {
                        // Waiting on its own monitor acts as a 5-second sleep. An interrupt ends
                        // the loop through the catch below.
                        wait(5000);
                        connMgr.closeExpiredConnections();
                        // Closes connections idle for more than 30 seconds, in addition to those
                        // past their keep-alive expiry.
                        connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
                    }
                }
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Load test: sends 2000 POSTs with no body to args[0] or a default URL and prints each result
     * code. It waits on the latch until every callback has run, then prints the elapsed seconds.
     */
    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "https://www.baidu.com";
        int count = 2000;
        CountDownLatch countDownLatch = new CountDownLatch(count);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        for(int i =0; i < count; i ++) {
            asynPost(url, null, e->{
                System.out.println(e.getCode());
                countDownLatch.countDown();
            });
        }
        countDownLatch.await();
        stopWatch.stop();
        System.out.println(stopWatch.getTotalTimeSeconds());
    }

}
